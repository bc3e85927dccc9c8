/*
 * Holds the metadata of an OTP submit reply, including its SubmitOtp result.
 */
package com.payu.otpassist.models

data class MetaData1(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val submitOtp: SubmitOtp?,
    val txnId: String?,
    val unmappedStatus: String?
)
