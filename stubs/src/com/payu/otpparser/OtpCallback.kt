/*
 * Stand-in for the phone's SMS OTP reader library (not available here): the callback that
 * receives the OTP read from an SMS.
 */
package com.payu.otpparser

interface OtpCallback {
    fun onOtpReceived(otp: String)
    fun onUserDenied()
}
