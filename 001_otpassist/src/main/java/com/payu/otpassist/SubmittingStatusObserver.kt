/*
 * Puts each observed string into the title and hides the resend-OTP text only while the title
 * equals the submitting-OTP string, showing it for any other title.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class SubmittingStatusObserver(private val fragment: OtpAssistBottomSheet) :
    Observer<String> {
    override fun onChanged(value: String) {
        fragment.titleText?.text = value
        // requireActivity throws if the fragment is detached when this fires.
        if (value == fragment.requireActivity().getString(R.string.payu_submitting_otp)) {
            fragment.resendOtpText?.visibility = View.GONE
        } else {
            fragment.resendOtpText?.visibility = View.VISIBLE
        }
    }

}
