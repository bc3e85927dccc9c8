/*
 * One-shot timer for the OTP submission wait: on expiry, if the view model still marks an OTP as
 * being submitted, it posts a delayed-confirmation message.
 */
package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;

import com.payu.otpassist.R;

public final class PaymentConfirmCountDownTimer extends CountDownTimer {

    public final OtpAssistViewModel viewModel;

    public PaymentConfirmCountDownTimer(OtpAssistViewModel viewModel,
                                 long millisInFuture,
                                 long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.viewModel = viewModel;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // not used
    }

    @Override
    public void onFinish() {
        // If submittingOtp is false or statusMessage is null, expiry does nothing.
        if (viewModel.submittingOtp && viewModel.statusMessage != null) {
            viewModel.statusMessage.setValue(viewModel.application.getString(R.string.payu_confirming_your_payment_with_delay));
        }
    }
}
