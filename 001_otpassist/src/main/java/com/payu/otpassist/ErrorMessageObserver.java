/*
 * Reacts to each error string by showing, filling and shaking the error text, bringing back the
 * content and close layouts, hiding the cancel and progress layouts, and logging an analytics
 * event carrying the message.
 */
package com.payu.otpassist;

import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.lifecycle.Observer;

public final class ErrorMessageObserver<T> implements Observer<String> {
    public final OtpAssistBottomSheet fragment;

    public ErrorMessageObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String it) {
        // Each view is null-checked on its own, so a missing view skips only its own step.
        if (fragment.errorText != null) {
            fragment.errorText.setVisibility(View.VISIBLE);
        }
        if (fragment.errorText != null) {
            fragment.errorText.setText(it);
        }
        if (fragment.errorText != null) {
            // requireContext throws if the fragment is not attached to a context.
            fragment.errorText.startAnimation(AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.payu_error_text_shake));
        }
        if (fragment.contentLayout != null) {
            fragment.contentLayout.setVisibility(View.VISIBLE);
        }
        if (fragment.closeTransparentLayout != null) {
            fragment.closeTransparentLayout.setVisibility(View.VISIBLE);
        }
        if (fragment.cancelLayout != null) {
            fragment.cancelLayout.setVisibility(View.GONE);
        }
        if (fragment.progressScreenLayout != null) {
            fragment.progressScreenLayout.setVisibility(View.GONE);
        }
        // This event is logged even when every view is null.
        fragment.trackEvent("otp_assist_event", ("Error Message " + it));
    }
}
