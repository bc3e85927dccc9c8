/*
 * Drives the OTP bottom sheet of PayUOtpAssistActivity the way a user would, under Robolectric,
 * against a gateway object that each test instance starts and closes. open() launches
 * ExampleHostActivity with post data, builds PayUOtpAssistActivity from the intent that host
 * started, and waits until the gateway has sent an SMS and the waiting layout shows. until()
 * alternates real sleeps with idling the main looper, so replies from network threads get handled.
 * frames() and advance() only move Robolectric's clock, for the countdowns. Assertions read the
 * sheet's views, count the gateway's recorded requests, and check the last entry of host.calls.
 */
package com.payu.otpassist

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import com.payu.otpassist.example.ExampleHostActivity
import com.payu.otpparser.OtpParser
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubs.gateway.PaymentGatewayStandIn

/** The OTP bottom sheet of the activity route, driven as a user would, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class OtpSheetTest {
    /**
     * Started in a field initializer, so each test method gets its own gateway, and stop() closes
     * it after the test.
     */
    private val gateway = PaymentGatewayStandIn().start()
    // One animation frame per frames() step (not all at once), so the tap-to-pause progress can be watched.
    @Before
    fun oneFrameAtATime() = ShadowChoreographer.setPostFrameCallbackDelay(16)
    private lateinit var host: ExampleHostActivity
    private lateinit var screen: PayUOtpAssistActivity
    /**
     * A getter rather than a stored field, so each access looks the fragment up again on the
     * current screen, including after open() is called a second time; the cast throws if no
     * fragment has that tag.
     */
    private val sheet get() = screen.supportFragmentManager.findFragmentByTag("OtpAssistBottomSheet") as OtpAssistBottomSheet

    @After
    fun stop() = gateway.close()

    private fun open(autoSubmit: Boolean = true) {
        // The txnid carries System.nanoTime(), so a second open() in the same test posts a fresh
        // transaction.
        val postData = "key=k&txnid=t${System.nanoTime()}&amount=10.00&ccnum=4111111111111111&ccvv=123&pg=CC"
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
            .putExtra("post_data", postData).putExtra("payment_url", gateway.paymentUrl).putExtra("auto_submit", autoSubmit)
        host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        // nextStartedActivity takes the intent the host fired, so the activity under test starts
        // exactly as the host's start would have started it.
        screen = Robolectric.buildActivity(PayUOtpAssistActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Both conditions are needed: the SMS holds the OTP that later steps read, and the layout
        // check means the sheet has reached its waiting state.
        until { gateway.lastSms() != null && sheet.waitingForOtpLayout!!.isShown }
    }

    /** Lets OkHttp answer (its threads post to the main looper) until [done]. */
    private fun until(done: () -> Boolean) {
        // The 5 second budget is wall-clock time, not the Robolectric clock, because the replies
        // are produced on real threads.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            // A timeout fails with host.calls in the message, so the callbacks seen so far are
            // visible in the failure.
            check(System.currentTimeMillis() < end) { "timed out; calls: ${host.calls}" }
            Thread.sleep(20)
            // Each pass gives the network threads 20 ms of real time, then runs whatever they
            // posted and moves the shadow clock on by 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun frames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Takes the first run of six digits in the gateway's last SMS, and throws if there is no SMS
     * or no such run.
     */
    private fun otp() = Regex("\\d{6}").find(gateway.lastSms()!!)!!.value
    /**
     * Counts recorded requests whose path, a space and body together contain part, so a path and a
     * body field can be matched in one string. The body is read through clone() rather than read
     * directly.
     */
    private fun posted(part: String) = gateway.requests.count { (it.path + " " + it.body.clone().readUtf8()).contains(part) }
    private fun shown(v: View?) = v!!.isShown

    /**
     * before holds the request count, so the wait below ends only after a new request has gone out
     * and the progress layout has been hidden again, or after the screen has finished.
     */
    private fun typeAndSubmit(otp: String) {
        val before = gateway.requests.size
        sheet.otpEditText!!.setText(otp)
        // Checked before the click, because a click on a disabled button would not submit
        // anything.
        assertTrue(sheet.submitOtpButton!!.isEnabled)
        sheet.submitOtpButton!!.performClick()
        until { screen.isFinishing || gateway.requests.size > before && sheet.progressScreenLayout!!.visibility == View.GONE }
    }

    @Test
    fun smsOtpIsAutoSubmittedAfterTheTapToPauseProgress() {
        open()
        OtpParser.getInstance(screen).onSmsReceived(gateway.lastSms()!!)
        frames(200)
        assertTrue(shown(sheet.submittingTapToPauseLayout))
        assertEquals("OTP ${otp()} - tap to pause", sheet.tapToPauseButton!!.text.toString())
        assertTrue(sheet.clipDrawable!!.level in 4000..6000)
        assertEquals(0, posted("otp="))
        frames(201)
        until { screen.isFinishing }
        assertEquals(1, posted("otp=${otp()}"))
        // host.calls.last() doubles as the failure message, so a wrong callback shows up in the
        // test output.
        assertTrue(host.calls.last(), host.calls.last().startsWith("onPaymentSuccess null {"))
    }

    @Test
    fun tapToPauseAndAutoSubmitOffLeaveTheOtpForManualSubmit() {
        open()
        OtpParser.getInstance(screen).onSmsReceived(gateway.lastSms()!!)
        frames(20)
        sheet.tapToPauseButton!!.performClick()
        frames(500)
        assertEquals(0, posted("otp="))
        assertTrue(shown(sheet.otpEditText))
        assertEquals(otp(), sheet.otpEditText!!.text.toString())
        assertTrue(sheet.submitOtpButton!!.isEnabled)
        // The first screen is finished before open() builds a new host and screen for the second
        // case.
        screen.finish()

        open(autoSubmit = false)
        OtpParser.getInstance(screen).onSmsReceived(gateway.lastSms()!!)
        advance(10)
        assertEquals(0, posted("otp="))
        assertFalse(shown(sheet.submittingTapToPauseLayout))
        assertEquals(otp(), sheet.otpEditText!!.text.toString())
        typeAndSubmit(otp())
        until { screen.isFinishing }
        assertTrue(host.calls.last().startsWith("onPaymentSuccess"))
    }

    @Test
    fun waitingTimeRunningOutShowsManualEntry() {
        open()
        advance(10)
        assertTrue(sheet.waitingForOtpText!!.text.matches(Regex("Tap to enter OTP \\((19|20) s\\)")))
        assertFalse(shown(sheet.otpEditText))
        advance(21)
        assertFalse(shown(sheet.waitingForOtpLayout))
        assertTrue(shown(sheet.otpEditText))
        assertFalse(sheet.submitOtpButton!!.isEnabled)
    }

    @Test
    fun manualSubmitWrongThenRightOtp() {
        open()
        // Tapping the waiting text switches to manual entry before any SMS is handed to the
        // parser.
        sheet.waitingForOtpText!!.performClick()
        // Picks a six-digit value that cannot equal the real OTP: 000000, or 111111 if the OTP
        // happens to be 000000.
        typeAndSubmit("000000".takeIf { it != otp() } ?: "111111")
        assertTrue(shown(sheet.errorText))
        assertEquals("Invalid OTP. 2 attempt(s) left.", sheet.errorText!!.text.toString())
        assertTrue(shown(sheet.otpEditText))
        typeAndSubmit(otp())
        until { screen.isFinishing }
        assertTrue(host.calls.last().startsWith("onPaymentSuccess null {"))
    }

    @Test
    fun submitReplyStatusIsReadInAnyCase() {
        open()
        OtpAssistBottomSheet.viewModel.onPayUAsyncTaskResponse("submit_otp",
            "{\"metaData\":{\"submitOtp\":{\"status\":\"SUCCESS\",\"attemptsLeft\":3}}}", null, 200)
        until { screen.isFinishing }
        assertTrue(host.calls.last().startsWith("onPaymentSuccess null"))
    }

    @Test
    fun submitIsEnabledForFourToEightDigitsAndTheLastWrongOtpFails() {
        open()
        sheet.waitingForOtpText!!.performClick()
        for ((text, enabled) in listOf("123" to false, "1234" to true, "12345678" to true, "" to false)) {
            sheet.otpEditText!!.setText(text)
            assertEquals(text, enabled, sheet.submitOtpButton!!.isEnabled)
        }
        val wrong = "000000".takeIf { it != otp() } ?: "111111"
        typeAndSubmit(wrong)
        typeAndSubmit(wrong)
        assertEquals("Invalid OTP. 1 attempt(s) left.", sheet.errorText!!.text.toString())
        assertFalse(screen.isFinishing)
        typeAndSubmit(wrong)
        until { screen.isFinishing }
        assertTrue(host.calls.last(), host.calls.last().startsWith("onPaymentFailure null {"))
    }

    @Test
    fun resendAfterCooldownSendsANewOtpAndTheOldOneFails() {
        open()
        val old = otp()
        advance(14)
        assertFalse(sheet.resendOtpText!!.isEnabled)
        advance(1)
        assertTrue(sheet.resendOtpText!!.isEnabled)
        assertEquals("Resend OTP", sheet.resendOtpText!!.text.toString())
        sheet.resendOtpText!!.performClick()
        assertEquals("OTP resent", sheet.resendOtpText!!.text.toString())
        until { otp() != old }
        until { ShadowToast.getTextOfLatestToast() == "Otp sent successfully!" }
        assertEquals(1, posted("/otp/ref1 referenceId=ref1&resendOtp=1"))
        assertFalse(sheet.resendOtpText!!.isEnabled)
        advance(15)
        assertTrue(sheet.resendOtpText!!.isEnabled)
        assertEquals("Resend OTP", sheet.resendOtpText!!.text.toString())
        sheet.waitingForOtpText!!.performClick()
        typeAndSubmit(old)
        assertEquals("Invalid OTP. 2 attempt(s) left.", sheet.errorText!!.text.toString())
        typeAndSubmit(otp())
        until { screen.isFinishing }
        assertTrue(host.calls.last().startsWith("onPaymentSuccess"))
    }

    @Test
    fun resendIsNotOfferedAgainOnceTheGatewayHasNoneLeft() {
        open()
        repeat(3) {
            advance(15)
            assertTrue(sheet.resendOtpText!!.isEnabled)
            val toasts = ShadowToast.shownToastCount()
            sheet.resendOtpText!!.performClick()
            // The reply has been handled once its toast shows.
            until { ShadowToast.shownToastCount() > toasts }
        }
        advance(15)
        assertFalse(sheet.resendOtpText!!.isEnabled)
        assertEquals(3, posted("resendOtp=1"))
    }

    @Test
    fun closeAsksBeforeCancelling() {
        open()
        sheet.closeLayout!!.performClick()
        assertTrue(shown(sheet.cancelLayout))
        assertEquals("Do you really want to cancel the payment?", sheet.cancelQuestionText!!.text.toString())
        assertFalse(shown(sheet.waitingForOtpLayout))
        sheet.noText!!.performClick()
        assertFalse(shown(sheet.cancelLayout))
        assertTrue(shown(sheet.waitingForOtpLayout))
        assertFalse(screen.isFinishing)

        // A Dialog acts on back only on the key-up that follows a tracked key-down, so both events
        // are dispatched.
        sheet.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        sheet.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(shown(sheet.cancelLayout))
        CookieManager.getInstance().setCookie(gateway.paymentUrl, "session=c2Vzc2lvbg==")
        sheet.yesButton!!.performClick()
        // Waits on the paytxn post, because the cancel call goes out over the network before the
        // error callback is asserted.
        until { posted("/_paymentref1/paytxn") == 1 }
        assertEquals("session=c2Vzc2lvbg==", gateway.requests.last { it.path!!.endsWith("/paytxn") }.getHeader("Cookie"))
        assertTrue(screen.isFinishing)
        assertEquals("onError 1004 User cancelled it, please verify with your server.", host.calls.last())
    }
}
