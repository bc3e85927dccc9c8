package com.payu.otpassist;

import androidx.lifecycle.Observer;

/**
 * Observer that sets the observed text on the amount text view of the fragment
 * @see OtpAssistFragment
 */
public final class HintTextObserver<T> implements Observer<String> {

    public final OtpAssistFragment fragment;

    public HintTextObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String hintText) {
        // Writes to the amount view; with that view null the hint text is dropped.
        if (fragment.amountText != null) {
            fragment.amountText.setText(hintText);
        }
    }
}
