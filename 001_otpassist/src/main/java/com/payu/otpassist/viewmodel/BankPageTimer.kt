package com.payu.otpassist.viewmodel

import android.os.CountDownTimer
import com.payu.otpassist.OtpAssistConfigHolder
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.ConnectivityChecker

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
        // Runs only while submitPending is false, so a submit already pending is never interrupted
        // by the timeout.
        if (!viewModel.submitPending) {
            if (!ConnectivityChecker.isNetworkAvailable(viewModel.application)) {
                viewModel.reset()
                viewModel.reportError(
                    "1001",
                    "No Internet",
                    "cancelTransaction"
                )
            } else {
                // Ask the server to cancel the timed-out transaction
                if (viewModel.referenceId != null) {
                    val handler = PayUNetworkHandler()
                    val data = PayUNetworkData()
                    val cancelUrlValue =
                        OtpAssistConfigHolder.config?.paymentUrl
                    val cancelUrl =
                        "payuAuth?enableRetry=1&mihpayid=${viewModel.referenceId}&status=6"
                    data.url = "$cancelUrlValue$cancelUrl"
                    data.type = "cancelTransaction"
                    handler.executeApi(data, viewModel)
                }
            }
            // Both the offline and online paths reach this, so when offline the caller receives
            // the 1001 error and then this 1006 error, and reset runs twice.
            viewModel.reportError(
                "1006",
                "Bank page timed out, please verify with your server.",
                "showWaitOtpTimerTransactionValidity"
            )
            viewModel.reset()
        }
    }
}
