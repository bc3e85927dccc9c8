/*
 * Bridges JavaScript on the OTP page to the host activity. A gateway result arrives first through
 * onPayuSuccess or onPayuFailure, which records the outcome and payuReponse and starts a
 * TimeoutTimer. The merchant result then arrives through onSuccess or onFailure, which stores
 * merchantResponse and calls dispatchResult. Whichever comes first, the merchant call or the end
 * of the timer, hands the shared fields to CallbackNotifier on the UI thread, while onCancel
 * instead finishes the activity as cancelled.
 */
package com.payu.otpassist.javascriptinterface

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.utils.CommonUtils
import com.payu.otpassist.viewmodel.OtpAssistViewModel

class PayUOtpAssistWebInterface {

    /**
     * Optional; when it is null, the analytics events are skipped.
     */
    var viewModel: OtpAssistViewModel? = null
    /**
     * Must be set and neither finishing nor destroyed, or dispatchResult and onCancel do nothing.
     */
    var activity: Activity? = null
    /**
     * Starts false and only onPayuSuccess sets it true, so a merchant result with no earlier
     * gateway success is reported as a failure.
     */
    var isSuccessTransaction = false
    internal var merchantResponse: String? = ""
    var payuReponse: String? = ""
    /**
     * Holds the running countdown so that dispatchResult can cancel it.
     */
    private var timer: CountDownTimer? = null

    @JavascriptInterface
    fun onFailure(result: String?) {
        // Leaves isSuccessTransaction untouched; the outcome comes from the gateway call, not from
        // this one.
        this.merchantResponse = result
        dispatchResult()
    }

    @JavascriptInterface
    fun onPayuFailure(result: String) {
        CommonUtils.logLong("Class Name: ${javaClass.canonicalName}onPayuFailure $result")
        try {
            if (!TextUtils.isEmpty("failure")) { viewModel?.logAnalyticsEvent("trxn_status_otp_assist_sdk", "failure") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no activity attached, neither the flag nor payuReponse is updated.
        if(activity != null) {
            isSuccessTransaction = false
            this.payuReponse = result
        }
        // Give the merchant page time to respond; when the timer ends the result is dispatched anyway.
        timer = TimeoutTimer(this,OtpAssistGlobals.config?.merchantResponseTimeout!!).start()
    }

    @JavascriptInterface
    fun onSuccess() {
        // Dispatches at once with an empty merchantResponse.
        this.onSuccess("")
    }

    @JavascriptInterface
    fun onPayuSuccess(result: String) {
        isSuccessTransaction = true
        try {
            if (!TextUtils.isEmpty("success")) { viewModel?.logAnalyticsEvent("trxn_status_otp_assist_sdk", "success") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.payuReponse = result
        CommonUtils.logLong("Class Name: ${javaClass.canonicalName}onPayUSucess $result")


        // Throws NullPointerException if OtpAssistGlobals.config or its merchantResponseTimeout is
        // null; a timeout of 10000 dispatches after about ten seconds unless the merchant answers
        // first.
        timer = TimeoutTimer(this,OtpAssistGlobals.config?.merchantResponseTimeout!!).start()
    }

    @JavascriptInterface
    fun onSuccess(result: String) {
        CommonUtils.logLong("Class Name: ${javaClass.canonicalName}onSuccess $result")
        this.merchantResponse = result
        dispatchResult()
    }

    @JavascriptInterface
    fun onCancel() {
        CommonUtils.logLong("Class Name: ${javaClass.canonicalName}onCancel ")
        this.onCancel("")
    }

    @JavascriptInterface
    fun onCancel(result: String) {
        CommonUtils.logLong("Class Name: ${javaClass.canonicalName}onCancel $result")
        // JavascriptInterface methods are called off the main thread, so finishing is posted to
        // the UI thread.
        if(activity != null && !(activity?.isFinishing!!) && activity?.isDestroyed == false && activity != null) {
            activity?.runOnUiThread {
                cancelAndFinish(this)
            }
        }
    }

    fun dispatchResult() {
        // Cancelling first keeps the timer from dispatching a second time after the merchant has
        // answered.
        timer?.cancel()
        if(activity != null && !(activity?.isFinishing!!) && activity?.isDestroyed == false && activity != null) {
            activity?.runOnUiThread(CallbackNotifier(this))
        }
    }

    private fun cancelAndFinish(webInterface: PayUOtpAssistWebInterface) {
        if(webInterface.activity != null && !(webInterface.activity?.isFinishing!!) && webInterface.activity?.isDestroyed == false) {
            val returnIntent = Intent()
            Toast.makeText(webInterface.activity?.applicationContext, "OnCancel", Toast.LENGTH_SHORT).show()
            webInterface.activity?.setResult(Activity.RESULT_CANCELED, returnIntent)
            webInterface.activity?.finish()
        }
    }
}
