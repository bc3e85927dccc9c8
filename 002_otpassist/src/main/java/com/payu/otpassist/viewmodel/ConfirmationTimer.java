package com.payu.otpassist.viewmodel;

import android.os.CountDownTimer;

import com.payu.otpassist.R;

/**
 * The Timer object that shows a delayed-confirmation message if a submit is still in flight when it finishes
 */
public final class ConfirmationTimer extends CountDownTimer {
    public final OtpAssistViewModel viewModel;

    /**
     * Creates the timer for the given view model.
     *
     * @param millisInFuture    The number of millis in the future from the call to start() until
     *                          the countdown is done and onFinish() is called.
     * @param countDownInterval The interval along the way to receive
     *                          onTick(long) callbacks.
     */
    public ConfirmationTimer(OtpAssistViewModel viewModel,long millisInFuture, long countDownInterval) {
        // onTick does nothing, so countDownInterval never changes when the finish message appears.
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
     * Used to update the processing message while the submit is still in flight
     */
    @Override
    public void onFinish() {
        // Both conditions are read only at finish; a submit that already ended leaves the message
        // unchanged, and a null processingMessage skips the update.
        if(viewModel.submitInFlight && viewModel.processingMessage != null)
            viewModel.processingMessage.setValue(viewModel.application.getString(R.string.payu_confirming_your_payment_with_delay));
    }
}
