/*
 * Connects JavaScript in a WebView to the native payment result. PayU's page reports through
 * onPayuSuccess or onPayuFailure, which store the PayU response and start a timeout. The
 * merchant's page then reports through onSuccess or onFailure, which store the merchant response
 * and call finishWithCallback. finishWithCallback cancels the timeout, passes both responses to
 * the global callback and finishes the activity; if the merchant never answers,
 * ResponseTimeoutTimer calls it instead. onCancel finishes with RESULT_CANCELED without calling
 * the callback. If setActivity is not called first, nothing is finished; if setViewModel is not
 * called first, event logging is skipped.
 */
package com.payu.otpassist.javascriptinterface

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.utils.NetworkUtils
import com.payu.otpassist.viewmodel.OtpAssistViewModel

class PayUOtpAssistWebInterface {

    internal var activity: Activity? = null
    private var merchantResponse: String? = null
    var payuReponse: String? = null
    private var responseTimer: CountDownTimer? = null
    private var viewModel: OtpAssistViewModel? = null
    /**
     * Decides between onPaymentSuccess and onPaymentFailure in finishWithCallback. Only the PayU
     * methods set it, so a merchant call to onSuccess or onFailure does not change which callback
     * fires.
     */
    var isSuccessTransaction = false

    fun setViewModel(payUOtpAssistViewModel: OtpAssistViewModel?) {
        viewModel = payUOtpAssistViewModel
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    @JavascriptInterface
    fun onSuccess() {
        onSuccess("")
    }

    @JavascriptInterface
    fun onSuccess(result: String) {
        NetworkUtils.log("Class Name: ${this.javaClass.canonicalName}onSuccess $result")
        merchantResponse = result
        finishWithCallback()
    }

    @JavascriptInterface
    fun onPayuSuccess(result: String) {
        isSuccessTransaction = true
        val eventName = "trxn_status_otp_assist_sdk"
        val eventValue = "success"
        try {
            if (!TextUtils.isEmpty(eventValue)) {
                viewModel?.logEvent(eventName, eventValue)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        payuReponse = result
        NetworkUtils.log("Class Name: ${this.javaClass.canonicalName}onPayUSucess $result")
        startResponseTimer()
    }

    @JavascriptInterface
    fun onFailure(result: String?) {
        merchantResponse = result
        finishWithCallback()
    }

    @JavascriptInterface
    fun onPayuFailure(result: String) {
        NetworkUtils.log("Class Name: ${javaClass.canonicalName}onPayuFailure $result")
        val eventName = "trxn_status_otp_assist_sdk"
        val eventValue = "failure"
        try {
            if (!TextUtils.isEmpty(eventValue)) {
                viewModel?.logEvent(eventName, eventValue)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if(activity!=null) {
            isSuccessTransaction = false
            payuReponse = result
        }
        startResponseTimer()
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onCancel() {
        NetworkUtils.log("Class Name: ${this.javaClass.canonicalName}onCancel ")
        onCancel("")
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onCancel(result: String) {
        NetworkUtils.log("Class Name: ${this.javaClass.canonicalName}onCancel $result")
        // Bridge methods are called on a WebView background thread, so the toast and finish are
        // posted to the UI thread. The state is checked again inside because the activity may
        // finish before the posted block runs.
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            activity!!.runOnUiThread {
                if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
                    val intent = Intent()
                    Toast.makeText(activity, "OnCancel", Toast.LENGTH_SHORT).show()
                    activity?.setResult(Activity.RESULT_CANCELED, intent)
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Gives the merchant page merchantResponseTimeout milliseconds to report; the 1000 ms ticks do
     * nothing. The call throws if the config or its timeout is null.
     */
    private fun startResponseTimer() {
        responseTimer =
            ResponseTimeoutTimer(
                this@PayUOtpAssistWebInterface, OtpAssistGlobals.config?.merchantResponseTimeout!!, 1000).start()
    }

    fun finishWithCallback() {
        // Stops a running timeout so that its expiry does not call this method a second time.
        responseTimer?.cancel()
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            activity!!.runOnUiThread {
                if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
                    // Example: onPayuSuccess("p") followed by onFailure("m") calls
                    // onPaymentSuccess("m", "p"); if the timeout fires instead, the merchant
                    // response is still null.
                    if (isSuccessTransaction) {
                        val callback = OtpAssistGlobals.callback
                        if (callback != null) {
                            callback.onPaymentSuccess(merchantResponse, payuReponse)
                        } else {
                            NetworkUtils.log("Class Name: ${javaClass.canonicalName}" + "PayUOtpAssistCallback is null, Please provide a non-null callback object")
                        }
                    } else {
                        val callback = OtpAssistGlobals.callback
                        if (callback != null) {
                            callback.onPaymentFailure(merchantResponse, payuReponse)
                        } else {
                            NetworkUtils.log("Class Name: ${javaClass.canonicalName}" + "PayUOtpAssistCallback is null, Please provide a non-null callback object")
                        }
                    }
                    activity?.finish()
                }
            }

        }
    }
}
