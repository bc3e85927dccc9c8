package com.payu.otpassist

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

/**
 * Bottom sheet fragment
 * Dismissal listener
 */

internal class DismissObserver(val activity: PayUOtpAssistActivity) : Observer<Boolean> {
    /**
     * Only true acts: the keyboard is hidden and the bottom sheet dismissed, while the activity
     * and its web view keep running. false is ignored.
     */
    override fun onChanged(it: Boolean) {
        if (it) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view: View? = activity.currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            activity.bottomSheet?.dismiss()
        }
    }
}
