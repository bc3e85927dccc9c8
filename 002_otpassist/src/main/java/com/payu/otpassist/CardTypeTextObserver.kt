/*
 * Shows the card type text on the fragment, swapping the credit or debit card constant for its
 * localized string.
 */
package com.payu.otpassist

import androidx.lifecycle.Observer
import com.payu.otpassist.utils.Constants

class CardTypeTextObserver(private val fragment: OtpAssistFragment) : Observer<String> {
    override fun onChanged(cardType: String?) {
        fragment.cardInfoText?.text = cardType
        // Credit is checked first, so text holding both constants has only the credit one
        // replaced.
        if (cardType!!.contains(Constants.CREDIT_CARD)) {
            fragment.cardInfoText?.text = cardType.replace(Constants.CREDIT_CARD, fragment.getString(R.string.payu_otp_creditcard))
        } else if (cardType.contains(Constants.DEBIT_CARD)) {
            fragment.cardInfoText?.text = cardType.replace(Constants.DEBIT_CARD, fragment.getString(R.string.payu_otp_debitcard))
        } else {
            fragment.cardInfoText?.text = cardType
        }
    }
}
