/*
 * Ticks once per second and writes the remaining seconds into the view model's progress text. When
 * time runs out it enables cancel and sets the submit button text.
 */
package com.payu.otpassist.viewmodel

import android.os.CountDownTimer

import com.payu.otpassist.R

internal class OtpCountDownTimer(private val viewModel: OtpAssistViewModel, millisInFuture: Long) :
    CountDownTimer(millisInFuture, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division drops partial seconds: 4999 ms left shows 4.
        viewModel.waitingForOtpText.value = viewModel.application.getString(R.string.payu_tap_to_enter_otp, millisUntilFinished / 1000)
    }

    override fun onFinish() {
        viewModel.waitingTimeOver.value = true
        viewModel.setTitleText(viewModel.application.getString(R.string.payu_submit_otp))
    }
}
