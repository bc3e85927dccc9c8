/*
 * Installs each emitted TimeListener on the bottom sheet's TimeAnimator, replacing any earlier
 * listener since a TimeAnimator holds only one; skipped while the animator is null.
 */
package com.payu.otpassist;

import android.animation.TimeAnimator;

import androidx.lifecycle.Observer;

public final class TimeListenerObserver<T> implements Observer<TimeAnimator.TimeListener> {
    public final OtpAssistBottomSheet fragment;

    public TimeListenerObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(TimeAnimator.TimeListener listener) {
        if (fragment.timeAnimator != null) {
            fragment.timeAnimator.setTimeListener(listener);
        }
    }
}
