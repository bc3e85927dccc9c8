/*
 * Starts the secure transaction status check and owns the state its polling shares.
 * startStatusCheck builds the request body from the configured post data and asks the merchant
 * callback for a hash. onHashGenerated stores that hash for HashPollingTask, and handleError ends
 * the check. All state sits in the companion, so every instance and task shares one copy.
 */
package com.payu.otpassist.apis

import android.os.Handler
import android.os.Looper
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.listeners.PayUHashGenerationListener
import com.payu.otpassist.listeners.PayUOtpAssistCallback2
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.Timer

internal class SecureTxnStatusManager : PayUOtpAssistCallback2, PayUHashGenerationListener {

    fun startStatusCheck() {
        var requestBody: String? = null
        requestBody = if ("check_secure_txn_status" == "check_secure_txn_status") {
            val postData = OtpAssistGlobals.config?.postData ?: ""
            val paramMap = mutableMapOf<String, String>()

            val stringTokenizer = StringTokenizer(postData, "&")
            while (stringTokenizer.hasMoreTokens()) {
                val token = stringTokenizer.nextToken()
                val keyValue = token.split("=", limit = 2)
                if (keyValue.isNotEmpty()) {
                    val key = keyValue[0]
                    val value = if (keyValue.size > 1) keyValue[1] else ""
                    paramMap[key] = value
                }
            }

            // Stored in the companion for the authorization header. A missing key gives an empty
            // string.
            merchantKey = if (paramMap.containsKey("key")) paramMap["key"].toString() else ""
            val txnId = if (paramMap.containsKey("txnid")) paramMap["txnid"].toString() else ""

            "{\"txnId\":[\"$txnId\"]}"
        } else {
            null
        }
        SecureTxnStatusManager.requestBody = requestBody
        requestHash(requestBody)
    }

    fun requestHash(additionalData: String?) {
        val finalString = additionalData?:""
        val hashMap = HashMap<String, String>()
        val calendar = Calendar.getInstance()
        val temp = calendar.time.time
        // Changing the zone keeps the same instant, which is then printed in GMT with English
        // day and month names, whatever the device's zone and language.
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.timeInMillis = temp
        val finalDate = calendar.time
        // This one date string goes into the hash string here and into the date header in
        // HashPollingTask.
        date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(finalDate)
        hashMap["hashString"] = "$finalString|$date|"
        hashMap["hashName"] = "check_secure_txn_status"
        // The result comes back through onHashGenerated because this manager is passed as the
        // listener. Without a callback, no hash is requested.
        OtpAssistGlobals.callback?.generateHash(hashMap, this)
    }

    fun handleError(statusCode: Int, statusMessage: String) {
        // The view model always gets an empty response. Only the first error while the timer
        // exists reaches the callback, and that call is posted to the main thread.
        viewModel?.relaunchWithResponse("")
        pollingTimer?.let {
            it.cancel()
            pollingTimer = null
            Handler(Looper.getMainLooper()).post { notifyCallbackError(statusCode, statusMessage) }
        }
        viewModel?.logAnalyticsEvent("otp_assist_event","error")
    }

    override fun onHashGenerated(hashMap: HashMap<String, String>) {
        val hash = hashMap["check_secure_txn_status"]
        if (hash.isNullOrEmpty()) {
            handleError(1001, "Hash is null or empty, please verify.")
        } else {
            SecureTxnStatusManager.hash = hash
        }
    }

    companion object {
        /**
         * The single shared instance used by the polling task and the response handler.
         */
        @JvmField val instance: SecureTxnStatusManager = SecureTxnStatusManager()

        /**
         * Created when the companion loads. A null value marks the check as finished, which
         * suppresses any further final callbacks.
         */
        var pollingTimer: Timer? = Timer()

        var viewModel:OtpAssistViewModel? = null

        var retryCount = 0

        var pollCount: Int =0

        var hash: String? = null

        var merchantKey:String? = null

        var date:String? =null

        var requestBody: String? = null

        fun notifyCallbackError(errorCode: Int, errorMsg: String) {
            OtpAssistGlobals.callback?.onError(errorCode.toString(), errorMsg)
        }
    }
}
