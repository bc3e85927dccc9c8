/*
 * Shows each observed drawable in the held fragment's merchant logo view.
 */
package com.payu.otpassist;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

public final class DrawableObserver<T> implements Observer<Drawable> {

    public final OtpAssistFragment fragment;

    public DrawableObserver(OtpAssistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Drawable drawable) {
        ImageView merchantLogoView;
        // The field is read once into a local, so the null check and the call use the same view.
        if ((merchantLogoView = fragment.merchantLogoView) != null) {
            merchantLogoView.setImageDrawable(drawable);
        }
    }
}
