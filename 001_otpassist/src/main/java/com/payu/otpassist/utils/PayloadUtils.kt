/*
 * Turns a JSON gateway response into a ResponseData holding payment status, card BIN details and
 * OTP or bank-redirect details, and converts between query strings and string maps. parseResponse
 * fills metaData first, because its unmappedStatus decides whether binData is read; result is read
 * regardless. parseQueryString and buildQueryString roughly undo each other, though neither
 * decodes nor encodes values. adjustColorAlpha inserts a hex alpha into a colour string.
 */
package com.payu.otpassist.utils

import com.payu.otpassist.models.CardInfo
import com.payu.otpassist.models.PaymentInfo
import com.payu.otpassist.models.ResponseData
import com.payu.otpassist.models.ResponseStatus
import com.payu.otpassist.models.TransactionDetails
import com.payu.otpassist.utils.Constants.BIN_DATA
import com.payu.otpassist.utils.Constants.META_DATA
import com.payu.otpassist.utils.Constants.REFERENCE_ID
import com.payu.otpassist.utils.Constants.RESULT
import org.json.JSONObject
import java.util.StringTokenizer

object PayloadUtils {


    /**
     * Never returns null; a null query gives an empty map. Values are not URL-decoded, a value
     * keeps any further '=' ("a=b=c" gives a to "b=c"), a token without '=' maps to "", and a
     * repeated key keeps its last value.
     */
    fun parseQueryString(query: String?): HashMap<String, String>? {
        val hashMap = HashMap<String, String>()
        if (query != null) {
            // StringTokenizer never returns empty tokens, so "a=1&&b=2" yields only a and b.
            val st = StringTokenizer(query, "&")
            while (st.hasMoreTokens()) {
                val token = st.nextToken()
                val keyValue = token.split("=", limit = 2).toTypedArray()
                val isEmpty = keyValue.isEmpty()
                if (!isEmpty && keyValue[0] != null) {
                    val key = keyValue[0]
                    val value = if (keyValue.size > 1) keyValue[1] else ""
                    hashMap[key] = value
                }
            }
        }
        return hashMap
    }

    fun parseResponse(response: String): ResponseData {
        val responseData = ResponseData()
        // Throws JSONException when response is not a JSON object. Inside each section, a missing
        // string field comes back as "" and a missing boolean as false from the opt getters.
        val json = JSONObject(response)

        if (json.has(META_DATA)) {
            val metaData = json.optJSONObject(META_DATA)
            val paymentInfo = PaymentInfo()
            metaData.optString("message")
            paymentInfo.referenceId = metaData.optString(REFERENCE_ID)
            metaData.optString("txnId")
            paymentInfo.txnStatus = metaData.optString("txnStatus")
            paymentInfo.unmappedStatus = metaData.optString("unmappedStatus")
            responseData.metaData = paymentInfo
        }

        // Bin data is skipped when unmappedStatus is "failure"; with no metaData, it stays null
        // and bin data is still read.
        if (responseData.metaData?.unmappedStatus != Constants.FAILURE) {
            if (json.has(BIN_DATA)) {
                val status = ResponseStatus()
                val binData = json.optJSONObject(BIN_DATA)
                status.pureS2SSupported = binData.optBoolean("pureS2SSupported")
                status.issuingBank = binData.optString("issuingBank")
                status.category = binData.optString("category")
                binData.optString("cardType")
                binData.optBoolean("isDomestic")
                responseData.binData = status
            }
        }

        // A JSON null here is JSONObject.NULL rather than Kotlin null, so it passes this check.
        // optJSONObject then returns null, and result is set only when the value is an object.
        if (json.has(RESULT) && json[RESULT] != null) {
            val result = json.optJSONObject(RESULT)
            val details = TransactionDetails()

            result?.let {
                details.otpPostUrl = it.optString("otpPostUrl")
                details.issuerUrl = it.optString("issuerUrl")
                details.acsTemplate = it.optString("acsTemplate")

                // Without a postToBank key, details.postToBank is never assigned.
                if (it.has("postToBank")) {
                    val postToBank = it.optJSONObject("postToBank")
                    val cardInfo = CardInfo()
                    cardInfo.md = postToBank.optString("MD")
                    cardInfo.paReq = postToBank.optString("PaReq")
                    cardInfo.termUrl = postToBank.optString("TermUrl")
                    details.postToBank = cardInfo
                }

                responseData.result = details
            }
        }
        return responseData
    }

    /**
     * Joins entries as key=value& in HashMap iteration order, with no URL-encoding, then cuts at
     * the last '&'. For example, {a=1,b=2} gives "a=1&b=2" or "b=2&a=1". An empty map gives "",
     * not null.
     */
    fun buildQueryString(hashMap: HashMap<String, String>): String? {
        val builder = StringBuilder()
        if (hashMap.size > 0) {
            for (key in hashMap.keys) {
                val value = hashMap[key]
                builder.append(key).append("=").append(value).append("&")
            }
            return builder.toString().substring(0, builder.lastIndexOf("&"))
        }
        return ""
    }

    /**
     * Places a hex alpha after every '#'. Factor 0.5 rounds 127.5 to 128, which is hex "80", so
     * "#FF0000" becomes "#80FF0000". Only factors from 0 to 1 produce at most two digits.
     */
    fun adjustColorAlpha(originalColor: String, factor: Double): String? {
        var alpha = java.lang.Long.toHexString(Math.round(factor * 255))
        // Pads single-digit results; factor 0.02 rounds to 5, giving "05".
        if (alpha.length == 1) {
            alpha = "0$alpha"
        }
        return originalColor.replace("#", "#$alpha")
    }


}
