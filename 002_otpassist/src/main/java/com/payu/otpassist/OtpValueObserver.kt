/*
 * Applies each new OTP from the shared view model to the fragment. It stores the OTP as lastOtp,
 * brings back the content layout, then takes one of three paths. If the fragment was still waiting
 * for an OTP, configuration decides between filling the manual field with a submit button or
 * showing a tap-to-pause bar that names the OTP and starts the timer animator. If it was not
 * waiting, the OTP goes into the manual field with the cursor at the end.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class OtpValueObserver(private val fragment: OtpAssistFragment) : Observer<String>{

    override fun onChanged(otp: String?) {
        fragment.lastOtp = otp
        fragment.contentLayout?.visibility = View.VISIBLE
        fragment.closeTransparentLayout?.visibility = View.VISIBLE
        fragment.cancelLayout?.visibility = View.GONE
        fragment.progressScreenLayout?.visibility = View.GONE
        // Checked before either branch hides the waiting layout, so the test sees the state left
        // by earlier calls.
        if (fragment.waitingForOtpLayout?.visibility == View.VISIBLE) {
            if (!OtpAssistGlobals.config?.shouldAllowAutoSubmit!!) {
                fragment.waitingForOtpLayout?.visibility = View.GONE
                fragment.manualOtpSubmitLayout?.visibility = View.VISIBLE
                val buttonText = fragment.getString(R.string.payu_submit_otp)
                OtpAssistFragment.viewModel.setButtonText(buttonText)
                fragment.otpEditText?.setText(otp)
                fragment.otpEditText?.clearFocus()
                fragment.tapToPauseLayout?.visibility = View.GONE
            } else {
                fragment.resendOtpText?.visibility = View.GONE
                fragment.waitingForOtpLayout?.visibility = View.GONE
                fragment.manualOtpSubmitLayout?.visibility = View.GONE
                fragment.tapToPauseButton?.text = fragment.getString(R.string.payu_otp) + " " + fragment.lastOtp + " - " + fragment.getString(R.string.payu_tap_to_pause)
                fragment.tapToPauseLayout?.visibility = View.VISIBLE
                val buttonText = fragment.getString(R.string.payu_submitting_otp)
                OtpAssistFragment.viewModel.setButtonText(buttonText)
                // Guarded so a timer that is already running is not started again.
                if (!fragment.timerAnimator?.isRunning!!) {
                    fragment.timerAnimator?.start()
                }
            }
        } else {
            fragment.waitingForOtpLayout?.visibility = View.GONE
            fragment.manualOtpSubmitLayout?.visibility = View.VISIBLE
            fragment.otpEditText?.setText(otp)
            fragment.otpEditText?.clearFocus()
            fragment.otpEditText?.requestFocus()
            fragment.otpEditText?.let { fragment.moveCursorToEnd(it) }
            fragment.tapToPauseLayout?.visibility = View.GONE
        }
    }
}
