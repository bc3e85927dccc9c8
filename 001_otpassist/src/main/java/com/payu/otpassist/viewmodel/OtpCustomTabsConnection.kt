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
import androidx.browser.customtabs.CustomTabsSession

class OtpCustomTabsConnection(private val viewModel: OtpAssistViewModel) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        viewModel.otpAssistClient = client
        client?.warmup(0L)
        // The session is built from the client just stored in the view model, so the view model
        // and this connection share one client.
        val session: CustomTabsSession? = viewModel.otpAssistClient?.newSession(OtpCustomTabsCallback(viewModel))
        viewModel.otpCustomTabsSession = session
        // A pre-load hint only, and it is skipped when no session could be created.
        viewModel.otpCustomTabsSession?.mayLaunchUrl(Uri.parse(viewModel.acsUrl), null, null)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        viewModel.otpAssistClient = null
        viewModel.otpCustomTabsSession = null
    }
}
