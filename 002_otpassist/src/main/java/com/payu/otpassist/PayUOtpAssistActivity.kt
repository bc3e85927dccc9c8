/*
 * Hosts the OTP assist flow. onCreate builds an OtpAssistViewModel from the post_data extra,
 * starts the payment, wires each LiveData to an observer and shows the non-cancelable
 * OtpAssistFragment bottom sheet. The web view starts hidden, with a JavaScript interface named
 * "PayU". It is shown only when an observer loads the ACS URL or decoded HTML, and that also sets
 * shouldConfirmCancel. From then on, a back press asks whether to cancel the payment; before that,
 * it asks the view model for the resend prompt. Activity and permission results are forwarded to
 * the bottom sheet.
 */
package com.payu.otpassist

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.payu.otpassist.javascriptinterface.PayUOtpAssistWebInterface
import com.payu.payuanalytics.analytics.PayUAnalytics
import com.payu.otpassist.viewmodel.OtpAssistViewModel

/**
 * Main controller activity
 *
 */
@SuppressLint("SetJavaScriptEnabled")
@Keep
internal class PayUOtpAssistActivity : AppCompatActivity() {

    /**
     * Hidden in onCreate; PostUrlObserver and LoadDataObserver make it visible and load content
     * into it.
     */
    internal var webView: WebView? = null
    private var viewModel: OtpAssistViewModel? = null
    internal var bottomSheet: OtpAssistFragment? = null
    /**
     * False until the web view receives content; decides which branch onBackPressed takes.
     */
    internal var shouldConfirmCancel = false
    var payUAnalytics: PayUAnalytics? = null
    private var cancelDialog: AlertDialog? = null
    /**
     * Set by ActivityStringObserver from issuerPostData; PostUrlObserver posts it with !!, so it
     * has to be set before a redirect URL arrives.
     */
    internal var postData: String? = null

    private class ErrorCallbackObserver : Observer<String> {

        /**
         * Passes each error message from the view model to executeCallBack as a CALLBACK_ERROR
         * result.
         */
        override fun onChanged(errorMessage: String) {
            executeCallBack(OtpAssistConstants.CALLBACK_ERROR, errorMessage)

        }

        companion object {
            fun getInstance() = ErrorCallbackObserver()
        }
    }

    private class ActivityStringObserver(val activity: PayUOtpAssistActivity) : Observer<String> {
        override fun onChanged(t: String) {
            activity.postData = t
        }
    }

    /**
     * Yes reports cancellation and finishes the activity; No only closes the dialog and leaves the
     * payment page running.
     */
    private class CancelDialogClickListener(
        private val activity: PayUOtpAssistActivity,
    ) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            when (which) {
                AlertDialog.BUTTON_POSITIVE -> {
                    executeCallBack(OtpAssistConstants.CALLBACK_CANCELED, "Payment cancelled by user.")
                    activity.finish()
                }
                AlertDialog.BUTTON_NEGATIVE -> {
                    // Only reachable from the dialog that onBackPressed stored in cancelDialog
                    // before showing it, so the !! holds here.
                    activity.cancelDialog!!.dismiss()
                }
            }
        }

    }

    private class KeyboardHidingWebViewClient(val activity: PayUOtpAssistActivity) : WebViewClient() {

        // Hide keyboard anytime the webview is reloaded
        override fun onPageFinished(view: WebView?, url: String?) {
            var imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view: View? = activity.currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_u_otp_assist)
        // Without a post_data extra, no view model or bottom sheet is created, but the web view is
        // still set up below.
        if (intent != null && intent.extras != null && intent.extras!!.get("post_data") != null) {

            payUAnalytics = PayUAnalytics.getInstance(applicationContext, "local_cache_analytics")

                viewModel = OtpAssistViewModel(application, payUAnalytics!!)
                val postData = intent?.extras?.getString("post_data")
                // The payment starts before the observers are registered; LiveData hands its
                // latest value to each observer when it attaches.
                viewModel?.initiatePayment(postData!!)
                viewModel?.issuerPostData?.observe(this, ActivityStringObserver(this))
                viewModel?.acsRedirectUrl?.observe(this, PostUrlObserver(this))
                viewModel?.decodedContent?.observe(this, LoadDataObserver(this))
                viewModel?.errorMessage?.observe(this, ErrorCallbackObserver.getInstance())
                viewModel?.loading?.observe(this, DismissObserver(this))
                viewModel?.cancelled?.observe(this, FinishObserver(this))
                // Stored on OtpAssistFragment's companion before the sheet is created, so the
                // sheet and onBackPressed can reach it.
                OtpAssistFragment.viewModel = viewModel!!
                // Not cancelable, so back and outside touches leave the sheet open;
                // DismissObserver and FinishObserver close it.
                bottomSheet = OtpAssistFragment().apply { isCancelable = false }
                bottomSheet?.show(supportFragmentManager, "OtpAssistBottomSheet")

        }


        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        webView = findViewById(R.id.otpAssistWebView)
        webView?.let {
            it.settings?.javaScriptEnabled = true
            // A merchant-supplied webInterface is exposed as "PayU". If it is a
            // PayUOtpAssistWebInterface, it is given this activity but not the view model.
            // Otherwise a default instance gets both.
            val config = OtpAssistGlobals.config
            val webInterface = config?.webInterface
            if (config != null && webInterface != null) {
                if (webInterface is PayUOtpAssistWebInterface) {
                    webInterface.activity = this
                }
                webView?.addJavascriptInterface(webInterface, "PayU")
            } else {
                webView?.addJavascriptInterface(
                    PayUOtpAssistWebInterface().apply {
                        viewModel = this@PayUOtpAssistActivity.viewModel
                        activity = this@PayUOtpAssistActivity
                    }, "PayU"
                )
            }
            // Stays hidden behind the bottom sheet until an observer loads content into it.
            webView?.visibility = View.GONE
            webView?.webViewClient = KeyboardHidingWebViewClient(this@PayUOtpAssistActivity)
        }
    }

    override fun onBackPressed() {
        // Once the web view shows issuer content, back asks to confirm cancellation; before that,
        // it hides the keyboard and shows the resend prompt instead of leaving.
        if (shouldConfirmCancel) {
            val listener =
                CancelDialogClickListener(this)
            // Avoids showing a dialog on a window that is already being torn down.
            if (!isFinishing && !isDestroyed) {
                val yesButton = getString(R.string.payu_yes)
                val noButton = getString(R.string.payu_no)
                val cancelMessage =
                    getString(R.string.payu_do_you_really_want_to_cancel_the_payment)
                val theme = R.style.payu_otp_acs_cancel_dialog
                val builder = AlertDialog.Builder(this, theme)
                builder.setMessage(cancelMessage)
                builder.setPositiveButton(yesButton, listener)
                builder.setNegativeButton(noButton, listener)
                // Kept in cancelDialog so the No button can dismiss it.
                cancelDialog = builder.create()
                cancelDialog?.show()
            }
        } else {

            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view: View? = currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(this)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            // Uses the view model stored on OtpAssistFragment in onCreate.
            OtpAssistFragment.viewModel.showResendPrompt()
        }
    }

    /**
     * Forwards activity results to the OTP assist bottom sheet.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every attached OtpAssistFragment receives the result; other fragments are skipped.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is OtpAssistFragment) {
                fragment.onActivityResult(requestCode,resultCode,data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Same forwarding as onActivityResult, for permission grants.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is OtpAssistFragment) {
                fragment.onRequestPermissionsResult(requestCode,permissions,grantResults)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
