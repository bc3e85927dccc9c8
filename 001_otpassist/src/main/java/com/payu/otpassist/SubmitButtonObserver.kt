/*
 * Mirrors a Boolean flag onto the submit OTP button, enabling it with the primary color tint when
 * true and disabling it with the disabled color tint when false.
 */
package com.payu.otpassist

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

internal class SubmitButtonObserver<T>(private val fragment: OtpAssistBottomSheet) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        fragment.submitOtpButton?.apply {
            isEnabled = t!!
        }

        // A null value throws at a !! before any tint is applied.
        if (!t!!) {
            fragment.submitOtpButton?.apply {
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(fragment.requireActivity(), R.color.payu_otp_assist_disable_color)
                )
            }
        } else {
            fragment.submitOtpButton?.apply {
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(fragment.requireActivity(), R.color.payu_otp_assist_primary_color)
                )
            }
        }
    }
}
