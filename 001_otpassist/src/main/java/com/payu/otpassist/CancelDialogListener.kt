/*
 * Handles the cancel-payment dialog buttons for PayUOtpAssistActivity. On the positive button, if
 * the activity has a view model and the network is up, it sends a "paytxn" request for the view
 * model's transaction id, with the payment URL's cookies attached. That request is skipped when
 * the id is null or empty. It then reports error 1004 and resets the view model's states. With no
 * network it reports 1001 and resets instead. The negative button only dismisses the dialog, and
 * any other button is ignored.
 */
package com.payu.otpassist

import android.content.DialogInterface
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.CommonUtils

class CancelDialogListener(private val activity: PayUOtpAssistActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.viewModel?.let {
                if (CommonUtils.isNetworkAvailable(it.application)) {
                    if (!it.txId.isNullOrEmpty()) {
                        val networkService = PayUNetworkHandler()
                        val networkData = PayUNetworkData()
                        val paymentUrl = OtpAssistGlobals.config?.paymentUrl
                        // The request URL is the configured payment URL followed directly by the
                        // transaction id and "/paytxn", with no separator added between them.
                        networkData.url = paymentUrl + it.txId.toString() + "/paytxn"
                        networkData.type = "paytxn"
                        val application = it.application
                        var cookies = ""
                        // If reading the cookies throws, it is logged and whatever the cookies hold
                        // by then is still sent.
                        try {
                            val manager = CookieManager.getInstance()
                            // Before Lollipop, WebView cookies are synced through
                            // CookieSyncManager so that getCookie sees the current ones; later
                            // versions skip this step.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                CookieSyncManager.createInstance(application)
                                CookieSyncManager.getInstance().sync()
                            }
                            val cookie = manager.getCookie(paymentUrl)
                            // Rebuild the cookies of the payment URL as "name=value;" pairs
                            if (cookie != null) {
                                // Example: the cookie string "a=1; b=2" yields "a=1;" then "
                                // b=2;", giving "a=1; b=2;" before the trailing semicolon is cut;
                                // the space after each semicolon is kept.
                                for (cookieEntry in cookie.split(";".toRegex())) {
                                    val nameValue = cookieEntry.split("=".toRegex(), 2)
                                    cookies = cookies + nameValue[0] + "=" + nameValue[1] + ";"
                                }
                            }
                            if (cookies.isNotEmpty()) {
                                cookies = cookies.substring(0, cookies.length - 1)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        networkData.cookiesList = cookies
                        networkService.executeApi(networkData, it)
                    }
                    // Runs after executeApi whether or not a transaction id existed, so on this
                    // branch the cancel is always reported and the states reset.
                    it.reportError("1004", "User cancelled it, please verify with your server.", "cancelTransactionPayTxn")
                    it.resetStates()
                } else {
                    it.reportError("1001", "No Internet", "cancelTransactionPayTxn")
                    it.resetStates()
                }
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss()
        }
    }

}
