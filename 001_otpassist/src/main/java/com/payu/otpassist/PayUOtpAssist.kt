/*
 * Validates the caller's config, stores it and the callback in OtpAssistGlobals, sets the payment
 * URL from the production flag, and fills a missing merchant logo with the host app's icon. It
 * then either launches the activity or returns a fragment for the caller to attach. Both routes
 * pass postData under the "post_data" key, which the screen reads to start payment. The globals
 * must be set first because that screen reads them.
 */
package com.payu.otpassist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import com.payu.otpassist.models.OtpMessageType
import com.payu.otpassist.utils.CommonUtils

object PayUOtpAssist {

    @JvmStatic
    fun open(
            context: Context,
            payUOtpAssistCallback: PayUOtpAssistCallback,
            payUOtpAssistConfig: PayUOtpAssistConfig) {

        // A null or empty postData throws before any global is written, so a failed call leaves
        // the previous callback and config in place.
        if (payUOtpAssistConfig.postData.isNullOrEmpty()) {
            throw Exception("Postdata mandatory param missing.")
        }

        OtpAssistGlobals.callback = payUOtpAssistCallback
        // A paymentUrl the caller set is kept; otherwise it is the chosen base followed by
        // "_payment", and when isProduction is false, the test base is always used.
        if (payUOtpAssistConfig.paymentUrl.isEmpty()) payUOtpAssistConfig.paymentUrl = run {
            val baseUrl = if (payUOtpAssistConfig.isProduction) {
                if (OtpMessageType.SECURE == OtpMessageType.SECURE) {
                    "https://secure.payments.example/"
                } else {
                    "https://info.payments.example/"
                }
            } else {
                "https://test.payments.example/"
            }
            baseUrl + "_payment"
        }

        // This is assigned after paymentUrl so readers of the global see the final URL; it holds
        // the caller's own object, so later changes to it show through the global.
        OtpAssistGlobals.config = payUOtpAssistConfig

        if (payUOtpAssistConfig.merchantLogo == null) {
            // Only a null logo is replaced; a logo the caller supplied is kept.
            payUOtpAssistConfig.merchantLogo = CommonUtils.getAppIcon(context)
        }
        Intent(context, PayUOtpAssistActivity::class.java).apply {
            putExtra("post_data", payUOtpAssistConfig.postData)
            // The activity reads postData from this extra to start the payment.
            context.startActivity(this)
        }
    }

    /**
     * Opens OTP Assist as a Fragment instead of an Activity.
     * Returns a Fragment that the calling activity can add to its layout.
     *
     * @param context The context from the host activity
     * @param payUOtpAssistCallback Callback for payment events
     * @param payUOtpAssistConfig Configuration for OTP Assist
     * @return OtpAssistFragment instance (must be added via FragmentManager)
     */
    fun openSeamless(context: Context,
            payUOtpAssistCallback: PayUOtpAssistCallback,
            payUOtpAssistConfig: PayUOtpAssistConfig): Fragment {

        if (payUOtpAssistConfig.postData.isNullOrEmpty()) {
            throw Exception("Postdata mandatory param missing.")
        }

        OtpAssistGlobals.callback = payUOtpAssistCallback
        if (payUOtpAssistConfig.paymentUrl.isEmpty()) payUOtpAssistConfig.paymentUrl = run {
            val baseUrl = if (payUOtpAssistConfig.isProduction) {
                if (OtpMessageType.SECURE == OtpMessageType.SECURE) {
                    "https://secure.payments.example/"
                } else {
                    "https://info.payments.example/"
                }
            } else {
                "https://test.payments.example/"
            }
            baseUrl + "_payment"
        }

        OtpAssistGlobals.config = payUOtpAssistConfig

        if (payUOtpAssistConfig.merchantLogo == null) {
            payUOtpAssistConfig.merchantLogo = CommonUtils.getAppIcon(context)
        }

        // This mirrors the activity's "post_data" extra, so the fragment receives the same input
        // through its arguments.
        val bundle = Bundle().apply {
            putString("post_data", payUOtpAssistConfig.postData)
        }

        // The fragment is not attached here; the caller must add it through a FragmentManager.
        return OtpAssistFragment().apply {
            arguments = bundle
        }
    }
}
