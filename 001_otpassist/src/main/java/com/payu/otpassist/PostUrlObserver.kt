/*
 * Reacts to each emitted URL by making the activity a full-screen opaque page and POSTing its post
 * data there in the web view.
 */
package com.payu.otpassist

import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer

internal class PostUrlObserver<T> (
    private val activity: PayUOtpAssistActivity
): Observer<String> {

    override
    fun onChanged(url: String?) {
        activity.webViewShown = true
        activity.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        activity.setTheme(R.style.PayU_Otp_Assist_Opaque_Screen)

        activity.webView?.apply {
            visibility = View.VISIBLE
            // Both url and postData must be non-null.
            postUrl(url!!, activity.postData!!.toByteArray())
        }
    }
}
