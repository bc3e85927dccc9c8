package com.payu.otpassist;

import androidx.lifecycle.Observer;

import com.payu.otpassist.listeners.PayUOtpAssistCallback;

/**
 * Observer that forwards each observed error message to the registered callback with error code 1005
 * @see OtpAssistGlobals
 */
public final class ErrorCallbackObserver<T> implements Observer<String> {

    public static final ErrorCallbackObserver instance = new ErrorCallbackObserver();

    @Override
    public void onChanged(String message) {
        PayUOtpAssistCallback callback;
        // Read once so check and call see the same callback; with none registered the error is
        // dropped.
        if((callback = OtpAssistGlobals.callback) != null) {
            callback.onError("1005",message);
        }
    }
}
