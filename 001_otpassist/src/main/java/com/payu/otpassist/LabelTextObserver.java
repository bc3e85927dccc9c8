package com.payu.otpassist;

import androidx.lifecycle.Observer;

/**
 * Observer that sets the observed text on the waiting-for-OTP text view of the fragment
 * @see OtpAssistBottomSheet
 */
public final class LabelTextObserver<T> implements Observer<String> {

    public final OtpAssistBottomSheet fragment;

    public LabelTextObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String labelText) {
        // Goes to the waiting-for-OTP view; this emission is discarded while that view is null.
        if (fragment.waitingForOtpText != null) {
            fragment.waitingForOtpText.setText(labelText);
        }
    }
}
