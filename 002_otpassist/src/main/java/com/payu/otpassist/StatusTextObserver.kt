/*
 * Puts each status string in the fragment's title and shows the resend link except while the
 * status equals the submitting-OTP text.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class StatusTextObserver(private val fragment: OtpAssistFragment)  : Observer<String>{
    override fun onChanged(status: String?) {
        fragment.titleText?.text = status
        if (status == fragment.requireActivity().getString(R.string.payu_submitting_otp)) {
            fragment.resendOtpText?.visibility = View.GONE
        } else {
            fragment.resendOtpText?.visibility = View.VISIBLE
        }
    }
}
