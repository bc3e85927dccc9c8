/*
 * Hides the soft keyboard each time a page in the fragment's WebView starts or finishes loading.
 */
package com.payu.otpassist

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.payu.otpassist.utils.CommonUtils

class OtpAssistWebViewClient(private val fragment: OtpAssistFragment) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // requireActivity throws if the fragment is no longer attached when a page event arrives.
        CommonUtils.hideKeyboard(fragment.requireActivity())
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        CommonUtils.hideKeyboard(fragment.requireActivity())
    }
}
