/*
 * The example host app: one activity that pays through OTP Assist, as the activity
 * (PayUOtpAssist.open) or, with the "seamless" extra, as a fragment it adds itself
 * (PayUOtpAssist.openSeamless), and prints every callback it gets.
 */
package com.payu.otpassist.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.payu.otpassist.PayUOtpAssist
import com.payu.otpassist.PayUOtpAssistConfig
import com.payu.otpassist.listeners.OnBackButtonListener
import com.payu.otpassist.listeners.PayUHashGenerationListener
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import com.payu.otpassist.models.PayUAcsRequest
import java.security.MessageDigest

/**
 * calls is the record RunExample reads: its loop stops once any entry starts with
 * onPaymentSuccess, onPaymentFailure or onError.
 */
class ExampleHostActivity : AppCompatActivity() {
    val calls = mutableListOf<String>()
    /**
     * Set only on the seamless route, so on the activity route it stays null and onBackPressed
     * falls through to the default handling.
     */
    var fragment: Fragment? = null

    /**
     * The call is appended before it is printed, so calls holds every callback in arrival order
     * even when nobody watches standard output.
     */
    private fun print(call: String) {
        calls += call
        println("callback: $call")
    }

    val callback = object : PayUOtpAssistCallback() {
        override fun onPaymentInitiate(response: String?) = print("onPaymentInitiate $response")
        override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) =
            print("onPaymentSuccess $merchantResponse $payUResponse")
        override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) =
            print("onPaymentFailure $merchantResponse $payUResponse")
        override fun onError(errorCode: String?, errorMessage: String?) = print("onError $errorCode $errorMessage")

        // The fallback extra defaults to true. BankPageTest shows what false means: nothing is
        // loaded into the bank page and the screen closes.
        override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean {
            print("shouldHandleFallback ${payUAcsRequest.issuerUrl} ${payUAcsRequest.issuerPostData}")
            return intent.getBooleanExtra("fallback", true)
        }

        // A real host asks its server, which holds the salt; the example hashes here.
        override fun generateHash(map: HashMap<String, String>, hashGenerationListener: PayUHashGenerationListener) {
            print("generateHash ${map["hashName"]}")
            // "%02x" turns each byte into two lowercase hex digits, so the 64-byte SHA-512 digest
            // becomes a 128-character string. A missing hashString does not fail: string
            // concatenation hashes it as the text null.
            val hash = MessageDigest.getInstance("SHA-512").digest((map["hashString"] + "salt").toByteArray())
                .joinToString("") { "%02x".format(it) }
            // Throws if the map has no hashName. The reply is a one-entry map from that name to
            // the hash.
            hashGenerationListener.onHashGenerated(hashMapOf(map["hashName"]!! to hash))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = PayUOtpAssistConfig().apply {
            postData = intent.getStringExtra("post_data")
            // The payment URL falls back to an empty string, while postData may stay null when the
            // extra is absent.
            paymentUrl = intent.getStringExtra("payment_url") ?: ""
            // Defaults to true. RunExample passes false when an OTP is given to be typed in by
            // hand.
            shouldAllowAutoSubmit = intent.getBooleanExtra("auto_submit", true)
            shouldShowSecureWebView = intent.getBooleanExtra("secure_web_view", false)
            isSdkLessFlow = intent.getBooleanExtra("sdk_less", false)
            isProtectedScreen = intent.getBooleanExtra("protected", false)
        }
        if (intent.getBooleanExtra("seamless", false)) {
            fragment = PayUOtpAssist.openSeamless(this, callback, config)
            // commitNow adds the fragment synchronously, so it is attached over the whole content
            // area before onCreate returns.
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment!!).commitNow()
        } else {
            PayUOtpAssist.open(this, callback, config)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the seamless route, back goes to the fragment's listener instead of the activity's
        // own back handling.
        val listener = fragment as? OnBackButtonListener
        if (listener != null) listener.onBackButtonClicked() else super.onBackPressed()
    }
}
