package com.payu.otpassist

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

/**
 * On true, hides the keyboard, dismisses the sheet and finishes the activity; no result callback
 * is sent from here. false is ignored.
 */
internal class FinishObserver(val activity: PayUOtpAssistActivity) : Observer<Boolean> {
    override fun onChanged(it: Boolean) {
        if (it) {
            //Closes software keyboard
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view: View? = activity.currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            activity.bottomSheet?.dismiss()
            activity.finish()
        }
    }
}
