/*
 * Holds the fields of a resend-OTP reply, with the nested resend status; toString labels it
 * MetaData2 rather than by class name.
 */
package com.payu.otpassist.models

data class ResendMetaData(
    var message: String?,
    var referenceId: String?,
    var statusCode: String?,
    var resendOtp: ResendOtp?,
    var txnId: String?,
    var unmappedStatus: String?
) {
    override fun toString(): String {
        return "MetaData2(message=$message, referenceId=$referenceId, statusCode=$statusCode, resendOtp=$resendOtp, txnId=$txnId, unmappedStatus=$unmappedStatus)"
    }
}
