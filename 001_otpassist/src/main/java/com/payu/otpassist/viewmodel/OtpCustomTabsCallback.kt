/*
 * Passes Custom Tabs browser events to the shared view model: each navigation event code becomes
 * its last navigation event, and an "onOpenInBrowser" extra callback marks the web flow active.
 */
package com.payu.otpassist.viewmodel

import android.os.Bundle

import androidx.browser.customtabs.CustomTabsCallback

internal class OtpCustomTabsCallback(private val viewModel: OtpAssistViewModel) : CustomTabsCallback() {
    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        viewModel.lastNavigationEvent = navigationEvent
    }

    override fun extraCallback(callbackName: String, args: Bundle?) {
        super.extraCallback(callbackName, args)
        // Any other callback name only gets the base handling.
        when (callbackName) {
            "onOpenInBrowser" -> {
                viewModel.webFlowActive = true
            }
        }
    }
}
