/*
 * Handles the ACS redirect URL. Like LoadDataObserver, it makes the activity full-screen and
 * opaque and enables the cancel prompt, then POSTs the activity's postData to that URL in the web
 * view.
 */
package com.payu.otpassist

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer

internal class PostUrlObserver(val activity: PayUOtpAssistActivity) : Observer<String> {
    override fun onChanged(url: String) {
        activity.shouldConfirmCancel = true
        activity.window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        activity.setTheme(R.style.payu_otp_assist_opaque_screen)
        activity.webView?.let {
            it.visibility = View.VISIBLE
            activity.webView?.postUrl(url, activity.postData!!.toByteArray())
        }
    }
}
