/*
 * Runs a payment flow in a fragment. When started with a post_data argument, it builds a view
 * model, starts the payment and shows a bottom sheet the user cannot cancel, then reacts to the
 * view model's LiveData. Depending on what the view model sends, it loads content into a hidden
 * WebView, opens acsUrl in a custom tab or finishes. While the custom tab is open, the transaction
 * status is checked either by a foreground service or by a Timer kept in
 * SecureTxnStatusManager.pollingTimer. onResume reads view model state to tell a closed browser
 * from a return, and dialogs follow LiveData changes.
 */
package com.payu.otpassist

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.payu.otpassist.apis.SecureTxnStatusManager
import com.payu.otpassist.apis.HashPollingTask
import com.payu.otpassist.javascriptinterface.PayUOtpAssistWebInterface
import com.payu.otpassist.listeners.OnBackButtonListener
import com.payu.otpassist.models.SdkLessResponse
import com.payu.otpassist.utils.CommonUtils
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.otpassist.widgets.OtpProgressDialog
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import java.util.Timer

/**
 * Acts as the back-button listener, so back presses reach it through onBackButtonClicked instead
 * of going straight to the activity.
 */
class OtpAssistFragment : Fragment(), OnBackButtonListener {

    companion object

    /**
     * Stays null unless the post_data argument is present, so every use goes through a safe call.
     */
    private var viewModel: OtpAssistViewModel? = null

    private var bottomSheet: OtpAssistBottomSheet? = null

    /**
     * Starts hidden and becomes visible only once a URL post or HTML template is loaded into it.
     */
    private var webView: WebView? = null

    /**
     * Set once content is loaded into the WebView; from then on, back asks for confirmation
     * instead of flagging cancelPromptRequested on the bottom sheet.
     */
    private var webLoaded = false

    private var analytics: PayUAnalytics? = null

    /**
     * Built on first read, so its message and button text depend on returnedFromBrowser at that
     * moment. Later changes to the flag do not alter a dialog that already exists.
     */
    val alertDialog: AlertDialog? by lazy {
        buildCancelAlertDialog()
    }

    /**
     * Created lazily by getPayUProgressDialog and reused. It is hidden rather than dismissed, so
     * one instance serves the whole fragment, until onDestroyView dismisses it.
     */
    internal var payUProgressDialog: OtpProgressDialog? = null

