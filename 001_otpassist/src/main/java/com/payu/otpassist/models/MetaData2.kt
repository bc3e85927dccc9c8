/*
 * Wraps the metadata of a resend-OTP reply, whose ResendOtp part reports status and remaining
 * attempts.
 */
package com.payu.otpassist.models

data class ResendOtpResponse(
    val metaData: MetaData2?
)

data class MetaData2(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val resendOtp: ResendOtp?,
    val txnId: String?,
    val unmappedStatus: String?
)
