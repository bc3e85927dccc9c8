/*
 * Stand-in for the phone's SMS OTP reader library (not available here). A listener registered
 * with startListening gets the OTP digits of the next SMS handed to onSmsReceived, which is what
 * the phone's SMS delivery does on a device; denying the read (onUserDenied) is not simulated.
 */
package com.payu.otpparser

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class OtpParser private constructor() {
    private var callback: OtpCallback? = null

    fun startListening(callback: OtpCallback, bundle: Bundle? = null) {
        this.callback = callback
    }

    /**
     * Takes an SMS text and hands its first run of 4 to 8 digits to the listener on the main
     * thread; a text without one is ignored.
     */
    fun onSmsReceived(sms: String) {
        val otp = Regex("(?<!\\d)\\d{4,8}(?!\\d)").find(sms)?.value ?: return
        val listener = callback ?: return
        Handler(Looper.getMainLooper()).post { listener.onOtpReceived(otp) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    companion object {
        private val instance = OtpParser()

        @JvmStatic
        fun getInstance(context: Context): OtpParser = instance
    }
}
