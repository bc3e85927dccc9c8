/*
 * Switches the bottom sheet into its progress state on each emitted string, showing that string as
 * the progress subtext; ErrorMessageObserver makes the reverse switch back to the content layout.
 */
package com.payu.otpassist;

import android.view.View;

import androidx.lifecycle.Observer;

public final class LayoutStateObserver<T> implements Observer<String> {
    public final OtpAssistBottomSheet fragment;

    public LayoutStateObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String it) {
        // Every view is null-checked separately, so a missing view skips only its own change.
        if (fragment.progressSubText != null) {
            fragment.progressSubText.setText(it);
        }
        // Hide the OTP form and show the progress screen.
        if (fragment.contentLayout != null) {
            fragment.contentLayout.setVisibility(View.GONE);
        }
        if (fragment.closeTransparentLayout != null) {
            fragment.closeTransparentLayout.setVisibility(View.GONE);
        }
        if (fragment.cancelLayout != null) {
            fragment.cancelLayout.setVisibility(View.GONE);
        }
        if (fragment.progressScreenLayout != null) {
            fragment.progressScreenLayout.setVisibility(View.VISIBLE);
        }
    }
}
