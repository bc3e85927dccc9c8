/*
 * Holds the fields of a submit-OTP reply, with the nested submit status; toString labels it
 * MetaData1 rather than by class name.
 */
package com.payu.otpassist.models

data class SubmitMetaData(
    var message: String?,
    var referenceId: String?,
    var statusCode: String?,
    var submitOtp: SubmitOtp?,
    var txnId: String?,
    var unmappedStatus: String?
) {
    override fun toString(): String {
        return "MetaData1(message=$message, referenceId=$referenceId, statusCode=$statusCode, submitOtp=$submitOtp, txnId=$txnId, unmappedStatus=$unmappedStatus)"
    }
}
