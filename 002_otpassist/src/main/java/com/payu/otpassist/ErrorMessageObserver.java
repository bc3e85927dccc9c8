/*
 * Reacts to each observed error message by showing it, shaking it, moving the fragment from the
 * progress screen back to its main content, and logging a tracking event. Each view field is
 * null-checked separately, so a missing view skips only its own step.
 */
package com.payu.otpassist;

import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.lifecycle.Observer;

/**
 * Observer that shows the observed error message on the fragment and switches back to the main layout
 * @see OtpAssistFragment
 */
public final class ErrorMessageObserver<T> implements Observer<String> {

    public final OtpAssistFragment fragment;

    public ErrorMessageObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String message) {
        if(fragment.errorMessageText != null) {
            fragment.errorMessageText.setVisibility(View.VISIBLE);
        }
        if(fragment.errorMessageText != null) {
            fragment.errorMessageText.setText(message);
        }

        if (fragment.errorMessageText != null) {
            // requireContext throws IllegalStateException if the fragment has no context when a
            // message arrives.
            fragment.errorMessageText.startAnimation(
                    AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.payu_error_text_shake)
            );
        }

        // ensure main flow is visible
        if (fragment.contentLayout != null)
            fragment.contentLayout.setVisibility(View.VISIBLE);
        if (fragment.closeTransparentLayout != null)
            fragment.closeTransparentLayout.setVisibility(View.VISIBLE);
        if (fragment.cancelLayout != null)
            fragment.cancelLayout.setVisibility(View.GONE);
        if (fragment.progressScreenLayout != null)
            fragment.progressScreenLayout.setVisibility(View.GONE);

        // The event label is the message with a fixed prefix, so a message "Invalid OTP" gives
        // "Error Message Invalid OTP".
        fragment.trackEvent("otp_assist_event","Error Message "+ message);
    }
}
