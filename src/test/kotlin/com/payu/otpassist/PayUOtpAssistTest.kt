/*
 * Checks PayUOtpAssist.open on its own. Empty post data throws before either OtpAssistGlobals
 * field changes. A valid config starts PayUOtpAssistActivity from the given context with the
 * post_data extra, and stores the callback in OtpAssistGlobals.
 */
package com.payu.otpassist

import android.app.Activity
import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayUOtpAssistTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * All three callbacks do nothing; the tests compare only the object's identity against
     * OtpAssistGlobals.callback.
     */
    private val callback = object : PayUOtpAssistCallback() {
        override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) {}
        override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) {}
        override fun onError(errorCode: String?, errorMessage: String?) {}
    }

    @Test
    fun openWithoutPostDataThrowsAndLeavesTheGlobals() {
        // A known config and a null callback are seeded first, so any write that happens before
        // the post-data check would show up in the asserts below.
        val before = PayUOtpAssistConfig().apply { postData = "key=k" }
        OtpAssistGlobals.config = before
        OtpAssistGlobals.callback = null
        // assertThrows takes any Exception, so only the message identifies the failure.
        val e = assertThrows(Exception::class.java) {
            PayUOtpAssist.open(app, callback, PayUOtpAssistConfig().apply { postData = "" })
        }
        assertEquals("Postdata mandatory param missing.", e.message)
        assertSame(before, OtpAssistGlobals.config)
        assertEquals(null, OtpAssistGlobals.callback)
    }

    @Test
    fun openStartsTheActivityWithThePostData() {
        val config = PayUOtpAssistConfig().apply { postData = "key=k&txnid=t"; paymentUrl = "http://127.0.0.1:1/_payment" }
        // A real activity is set up as the context, so its shadow records the intent that open()
        // starts.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PayUOtpAssist.open(host, callback, config)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(PayUOtpAssistActivity::class.java.name, started.component?.className)
        assertEquals("key=k&txnid=t", started.getStringExtra("post_data"))
        // The payment URL on the config is left as given.
        assertEquals("http://127.0.0.1:1/_payment", config.paymentUrl)
        assertSame(callback, OtpAssistGlobals.callback)
    }
}
