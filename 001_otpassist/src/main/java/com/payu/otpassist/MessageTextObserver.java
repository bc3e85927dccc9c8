/*
 * Copies each emitted string into the bottom sheet's resend OTP text view, dropping the value
 * while that view is null.
 */
package com.payu.otpassist;

import androidx.lifecycle.Observer;

public final class MessageTextObserver<T> implements Observer<String> {
    public final OtpAssistBottomSheet fragment;

    public MessageTextObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String messageText) {
        if (fragment.resendOtpText != null) {
            fragment.resendOtpText.setText(messageText);
        }
    }
}
