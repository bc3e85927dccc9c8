/*
 * Reacts to each emitted HTML string by making the activity a full-screen opaque page and
 * rendering that markup in its web view.
 */
package com.payu.otpassist

import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer

internal class LoadHtmlObserver<T> (
    private val activity: PayUOtpAssistActivity
): Observer<String> {

    override
    fun onChanged(html: String?) {
        activity.webViewShown = true
        activity.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        activity.setTheme(R.style.PayU_Otp_Assist_Opaque_Screen)

        activity.webView?.apply {
            visibility = View.VISIBLE

            // A null emission throws at the !! here.
            loadDataWithBaseURL(null, html!!, "text/html", "UTF-8", null)
        }
    }
}
