/*
 * Counts down the merchant response timeout for a PayUOtpAssistWebInterface and, when it expires,
 * finishes with whatever responses have arrived.
 */
package com.payu.otpassist.javascriptinterface

import android.os.CountDownTimer

class ResponseTimeoutTimer(
    private val webInterface: PayUOtpAssistWebInterface,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        if (webInterface.activity != null && !webInterface.activity!!.isFinishing && !webInterface.activity!!.isDestroyed) {
            webInterface.activity!!.runOnUiThread {
                // Checked again on the UI thread because the activity may finish after the block
                // is posted; any merchant response still missing is passed on as null.
                if (webInterface.activity != null && !webInterface.activity!!.isFinishing && !webInterface.activity!!.isDestroyed)
                    webInterface.finishWithCallback()
            }
        }
    }
}
