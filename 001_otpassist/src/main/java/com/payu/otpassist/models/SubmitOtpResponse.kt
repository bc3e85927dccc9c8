/*
 * Top-level OTP submit reply, wrapping its MetaData1, which may be null.
 */
package com.payu.otpassist.models

data class SubmitOtpResponse(
    val metaData: MetaData1?
)
