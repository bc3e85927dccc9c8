/*
 * Mirrors a Boolean flag on the bottom sheet: true enables the resend text in the primary color
 * and shows the bank link; false disables it, greys it and hides the link.
 */
package com.payu.otpassist

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

internal class ResendStateObserver<T> (private val fragment: OtpAssistBottomSheet): Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        fragment.resendOtpText?.apply {
            isEnabled = t!!
        }

        if (!t!!) {
            fragment.resendOtpText?.apply {
                setTextColor(
                    ContextCompat.getColor(fragment.requireActivity(), R.color.payu_otp_assist_disable_color)
                )
            }
            fragment.linkToBankLayout?.apply {
                // INVISIBLE rather than GONE keeps the link's space, so the layout does not shift
                // when it reappears.
                visibility = View.INVISIBLE
            }
        } else {
            fragment.resendOtpText?.apply {
                setTextColor(
                    ContextCompat.getColor(fragment.requireActivity(), R.color.payu_otp_assist_primary_color)
                )
            }
            fragment.linkToBankLayout?.apply {
                visibility = View.VISIBLE
            }
        }
    }
}
