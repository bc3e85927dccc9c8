/*
 * Waits out an OTP auto-read window and, once it expires with no submit under way, ends the
 * attempt held by the shared view model. When online, it sends a cancelTransaction request for the
 * view model's reference id, reports timeout code 1006, then resets the session. When offline, it
 * resets first and reports 1001 instead.
 */
package com.payu.otpassist.viewmodel

import android.os.CountDownTimer
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.NetworkUtils

class AutoReadCountDownTimer(
    val viewModel: OtpAssistViewModel,
    millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // A submit already under way decides the outcome, so expiry leaves the session untouched.
        if (viewModel.submitInFlight) {
            return
        }

        if (NetworkUtils.isNetworkConnected(viewModel.application)) {
            // Without a reference id no cancel is sent, but the timeout below is still reported.
            if (viewModel.referenceId != null) {
                val networkHandler = PayUNetworkHandler()
                val payUNetworkData = PayUNetworkData()
                val paymentUrl: String? = OtpAssistGlobals.config?.paymentUrl
                payUNetworkData.url = paymentUrl +
                        "payuAuth?enableRetry=1&mihpayid=" + viewModel.referenceId + "&status=6"
                payUNetworkData.type = "cancelTransaction"

                networkHandler.executeApi(payUNetworkData, viewModel)
            }
        } else {
            viewModel.resetSession()
            // Internet error
            OtpAssistGlobals.callback?.onError(
                "1001",
                "No Internet"
            )
            return
        }

        // timed out
        OtpAssistGlobals.callback?.onError(
            "1006",
            "Bank page timed out, please verify with your server."
        )
        viewModel.resetSession()
    }
}
