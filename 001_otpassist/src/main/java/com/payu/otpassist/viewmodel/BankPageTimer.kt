package com.payu.otpassist.viewmodel

import android.os.CountDownTimer
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.CommonUtils

class BankPageTimer(
    val viewModel: OtpAssistViewModel,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Ticks are ignored; only expiry triggers any action.
     */
    override fun onTick(millisUntilFinished: Long) {
        // Do nothing
    }

    override fun onFinish() {
        // Runs only while submittingOtp is false, so a submit already pending is never interrupted
        // by the timeout.
        if (!viewModel.submittingOtp) {
            if (!CommonUtils.isNetworkAvailable(viewModel.application)) {
                viewModel.resetStates()
                viewModel.reportError(
                    "1001",
                    "No Internet",
                    "cancelTransaction"
                )
                return
            } else {
                // Ask the server to cancel the timed-out transaction
                if (viewModel.txId != null) {
                    val handler = PayUNetworkHandler()
                    val data = PayUNetworkData()
                    val cancelUrlValue =
                        OtpAssistGlobals.config?.paymentUrl
                    val cancelUrl =
                        "payuAuth?enableRetry=1&mihpayid=${viewModel.txId}&status=6"
                    data.url = "$cancelUrlValue$cancelUrl"
                    data.type = "cancelTransaction"
                    handler.executeApi(data, viewModel)
                }
            }
            // Only the online path reaches this; offline ends with the 1001 error alone.
            viewModel.reportError(
                "1006",
                "Bank page timed out, please verify with your server.",
                "showWaitOtpTimerTransactionValidity"
            )
            viewModel.resetStates()
        }
    }
}
