/*
 * Starts the example host app under Robolectric against the gateway stand-in, as a user would:
 * the host pays, the OTP SMS that the gateway sends is handed to the phone's OTP reader (or the
 * OTP given with -Dotp is typed in), and every callback is printed. See the README.
 * When a card goes to the bank page (-Dcard=5... or 6...), -Dbridge=onPayuSuccess,onSuccess (any of
 * onPayuSuccess, onPayuFailure, onSuccess, onFailure, onCancel, in order) makes the calls the page
 * would make on its "PayU" JavaScript object.
 */
package com.payu.otpassist.example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.payu.otpassist.OtpAssistBottomSheet
import com.payu.otpassist.PayUOtpAssistActivity
import com.payu.otpassist.utils.Constants
import com.payu.otpparser.OtpParser
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.PaymentGatewayStandIn

@RunWith(RobolectricTestRunner::class)
class RunExample {
    private fun arg(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    @Test
    fun run() {
        PaymentGatewayStandIn().start().use { gateway ->
            Constants.TEST_BASE_INFO_URL = gateway.baseUrl
            Constants.PROD_BASE_INFO_URL = gateway.baseUrl
            val postData = arg("postData", "key=testkey&txnid=txn${System.currentTimeMillis()}&amount=${arg("amount", "10.00")}" +
                "&productinfo=book&firstname=Asha&email=asha@example.com&phone=9999999999" +
                "&ccnum=${arg("card", "4111111111111111")}&ccname=Asha&ccvv=123&ccexpmon=12&ccexpyr=2030&pg=${arg("pg", "CC")}")
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
                .putExtra("post_data", postData).putExtra("payment_url", gateway.paymentUrl)
                .putExtra("seamless", arg("seamless", "false").toBoolean())
                .putExtra("auto_submit", arg("otp", "").isEmpty())
                .putExtra("secure_web_view", arg("secureWebView", "false").toBoolean())
                .putExtra("sdk_less", arg("sdkLess", "false").toBoolean())
            // The phone has the UPI app that the SDK-less flow (-DsdkLess=true, -Dpg=UPI) opens.
            val upiApp = ComponentName("com.phonepe.app", "com.phonepe.app.Pay")
            val phone = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            phone.addActivityIfNotPresent(upiApp)
            phone.addIntentFilterForActivity(upiApp, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
            // The activity route starts PayUOtpAssistActivity; the fragment route stays in the host.
            val screen: AppCompatActivity = if (intent.getBooleanExtra("seamless", false)) host else shadowOf(host).nextStartedActivity
                .let { Robolectric.buildActivity(PayUOtpAssistActivity::class.java, it).setup().get() }
            println("example: screen protected (FLAG_SECURE): ${screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
            println("example: paying ${arg("amount", "10.00")} with card ${arg("card", "4111111111111111")} at ${gateway.paymentUrl}")
            var handed = false
            var bridged = false
            val deadline = System.currentTimeMillis() + arg("seconds", "20").toLong() * 1000
            while (System.currentTimeMillis() < deadline && !screen.isFinishing &&
                (screen.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") as? OtpAssistBottomSheet)?.errorText?.isShown != true &&
                host.calls.none { it.startsWith("onPaymentSuccess") || it.startsWith("onPaymentFailure") || it.startsWith("onError") }) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (!bridged && arg("bridge", "").isNotEmpty() && (screen as? PayUOtpAssistActivity)?.webViewShown == true) {
                    bridged = true
                    val payU = shadowOf(screen.webView).getJavascriptInterface("PayU")
                    for (call in arg("bridge", "").split(",")) {
                        println("example: bank page calls PayU.$call")
                        payU.javaClass.getMethod(call, String::class.java).invoke(payU, "{\"from\":\"$call\"}")
                    }
                }
                // Secure web view / SDK-less: the customer pays in the browser tab or the UPI app
                // (-Dstatus=success|failure), which then returns; the library polls the status.
                val opened = shadowOf(host).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
                if (opened != null) {
                    println("example: ${opened.`package` ?: "browser"} opened ${opened.dataString}, paying there")
                    gateway.complete(Regex("txnid=([^&]*)").find(postData)!!.groupValues[1], arg("status", "success"))
                    if (opened.`package` != null) shadowOf(host).receiveResult(opened, Activity.RESULT_OK, Intent())
                }
                val sms = gateway.lastSms()
                if (!handed && sms != null && screen.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") != null) {
                    handed = true
                    val typed = arg("otp", "")
                    if (typed.isEmpty()) {
                        println("example: SMS received: $sms")
                        OtpParser.getInstance(screen).onSmsReceived(sms)
                    } else {
                        val sheet = screen.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") as OtpAssistBottomSheet
                        println("example: typing OTP $typed")
                        sheet.waitingForOtpText?.performClick()
                        sheet.otpEditText?.setText(typed)
                        sheet.submitOtpButton?.performClick()
                    }
                }
            }
            val sheet = screen.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") as? OtpAssistBottomSheet
            sheet?.errorText?.takeIf { it.isShown }?.let { println("example: sheet says: ${it.text}") }
            println("example: screen ${if (screen.isFinishing) "closed" else "still open"}")
        }
    }
}
