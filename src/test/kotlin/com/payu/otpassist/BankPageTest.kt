/*
 * Exercises the bank-page fallback, its JavaScript bridge and the timeouts by opening the library
 * from a bare host Activity, as a host app would. Each test calls pay, which builds the activity
 * that the library starts and waits until either a fallback callback or a transaction id appears.
 * The card number picks the route, as the assertions show: 5555… posts the bank form, 6011… loads
 * an ACS template and 4111… stays on the native OTP screen. bridge runs interface calls on a
 * thread of its own and then advances the main looper so that their results take effect. Callbacks
 * are recorded as short strings in calls and compared exactly.
 */
package com.payu.otpassist

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.payu.otpassist.javascriptinterface.PayUOtpAssistWebInterface
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.utils.Constants
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import stubs.gateway.PaymentGatewayStandIn

/** Records what postUrl sends, which the stock WebView shadow drops. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Stays null until postUrl runs, so a test can assert that no form was posted.
     */
    var posted: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // Kept as "url body" in a single string, so the first test compares the URL and the form
        // body in one assertion.
        posted = "$url ${String(postData)}"
    }
}

/** The bank-page fallback with its "PayU" bridge, and the bank-page timeout. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class BankPageTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own gateway, which stop
     * closes.
     */
    private val gateway = PaymentGatewayStandIn().start()
    private val calls = mutableListOf<String>()
    /**
     * Read each time shouldHandleFallback runs. The declined test sets it to false before calling
     * pay.
     */
    private var fallback = true
    private val callback = object : PayUOtpAssistCallback() {
        override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) { calls += "success $merchantResponse $payUResponse" }
        override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) { calls += "failure $merchantResponse $payUResponse" }
        // Only the error code is kept, so assertions compare strings such as "error 1006".
        override fun onError(errorCode: String?, errorMessage: String?) { calls += "error $errorCode" }
        override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean {
            calls += "fallback ${payUAcsRequest.issuerUrl}"
            return fallback
        }
    }

    /**
     * Started when the instance is built and quit in stop, after each test.
     */
    private val javaBridge = HandlerThread("JavaBridge").apply { start() }

    @After
    fun stop() {
        javaBridge.quit()
        gateway.close()
    }

    /**
     * Advances Robolectric's main-looper clock by ms and runs the tasks that fall due. It does not
     * sleep in real time.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits up to 5 real seconds. Each round sleeps 20 ms and advances simulated time by 50 ms, so
     * timers can fire while the test waits. The final assertTrue checks the condition once more,
     * so a timeout fails the test.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue(what())
    }

    /** Pays with [card] as a host app does and waits for the initiate reply. */
    private fun pay(card: String, setup: PayUOtpAssistConfig.() -> Unit = {}): PayUOtpAssistActivity {
        // Both base URLs point at the gateway, so requests reach it whichever environment the
        // library chooses.
        Constants.TEST_BASE_INFO_URL = gateway.baseUrl
        Constants.PROD_BASE_INFO_URL = gateway.baseUrl
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PayUOtpAssist.open(host, callback, PayUOtpAssistConfig().apply {
            // The txnid includes the card number, so each route gets its own transaction id.
            postData = "key=k&txnid=t$card&amount=10.00&ccnum=$card&pg=CC"
            paymentUrl = gateway.paymentUrl
            setup()
        })
        // Robolectric does not launch started activities, so the intent the host started is
        // replayed into an activity built here.
        val screen = Robolectric.buildActivity(PayUOtpAssistActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Bank-page routes record a fallback call, while the native route sets txId instead.
        until { calls.any { it.startsWith("fallback") } || screen.viewModel?.txId != null }
        return screen
    }

    private val PayUOtpAssistActivity.page get() = Shadow.extract<PostRecordingWebView>(webView)

    /** Calls the page's "PayU" object on a looper thread of its own, as WebView's JavaBridge thread does. */
    private fun PayUOtpAssistActivity.bridge(call: PayUOtpAssistWebInterface.() -> Unit) {
        val done = CountDownLatch(1)
        // The latch lets a hung call fail the test after 5 seconds. idle then runs whatever the
        // call posted to the main thread.
        Handler(javaBridge.looper).post { (page.getJavascriptInterface("PayU") as PayUOtpAssistWebInterface).call(); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        idle()
    }

    @Test
    fun issuerRoutePostsTheBankFormAndTheBridgeEndsThePayment() {
        val screen = pay("5555555555554444")
        assertEquals(listOf("fallback ${gateway.baseUrl}acs/ref1"), calls)
        assertEquals(View.VISIBLE, screen.webView?.visibility)
        val termUrl = URLEncoder.encode("${gateway.baseUrl}term", "UTF-8")
        assertEquals("${gateway.baseUrl}acs/ref1 MD=ref1&PaReq=pareq%2Bref1%2F%3D%3D&TermUrl=$termUrl", screen.page.posted)
        screen.bridge { onPayuSuccess("payu") }
        screen.bridge { onSuccess("merchant") }
        until { screen.isFinishing }
        assertEquals("success merchant payu", calls.last())
    }

    @Test
    fun nativeOtpScreenTimesOutAfter180sWithPayuAuthAnd1006() {
        val screen = pay("4111111111111111")
        // After 179 simulated seconds there is no timeout yet. Two more seconds cross 180 s, and
        // the test then waits for the status request before checking for 1006.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        assertFalse(calls.contains("error 1006"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { gateway.requests.any { it.path == "/_paymentpayuAuth?enableRetry=1&mihpayid=ref1&status=6" } }
        assertEquals("error 1006", calls.last())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun acsTemplateRouteLoadsTheTemplateAndPayuFailureWaitsForTheMerchant() {
        // With a 10000 ms merchant timeout, the screen stays open after 9 s of idling and closes
        // once 11 s have passed. The empty merchant response leaves two spaces in "failure  payu".
        val screen = pay("6011000000000004") { merchantResponseTimeout = 10000L }
        assertEquals(View.VISIBLE, screen.webView?.visibility)
        // The template arrives through loadDataWithBaseURL rather than postUrl, which is why
        // posted stays null.
        assertTrue(screen.page.lastLoadDataWithBaseURL.data.contains("#222\"><form action=\"${gateway.baseUrl}acs/ref1\""))
        assertNull(screen.page.posted)
        screen.bridge { onPayuFailure("payu") }
        idle(9000)
        assertFalse(screen.isFinishing)
        idle(2000)
        until { screen.isFinishing }
        assertEquals("failure  payu", calls.last())
    }

    @Test
    fun declinedFallbackLoadsNothingAndCloses() {
        fallback = false
        val screen = pay("5555555555554444")
        until { screen.isFinishing }
        assertNull(screen.page.posted)
        assertNull(screen.page.lastLoadDataWithBaseURL)
        assertEquals(View.GONE, screen.webView?.visibility)
    }

    @Test
    fun backOnTheBankPageAsksThenCancelsWith1004() {
        val screen = pay("5555555555554444")
        // Back opens a confirmation dialog, and its positive button cancels the payment. The test
        // waits for both the paytxn request and the finish before checking for 1004.
        screen.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { gateway.requests.any { it.path == "/_paymentref1/paytxn" } && screen.isFinishing }
        assertEquals("error 1004", calls.last())
    }

    @Test
    fun configBridgeIsRegisteredAndOnFailureEndsThePayment() {
        val own = PayUOtpAssistWebInterface()
        val screen = pay("5555555555554444") { webInterface = own }
        // An identity check: the interface object given in the config is the very object
        // registered as "PayU".
        assertTrue(own === screen.page.getJavascriptInterface("PayU"))
        screen.bridge { onFailure("merchant") }
        until { screen.isFinishing }
        // The trailing space is the empty PayU response.
        assertEquals("failure merchant ", calls.last())
    }

    @Test
    fun onCancelClosesWithoutACallback() {
        val screen = pay("5555555555554444")
        screen.bridge { onCancel() }
        until { screen.isFinishing }
        // onCancel finishes with RESULT_CANCELED, and the fallback call remains the only callback
        // recorded.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(calls.single().startsWith("fallback"))
    }
}
