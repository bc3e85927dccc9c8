/*
 * Mirrors the view model's submit-enabled flag onto the manual submit button, enabling or
 * disabling it and tinting it with the primary or disabled colour to match.
 */
package com.payu.otpassist

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

/**
 * Submit otp button
 *
 * Changes backgroundTint and enabled state
 * of the submit otp button
 */
internal class SubmitEnabledObserver(val fragment: OtpAssistFragment) : Observer<Boolean> {

    override fun onChanged(t: Boolean) {
        // When the button is null nothing changes, and the colour lookup on the right-hand side is
        // not run.
        fragment.submitOtpManualButton?.isEnabled = t
        if (!t)
        {
            fragment.submitOtpManualButton?.backgroundTintList=ColorStateList.valueOf(
                ContextCompat.getColor(
                    fragment.requireActivity(),
                    R.color.otp_assist_disable_color
                ))
            }
        else
    {
        fragment.submitOtpManualButton?.backgroundTintList=ColorStateList.valueOf(
            ContextCompat.getColor(
                fragment.requireActivity(),
                R.color.otp_assist_primary_color
            ))
    }
    }
}
