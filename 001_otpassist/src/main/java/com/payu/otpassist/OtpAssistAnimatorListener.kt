/*
 * When an animation on the bottom sheet ends, submits the sheet's OTP automatically unless manual
 * submit is enabled.
 */
package com.payu.otpassist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class OtpAssistAnimatorListener(private val fragment: OtpAssistBottomSheet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        if (!fragment.autoSubmitPaused) {
            // otp must already be non-null by this point.
            OtpAssistViewModelHolder.getViewModel().submitOtp(fragment.savedOtp!!, false)
        }
    }
}
