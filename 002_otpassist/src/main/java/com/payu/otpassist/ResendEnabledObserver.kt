package com.payu.otpassist

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

/**
 * Resend otp button
 *
 * Controls enabled state and text colour of resend otp button
 */
internal class ResendEnabledObserver(private val fragment: OtpAssistFragment) : Observer<Boolean> {

    /**
     * false disables the resend text and greys it; true enables it in the primary colour.
     * requireActivity throws if the fragment is detached.
     */
    override fun onChanged(t: Boolean) {
        fragment.resendOtpText?.isEnabled = t
        if (!t)
        {
            fragment.resendOtpText?.setTextColor(ContextCompat.getColor(fragment.requireActivity(),R.color.otp_assist_disable_color))
        }else{
            fragment.resendOtpText?.setTextColor(ContextCompat.getColor(fragment.requireActivity(),R.color.otp_assist_primary_color))
        }
    }
}
