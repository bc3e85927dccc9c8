/*
 * Runs a ten-second countdown. If an OTP submit is still under way when it ends, the status
 * message changes to the delayed-confirmation text; otherwise nothing happens.
 */
package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;

import com.payu.otpassist.R;

/**
 * Timer responsible for updating the submission status message when the confirmation step is
 * delayed.
 */
public final class DelayedConfirmationTimer extends CountDownTimer {
  public final OtpAssistViewModel viewModel;

  public DelayedConfirmationTimer(OtpAssistViewModel viewModel) {
    // 10000 ms total in 1000 ms ticks; the ticks do nothing.
    super(10000, 1000);
    this.viewModel = viewModel;
  }

  @Override
  public void onTick(long remainingMillis) {
  }

  @Override
  public void onFinish() {
    if (viewModel.submittingOtp) {
      viewModel.statusMessage.setValue(
          viewModel.application.getString(R.string.payu_confirming_your_payment_with_delay));
    }
  }
}
