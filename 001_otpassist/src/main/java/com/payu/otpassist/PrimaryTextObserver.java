/*
 * Writes each emitted string into the bottom sheet's masked card text view, ignoring it while that
 * view is null.
 */
package com.payu.otpassist;

import androidx.lifecycle.Observer;

public final class PrimaryTextObserver<T> implements Observer<String> {
    public final OtpAssistBottomSheet fragment;

    public PrimaryTextObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String cardNumber) {
        if (fragment.maskedCardText != null) {
            fragment.maskedCardText.setText(cardNumber);
        }
    }
}
