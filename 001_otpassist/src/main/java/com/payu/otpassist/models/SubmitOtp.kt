/*
 * Result of submitting an OTP: status and remaining attempts, both nullable.
 */
package com.payu.otpassist.models

data class SubmitOtp(
    val status: String?,
    val attemptsLeft: Int?
)
