/*
 * Shows the observed card type string in the card info text, swapping the credit-card or
 * debit-card constant for its localized label.
 */
package com.payu.otpassist

import androidx.lifecycle.Observer
import com.payu.otpassist.utils.Constants

class CardTypeObserver(private val fragment: OtpAssistBottomSheet) : Observer<String> {
    override fun onChanged(value: String) {
        fragment.cardInfoText?.text = value
        // Credit is checked first, so a value holding both constants gets only the credit label; a
        // value with neither is shown unchanged.
        if (value.contains(Constants.CREDIT_CARD)) {
            fragment.cardInfoText?.text =
                value.replace(Constants.CREDIT_CARD, fragment.getString(R.string.payu_otp_creditcard))
        } else if (value.contains(Constants.DEBIT_CARD)) {
            fragment.cardInfoText?.text =
                value.replace(Constants.DEBIT_CARD, fragment.getString(R.string.payu_otp_debitcard))
        } else {
            fragment.cardInfoText?.text = value
        }
    }

}
