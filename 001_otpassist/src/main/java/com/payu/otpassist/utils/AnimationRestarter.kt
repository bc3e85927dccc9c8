/*
 * Loops an AnimatedVectorDrawableCompat by restarting it from its own end callback.
 */
package com.payu.otpassist.utils

import android.graphics.drawable.Drawable

import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

// Restarts the drawable each time its animation ends, so it loops
class AnimationRestarter(private val animatedDrawable: AnimatedVectorDrawableCompat) :
    Animatable2Compat.AnimationCallback() {
    /**
     * Ignores the passed drawable and restarts the instance given at construction, so register
     * this callback on that same drawable.
     */
    override fun onAnimationEnd(drawable: Drawable) {
        animatedDrawable.start()
    }
}
