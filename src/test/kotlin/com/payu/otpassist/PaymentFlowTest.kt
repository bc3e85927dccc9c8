/*
 * Runs the payment post through PayUOtpAssist.open and PayUOtpAssistActivity, and records callback
 * names in calls, so each test can assert which callbacks fired and in what order. The card number
 * and an extra post-data field decide which reply the gateway gives, as each test sets them.
 * waitFor() polls for up to 8 s and never fails on its own; the assertions after it report any
 * miss.
 */
package com.payu.otpassist

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.PaymentGatewayStandIn

/** The payment post and what its reply leads to, through the activity route. */
@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    private val gateway = PaymentGatewayStandIn().start()
    /**
     * Holds callback names in the order they fire; onError also records its code, for example
     * "error 1003".
     */
    private val calls = mutableListOf<String>()
    private val callback = object : PayUOtpAssistCallback() {
        override fun onPaymentInitiate(response: String?) { calls += "initiate" }
        override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) { calls += "success" }
        override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) { calls += "failure" }
        override fun onError(errorCode: String?, errorMessage: String?) { calls += "error $errorCode" }
    }

    @After
    fun stop() = gateway.close()

    /**
     * extra is appended straight after ccnum, so it has to start with & to add more fields to the
     * post data.
     */
    private fun pay(card: String, extra: String = ""): PayUOtpAssistActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PayUOtpAssist.open(host, callback, PayUOtpAssistConfig().apply {
            postData = "key=k&txnid=t1&amount=10.00&productinfo=p&firstname=f&email=e@x.in&phone=9999999999&ccnum=$card$extra"
            paymentUrl = gateway.paymentUrl
        })
        return Robolectric.buildActivity(PayUOtpAssistActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * Unlike a failing wait, this one just returns at the deadline, and the test's assertions then
     * show what was reached.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Treats the payment as ended once the activity is finishing or any callback other than
     * initiate has been recorded.
     */
    private fun payUntilEnd(card: String, extra: String = ""): PayUOtpAssistActivity =
        pay(card, extra).also { a -> waitFor { a.isFinishing || calls.any { it != "initiate" } } }

    @Test
    fun postsThePaymentAndShowsTheSheet() {
        val activity = pay("4111111111111111", "&surl=https://example.com/done?status=ok")
        waitFor { "initiate" in calls }
        val sheet = activity.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") as OtpAssistBottomSheet
        assertEquals("₹10.00", sheet.amountText?.text.toString())
        assertEquals("****1111", sheet.maskedCardText?.text.toString())
        assertEquals("Test Bank Debit Card", sheet.cardInfoText?.text.toString())
        assertNotNull(sheet.merchantLogoView?.drawable)
        val body = gateway.requests.single().body.readUtf8()
        assertTrue(body, body.contains("txn_s2s_flow=4") && body.contains("\"name\":\"otp_assist\""))
        assertTrue(body, body.contains("surl=https://example.com/done?status=ok"))
        assertEquals(listOf("initiate"), calls)
    }

    @Test
    fun immediateSuccessAndOtherStatusEndThePayment() {
        assertTrue(payUntilEnd("4111111111110000").isFinishing)
        assertEquals(listOf("initiate", "success"), calls)
        calls.clear()
        assertTrue(payUntilEnd("4111111111110002").isFinishing)
        assertEquals(listOf("initiate", "failure"), calls)
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        payUntilEnd("4111111111111111")
        assertEquals(listOf("error 1001"), calls)
        assertEquals(0, gateway.requests.size)
    }

    @Test
    fun droppedConnectionIsANetworkTimeout() {
        assertTrue(payUntilEnd("4111111111111111", "&udf1=drop").isFinishing)
        assertEquals(listOf("error 1002"), calls)
    }

    @Test
    fun gatewayTimeoutAndNonJsonRepliesAreRetriedOnceThenReported() {
        for (fault in listOf("gateway504", "html")) {
            calls.clear()
            gateway.requests.clear()
            assertTrue(payUntilEnd("4111111111111111", "&udf1=$fault").isFinishing)
            assertEquals(listOf("error 1003"), calls)
            assertEquals(2, gateway.requests.size)
        }
    }

    @Test
    fun replyWithoutItsBlocksIsUnexpected() {
        assertTrue(payUntilEnd("4111111111111111", "&udf1=bare").isFinishing)
        assertEquals(listOf("initiate", "error 1005"), calls)
    }
}
