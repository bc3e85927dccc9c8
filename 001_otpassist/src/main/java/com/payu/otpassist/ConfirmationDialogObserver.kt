/*
 * Reuses the bottom sheet's cancel panel as a confirmation prompt: when the observed value is true
 * it hides content, close overlay and progress, words the panel as a question about going to the
 * bank page, and logs the event; false does nothing.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class ConfirmationDialogObserver(private val fragment: OtpAssistBottomSheet) :
    Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.contentLayout?.visibility = View.GONE
            fragment.closeTransparentLayout?.visibility = View.GONE
            fragment.progressScreenLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.VISIBLE
            fragment.cancelTitleText?.setText(R.string.payu_confirmation_payment_to_bankPage)
            fragment.cancelQuestionText?.setText(R.string.payu_do_you_proceed_to_bank_page)
            fragment.trackEvent("otp_assist_event","confirmation_dialog_shown")
        }
    }

}
