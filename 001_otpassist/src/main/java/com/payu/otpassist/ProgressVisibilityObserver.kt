/*
 * Shows the tap-to-pause submitting layout while the observed value is true and hides it when
 * false, touching no other view.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class ProgressVisibilityObserver(private val fragment: OtpAssistBottomSheet) :
    Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.submittingTapToPauseLayout?.visibility = View.VISIBLE
        } else {
            fragment.submittingTapToPauseLayout?.visibility = View.GONE
        }
    }

}
