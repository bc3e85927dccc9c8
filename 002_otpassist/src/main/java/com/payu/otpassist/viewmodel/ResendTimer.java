package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;
import android.util.Log;

import com.payu.otpassist.R;

/**
 * The Timer object that enables resending the OTP when its countdown finishes
 */
public final class ResendTimer extends CountDownTimer {

    public final OtpAssistViewModel viewModel;

    /**
     * Creates the timer for the given view model.
     *
     * @param millisInFuture    The number of millis in the future from the call to start() until
     *                          the countdown is done and onFinish() is called.
     * @param countDownInterval The interval along the way to receive
     *                          onTick(long) callbacks.
     */
    public ResendTimer(OtpAssistViewModel viewModel, long millisInFuture, long countDownInterval) {
        // onTick does nothing, so only millisInFuture decides when the resend prompt appears.
        super(millisInFuture, countDownInterval);
        this.viewModel = viewModel;
    }

    /**
     * Called after every {@code countDownInterval}; nothing to do here
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    @Override
    public void onTick(long millisUntilFinished) {

    }

    /**
     * Action to be performed when the time/countdown expires
     * Used to enable the resend button and change the hint string
     */
    @Override
    public void onFinish() {

        Log.v("okhttp", "Enable it");
        // Resend is enabled only while attempts remain; at zero or below, resendEnabled keeps its
        // current value.
        if(this.viewModel.resendAttempts > 0)
            this.viewModel.resendEnabled.setValue(true);
        // The hint switches to the resend prompt even when no attempts remain and resend stays
        // disabled.
        viewModel.hint.setValue(viewModel.application.getString(R.string.payu_otp_resend_otp));
    }
}
