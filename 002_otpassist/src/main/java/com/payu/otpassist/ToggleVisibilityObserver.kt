/*
 * Shows the fragment's tap-to-pause layout for true and removes it from layout (GONE) for false.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class ToggleVisibilityObserver(private val fragment: OtpAssistFragment) : Observer<Boolean> {
    override fun onChanged(isVisible: Boolean?) {
        if (isVisible!!) fragment.tapToPauseLayout?.visibility = View.VISIBLE else fragment.tapToPauseLayout?.visibility = View.GONE
    }
}
