/*
 * Counts down the merchant response timeout and, when it ends, triggers dispatchResult on the UI
 * thread, so the gateway result is still reported when no merchant answer arrives.
 */
package com.payu.otpassist.javascriptinterface

import android.os.CountDownTimer

class TimeoutTimer(private val webInterface: PayUOtpAssistWebInterface, timeout: Long) :
    CountDownTimer(timeout, 1000L) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        if(webInterface.activity != null && !(webInterface.activity?.isFinishing!!) && webInterface.activity?.isDestroyed == false && webInterface.activity != null){
            webInterface.activity?.runOnUiThread(Runnable {
                finishIfActive(
                    webInterface
                )
            })
        }
    }

    private fun finishIfActive(webInterface: PayUOtpAssistWebInterface) {
        // Checked again because the activity may finish between posting and running.
        if(webInterface.activity != null && !(webInterface.activity?.isFinishing!!) && webInterface.activity?.isDestroyed == false) {
            webInterface.dispatchResult()
        }
    }

}
