package com.payu.otpassist;

import androidx.lifecycle.Observer;

/**
 * Observer that stores each observed string as the postData of the activity
 * @see PayUOtpAssistActivity
 */
public final class ActivityStringObserver<T> implements Observer<String> {

    /**
     * Held strongly by this observer, which writes into the activity on every change.
     */
    public final PayUOtpAssistActivity activity;

    public ActivityStringObserver(PayUOtpAssistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(String str) {
        // Each emission overwrites postData; only the latest string is kept, null included.
        activity.postData = str;
    }
}
