/*
 * Covers the openSeamless route, where ExampleHostActivity hosts an OtpAssistFragment. It also
 * covers the secure web view route, which opens a custom tab and polls transaction status through
 * SecureTxnStatusManager, and the sdk_less UPI route. SecureTxnStatusManager keeps its polling
 * state in static fields, so setUp clears them and points Constants.PROD_BASE_INFO_URL at the
 * gateway, and tearDown cancels the timer and restores the default zone and locale. Status ticks
 * are driven by calling HashPollingTask().run() directly instead of waiting on a timer.
 */
package com.payu.otpassist

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.payu.otpassist.apis.HashPollingTask
import com.payu.otpassist.apis.SecureTxnStatusManager
import com.payu.otpassist.example.ExampleHostActivity
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.viewmodel.OtpCustomTabsCallback
import com.payu.otpparser.OtpParser
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.gateway.PaymentGatewayStandIn

/** The fragment route (openSeamless) against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class SeamlessFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var gateway: PaymentGatewayStandIn
    private lateinit var txnid: String
    /**
     * Default zone and locale are saved so tearDown can undo the test that changes them.
     */
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        gateway = PaymentGatewayStandIn().start()
        Constants.PROD_BASE_INFO_URL = gateway.baseUrl
        // The timer, hash and counters are static, so without this reset a tick or retry count
        // from an earlier test would carry into this one.
        SecureTxnStatusManager.pollingTimer?.cancel()
        SecureTxnStatusManager.pollingTimer = null
        SecureTxnStatusManager.hash = null
        SecureTxnStatusManager.pollCount = 0
        SecureTxnStatusManager.retryCount = 0
    }

    @After
    fun tearDown() {
        SecureTxnStatusManager.pollingTimer?.cancel()
        gateway.close()
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
    }

    /** The example host pays through openSeamless with the given card/pg and boolean extras. */
    private fun host(card: String = "4111111111111111", pg: String = "CC", vararg flags: String): ExampleHostActivity {
        // txnid is kept so gateway.complete and the status-request body check can refer to this
        // payment.
        txnid = "txn" + System.nanoTime()
        val intent = Intent(app, ExampleHostActivity::class.java).putExtra("seamless", true)
            .putExtra("payment_url", gateway.paymentUrl).putExtra("post_data", "key=k&txnid=$txnid&amount=10.00" +
                "&productinfo=book&firstname=A&email=a@example.com&phone=9999999999&ccnum=$card&ccname=A" +
                "&ccvv=123&ccexpmon=12&ccexpyr=2030&pg=$pg")
        // Each flag becomes a boolean extra set to true, for example secure_web_view or sdk_less.
        flags.forEach { intent.putExtra(it, true) }
        return Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
    }

    /**
     * First moves the clock on by seconds in one step, then polls for up to 5 s of wall-clock
     * time. It returns the final result of until so the caller can assert it; with the default
     * until it idles just once.
     */
    private fun idle(seconds: Long = 0, until: () -> Boolean = { true }): Boolean {
        val end = System.currentTimeMillis() + 5000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return until()
    }

    /**
     * Returns the first recorded call that starts with prefix, or null.
     */
    private fun ExampleHostActivity.called(prefix: String) = calls.firstOrNull { it.startsWith(prefix) }

    /** One status check tick against the stand-in, then its callback. */
    private fun poll(host: ExampleHostActivity, prefix: String): String {
        // Runs one tick on the test thread; the callback comes later, through the main looper.
        HashPollingTask().run()
        assertTrue(idle { host.called(prefix) != null })
        return host.called(prefix)!!
    }

    /** Secure web view host with the custom tab open and the status check started. */
    private fun secureHost(): ExampleHostActivity {
        // Waits for the custom tab's start, checks that it opens the gateway's acs/ref page, takes
        // that intent, then moves the clock on by one second.
        val host = host("4111111111111111", "CC", "secure_web_view")
        assertTrue(idle { shadowOf(host).peekNextStartedActivity() != null })
        assertTrue(shadowOf(host).nextStartedActivity.dataString!!.startsWith(gateway.baseUrl + "acs/ref"))
        idle(1)
        return host
    }

    @Test
    fun openSeamlessRunsThePaymentInTheHostAndTakesItsBackPress() {
        val host = host()
        // Read each time it is called, so it shows FLAG_SECURE as set while the payment runs and
        // cleared after success.
        val secure = { host.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(host.fragment is OtpAssistFragment && host.fragment!!.isAdded && secure())
        assertTrue(idle { host.called("onPaymentInitiate") != null && gateway.lastSms() != null })
        val sheet = host.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") as OtpAssistBottomSheet
        // The host's back press reaches the fragment and opens the sheet's cancel layout instead
        // of leaving.
        host.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, sheet.cancelLayout?.visibility)
        OtpParser.getInstance(host).onSmsReceived(gateway.lastSms()!!)
        // The five-second advance lets the auto-submit countdown that starts with the SMS run to
        // the end.
        assertTrue(idle(5) { host.called("onPaymentSuccess") != null })
        assertTrue(host.called("onPaymentSuccess")!!.startsWith("onPaymentSuccess null {"))
        assertFalse(secure())
    }

    @Test
    fun acsTemplateLoadsInTheFragmentsWebViewAsGiven() {
        // With this card, the ACS page is loaded into the fragment's web view through
        // loadDataWithBaseURL, and its markup must carry the form action pointing at the gateway's
        // acs/ref1 unchanged.
        val host = host("6011000000000004")
        val page = { host.fragment!!.requireView().findViewById<WebView>(R.id.otpAssistWebView) }
        assertTrue(idle { shadowOf(page()).lastLoadDataWithBaseURL != null })
        assertTrue(shadowOf(page()).lastLoadDataWithBaseURL.data.contains("#222\"><form action=\"${gateway.baseUrl}acs/ref1\""))
    }

    @Test
    fun secureWebViewOpensTheAcsFormInACustomTabAndPollsThroughTheService() {
        // With FOREGROUND_SERVICE granted, polling goes through CheckTxnStatusForegroundService;
        // the pending test below has no grant and ends up with only a timer.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE)
        // A phone in New York set to French still signs a GMT date with English names.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        Locale.setDefault(Locale.FRANCE)
        val host = secureHost()
        assertTrue(host.calls.contains("generateHash check_secure_txn_status"))
        val start = shadowOf(app).nextStartedService
        assertEquals("com.payu.otpassist.START_API_CALL", start.action)
        // The service is built from the captured START_API_CALL intent and started, and it posts a
        // foreground notification and sets up the polling timer.
        val service = Robolectric.buildService(CheckTxnStatusForegroundService::class.java, start).create()
            .startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(SecureTxnStatusManager.pollingTimer)

        // Marks the transaction successful at the gateway, so the next tick reports success.
        gateway.complete(txnid, "success")
        assertTrue(poll(host, "onPaymentSuccess").contains("\"status\":\"success\""))
        val check = gateway.requests.last { it.path == "/sdk/transaction" }
        assertEquals(SecureTxnStatusManager.date, check.getHeader("date"))
        // The date is parsed with a US-locale GMT pattern, which succeeds only for English names
        // in GMT despite the French, New York defaults. It must fall within 300000 ms (5 minutes)
        // of now.
        val signed = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(check.getHeader("date")!!)!!
        assertTrue(abs(signed.time - System.currentTimeMillis()) < 300_000)
        assertTrue(check.getHeader("authorization")!!.contains("signature=\"${SecureTxnStatusManager.hash}\""))
        assertEquals("{\"txnId\":[\"$txnid\"]}", check.body.readUtf8())
        idle()
        // After success, the host activity is started again with the gateway's status JSON in its
        // response extra.
        val back = shadowOf(host).nextStartedActivity
        assertEquals(ExampleHostActivity::class.java.name, back.component?.className)
        assertTrue(back.getStringExtra("response")!!.contains("\"status\":\"success\""))

        // A STOP_SERVICE action makes the service stop itself.
        service.onStartCommand(Intent(app, CheckTxnStatusForegroundService::class.java)
            .setAction("com.payu.otpassist.STOP_SERVICE"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun upiHost(): ExampleHostActivity {
        // Registers an activity that handles ACTION_VIEW for the upi scheme, so the sdk_less
        // payment finds an app to start for result.
        val upi = ComponentName("com.phonepe.app", "com.phonepe.app.Pay")
        shadowOf(app.packageManager).addActivityIfNotPresent(upi)
        shadowOf(app.packageManager).addIntentFilterForActivity(upi, IntentFilter(Intent.ACTION_VIEW)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        val host = host("", "UPI", "sdk_less")
        assertTrue(idle { shadowOf(host).peekNextStartedActivityForResult() != null })
        return host
    }

    @Test
    fun sdkLessFlowOpensTheUpiAppAndPollsOnItsResult() {
        val host = upiHost()
        val upi = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals("com.phonepe.app", upi.`package`)
        assertTrue(upi.dataString!!.startsWith("upi://pay?"))
        // Polling has not started yet; it begins only when the UPI app's result comes back.
        assertNull(SecureTxnStatusManager.pollingTimer)
        shadowOf(host).receiveResult(upi, Activity.RESULT_OK, Intent())
        assertNotNull(SecureTxnStatusManager.pollingTimer)
        assertEquals(app.getString(R.string.payu_confirming_your_payment), OtpAssistBottomSheet.viewModel?.statusMessage?.value)
        gateway.complete(txnid, "success")
        assertTrue(poll(host, "onPaymentSuccess").contains("\"status\":\"success\""))
    }

    @Test
    fun sdkLessCancelledResultAsksBeforeCancelling() {
        val host = upiHost()
        // A cancelled result shows an alert with no error callback yet; onError 1004 comes only
        // after OK is pressed.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("User cancelled the transaction, please tap OK below to go back.", shadowOf(dialog).message)
        assertNull(host.called("onError"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idle { host.called("onError") != null })
        assertTrue(host.called("onError")!!.startsWith("onError 1004"))
    }

    @Test
    fun protectedScreenIsOnForAReleaseHostAndFollowsTheConfigOtherwise() {
        // Under Robolectric the app package is com.payu.otpassist, whose BuildConfig is a release.
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, Intent(app, ExampleHostActivity::class.java)
            .putExtra("post_data", "key=k&txnid=t1&amount=1.00&ccnum=4111111111111111").putExtra("payment_url", gateway.paymentUrl)).setup().get()
        // The activity route's screen is built from the intent the host started, and its window
        // must carry FLAG_SECURE.
        val screen = Robolectric.buildActivity(PayUOtpAssistActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // With a package name other than the app's own, isProtectedScreen returns whatever the
        // config's flag says.
        val debugHost = object : ContextWrapper(app) {
            override fun getPackageName() = "com.payu.otpassist.debughost"
        }
        assertFalse(PayUOtpAssistConfig().apply { isProtectedScreen = false }.isProtectedScreen(debugHost))
        assertTrue(PayUOtpAssistConfig().apply { isProtectedScreen = true }.isProtectedScreen(debugHost))
    }

    @Test
    fun pendingShowsTheProceedOrCancelDialogWhoseCancelEndsThePolling() {
        val host = secureHost()
        // The code took the Timer branch: no FOREGROUND_SERVICE grant here.
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(SecureTxnStatusManager.pollingTimer)
        // The customer moves the tab to the browser.
        OtpCustomTabsCallback(SecureTxnStatusManager.viewModel!!).extraCallback("onOpenInBrowser", null)
        HashPollingTask().run()
        val fragment = host.fragment as OtpAssistFragment
        assertTrue(idle { fragment.alertDialog?.isShowing == true })
        assertTrue(shadowOf(fragment.alertDialog).message.contains("press CANCEL"))
        fragment.alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(SecureTxnStatusManager.pollingTimer)
        assertTrue(idle { host.called("onError") != null })
        assertTrue(host.called("onError")!!.startsWith("onError 1004"))
        assertTrue(idle { gateway.requests.any { it.path == "/_paymentref1/paytxn" } })
    }

    @Test
    fun pollingEndsOnFailureErrorStatusOrMissingHash() {
        var host = secureHost()
        gateway.complete(txnid, "failure")
        assertTrue(poll(host, "onPaymentFailure").contains("\"status\":\"failure\""))
        idle()
        assertTrue(shadowOf(host).nextStartedActivity.getStringExtra("response")!!.contains("failure"))

        host = secureHost()
        // Overwrites the prepared body, so the check asks about a transaction the gateway does not
        // know.
        SecureTxnStatusManager.requestBody = "{\"txnId\":[\"unknown\"]}"
        assertEquals("onError 0 Transaction not found", poll(host, "onError"))
        assertNull(SecureTxnStatusManager.pollingTimer)

        // The status address answers with an HTML page, not JSON.
        host = secureHost()
        // Appending term? to the base URL sends the status check to a page that does not answer in
        // JSON.
        Constants.PROD_BASE_INFO_URL = gateway.baseUrl + "term?"
        assertEquals("onError 1005 Something went wrong , please verify with your server.", poll(host, "onError"))
        assertNull(SecureTxnStatusManager.pollingTimer)
        // Restored at once, so the hash case that follows checks against the normal status
        // address.
        Constants.PROD_BASE_INFO_URL = gateway.baseUrl

        // The host never hands a hash back: five retries, then error 1001.
        host = secureHost()
        SecureTxnStatusManager.hash = null
        // Five ticks without a hash produce no error; the sixth, inside poll(), reports error
        // 1001.
        repeat(5) { HashPollingTask().run() }
        idle()
        assertNull(host.called("onError"))
        assertEquals("onError 1001 Hash is null or empty, please verify.", poll(host, "onError"))
        assertEquals("", shadowOf(host).nextStartedActivity.getStringExtra("response"))
    }
}
