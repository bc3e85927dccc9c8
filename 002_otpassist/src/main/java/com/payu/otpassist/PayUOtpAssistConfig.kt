/*
 * Holds the settings that PayUOtpAssist.open reads; postData is mandatory, and open fills in an
 * empty paymentUrl or a null merchantLogo.
 */
package com.payu.otpassist

import android.graphics.drawable.Drawable

class PayUOtpAssistConfig {
    var postData: String? = null
    var waitingTime: Long? = 30_000L
    val merchantResponseTimeout: Long? = 15_000L
    var merchantLogo: Drawable? = null
    var shouldVibrateAfterPaymentSuccess: Boolean = true
    var shouldAllowAutoSubmit: Boolean = true
    var paymentUrl : String = ""
    var webInterface: Any? = null
}
