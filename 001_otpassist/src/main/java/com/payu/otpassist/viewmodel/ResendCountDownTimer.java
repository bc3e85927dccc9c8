/*
 * When the countdown ends, the timer re-enables resending only if the view model has attempts
 * left, and it resets the status text to the resend prompt in every case.
 */
package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;
import android.util.Log;

import com.payu.otpassist.R;

/**
 * Timer for ensuring a user does not resend an OTP quickly.
 */
public final class ResendCountDownTimer extends CountDownTimer {

    public final OtpAssistViewModel viewModel;

    public ResendCountDownTimer(
            OtpAssistViewModel viewModel, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.viewModel = viewModel;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // not used
    }

    @Override
    public void onFinish() {
        Log.v("okhttp", "Enable it");
        // At zero attempts, resendEnabled keeps its current value instead of being set to false.
        if (viewModel.attemptsLeft > 0) {
            viewModel.resendEnabled.setValue(Boolean.TRUE);
        }
        viewModel.statusText
                .setValue(viewModel.application.getString(R.string.payu_otp_resend_otp));
    }
}
