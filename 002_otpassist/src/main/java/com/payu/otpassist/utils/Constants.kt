/*
 * Holds the names and values shared across the SDK: JSON keys read by parseResponse, request and
 * analytics field names, error codes with their messages, HTTP status values and a call timeout.
 * Most entries are const and are inlined at each use. The analytics keys and values are declared
 * var, so each is a single mutable field on this object. Any code can reassign one, and every
 * later reader sees the change.
 */
package com.payu.otpassist.utils

object Constants {

    const val APPLICATION_JSON = "application/json"
    const val APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded"

    const val INITATE_PAYMENT_RESPONSE = "initiate_payment_response"
    const val SUBMIT_OTP = "submit_otp"
    const val RESEND_OTP = "resend_otp"
    const val POST_DATA = "post_data"
    /**
     * BIN_DATA, RESULT, META_DATA and REFERENCE_ID are the keys parseResponse looks up.
     * PURE_S2S_SUPPORTED and OTP_POST_URL equal the literal keys it reads inside binData and
     * result.
     */
    const val BIN_DATA = "binData"
    const val PURE_S2S_SUPPORTED = "pureS2SSupported"
    const val RESULT = "result"
    const val OTP_POST_URL = "otpPostUrl"
    const val META_DATA = "metaData"
    const val REFERENCE_ID = "referenceId"
    const val OTP_URL = "otpUrl"
    const val SECURE_URL = "https://secure.payu.in/"

    const val PAYMENT = "_payment"
    const val PAYU_PAYTXN = "paytxn"
    const val USER_CANCEL_TRANSACTION = "userCancelTransaction"
    const val CANCEL_TRANSACTION = "cancelTransaction"
    const val POSTDATA_MISSING = "Postdata mandatory param missing."
    const val PACKAGE_NAME = "package_name"
    const val MERCHANT_KEY = "merchant_key"
    const val SDK_VERSION_NAME = "otp_assist_sdk_version"
    const val DEVICE_MANUFACTURE = "device_manufacturer"
    const val DEVICE_MODEL = "device_model"
    const val DEVICE_OS_VERSION = "os_version"
    const val TXNID = "txnid"
    const val KEY = "key"

    // ANALYTICS
    // KEYS
    var EVENT_KEY = "event_key"
    var VALUE = "event_value"
    var TIMESTAMP = "ts"
    var VERSION_CODE = "application_version"

    //  VALUE
    var PAYMENT_OPTION = "otp_payment_option"
    var OTP_EVENT = "otp_event"
    var NATIVE_FLOW = "native_flow"
    var OTP_SUBMIT = "otp_submit"
    var OTP_RESEND = "otp_resend"
    var OTP_FETCHED = "otp_fetched"
    var WEB_FLOW_THROUGH_ISSUER_URL = "web_flow_through_issuer_url"
    var WEB_FLOW_THROUGH_ACS_TEMPLATE = "web_flow_through_acs_template"

    var CREDIT_CARD = "creditcard"
    var DEBIT_CARD = "debitcard"


    // ERRORSS
    const val SOMETHING_WENT_WRONG_ERROR_CODE = "1000"
    const val SOMETHING_WENT_WRONG_ERROR = "Something went wong."

    // NO INTERNET

    const val NO_INTERNET_ERROR_CODE = "1001"
    const val NETWORK_TIMEOUT_ERROR_CODE = "1002"
    const val GATEWAY_TIMEOUT_ERROR_CODE = "1003"
    const val CANCEL_TRANSACTION_ERROR_CODE = "1004"
    const val UN_EXPECTED_RESPONSE_ERROR_CODE = "1005"
    const val BANK_PAGE_TIME_OUT_ERROR_CODE = "1006"

    // ERROR MESSAGES
    const val NETWORK_TIMEOUT_ERROR_MESSAGE =
        "Network timeout, please verify with your server."
    const val GATEWAY_TIMEOUT_ERROR_MESSAGE =
        "Gateway timeout, please verify with your server."
    const val CANCEL_TRANSACTION_ERROR_MESSAGE =
        "User cancelled it, please verify with your server."

    const val BANK_PAGE_TIME_OUT_ERROR_MESSAGE =
        "Bank page timed out, please verify with your server."

    const val UN_EXPECTED_RESPONSE_ERROR_MESSAGE =
        "Something went wrong , please verify with your server."

    const val NO_INTERNET_ERROR = "No Internet"

    const val SDK_PLATFORM_KEY = "sdk_platform"
    const val PLATFORM_KEY = "platform"
    const val PLATFORM_VALUE = "android"
    const val NAME_KEY = "name"
    const val NAME_VALUE = "otp_assist"
    const val VERSION_KEY = "version"

    const val OTP_ASSIST_EVENT = "otp_assist_event"

    const val TRNX_STATUS = "trxn_status_otp_assist_sdk"
    const val SUCCESS = "success"
    /**
     * FAILURE is the value parseResponse compares against metaData.unmappedStatus; on a match it
     * skips bin data.
     */
    const val FAILURE = "failure"

    const val OTP_ASSIST_NETWORK_ERROR = "otp_assist_network_error"
    /**
     * RESULT_OK and GATEWAY_TIMEOUT are HTTP status codes. NETWORK_TIMEOUT is 0, which lies
     * outside the HTTP status range.
     */
    const val RESULT_OK = 200
    const val GATEWAY_TIMEOUT = 504
    const val NETWORK_TIMEOUT = 0

    const val NETWORK_CALL_TIMEOUT = 55L

}
