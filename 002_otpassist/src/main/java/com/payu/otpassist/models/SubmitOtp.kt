/*
 * Status and remaining-attempt count reported for a submit-OTP request.
 */
package com.payu.otpassist.models

data class SubmitOtp(
    var status: String?,
    var attemptsLeft: Int?
)
