/*
 * Turns the JSON bodies returned by the OTP endpoints into the SDK's model objects, with one
 * parser each for the initial response, OTP submission and OTP resend, plus a helper that joins
 * parameters into a query string. Each parser builds a JSONObject from the raw string, so invalid
 * JSON throws JSONException to the caller. Fields are then copied across with opt lookups, which
 * give an empty string, 0 or false for missing keys rather than failing. A section whose top-level
 * key is absent leaves the matching model field null.
 */
package com.payu.otpassist.utils

import com.payu.otpassist.models.MetaData1
import com.payu.otpassist.models.MetaData2
import com.payu.otpassist.models.OtpFieldValues
import com.payu.otpassist.models.OtpPageInfo
import com.payu.otpassist.models.OtpResponse
import com.payu.otpassist.models.OtpStatusInfo
import com.payu.otpassist.models.OtpTransactionDetails
import com.payu.otpassist.models.ResendOtp
import com.payu.otpassist.models.ResendOtpResponse
import com.payu.otpassist.models.SdkLessResponse
import com.payu.otpassist.models.SubmitOtp
import com.payu.otpassist.models.SubmitOtpResponse

import org.json.JSONObject

internal object ResponseParser {

    /**
     * Fills metaData, binData, result and the redirect from redirectURL; the sections are
     * independent except that binData depends on the metaData unmappedStatus.
     */
    fun parseResponse(response: String) : OtpResponse {
        val otpResponse = OtpResponse()
        val responseJson = JSONObject(response)

        if (responseJson.has("metaData")){
            val metaDataJson = responseJson.optJSONObject("metaData")
            val otpFieldValues = OtpFieldValues()
            metaDataJson?.optString("message")
            otpFieldValues.referenceId = metaDataJson?.optString("referenceId")
            metaDataJson?.optString("txnid")
            otpFieldValues.txnStatus = metaDataJson?.optString("txnStatus")
            // The metaData unmappedStatus drives the branch below.
            otpFieldValues.unmappedStatus = metaDataJson?.optString("unmappedStatus")
            otpResponse.metaData = otpFieldValues
        }

        // When unmappedStatus is "failure", binData stays null and is ignored.
        if(otpResponse.metaData?.unmappedStatus == "failure"){
            // Do Nothing
        } else {
            if(responseJson.has("binData")) {
                val otpResponseMeta = OtpStatusInfo()
                val binDataJson = responseJson.optJSONObject("binData")
                if(binDataJson != null) {
                    otpResponseMeta.pureS2SSupported = binDataJson.optBoolean("pureS2SSupported")
                    otpResponseMeta.issuingBank = binDataJson.optString("issuingBank")
                    otpResponseMeta.category = binDataJson.optString("category")
                    binDataJson.optString("cardType")
                    binDataJson.optBoolean("isDomestic")
                    otpResponse.binData = otpResponseMeta
                }
            } else {
                // This holds for every value except "failed", including a null metaData when
                // metaData is absent; in those cases binData becomes an empty OtpStatusInfo, so only
                // "failed" here, or "failure" above, leaves binData null.
                if(otpResponse.metaData?.unmappedStatus == "pending" || otpResponse.metaData?.unmappedStatus != "failed") {
                    otpResponse.binData = OtpStatusInfo()
                }
            }
        }

        if (responseJson.has("result")) {
            val resultJson = responseJson.optJSONObject("result")
            val otpTransactionDetailsBody = OtpTransactionDetails()
            if (resultJson != null) {
                otpTransactionDetailsBody.otpPostUrl = resultJson.optString("otpPostUrl")
                otpTransactionDetailsBody.issuerUrl = resultJson.optString("issuerUrl")
                otpTransactionDetailsBody.acsTemplate = resultJson.optString("acsTemplate")
                // MD, PaReq and TermUrl are copied into an OtpPageInfo only when postToBank is
                // present; if its value is not an object, the page info is still attached with all
                // three fields null.
                if (resultJson.has("postToBank")) {
                    val postToBankJson = resultJson.optJSONObject("postToBank")
                    val postToBank = OtpPageInfo()
                    postToBank.md = postToBankJson?.optString("MD")
                    postToBank.paReq = postToBankJson?.optString("PaReq")
                    postToBank.termUrl = postToBankJson?.optString("TermUrl")
                    otpTransactionDetailsBody.postToBank = postToBank
                }
                otpResponse.result = otpTransactionDetailsBody
            }
        }

        if (responseJson.has("redirectURL")) {
            // has() is checked first, so getString finds the key; redirectType falls back to an
            // empty string when absent.
            val otpFooter = SdkLessResponse(redirectUrl = responseJson.getString("redirectURL"), redirectType = responseJson.optString("redirectType"))
            otpResponse.redirect = otpFooter
        }

        return otpResponse
    }

