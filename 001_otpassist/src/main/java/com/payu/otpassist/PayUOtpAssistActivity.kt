/*
 * Hosts the OTP payment flow. When launched with post_data, it builds an analytics client and an
 * OtpAssistViewModel, starts the payment, observes the view model's LiveData and shows a
 * non-cancelable bottom sheet that shares the same view model. A hidden WebView with a JavaScript
 * bridge is prepared. It becomes visible and full-screen only when the view model emits an issuer
 * URL or ACS HTML, and from then on back presses open a cancel dialog. Activity and permission
 * results are forwarded to the bottom sheet, and transactionDone finishes the activity.
 */
package com.payu.otpassist

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.payu.otpassist.javascriptinterface.PayUOtpAssistWebInterface
import com.payu.otpassist.utils.CommonUtils
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics

class PayUOtpAssistActivity : AppCompatActivity() {

    var webView: WebView? = null
    @JvmField var viewModel: OtpAssistViewModel? = null
    private var bottomSheet: OtpAssistBottomSheet? = null

    /**
     * This stays false while the bottom sheet drives the flow; the issuerUrl and acsTemplate
     * observers set it true, and it decides what back does.
     */
    var webViewShown = false

    var analytics: PayUAnalytics? = null

    /**
     * This holds the latest issuerPostData value, which the issuerUrl observer sends as the POST
     * body, so it must arrive before the URL or the non-null assertion there throws.
     */
    var postData: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_u_otp_assist)
        if (null != intent) {
            // Without a post_data extra, no view model or sheet is created, and viewModel stays
            // null for the bridge and the observers.
            if (null != intent?.extras?.get("post_data")) {

                analytics =
                    AnalyticsFactory(applicationContext).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
                viewModel =
                    OtpAssistViewModel(application, analytics!!)
                viewModel?.startPayment(intent?.extras?.getString("post_data")!!)

                observeViewModel()
                // The sheet takes its view model from this static field, so the field must be set
                // before show() creates the sheet.
                OtpAssistBottomSheet.viewModel = viewModel!!
                bottomSheet = OtpAssistBottomSheet()
                // A non-cancelable sheet ignores outside taps and back; only the loading or
                // transactionDone observers dismiss it.
                bottomSheet?.isCancelable = false
                bottomSheet?.show(supportFragmentManager, "OtpAssistBottomSheet")
            }
        }
        CommonUtils.hideKeyboard(this)
        // FLAG_SECURE blocks screenshots and screen recording of this window when the config asks
        // for a protected screen; onDestroy clears it again.
        if (OtpAssistGlobals.config?.isProtectedScreen(this) == true) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        webView = findViewById(R.id.otpAssistWebView)
        webView?.let { webView ->
            webView.settings?.javaScriptEnabled = true
            // With no custom interface in the config, a default bridge bound to this view model
            // and activity is used. A custom interface of the same type is given only this
            // activity and keeps its own view model.
            if (OtpAssistGlobals.config == null || OtpAssistGlobals.config?.webInterface == null) {
                val payUOtpAssistWebInterface = PayUOtpAssistWebInterface()
                payUOtpAssistWebInterface.viewModel = viewModel
                payUOtpAssistWebInterface.activity = this
                webView.addJavascriptInterface(payUOtpAssistWebInterface, "PayU")
            } else {
                val customWebInterface = OtpAssistGlobals.config?.webInterface
                if (customWebInterface is PayUOtpAssistWebInterface) {
                    customWebInterface.activity = this
                }
                webView.addJavascriptInterface(customWebInterface!!, "PayU")
            }
            // The view stays hidden until the issuerUrl or acsTemplate observer shows it.
            webView.visibility = View.GONE
            webView.webViewClient = OtpWebViewClient(this)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Before the WebView is shown, back never leaves the activity; it hides the keyboard and
        // sets otpBoxVisible on the view model held by OtpAssistViewModelHolder.
        if (webViewShown) {
            showCancelDialog()
        } else {
            CommonUtils.hideKeyboard(this)
            OtpAssistViewModelHolder.getViewModel()?.otpBoxVisible?.value = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The same result is passed to every OtpAssistBottomSheet currently in the fragment
        // manager.
        supportFragmentManager.fragments.forEach {
            if (it is OtpAssistBottomSheet) {
                it.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        supportFragmentManager.fragments.forEach {
            if (it is OtpAssistBottomSheet) {
                it.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * The observers are tied to this activity's lifecycle and stop delivering once it is
     * destroyed.
     */
    fun observeViewModel() {
        viewModel?.issuerPostData?.observe(this) { postData ->
            this.postData = postData
        }
        viewModel?.issuerUrl?.observe(this) { url ->
            webViewShown = true
            // The URL and HTML paths both widen the window to full screen and apply the opaque
            // theme before showing the bank page.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setTheme(R.style.PayU_Otp_Assist_Opaque_Screen)
            webView?.apply {
                visibility = View.VISIBLE
                // The body is the stored post data encoded as UTF-8; for example, "a=1&b=2" is
                // sent as those seven bytes.
                postUrl(url, postData?.toByteArray(Charsets.UTF_8)!!)
            }
        }
        viewModel?.acsTemplate?.observe(this) { htmlContent ->
            webViewShown = true
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setTheme(R.style.PayU_Otp_Assist_Opaque_Screen)
            webView?.apply {
                visibility = View.VISIBLE
                // The HTML is taken as given (a "#" or "%" stays text), read as UTF-8.
                loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
            }
        }
        viewModel?.errorMessage?.observe(this) { errorMessage ->
            viewModel?.reportError("1005", errorMessage, "errorResponseViewModel")
        }
        viewModel?.loading?.observe(this) {
            // When loading is true, the sheet closes but the activity stays open for the web step;
            // only transactionDone finishes it.
            if (it) {
                CommonUtils.hideKeyboard(this)
                bottomSheet?.dismiss()
            }
        }
        viewModel?.transactionDone?.observe(this) {
            if (it) {
                CommonUtils.hideKeyboard(this)
                bottomSheet?.dismiss()
                finish()
            }
        }
    }


    fun showCancelDialog() {
        // Yes asks the view model to cancel the transaction with true, and No only closes the
        // dialog.
        val listener: DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        if (null != viewModel) {
                            viewModel?.cancelTransaction(true)
                        }
                    }

                    DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    else -> {}
                }
            }
        // A dialog cannot be shown on a finishing or destroyed activity, so nothing is shown in
        // that case.
        if (!this.isFinishing && !this.isDestroyed) {
            val positiveButton = getString(R.string.payu_yes)
            val negativeButton = getString(R.string.payu_no)
            val message = getString(R.string.payu_do_you_really_want_to_cancel_the_payment)
            val builder = AlertDialog.Builder(this, R.style.PayU_Otp_Acs_Cancel_Dialog)
            builder.setMessage(message)
            builder.setPositiveButton(positiveButton, listener)
            builder.setNegativeButton(negativeButton, listener)
            builder.create()?.show()
        }
    }
}
