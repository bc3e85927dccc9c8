/*
 * Hides the soft keyboard for the OTP assist activity both when a page starts loading in its
 * WebView and when it finishes.
 */
package com.payu.otpassist

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient

class KeyboardHidingWebViewClient(private val activity: PayUOtpAssistActivity): WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to a fresh View when nothing has focus, so the call always has a view to read
        // a window token from.
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Same steps as in onPageFinished, run as soon as a page begins loading.
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
