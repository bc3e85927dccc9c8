/*
 * Reports each emitted error string through the activity's view model with code 1005 and label
 * errorResponseViewModel; nothing happens while the view model is null.
 */
package com.payu.otpassist;

import androidx.lifecycle.Observer;

public final class ErrorResponseObserver<T> implements Observer<String> {
    public final PayUOtpAssistActivity activity;

    public ErrorResponseObserver(PayUOtpAssistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(String it) {
        if (activity.viewModel != null) {
            activity.viewModel.reportError("1005", it, "errorResponseViewModel");
        }
    }
}
