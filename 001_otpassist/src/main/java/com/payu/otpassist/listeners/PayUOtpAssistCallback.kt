/*
 * Defines the hooks that a host app supplies to the OTP flow. Subclasses must handle success,
 * failure and errors, while hash generation and payment initiation have empty default bodies and
 * the fallback decision defaults to true. CallbackNotifier calls the success or failure hook with
 * the merchant response and the gateway response, in that order.
 */
package com.payu.otpassist.listeners

import com.payu.otpassist.models.PayUAcsRequest

/**
 * Callback for handling transaction failure and success.
 */
abstract class PayUOtpAssistCallback {

    /**
     * Merchant callback for hash generation
     *
     * @param map                    hash map of payment params
     * @param hashGenerationListener hash generation listener
     */
    open fun generateHash(
        map: HashMap<String, String>,
        hashGenerationListener: PayUHashGenerationListener
    ) {
    }

    /**
     * Merchant callback for transaction initiate
     *
     * @param response transaction response
     */
    open fun onPaymentInitiate(response: String?) {}

    /**
     * Merchant callback for transaction success.
     * @param merchantResponse merchantResponse is the response sent by merchant server
     * @param payUResponse payUResponse is the response sent by PayU Server
     */
    abstract fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?)

    /**
     * Merchant callback for transaction failure.
     * @param merchantResponse merchantResponse is the response sent by merchant server
     * @param payUResponse payUResponse is the response sent by PayU Server
     */
    abstract fun onPaymentFailure(merchantResponse: String?, payUResponse: String?)

    /**
     * Error callback
     *
     * @param errorCode    error code
     * @param errorMessage error message
     */
    abstract fun onError(errorCode: String?, errorMessage: String?)

    /**
    * Decides how the fallback for the given ACS request is handled; returns true by default.
    */
    open fun shouldHandleFallback(payUAcsRequest : PayUAcsRequest):Boolean{
        return true
    }

}
