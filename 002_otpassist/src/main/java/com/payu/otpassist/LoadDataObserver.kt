/*
 * Shows decoded HTML from the view model: the activity is stretched to full screen and made
 * opaque, and the HTML is rendered in its web view.
 */
package com.payu.otpassist

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer

internal class LoadDataObserver(val activity: PayUOtpAssistActivity) : Observer<String> {
    override fun onChanged(t: String) {
        // Makes back presses ask for cancel confirmation.
        activity.shouldConfirmCancel = true
        activity.window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        activity.setTheme(R.style.payu_otp_assist_opaque_screen)
        activity.webView?.let {
            it.visibility = View.VISIBLE
            activity.webView?.loadDataWithBaseURL(null, t, "text/html", "UTF-8", null);
        }
    }
}
