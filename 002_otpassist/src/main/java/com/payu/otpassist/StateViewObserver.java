package com.payu.otpassist;

import android.view.View;

import androidx.lifecycle.Observer;

/**
 * Observer that shows the observed text on the progress screen of the fragment and switches to that screen
 * @see OtpAssistFragment
 */
public final class StateViewObserver<T> implements Observer<String> {

    public final OtpAssistFragment fragment;

    public StateViewObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String progressSubText) {
        if (fragment.progressSubText != null) {
            fragment.progressSubText.setText(progressSubText);
        }

        // hide core content & main error while background work continues
        if (fragment.contentLayout != null)
            fragment.contentLayout.setVisibility(View.GONE);
        // Hidden here and shown again by ErrorMessageObserver, which reverses this switch.
        if (fragment.closeTransparentLayout != null)
            fragment.closeTransparentLayout.setVisibility(View.GONE);
        if (fragment.cancelLayout != null)
            fragment.cancelLayout.setVisibility(View.GONE);

        // Shown last, after the main layouts are hidden; cancelLayout stays hidden here and in the
        // error state.
        if (fragment.progressScreenLayout != null)
            fragment.progressScreenLayout.setVisibility(View.VISIBLE);
    }
}
