/*
 * Starts an OTP assist session. It checks the config for post data and stores the callback and
 * config in OtpAssistGlobals for the activity to read. It then fills in a default payment URL and
 * a merchant logo taken from the host app's icon. Finally it launches PayUOtpAssistActivity with
 * the post data as an extra.
 */
package com.payu.otpassist

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.DisplayMetrics
import com.payu.otpassist.listeners.PayUOtpAssistCallback

/**
 *
 * Entry point for OTP Assist SDK
 *
 *
 */
object PayUOtpAssist {

    /**
     * @param context calling context
     * @param payUOtpAssistCallback payuotpassistcallback
     * @param payUOtpAssistConfig PayUOtpAssistConfig config
     * @throws Exception postdata exception
     */
    fun open(
        context: Context,
        payUOtpAssistCallback: PayUOtpAssistCallback,
        payUOtpAssistConfig: PayUOtpAssistConfig
    ) {
        // Both null and an empty string fail here, before any global state is written.
        if (payUOtpAssistConfig.postData.isNullOrEmpty())
            throw Exception("Postdata mandatory param missing.")
        else {
            OtpAssistGlobals.callback = payUOtpAssistCallback
            if (payUOtpAssistConfig.paymentUrl == "")
                payUOtpAssistConfig.paymentUrl = "https://secure.gateway.example/"
            OtpAssistGlobals.config = payUOtpAssistConfig
            if (payUOtpAssistConfig.merchantLogo == null) {
                val applicationInfo = context.packageManager
                    .getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )
                val resources = context.packageManager
                    .getResourcesForApplication(applicationInfo)
                // Loads the app icon at extra-extra-extra-high density; the !! throws if no
                // drawable comes back.
                val logo = resources.getDrawableForDensity(
                    applicationInfo.icon, DisplayMetrics.DENSITY_XXXHIGH, null
                )!!
                payUOtpAssistConfig.merchantLogo = logo
            }
            val intent = Intent(context, PayUOtpAssistActivity::class.java)
            // The activity reads this "post_data" key in onCreate, and it sets up the view model
            // and bottom sheet only when the key is present.
            intent.putExtra("post_data", payUOtpAssistConfig.postData!!)
            context.startActivity(intent)
        }

    }
}
