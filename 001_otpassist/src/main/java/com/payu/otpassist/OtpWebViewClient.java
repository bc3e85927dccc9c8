/*
 * Hides the soft keyboard of the owning activity each time the web view starts loading a page and
 * again when that page finishes, so the keyboard stays closed across page changes.
 */
package com.payu.otpassist;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.payu.otpassist.utils.CommonUtils;

public final class OtpWebViewClient extends WebViewClient {
  public final PayUOtpAssistActivity activity;

  public OtpWebViewClient(PayUOtpAssistActivity activity) {
    this.activity = activity;
  }

  @Override public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    // Default WebViewClient handling runs first; hiding the keyboard follows it.
    super.onPageStarted(webView, url, bitmap);
    CommonUtils.hideKeyboard(activity);
  }

  @Override public void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
    CommonUtils.hideKeyboard(activity);
  }
}