    /**
     * metaData stays null when the response has no metaData key, and submitOtp stays null when
     * metaData has no submitOtp.
     */
    fun parseSubmitOtpResponse(
        response: String
    ) : SubmitOtpResponse {
        val responseJson = JSONObject(response)
        var metaData: MetaData1? = null

        if (responseJson.has("metaData")){
            val metaDataJson = responseJson.optJSONObject("metaData")
            var submitOtp: SubmitOtp? = null
            if (metaDataJson != null && metaDataJson.has("submitOtp")) {
                val submitOtpJson = metaDataJson.getJSONObject("submitOtp")
                // Two shapes are accepted: with retryAttemptCount, the attempts left come from
                // that count; otherwise they come from attemptsLeft, where a missing key gives 0.
                // For example, {"status":"in progress","retryAttemptCount":2} becomes status
                // "failed" with 2 attempts left.
                if(submitOtpJson.has("retryAttemptCount")) {
                    // A status still in progress counts as a failed attempt
                    var status = submitOtpJson.optString("status")
                    if (status == "in progress")
                        status = "failed"

                    submitOtp = SubmitOtp(
                        status = status,
                        attemptsLeft = submitOtpJson.optInt("retryAttemptCount")
                    )
                } else {
                    submitOtp = SubmitOtp(
                        status = metaDataJson.optJSONObject("submitOtp")?.optString("status"),
                        attemptsLeft = metaDataJson.optJSONObject("submitOtp")?.optInt("attemptsLeft")
                    )
                }
            }

            // If metaData is present but not an object, metaDataJson is null and every field here
            // ends up null.
            metaData = MetaData1(
                message = metaDataJson?.optString("message"),
                referenceId = metaDataJson?.optString("referenceId"),
                statusCode = metaDataJson?.optString("statusCode"),
                submitOtp = submitOtp,
                txnId = metaDataJson?.optString("txnid"),
                unmappedStatus = metaDataJson?.optString("unmappedStatus")
            )
        }

        return SubmitOtpResponse(metaData = metaData)
    }

    /**
     * Prefers resendOtp.attemptsLeft and otherwise reuses submitOtp.retryAttemptCount with the
     * same in-progress mapping; when neither is present, resendOtp is null while the other
     * metaData fields are still filled.
     */
    fun parseResendOtpResponse(response: String) : ResendOtpResponse{
        val responseJson = JSONObject(response)
        var metaData: MetaData2? = null

        if (responseJson.has("metaData")){
            val metaDataJson = responseJson.optJSONObject("metaData")
            val submitOtpJson = metaDataJson?.optJSONObject("submitOtp")
            val resendOtpJson = metaDataJson?.optJSONObject("resendOtp")
            var resendOtp: ResendOtp? = null

            if(resendOtpJson != null && resendOtpJson.has("attemptsLeft")) {
                resendOtp = ResendOtp(
                    status = resendOtpJson.optString("status"),
                    attemptsLeft = resendOtpJson.optInt("attemptsLeft")
                )
            }
            else if (submitOtpJson != null && submitOtpJson.has("retryAttemptCount")) {
                // A status still in progress counts as a failed attempt
                var status = submitOtpJson.optString("status")
                if (status == "in progress")
                    status = "failed"

                resendOtp = ResendOtp(
                    status = status,
                    attemptsLeft = submitOtpJson.optInt("retryAttemptCount")
                )
            }

            metaData = MetaData2(
                message = metaDataJson?.optString("message"),
                referenceId = metaDataJson?.optString("referenceId"),
                statusCode = metaDataJson?.optString("statusCode"),
                resendOtp = resendOtp,
                txnId = metaDataJson?.optString("txnid"),
                unmappedStatus = metaDataJson?.optString("unmappedStatus")
            )
        }

        return ResendOtpResponse(metaData = metaData)
    }

    /**
     * Joins entries as key=value pairs separated by '&' in the map's iteration order, appending
     * keys and values as given; {a=1, b=2} builds "a=1&b=2&", and the last '&' is cut to give
     * "a=1&b=2". An empty map gives an empty string.
     */
    fun toQueryString(hashMap: HashMap<String, String>): String {
        val sb = StringBuilder()
        return if (hashMap.size > 0) {
            for (key in hashMap.keys) {
                sb.append(key).append("=").append(hashMap[key]).append("&")
            }
            val result = sb.toString()
            return result.substring(0, sb.lastIndexOf("&"))
        } else {
            ""
        }
    }
}
