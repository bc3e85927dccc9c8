/*
 * Writes each emitted string into the bottom sheet's amount text view, ignoring it while that view
 * is null.
 */
package com.payu.otpassist;

import androidx.lifecycle.Observer;

public final class SecondaryTextObserver<T> implements Observer<String> {
    public final OtpAssistBottomSheet fragment;

    public SecondaryTextObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String subtitle) {
        if (fragment.amountText != null) {
            fragment.amountText.setText(subtitle);
        }
    }
}
