/*
 * Handles the cancel confirmation dialog of the OTP assist activity. Confirming while online with
 * a reference id first sends a paytxn request carrying the WebView cookies for the payment URL,
 * then reports code 1004 to the global callback and resets the view model session. Confirming
 * while offline reports code 1001 and resets. Declining only dismisses the dialog.
 */
package com.payu.otpassist

import android.content.DialogInterface
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.NetworkUtils

class CancelDialogClickListener(private val activity: PayUOtpAssistActivity): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // User cancel operation
            activity.viewModel?.let {
                viewModel ->
                if (NetworkUtils.isNetworkConnected(viewModel.application)) {
                    // Without a reference id the request is skipped, yet code 1004 and the reset
                    // still follow.
                    if (!viewModel.referenceId.isNullOrEmpty()) {
                        val networkHandler = PayUNetworkHandler()
                        val networkData = PayUNetworkData()
                        // e.g. paymentUrl "P/" and referenceId "42" give "P/42/paytxn"; the
                        // reference id is joined directly after the configured URL.
                        networkData.url = OtpAssistGlobals.config?.paymentUrl + viewModel.referenceId + "/" + "paytxn"
                        networkData.type = "paytxn"

                        var cookieList = ""
                        try {
                            val cookieManager = CookieManager.getInstance()
                            // Before Lollipop, CookieSyncManager must be created and synced before
                            // the cookie store is read.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                CookieSyncManager.createInstance(viewModel.application)
                                CookieSyncManager.getInstance().sync()
                            }
                            val cookie = cookieManager.getCookie(OtpAssistGlobals.config?.paymentUrl)
                            if (cookie != null) {
                                val splitedCookies: List<String> = cookie.split(";")

                                // Each part splits at its first '=' only, so values holding '='
                                // stay whole; e.g. "a=1;b=x=y" is rebuilt as "a=1;b=x=y;".
                                for (i in splitedCookies) {
                                    val splitedCookie: List<String> = i.split("=", limit = 2)
                                    cookieList = cookieList + splitedCookie[0] + "=" + splitedCookie[1] + ";"
                                }
                                // Drops the loop's trailing ';', e.g. "a=1;b=2;" becomes
                                // "a=1;b=2".
                                if(cookieList.isNotEmpty()){
                                    cookieList = cookieList.substring(0, cookieList.length - 1)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Cookie errors are only logged; the request still goes out with whatever
                        // list was built.
                        networkData.cookiesList = cookieList
                        networkHandler.executeApi(networkData, viewModel)
                    }
                    OtpAssistGlobals.callback?.onError(
                        "1004", "User cancelled it, please verify with your server.")

                    viewModel.resetSession()

                } else {
                    OtpAssistGlobals.callback?.onError(
                        "1001", "No Internet")
                    viewModel.resetSession()
                }
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Hide dialog
            dialog!!.dismiss()
        }
    }
}
