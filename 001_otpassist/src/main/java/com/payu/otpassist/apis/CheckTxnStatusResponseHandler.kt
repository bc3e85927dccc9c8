/*
 * Turns each response to the secure transaction status poll into a view model update or a final
 * merchant callback. A response whose status is 0, or one that can't be read, ends polling with an
 * error. Otherwise the first element of "result" is parsed, and its own status selects the
 * pending, success or failure branch. Every final outcome cancels the shared polling timer and
 * sets it to null, so only the first final response reaches the merchant callback.
 */
package com.payu.otpassist.apis

import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.listeners.PayUOtpAssistCallback2
import com.payu.otpassist.models.OtpErrorResponse
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.utils.Constants
import okhttp3.Headers
import org.json.JSONException
import org.json.JSONObject

internal class CheckTxnStatusResponseHandler : PayUAsyncTaskResponse {
    val statusListener: PayUOtpAssistCallback2 = SecureTxnStatusManager.instance

    override fun onPayUAsyncTaskResponse(requestType: String, response: String, headers: Headers?, responseCode: Int) {
        SecureTxnStatusManager.viewModel?.logAnalyticsEvent("api", "Response: $response")

        // A code of 0 or 504 is dropped without touching the timer, the view model or any
        // callback.
        if (responseCode == Constants.NETWORK_TIMEOUT || responseCode == Constants.GATEWAY_TIMEOUT) {
            return
        }

        try {
            val json = JSONObject(response)
            val errorResponse = OtpErrorResponse().apply {
                this.errorCode = json.optInt("status")
                this.errorMessage = json.optString("message")
                // Only the first result entry is kept, as JSON text. For example, result
                // [{"status":"pending"}] gives that object's text.
                this.errorSource = json.optJSONArray("result")?.get(0)?.toString() ?: ""
            }


            if (errorResponse.errorCode == 0) {
                // Status 0 means the API reported an error
                SecureTxnStatusManager.pollingTimer?.let {
                    it.cancel()
                    SecureTxnStatusManager.pollingTimer = null
                    OtpAssistGlobals.callback?.onError(errorResponse.errorCode.toString(), errorResponse.errorMessage)
                }
                return
            }

             errorResponse.errorSource?.let { respStr ->
                val resultJson = JSONObject(respStr)
                // This flag is cleared for every parsed result, whatever its status.
                SecureTxnStatusManager.viewModel?.progressDialogVisible?.value = false

                when (val status = resultJson.getString("status")) {
                    "pending" -> {
                        // A pending status signals the web view only when the web flow is active.
                        // The timer is left running.
                        if (SecureTxnStatusManager.viewModel?.webFlowActive == true) {
                            SecureTxnStatusManager.viewModel?.alertDialogVisible?.value = true
                        }
                    }

                    "success" -> {
                        // The view model gets the result even if the timer is already gone, but
                        // the callback does not.
                        SecureTxnStatusManager.viewModel?.relaunchWithResponse(respStr)
                        SecureTxnStatusManager.pollingTimer?.let {
                            it.cancel()
                            SecureTxnStatusManager.pollingTimer = null
                            OtpAssistGlobals.callback?.onPaymentSuccess(respStr, respStr)
                        }
                    }

                    else -> {
                        // Failure status
                        SecureTxnStatusManager.viewModel?.relaunchWithResponse(respStr)
                        SecureTxnStatusManager.pollingTimer?.let {
                            it.cancel()
                            SecureTxnStatusManager.pollingTimer = null
                            OtpAssistGlobals.callback?.onPaymentFailure(respStr, respStr)
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // A body that is not JSON, such as a gateway error page, or a result without its
            // entry ends the check with an error.
            SecureTxnStatusManager.instance.handleError(1005, Constants.UN_EXPECTED_RESPONSE_ERROR_MESSAGE)
        }
    }
}