    /**
     * Set when the browser request returns. It switches the cancel dialog from offering CANCEL to
     * offering Ok.
     */
    private var returnedFromBrowser = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_pay_u_otp_assist, container, false)
        webView = view.findViewById(R.id.otpAssistWebView)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val extras = arguments
        var postData: String? = null
        super.onViewCreated(view, savedInstanceState)
        // Everything that drives the payment depends on this argument. Without it, no view model,
        // observers or bottom sheet exist, and the web interface below receives a null view model.
        if (extras?.getString("post_data") != null) {
            postData = extras.getString("post_data")
            analytics = context?.let { AnalyticsFactory(it).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) } as PayUAnalytics
            val application = requireActivity().application

            viewModel = OtpAssistViewModel(
                application, analytics!!
            )

            // The payment starts before observers are attached. LiveData delivers its latest value
            // to a new observer, so a value set during this call is still handled once
            // observeViewModel runs.
            viewModel!!.startPayment(postData!!)

            observeViewModel()

            // The bottom sheet reads the view model from a companion field, so it must be assigned
            // before the sheet is created and shown.
            OtpAssistBottomSheet.viewModel = viewModel!!
            bottomSheet = OtpAssistBottomSheet()
            bottomSheet?.isCancelable = false
            bottomSheet?.show(requireActivity().supportFragmentManager, "OtpAssistBottomSheet")
        }
        CommonUtils.hideKeyboard(requireActivity())
        // As in the activity route: FLAG_SECURE on the host's window while the config asks for a
        // protected screen; onPaymentFinished clears it again.
        if (OtpAssistGlobals.config?.isProtectedScreen(requireActivity()) == true) {
            requireActivity().window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        webView?.settings?.javaScriptEnabled = true
        // A configured web interface takes precedence. If it is the built-in type, it still
        // receives the current activity before it is registered under the fixed JavaScript name.
        if (OtpAssistGlobals.config?.webInterface != null) {
            webView?.addJavascriptInterface(
                if (OtpAssistGlobals.config?.webInterface is PayUOtpAssistWebInterface) {
                    (OtpAssistGlobals.config?.webInterface as PayUOtpAssistWebInterface).activity =
                        requireActivity()
                    (OtpAssistGlobals.config?.webInterface as PayUOtpAssistWebInterface)
                } else {
                    OtpAssistGlobals.config?.webInterface
                }!!, "PayU"
            )
        } else {
            val payUOtpAssistWebInterface = PayUOtpAssistWebInterface()
            payUOtpAssistWebInterface.viewModel = viewModel
            payUOtpAssistWebInterface.activity = requireActivity()
            webView?.addJavascriptInterface(payUOtpAssistWebInterface, "PayU")
        }
        webView?.visibility = View.GONE
        webView?.webViewClient = OtpAssistWebViewClient(this)

        // Binds the custom tabs service only when no client exists yet and the package is reported
        // as supporting custom tabs. This avoids a second bind when the view is recreated.
        viewModel?.let { model ->
            val requireContext = requireContext()
            if (model.customTabsClient == null &&
                CustomTabsClient.getPackageName(requireContext, listOf(model.chromePackageName)) != null
            ) {
                CustomTabsClient.bindCustomTabsService(
                    requireContext,
                    model.chromePackageName!!,
                    model.customTabsConnection
                )
            }
        }
    }

    /**
     * Connects each LiveData to one handler. All observers except acsInfo use the activity as
     * lifecycle owner, so they outlive this fragment's view; acsInfo stops with the view.
     * issuerPostData must arrive before issuerUrl, because loadPostToWebView reads the stored
     * postData.
     */
    private fun observeViewModel() {
        viewModel?.issuerPostData?.observe(requireActivity()) {
            setPostData(it)
        }
        viewModel?.issuerUrl?.observe(requireActivity()) {
            loadPostToWebView(it)
        }
        viewModel?.acsTemplate?.observe(requireActivity()) {
            loadHtmlToWebView(it)
        }
        viewModel?.errorMessage?.observe(requireActivity()) {
            reportErrorResponse(it)
        }
        viewModel?.loading?.observe(requireActivity()) {
            dismissBottomSheet(it)
        }
        viewModel?.transactionDone?.observe(requireActivity()) {
            onPaymentFinished(it)
        }
        viewModel?.acsUrlValid?.observe(requireActivity()) {
            openPendingCustomTab(it)
        }
        viewModel?.closeCustomTabRequested?.observe(requireActivity()) {
            closeCustomTabWhenRequested(it)
        }
        viewModel?.alertDialogVisible?.observe(requireActivity()) {
            toggleAlertDialog(it)
        }
        viewModel?.progressDialogVisible?.observe(requireActivity()) {
            toggleProgressDialog(it)
        }
        viewModel?.acsInfo?.observe(viewLifecycleOwner) {
            handleSdkLessResponse(it)
        }
    }

    private fun openPendingCustomTab(isValidUrl: Boolean) {
        if (isValidUrl) {
            openCustomTab(viewModel?.acsUrl)
        }
    }

    /**
     * On request, sends the view model's response (an empty string if it is null) back to the host
     * activity, which brings that activity to the front again.
     */
    private fun closeCustomTabWhenRequested(isLoaded: Boolean) {
        if (isLoaded) {
            val responseString = viewModel?.response ?: ""
            fragmentCloseCustomTab(responseString)
        }
    }

    private fun toggleAlertDialog(show: Boolean) {
        if (show) showAlertDialog() else hideAlertDialog()
    }

    private fun toggleProgressDialog(show: Boolean) {
        if (show) payUProgressDialogShow() else payUProgressDialogHide()
    }

    /**
     * Acts only on a non-null response while a view model exists, passing the response's redirect
     * URL and this fragment to the view model's static opener.
     */
    private fun handleSdkLessResponse(response: SdkLessResponse?) {
        if (response != null) {
            viewModel?.let {
                OtpAssistViewModel.openPhonePe(response.redirectUrl, this)
            }
        }
    }

    /**
     * Relaunches the host activity's own class with CLEAR_TOP, which brings the existing instance
     * forward and clears activities above it in its task, such as a custom tab. The response
     * travels as the "response" extra, and any failure is only logged.
     */
    internal fun fragmentCloseCustomTab(response: String) {
        try {
            activity?.let {
                val intent = Intent(activity, it::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("response", response)
                }
                activity?.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.v("PAYU", "closeCustomTab :" + e.message)
        }
    }

    /**
     * Opens acsUrl in a custom tab bound to the view model's session and records the host activity
     * on the view model. One second later, status checking starts on the main looper.
     */
    private fun openCustomTab(acsUrl: String?) {
        viewModel?.logAnalyticsEvent("UserInteraction", "CCT opened")
        val customTabsIntent =
            CustomTabsIntent.Builder(viewModel?.customTabsSession).build()
        customTabsIntent.intent.data = Uri.parse(acsUrl)
        startActivity(customTabsIntent.intent)
        viewModel?.hostActivity = activity
        val handler = Handler(Looper.getMainLooper())

        val runnableCode = Runnable { startStatusService() }

        handler.postDelayed(runnableCode, 1000)
    }

    /**
     * Starts the foreground service to check transaction status
     */
    private fun startStatusService() {
        // Does nothing once the fragment has neither a context nor an activity.
        val context = context ?: activity ?: return
        val serviceIntent = Intent(context, CheckTxnStatusForegroundService::class.java).apply {
            action = "com.payu.otpassist.START_API_CALL"
        }
        
        try {
            // Below Android O, poll the status with a timer instead
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Timer().also { SecureTxnStatusManager.pollingTimer = it }
                    .schedule(HashPollingTask(), Constants.CHECK_STATUS_TIME_INTERVAL, Constants.CHECK_STATUS_TIME_INTERVAL)
                return
            }

            // Check if service is already running
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Looks for a running instance by class name. With no ActivityManager, the service is
            // treated as not running.
            val isServiceRunning = activityManager?.getRunningServices(Int.MAX_VALUE)?.any { service ->
                service.service.className == CheckTxnStatusForegroundService::class.java.name
            } ?: false
            
            // If service is already running, stop it first
            if (isServiceRunning) {
                Log.d("OtpAssistFragment", "Foreground service is already running, stopping it first")
                stopStatusService()
                
                // The 500 ms delay gives the stop request time to take effect before the service
                // is started again.
                Handler(Looper.getMainLooper()).postDelayed({
                startForegroundServiceSafely(context, serviceIntent)
                }, 500)
                return
            }
            
            startForegroundServiceSafely(context, serviceIntent)
        } catch (e: Exception) {
            viewModel?.logAnalyticsEvent(
                "otp_assist_event",
                "Foreground Service Started Exception_${e.message}"
            )
            Log.e("OtpAssistFragment", "Error starting foreground service", e)
        }
    }

    /**
     * Safely starts the foreground service, checking for permissions on Android 14+
     */
    private fun startForegroundServiceSafely(context: Context, serviceIntent: Intent) {
        try {
            // On Android 14+, check for FOREGROUND_SERVICE permission at runtime
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
               if(ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.FOREGROUND_SERVICE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Timer().also { SecureTxnStatusManager.pollingTimer = it }
                        .schedule(HashPollingTask(), Constants.CHECK_STATUS_TIME_INTERVAL, Constants.CHECK_STATUS_TIME_INTERVAL)
                    return
                }
            }
            viewModel?.logAnalyticsEvent(
                "otp_assist_event",
                "Foreground Service Started"
            )
            // Permission check passed, start foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            }
        } catch (e: Exception) {
            viewModel?.logAnalyticsEvent(
                "otp_assist_event",
                "Foreground Service Started Exception_${e.message}"
            )
            Log.e("OtpAssistFragment", "Error starting new foreground service", e)
        }
    }

    /**
     * Stops the foreground service
     */
    private fun stopStatusService() {
        val context = context ?: activity ?: return
        viewModel?.logAnalyticsEvent(
            "otp_assist_event",
            "Foreground Service Stoped"
        )
        try {
            val serviceIntent = Intent(context, CheckTxnStatusForegroundService::class.java).apply {
                action = "com.payu.otpassist.STOP_SERVICE"
            }
            context.stopService(serviceIntent)
        } catch (e: Exception) {
            viewModel?.logAnalyticsEvent(
                "otp_assist_event",
                "Foreground Service Stop Exception_${e.message}"
            )
            Log.e("OtpAssistFragment", "Error stopping foreground service: ${e.message}")
        }
    }

    /**
     * Both button variants stop any polling timer, hide the progress dialog and clear
     * alertDialogVisible before cancelling the transaction. Clearing alertDialogVisible makes the
     * observer hide this dialog.
     */
    private fun buildCancelAlertDialog(): AlertDialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(if (returnedFromBrowser) "User cancelled the transaction, please tap OK below to go back." else "Please proceed your transaction on chrome browser. If you want to cancel transaction press CANCEL.")
            .setCancelable(false)
            .setPositiveButton(if (returnedFromBrowser) "Ok" else "CANCEL") { _, _ ->
                SecureTxnStatusManager.pollingTimer?.let {
                    it.cancel()
                    SecureTxnStatusManager.pollingTimer = null
                }
                payUProgressDialogHide()
                viewModel?.alertDialogVisible?.value = false
                viewModel?.cancelTransaction(true)
            }.create()
    }

    /**
     * Asks for confirmation once web content is shown. Yes cancels the transaction and No only
     * closes the dialog.
     */
    private fun showCancelDialog() {
        val cancelDialog = CommonUtils.createAlertDialog(
            requireActivity(),
            { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> viewModel?.cancelTransaction(true)
                    DialogInterface.BUTTON_NEGATIVE -> dialog?.dismiss()
                }
            },
            getString(R.string.payu_yes),
            getString(R.string.payu_no),
            getString(R.string.payu_do_you_really_want_to_cancel_the_payment)
        ).create()
        cancelDialog?.show()
    }

    /**
     * Before web content loads, the back press is passed to the bottom sheet by setting
     * cancelPromptRequested on its shared view model.
     */
    override fun onBackButtonClicked() {
        if (webLoaded) {
            showCancelDialog()
        } else {
            CommonUtils.hideKeyboard(requireActivity())
            OtpAssistBottomSheet.viewModel?.cancelPromptRequested?.value = true
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass the result to the bottom sheet fragments
        for (fragment in requireActivity().supportFragmentManager.fragments) {
            if (fragment is OtpAssistBottomSheet) {
                // Result of the browser request
                if (requestCode == Constants.PAYMENT_REQUEST_CODE) {
                    returnedFromBrowser = true
                    // A cancelled result asks for the cancel dialog by setting alertDialogVisible.
                    // Any other result shows a confirming message and starts the 10 s Timer polling.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        viewModel?.alertDialogVisible?.value = true
                    } else {
                        // Start polling the transaction status
                        if (viewModel != null) {
                            viewModel!!.statusMessage.value = viewModel!!.application.getString(R.string.payu_confirming_your_payment)
                            Timer().also { SecureTxnStatusManager.pollingTimer = it }
                                .schedule(HashPollingTask(), Constants.CHECK_STATUS_TIME_INTERVAL, Constants.CHECK_STATUS_TIME_INTERVAL)
                        }
                    }
                } else {
                    fragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward the result to the bottom sheet fragments
        for (fragment in requireActivity().supportFragmentManager.fragments) {
            if (fragment is OtpAssistBottomSheet) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        when {
            // Checked before webFlowActive, so when both hold, only this branch runs. It stops the
            // service and any timer, and the cancellation receives whether a timer was active.
            viewModel?.lastNavigationEvent == CustomTabsCallback.TAB_HIDDEN || viewModel?.lastNavigationEvent == CustomTabsCallback.NAVIGATION_FINISHED -> {

                stopStatusService()
                // Stop the status polling timer
                val stopStatusPollingForService = SecureTxnStatusManager.pollingTimer != null
                SecureTxnStatusManager.pollingTimer?.cancel()
                SecureTxnStatusManager.pollingTimer = null
                //get close button event
                viewModel?.logAnalyticsEvent(
                    "UserInteraction",
                    "Close Button Clicked"
                )
                viewModel?.cancelTransaction(stopStatusPollingForService)
            }

            // On return from the browser, drops the custom tab client and session so a later tab
            // binds fresh. It also hides the cancel dialog through alertDialogVisible and shows the
            // progress dialog.
            viewModel?.webFlowActive == true -> {
                //get resume cct event
                viewModel?.logAnalyticsEvent(
                    "UserInteraction",
                    "User returned from browser to sdk"
                )
                viewModel?.customTabsClient = null
                viewModel?.customTabsSession = null
                viewModel?.alertDialogVisible?.value = false
                payUProgressDialogShow()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clean up service when view is destroyed
        stopStatusService()
        // The dialogs are only hidden while the view lives; they are dismissed with it.
        alertDialog?.dismiss()
        payUProgressDialog?.dismiss()
    }

    /**
     * Shows the shared cancel dialog only if it is not already showing. The positive button is
     * recoloured after show, because buttons exist only once the dialog is shown.
     */
    fun showAlertDialog() {
        val dialog = alertDialog
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.RED)
        }
    }

    fun hideAlertDialog() {
        val dialog = alertDialog
        if (dialog != null && dialog.isShowing) {
            dialog.hide()
        }
    }

    fun payUProgressDialogShow() {
        val progressDialog = getPayUProgressDialog()
        if (progressDialog != null && !progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    fun payUProgressDialogHide() {
        val progressDialog = getPayUProgressDialog()
        if (progressDialog != null && progressDialog.isShowing) {
            progressDialog.hide()
        }
    }

    /**
     * Returns null while the fragment has no context, so callers skip showing or hiding in that
     * case.
     */
    fun getPayUProgressDialog(): OtpProgressDialog? {
        if (payUProgressDialog == null) {
            payUProgressDialog = context?.let { OtpProgressDialog(it) }
        }
        return payUProgressDialog
    }

    private fun setPostData(postResponse: String?) {
        // Stores the POST body for the later issuerUrl post.
        postData = postResponse
    }

    private fun loadPostToWebView(postResponse: String) {
        webLoaded = true
        webView?.visibility = View.VISIBLE
        // Posts the stored body as bytes of the platform default charset to the given URL and
        // marks the web content as loaded.
        webView?.postUrl(postResponse, postData!!.toByteArray())
    }

    private fun loadHtmlToWebView(htmlResponse: String) {
        webLoaded = true
        webView?.visibility = View.VISIBLE
        // Loads the HTML template as data with UTF-8 encoding, which also switches back presses to
        // the confirmation dialog.
        webView?.loadDataWithBaseURL(
            null, htmlResponse, "text/html", "UTF-8", null
        )
    }

    private fun reportErrorResponse(errorResponse: String) {
        if (viewModel != null) {
            // Forwards the message to the view model under a fixed error code and source label.
            viewModel?.reportError(
                "1005",
                errorResponse, "errorResponseViewModel")
        }
    }

    /**
     * When loading turns true, hides the keyboard and removes a visible bottom sheet. Dismissing
     * with state loss allowed avoids an exception if the activity has already saved its state.
     */
    private fun dismissBottomSheet(loading: Boolean) {
        if (loading) {
            CommonUtils.hideKeyboard(requireActivity())
            if (bottomSheet != null && bottomSheet!!.isVisible) {
                bottomSheet!!.dismissAllowingStateLoss()
            }
        }
    }

    private var postData: String? = null

    /**
     * When finished, removes the bottom sheet as above and clears FLAG_SECURE on the activity
     * window, so screenshots of it are allowed again.
     */
    private fun onPaymentFinished(paymentFinished: Boolean) {
        if (paymentFinished) {
            CommonUtils.hideKeyboard(requireActivity())
            if (bottomSheet != null && bottomSheet!!.isVisible) {
                bottomSheet!!.dismissAllowingStateLoss()
            }
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
