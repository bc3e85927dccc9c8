/*
 * Runs one tick of the secure transaction status poll. Each tick counts itself, refreshes the hash
 * now and then, and stops after too many ticks; otherwise it sends a signed status request. The
 * hash, date, request body and counters all live in the SecureTxnStatusManager companion. The hash
 * callback writes them and this task reads them. Responses go to CheckTxnStatusResponseHandler,
 * and every failure ends through SecureTxnStatusManager.handleError.
 */
package com.payu.otpassist.apis

import android.os.Handler
import android.os.Looper
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.models.ApiRequestType
import com.payu.otpassist.models.OtpMessageType
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.models.OtpStatusResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import java.util.StringTokenizer
import java.util.TimerTask

internal class HashPollingTask : TimerTask() {

    override fun run() {
        val statusCheckManager = SecureTxnStatusManager.instance
        val pollCount = SecureTxnStatusManager.pollCount
        val genHash = SecureTxnStatusManager.hash

        // Retry hash request if needed
        if (pollCount != 0 && pollCount % Constants.HASH_RETRY_COUNT == 0 && !genHash.isNullOrEmpty()) {
            val handler = Handler(Looper.getMainLooper())
            // The retry runs on the main looper half a second later. Meanwhile this tick carries
            // on with the current hash.
            handler.postDelayed({ retryHashRequest() }, Constants.NEW_HASH_TIME_INTERVAL)
        }

        SecureTxnStatusManager.pollCount++

        // Timeout check
        if (SecureTxnStatusManager.pollCount > Constants.API_CALL_TIMOUT_COUNT) {
            statusCheckManager.handleError(Constants.API_CALL_TIMEOUT_ERROR_CODE, Constants.API_CALL_TIMEOUT_ERROR_MESSAGE)
            return
        }

        val hash = SecureTxnStatusManager.hash
        if (!hash.isNullOrEmpty()) {
            val postData = OtpAssistGlobals.config?.postData ?: ""
            var merchantKey = ""
            var transactionId = ""
            val paramMap = HashMap<String, String>()

            // Parse post data
            val stringTokenizer = StringTokenizer(postData, "&")
            while (stringTokenizer.hasMoreTokens()) {
                val token = stringTokenizer.nextToken()
                // Each "&" token is split at its first "=". So "key=abc" maps key to abc, "flag"
                // maps flag to an empty string, and "a=b=c" keeps b=c. A repeated key keeps its
                // last value.
                val keyValue = token.split("=", limit = 2)
                if (keyValue.isNotEmpty()) {
                    val key = keyValue[0]
                    val value = if (keyValue.size > 1) keyValue[1] else ""
                    paramMap[key] = value
                }
            }

            merchantKey = paramMap["key"] ?: ""
            transactionId = paramMap["txnid"] ?: ""

            // Validation checks
            val errorResponse = when {
                merchantKey.isEmpty() -> OtpStatusResponse().apply {
                    statusCode = Constants.INVALID_MERCHANT_KEY_ERROR_CODE
                    statusMessage = Constants.INVALID_MERCHANT_KEY_ERROR_MESSAGE
                }
                transactionId.isEmpty() -> OtpStatusResponse().apply {
                    statusCode = Constants.INVALID_TRANSACTION_ID_ERROR_CODE
                    statusMessage = Constants.INVALID_TRANSACTION_ID_ERROR_MESSAGE
                }
                else -> null
            }

            if (errorResponse != null) {
                statusCheckManager.handleError(
                    errorResponse.statusCode!!,
                    errorResponse.statusMessage!!
                )
                return
            }

            if (OtpAssistGlobals.config != null) {
                val data = PayUNetworkData()

                val isProd = OtpAssistGlobals.config?.isProduction ?: false
                val level: OtpMessageType = OtpMessageType.INFO
                val requestType = ApiRequestType.CHECK_SECURE_TXN

                // isProduction chooses between the production and test base addresses.
                val baseUrl = if (isProd) {
                    when (level) {
                        OtpMessageType.INFO -> Constants.PROD_BASE_INFO_URL
                        else -> Constants.PROD_BASE_SECURE_URL
                    }
                } else {
                    Constants.TEST_BASE_INFO_URL
                }

                data.url = baseUrl + "sdk/transaction"
                // The body and the date header are the same values that requestHash put into the
                // hash string. The hash is then sent as the signature in the authorization header.
                data.request = SecureTxnStatusManager.requestBody ?: ""

                data.timeOut = Constants.CHECK_STATUS_NETWORK_CALL_TIMEOUT

                data.contentType = "application/json"
                data.requestType = "POST"

                val headers = HashMap<String, String>()
                headers["date"] = SecureTxnStatusManager.date ?: ""
                headers["authorization"] =
                    "hmac username=\"" + SecureTxnStatusManager.merchantKey + "\", algorithm=\"sha512\", headers=\"date\", signature=\"" + SecureTxnStatusManager.hash + "\""
                data.headers = headers

                val payUNetworkHandler = PayUNetworkHandler()
                SecureTxnStatusManager.viewModel?.logRequest(data.url,data.request,data.requestType)
                payUNetworkHandler.executeApi(data, CheckTxnStatusResponseHandler())
            }
        } else {
            // Retry logic for empty hash
            if (SecureTxnStatusManager.retryCount < Constants.HASH_TIMOUT_COUNT) {
                SecureTxnStatusManager.retryCount++
            } else {
                statusCheckManager.handleError(Constants.INVALID_HASH_ERROR_CODE,
                    Constants.INVALID_HASH_ERROR_MESSAGE)
            }
        }
    }

    companion object{

        /**
         * Clears the hash so later ticks take the empty-hash path until onHashGenerated stores a
         * new one. Resetting retryCount gives those ticks five fresh tries.
         */
        private fun retryHashRequest() {
            val manager = SecureTxnStatusManager.instance
            SecureTxnStatusManager.retryCount = 0
            SecureTxnStatusManager.hash = null
            manager.requestHash(SecureTxnStatusManager.requestBody)
        }
    }
}
