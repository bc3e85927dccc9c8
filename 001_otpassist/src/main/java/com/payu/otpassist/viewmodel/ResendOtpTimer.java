/*
 * Runs a fifteen-second cooldown. When it ends, resend is enabled again only while the view model
 * still has resend attempts left, and resendText always gets the resend-OTP text.
 */
package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;
import android.util.Log;

import com.payu.otpassist.R;

/**
 * Timer responsible for re-enabling the resend CTA and updating resend copy post cooldown.
 */
public final class ResendOtpTimer extends CountDownTimer {
  public final OtpAssistViewModel viewModel;

  public ResendOtpTimer(OtpAssistViewModel viewModel) {
    // Runs 15000 ms in 1000 ms ticks; onTick is empty, so only onFinish changes state.
    super(15000, 1000);
    this.viewModel = viewModel;
  }

  @Override
  public void onTick(long remainingMillis) {
  }

  @Override
  public void onFinish() {
    Log.v("okhttp", "Enable it");
    if (viewModel.attemptsLeft > 0) {
      viewModel.resendEnabled.setValue(true);
    }
    viewModel.resendText.setValue(
        viewModel.application.getString(R.string.payu_otp_resend_otp));
  }
}
