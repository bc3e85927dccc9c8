/*
 * Reacts to each OTP delivered to the bottom sheet: it stores the OTP in savedOtp, brings back the
 * main content and then routes it by state. If the waiting-for-OTP layout is showing, the config's
 * auto-submit flag chooses between two paths. One fills the manual submit field. The other shows a
 * tap-to-pause button labelled with the OTP while the fragment's time animator runs. If the
 * waiting layout is not showing, the OTP goes straight into the manual field with the cursor at
 * its end.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class OtpFillObserver(private val fragment: OtpAssistBottomSheet) :
    Observer<String>{
    override fun onChanged(value: String) {
        fragment.savedOtp = value
        fragment.contentLayout?.visibility = View.VISIBLE
        fragment.closeTransparentLayout?.visibility = View.VISIBLE
        fragment.cancelLayout?.visibility = View.GONE
        fragment.progressScreenLayout?.visibility = View.GONE
        if (fragment.waitingForOtpLayout?.visibility == View.VISIBLE) {
            //if autoSubmit flag is true, the OTP is submitted through the tap-to-pause flow
            //if autoSubmit flag is false, the OTP is filled in for the user to submit
            if (!OtpAssistGlobals.config?.shouldAllowAutoSubmit!!) {
                fragment.waitingForOtpLayout?.visibility = View.GONE
                fragment.manualOtpSubmitLayout?.visibility = View.VISIBLE
                OtpAssistBottomSheet.viewModel.setTitleText(fragment.getString(R.string.payu_submit_otp))
                fragment.otpEditText?.setText(value)
                fragment.otpEditText?.clearFocus()
                fragment.submittingTapToPauseLayout?.visibility = View.GONE
            }
            else {
                fragment.resendOtpText?.visibility = View.GONE
                fragment.waitingForOtpLayout?.visibility = View.GONE
                fragment.manualOtpSubmitLayout?.visibility = View.GONE
                // For OTP 123456 the button reads the OTP label, a space, "123456 - " and then the
                // tap-to-pause label.
                fragment.tapToPauseButton?.text =
                    fragment.getString(R.string.payu_otp) + " " + fragment.savedOtp + " - " + fragment.getString(
                        R.string.payu_tap_to_pause
                    )
                fragment.submittingTapToPauseLayout?.visibility = View.VISIBLE
                OtpAssistBottomSheet.viewModel.setTitleText(fragment.getString(R.string.payu_submitting_otp))
                // Started only when not already running, so a running animation is left as it is;
                // a null animator throws at the !!.
                if (!fragment.timeAnimator?.isRunning!!)
                    fragment.timeAnimator?.start()
            }
        } else { // OTP arrived while the waiting layout is not shown
            fragment.waitingForOtpLayout?.visibility = View.GONE
            fragment.manualOtpSubmitLayout?.visibility = View.VISIBLE
            fragment.otpEditText?.setText(value)
            fragment.otpEditText?.clearFocus()
            fragment.otpEditText?.requestFocus()

            fragment.otpEditText?.let { fragment.moveCursorToEnd(it) }
            fragment.submittingTapToPauseLayout?.visibility = View.GONE
        }
    }

}
