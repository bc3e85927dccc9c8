/*
 * Binds the Custom Tabs service to the view model. On connect it stores the client, warms up the
 * browser, opens a session that reports to OtpCustomTabsCallback and hints the ACS URL. On
 * disconnect it clears both the client and the session.
 */
package com.payu.otpassist.viewmodel

import android.content.ComponentName
import android.net.Uri

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection

class OtpCustomTabsConnection(private val viewModel: OtpAssistViewModel) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        viewModel.customTabsClient = client
        client.warmup(0L)
        // The session is built from the client just stored in the view model, so the view model
        // and this connection share one client.
        viewModel.customTabsSession = viewModel.customTabsClient?.newSession(OtpCustomTabsCallback(viewModel))
        // A pre-load hint only, and it is skipped when no session could be created.
        viewModel.customTabsSession?.mayLaunchUrl(Uri.parse(viewModel.acsUrl), null, null)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        viewModel.customTabsClient = null
        viewModel.customTabsSession = null
    }
}
