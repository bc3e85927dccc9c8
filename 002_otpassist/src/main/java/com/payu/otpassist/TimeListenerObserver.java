package com.payu.otpassist;

import android.animation.TimeAnimator;

import androidx.lifecycle.Observer;

/**
 * Observer that sets the observed time listener on the timer animator of the fragment
 * @see OtpAssistFragment
 */
public final class TimeListenerObserver<T> implements Observer<TimeAnimator.TimeListener> {

    public final OtpAssistFragment fragment;

    public TimeListenerObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(TimeAnimator.TimeListener timeListener) {
        if (fragment.timerAnimator != null) {
            // Replaces any earlier listener on the animator, and a null value clears it; skipped
            // while no animator exists.
            fragment.timerAnimator.setTimeListener(timeListener);
        }
    }
}
