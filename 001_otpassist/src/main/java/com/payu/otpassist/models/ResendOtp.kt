/*
 * Result of resending an OTP: status and remaining attempts, both nullable.
 */
package com.payu.otpassist.models

data class ResendOtp(
    val status: String?,
    val attemptsLeft: Int?
)
