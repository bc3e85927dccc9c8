package com.payu.otpassist;

import androidx.lifecycle.Observer;

/**
 * Observer that sets the observed text on the masked card text view of the fragment
 * @see OtpAssistFragment
 */
public final class MessageTextObserver<T> implements Observer<String> {

    public final OtpAssistFragment fragment;

    public MessageTextObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String messageText) {
        // Writes to the masked card view; the observed text is dropped while that view is null.
        if (fragment.maskedCardText != null) {
            fragment.maskedCardText.setText(messageText);
        }
    }
}
