package com.payu.otpassist;

import androidx.lifecycle.Observer;

/**
 * This observer cancels the timer animator of the fragment whenever a value is observed
 * @see OtpAssistBottomSheet
 */
public final class AnimatorCancelObserver<T> implements Observer<Boolean> {

    public final OtpAssistBottomSheet fragment;

    public AnimatorCancelObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Boolean animatorCancel) {
        // The Boolean's value is ignored, so false cancels too; nothing happens when the animator
        // is null.
        if(fragment.timeAnimator != null) {
            fragment.timeAnimator.cancel();
        }
    }
}
