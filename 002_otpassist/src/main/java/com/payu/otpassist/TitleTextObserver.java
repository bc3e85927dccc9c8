package com.payu.otpassist;

import androidx.lifecycle.Observer;

/**
 * Observer that sets the observed text on the resend OTP text view of the fragment
 * @see OtpAssistFragment
 */
public final class TitleTextObserver<T> implements Observer<String> {

    public final OtpAssistFragment fragment;

    public TitleTextObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String titleText) {
        // Writes to the resend OTP view; the text is discarded while that view is null.
        if (fragment.resendOtpText != null) {
            fragment.resendOtpText.setText(titleText);
        }
    }
}
