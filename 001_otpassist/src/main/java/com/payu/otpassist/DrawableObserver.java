/*
 * Pushes each emitted Drawable into the bottom sheet's merchant logo view, doing nothing while
 * that view is null.
 */
package com.payu.otpassist;

import android.graphics.drawable.Drawable;

import androidx.lifecycle.Observer;

public final class DrawableObserver<T> implements Observer<Drawable> {
    public final OtpAssistBottomSheet fragment;

    public DrawableObserver(OtpAssistBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Drawable merchantLogo) {
        // A null view means the emission is dropped, not kept for later.
        if (fragment.merchantLogoView != null) {
            fragment.merchantLogoView.setImageDrawable(merchantLogo);
        }
    }
}
