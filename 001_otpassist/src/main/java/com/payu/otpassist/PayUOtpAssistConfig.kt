/*
 * Holds the settings for one OTP assist session as mutable properties. It also has a check that
 * forces screen protection on in release builds.
 */
package com.payu.otpassist

import android.content.Context
import android.graphics.drawable.Drawable

class PayUOtpAssistConfig {
    var webInterface: Any? =null
    var paymentUrl: String = ""
    var postData: String? = null
    var waitingTime: Long? = 30000L
    var merchantLogo: Drawable? = null
    var primaryColor: Int? = null
    var shouldShowMerchantSummary: Boolean = true
    var shouldVibrateAfterPaymentSuccess: Boolean = true
    var shouldShowSecureWebView : Boolean = false
    var merchantResponseTimeout: Long? = 15000L
    var isSdkLessFlow :Boolean =false
    var shouldAllowAutoSubmit : Boolean = true
    var isProduction:Boolean =true
    var isProtectedScreen:Boolean = true

    /**
     * Release builds always get true. Other builds use the isProtectedScreen property.
     */
    fun isProtectedScreen(context: Context): Boolean {
        return if (isReleaseBuild(context)) {
            true
        } else {
            isProtectedScreen
        }
    }

    /**
     * Reads BUILD_TYPE from the app's generated BuildConfig class by reflection. Any failure, such
     * as a missing class or field, counts as release, so protection stays on.
     */
    fun isReleaseBuild(context: Context): Boolean {
        return try {
            val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
            val buildTypeField = buildConfigClass.getField("BUILD_TYPE")
            (buildTypeField.get(null) as String) == "release"
        } catch (e: Exception) {
            true
        }
    }
}
