package com.payu.otpassist.listeners

/**
 * Subclasses must implement success, failure and error, while onPaymentInitiate has an empty
 * default, so overriding it is optional.
 */
abstract class PayUOtpAssistCallback {
    /** Called when payment is successful.
     *  merchantResponse- response received by api which call us
     *  payUResponse- response received as confirmation by payu
     * */
    abstract fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?)

    /** Called when payment is failed.
     *  merchantResponse- response received by api which call us
     *  payUResponse- response received as confirmation by payu
     * */
    abstract fun onPaymentFailure(merchantResponse: String?, payUResponse: String?)

    /** Called when any error occurs during payment.
     * */
    abstract fun onError(errorCode: String?, errorMessage: String?)

    /** Called when payment is initiate.
     * response - response received after initiate payment call.
     * */
    open fun onPaymentInitiate(response: String?) { }
}
