/*
 * Switches the bottom sheet to its cancel panel when the observed value becomes true, hiding the
 * content, close overlay and progress screen, wording the panel as a cancel-payment question and
 * logging that it was shown; false changes nothing.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class CancelDialogObserver(private val fragment: OtpAssistBottomSheet) :
    Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.contentLayout?.visibility = View.GONE
            fragment.closeTransparentLayout?.visibility = View.GONE
            fragment.progressScreenLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.VISIBLE
            fragment.cancelTitleText?.setText(R.string.payu_cancel_payment)
            fragment.cancelQuestionText?.setText(R.string.payu_do_you_really_want_to_cancel_the_payment)
            fragment.trackEvent("otp_assist_event","cancel_dialog_shown")
        }
    }

}
