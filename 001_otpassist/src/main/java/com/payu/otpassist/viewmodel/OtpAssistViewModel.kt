/*
 * Drives an OTP card payment from the initiate request through OTP submission or a web fallback,
 * and exposes each piece of UI state as LiveData. startPayment rewrites the caller's form data and
 * sends it. onPayUAsyncTaskResponse routes each reply by request type to one of four paths: an
 * SDK-less status check, the ACS template page, a 3DS issuer redirect, or the native OTP screen.
 * submitOtp sends the OTP back through the same callback. Configuration and the merchant callback
 * live in OtpAssistGlobals, which every path reads and resetStates clears, so any report to the
 * callback must come before resetStates.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.animation.TimeAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.otpassist.OtpAssistFragment
import com.payu.otpassist.R
import com.payu.otpassist.models.OtpResponse
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.models.SdkLessResponse
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.CommonUtils
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.utils.ResponseParser
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.apis.SecureTxnStatusManager
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.StringTokenizer

/**
 * ViewModel responsible for managing the lifecycle of an OTP payment flow.
 *
 * Sends the requests to initiate payments and submit OTPs, handles the
 * initiate, submit and resend OTP responses, and manages UI state
 * (loading, errors, success).
 */
class OtpAssistViewModel(
    @JvmField val application: Application,
    private val analytics: PayUAnalytics
) : AndroidViewModel(application), PayUAsyncTaskResponse, TimeAnimator.TimeListener {

    // --- LiveData / State ---
    val errorMessage = MutableLiveData<String>()
    val issuerUrl = MutableLiveData<String>()
    val issuerPostData = MutableLiveData<String>()
    @JvmField val statusMessage = MutableLiveData<String>()
    val paymentResponse = MutableLiveData<String>()
    val transactionDone = MutableLiveData<Boolean>()
    val retryMessage = MutableLiveData<String>()
    val otpBoxVisible = MutableLiveData<Boolean>()
    val resendVisible = MutableLiveData<Boolean>()
    @JvmField val resendEnabled = MutableLiveData<Boolean>()
    val otpMessage = MutableLiveData<String>()
    val titleText = MutableLiveData<String>()
    val acsTemplate = MutableLiveData<String>()
    val timerVisible = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val errorVisible = MutableLiveData<Boolean>()
    val successVisible = MutableLiveData<Boolean>()
    @JvmField val statusText = MutableLiveData<String>()
    val waitingForOtpText = MutableLiveData<String>()
    val timerProgress = MutableLiveData<Int>()
    val timeoutReached = MutableLiveData<Boolean>()
    val waitingTimeOver = MutableLiveData<Boolean>()
    val backEnabled = MutableLiveData<Boolean>()
    val retryEnabled = MutableLiveData<Boolean>()
    val submitEnabled = MutableLiveData<Boolean>()
    val otpInputEnabled = MutableLiveData<Boolean>()
    val resendButtonVisible = MutableLiveData<Boolean>()
    val verifyEnabled = MutableLiveData<Boolean>()
    val secureWebVisible = MutableLiveData<Boolean>()
    val acsUrlValid = MutableLiveData<Boolean>()
    val closeCustomTabRequested = MutableLiveData<Boolean>()
    val alertDialogVisible = MutableLiveData<Boolean>()
    val progressDialogVisible = MutableLiveData<Boolean>()
    /**
     * Receives the initiate response redirect only in the SDK-less flow, once its redirectUrl is
     * present and is not the literal text "null".
     */
    val acsInfo = MutableLiveData<SdkLessResponse?>()
    val icon = MutableLiveData<Drawable>()
    @JvmField val resendText = MutableLiveData<String>()
    val receivedOtp = MutableLiveData<String>()
    val amountLabel = MutableLiveData<String>()
    val maskedCardNumber = MutableLiveData<String>()
    val timeListener = MutableLiveData<TimeAnimator.TimeListener>()
    val cancelPromptRequested = MutableLiveData<Boolean>()
    val initiatePending = MutableLiveData<Boolean>()
    val submitPending = MutableLiveData<Boolean>()

    // Transaction State
    @JvmField var txId: String? = null
    /**
     * Taken from result.otpPostUrl of the initiate response in the native OTP flow. submitOtp
     * returns early while it is null or empty.
     */
    var submitUrl: String? = null
    var merchantKey: String? = null
    /**
     * merchantKey and txnId come from the key and txnid fields of the caller's post data and only
     * tag analytics events. txId comes from the initiate response metaData referenceId and is what the OTP
     * submit and the paytxn cancel use.
     */
    var txnId: String? = null
    /**
     * Starts at 1 and is replaced by the attemptsLeft value of each resend response.
     */
    @JvmField var attemptsLeft = 1

    // Timers
    var paymentTimeoutTimer: CountDownTimer? = null
    /**
     * In the native flow this holds the PaymentTimeoutTimer started with timeoutDuration, not
     * paymentTimeoutTimer.
     */
    var otpValidityTimer: CountDownTimer? = null
    var resendCooldownTimer: CountDownTimer? = null
    var waitingTimer: CountDownTimer? = null
    private var confirmationTimer: CountDownTimer? = null
    /**
     * onTimeUpdate advances this by progressIncrement up to maxProgress, so 10000 / 25 = 400
     * animator ticks reach the limit.
     */
    private var currentProgress = 0
    private val progressIncrement = 25
    private val maxProgress = 10000
    /**
     * 3 * 60 * 1000 = 180000 ms, the length given to the native-flow PaymentTimeoutTimer.
     */
    private val timeoutDuration = 3 * 60 * 1000

    // State Flags
    var initiating = false
    /**
     * Each flag is set when its request is sent and cleared when the matching response type
     * arrives in onPayUAsyncTaskResponse.
     */
    @JvmField var submittingOtp = false


    /**
     * The caller's unmodified form data, reused for the single gateway-timeout retry and sent as
     * issuerPostData in the ACS template fallback.
     */
    var postData: String = ""
    /**
     * Only ever incremented, so one ViewModel retries a gateway-timeout initiate at most once.
     */
    private var retryCount = 0
    var initiateResponse: OtpResponse? = null
    private val networkHandler = PayUNetworkHandler()
    /**
     * Chosen by submitOtp and read when the submit_otp reply arrives, to log the manual or the
     * auto submit event.
     */
    private var submitOtpUserInitiated = true
    /**
     * Once non-empty, logAnalyticsEvent appends "_" plus this value to every event value.
     */
    var flowType = ""
    /**
     * The form action extracted from the decoded ACS template in handleAcsTemplate. It stays empty
     * unless that template has an action attribute.
     */
    var acsUrl = ""

    /**
     * Last value handed to relaunchWithResponse, stored on the main thread just before the
     * relaunch.
     */
    var response = ""


    // Custom Tabs
    var customTabsClient: CustomTabsClient? = null
    var customTabsSession: CustomTabsSession? = null
    var lastNavigationEvent = -1
    var webFlowActive = false
    val chromePackageName = "com.android.chrome"
    var hostActivity: Activity? = null
    val customTabsConnection = OtpCustomTabsConnection(this)



    /**
     * Ends the transaction on every terminal path: it stops all timers, marks transactionDone,
     * cancels the shared network handler and clears the globals. It can run more than once,
     * because each timer is null-checked and nulled.
     */
    fun resetStates() {
        paymentTimeoutTimer?.cancel()
        otpValidityTimer?.cancel()
        resendCooldownTimer?.cancel()
        confirmationTimer?.cancel()
        waitingTimer?.cancel()
        paymentTimeoutTimer = null
        otpValidityTimer = null
        resendCooldownTimer = null
        confirmationTimer = null
        transactionDone.value = true
        networkHandler.cancel()

        // Clear the global callback and config
        com.payu.otpassist.OtpAssistGlobals.callback = null
        // From here on every OtpAssistGlobals.callback?. call does nothing. That is why each path
        // reports success, failure or error before calling resetStates.
        com.payu.otpassist.OtpAssistGlobals.config = null
    }

    /**
     * Vibrates once for 500 ms after a successful payment. It does this only when the config asks
     * for it and the VIBRATE permission is granted; otherwise it quietly does nothing.
     */
    private fun vibrateOnSuccess() {
        if (OtpAssistGlobals.config?.shouldVibrateAfterPaymentSuccess == true) {
            val context = getApplication<Application>()
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)
                == PackageManager.PERMISSION_GRANTED) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // VibrationEffect exists from API 26, so older devices use the deprecated
                // duration-only vibrate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(
                            500,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(500)
                }
            }
        }
    }

    /**
     * Initiates a payment transaction.
     *
     * @param postData The form data required to initiate the transaction.
     */
    fun startPayment(postData: String) {
        // Without a network or a configured paymentUrl, nothing is sent and error 1001 goes to the
        // callback.
        if (!CommonUtils.isNetworkAvailable(getApplication()) || OtpAssistGlobals.config?.paymentUrl == null) {
            reportError("1001", "No Internet", "startPayment")
            return
        }

        initiating = true

        this.postData = postData

        // Splits "a=1&b=2" into {a=1, b=2}. A token without "=" maps to an empty value, and a
        // repeated key keeps its last value.
        val postDataParams = HashMap<String, String>()
        val tokens = StringTokenizer(postData, "&")

        while (tokens.hasMoreTokens()) {
            val token = tokens.nextToken()
            val parts = token.split("=", limit = 2)
            if (parts.isNotEmpty()) {
                val key = parts[0]
                val value = if (parts.size > 1) parts[1] else ""
                postDataParams[key] = value
            }
        }

        // Both key and txnid must be present before the analytics identifiers are stored and
        // device analytics is sent.
        if (postDataParams.containsKey("key") && postDataParams.containsKey("txnid")) {

            merchantKey = postDataParams["key"].toString()
            txnId = postDataParams["txnid"].toString()

            CommonUtils.sendDeviceAnalytics(
                postDataParams["key"].toString(),
                getApplication(),
                postDataParams["txnid"].toString()
            )
        }

        // Every initiate request carries txn_s2s_flow=4. The secure WebView flow also adds an
        // additional_param JSON with seamless_sdk set to "0".
        var newPostData = "$postData&txn_s2s_flow=4"

        if (OtpAssistGlobals.config?.shouldShowSecureWebView == true) {
            flowType = "secure_webview_flow"
            newPostData = "$newPostData&additional_param={\"seamless_sdk\":\"0\"}"
        }


        statusMessage.value = getApplication<Application>().getString(R.string.payu_processing_your_payment)

        val requestData = PayUNetworkData()

        var sdkPlatform = ""
        var requestParams: HashMap<String, String> = HashMap<String, String>()
        // Re-parses the extended data into a HashMap so sdk_platform can be rewritten. The map has
        // no defined key order.
        val paramTokens = StringTokenizer(newPostData, "&")
        while (paramTokens.hasMoreTokens()) {
            val entry = paramTokens.nextToken().split("=", limit = 2)
            if (entry.isNotEmpty()) {
                requestParams[entry[0]] = if (entry.size > 1) entry[1] else ""
            }
        }
        // A caller-supplied sdk_platform value must be a JSON array text, for example
        // [{"platform":"x"}]. This SDK's entry is appended after it, giving a two-element array.
        if (requestParams.containsKey("sdk_platform")) {
            sdkPlatform = requestParams["sdk_platform"]!!
        }
        try {
            // Append this SDK's platform details to any sdk_platform array already present
            val platformArrObj = if (!TextUtils.isEmpty(sdkPlatform)) {
                JSONArray(sdkPlatform)
            } else JSONArray()

            val platFormObject = JSONObject().apply {
                put("platform", "android")
                put("name", "otp_assist")
                put("version", "1.6.6")
            }
            platformArrObj.put(platFormObject)

            requestParams["sdk_platform"] = platformArrObj.toString()


            newPostData = ResponseParser.toQueryString(requestParams)
        } catch (e: JSONException) {
            // If the existing sdk_platform is not valid JSON, it is left as the caller sent it and
            // this SDK's entry is not added.
            newPostData = ResponseParser.toQueryString(requestParams)
        }

        requestData.request = newPostData
        requestData.type = "initiate_payment_response"
        requestData.url = OtpAssistGlobals.config?.paymentUrl.toString()

        logRequest(requestData.url, requestData.request, requestData.requestType)

        // The reply arrives in onPayUAsyncTaskResponse with type initiate_payment_response.
        networkHandler.executeApi(requestData, this)

        // Registered only after the request is dispatched. The status-check paths in
        // onPayUAsyncTaskResponse and handleAcsTemplate then call SecureTxnStatusManager.
        SecureTxnStatusManager.viewModel = this

    }


    /**
     * Without a network it only reports 1001 and resets, and no paytxn request is sent.
     */
    fun cancelTransaction(isUserInitiated: Boolean) {
        if (!CommonUtils.isNetworkAvailable(getApplication())) {
            reportError("1001", "No Internet", "cancelTransactionPayTxn")
            resetStates()
            return
        }

        val currentTxId = txId
        // A cancel request is sent only when txId was received from an initiate response and
        // paymentUrl is configured. The URL is paymentUrl + txId + "/paytxn".
        val hasValidRequest = !currentTxId.isNullOrEmpty() && OtpAssistGlobals.config?.paymentUrl != null

        if (hasValidRequest) {

            // Uses its own handler rather than networkHandler, so the networkHandler.cancel() that
            // resetStates runs right after is not applied to this request. The paytxn reply has no
            // branch in onPayUAsyncTaskResponse and is only logged.
            val handler = PayUNetworkHandler()
            val requestData = PayUNetworkData()
            requestData.url =
                OtpAssistGlobals.config?.paymentUrl + currentTxId + "/paytxn"
            requestData.type = "paytxn"

            // Get the PaymentUrl from config
            val paymentUrl = OtpAssistGlobals.config?.paymentUrl

            // Attach cookies manually
            val cookies = CommonUtils.getFormattedCookies(getApplication(), paymentUrl)!!
            // Cookies for paymentUrl are attached explicitly to this request.
            requestData.cookiesList = cookies

            logRequest(requestData.url, requestData.request, requestData.requestType)
            handler.executeApi(requestData, this)
        }

        // Error 1004 is reported only for user cancels, and before resetStates clears the
        // callback.
        if (isUserInitiated) {
            reportError("1004", "User cancelled it, please verify with your server.", "cancelTransactionPayTxn")
        }

        resetStates()

    }

    /**
     * Verifies the OTP entered by the user with the server.
     *
     * @param otp The OTP string.
     * @param isManual FLAG for analytics.
     */
    fun submitOtp(otp: String, isManual: Boolean) {
        // Stored before any early return, so the analytics flag reflects the latest call even when
        // no request is sent.
        submitOtpUserInitiated = isManual

        if (!CommonUtils.isNetworkAvailable(getApplication())) {
            otpMessage.value = getApplication<Application>().getString(R.string.payu_otp_no_network)
            return
        }
        val url = submitUrl
        // With no submitUrl (no native OTP flow yet), the call returns silently.
        if (url.isNullOrEmpty()) return

        submittingOtp = true

        // Started before the request goes out. It is cancelled when the submit_otp reply is
        // handled, or by resetStates.
        confirmationTimer = DelayedConfirmationTimer(this).start()
        statusMessage.value = getApplication<Application>().getString(R.string.payu_confirming_your_payment)

        // txId, the initiate metaData referenceId, is sent as referenceId together with the OTP.
        val data = "referenceId=$txId&otp=$otp"
        val requestData = PayUNetworkData()
        requestData.request = data
        requestData.url = url
        requestData.type = "submit_otp"
        logRequest(requestData.url, requestData.request, requestData.requestType)
        networkHandler.executeApi(requestData, this)
    }


    // --- Callbacks ---

    /**
     * Callback from Network Handler.
     */
    override fun onPayUAsyncTaskResponse(type: String, responseData: String, headers: Headers?, code: Int) {
        // Every reply, including paytxn, is logged to analytics before being routed by type.
        logAnalyticsEvent("api", "Response: " + responseData)
        when (type) {
            "initiate_payment_response" -> {
                initiating = false
                // A code of 0 is treated as a network timeout: error 1002 is reported and the
                // transaction ends.
                if (code == Constants.NETWORK_TIMEOUT) {
                    reportError("1002", "Network timeout, please verify with your server.", "checkInitiateResponse")
                    resetStates()
                    return
                }

                // A body that is not a JSON object, or that contains the timeout text as a key,
                // counts as a gateway error.
                val hasGatewayError = try {
                    JSONObject(responseData).has("Gateway timeout, please verify with your server.")
                } catch (e: JSONException) {
                    true
                }

                if (hasGatewayError) {
                    // The first gateway error re-runs startPayment with the stored post data. A
                    // second one reports 1003 and resets.
                    if (retryCount == 0) {
                        retryCount++
                        if (postData.isNotEmpty()) {
                            startPayment(postData)
                        }
                    } else {
                        reportError("1003", "Gateway timeout, please verify with your server.", "checkInitiateResponse")
                        resetStates()
                    }
                    return
                }

                try {
                    OtpAssistGlobals.callback?.onPaymentInitiate(responseData)
                    // A JSONException from parsing anywhere in this block lands in the catch
                    // below, which sets errorMessage and resets.
                    initiateResponse = ResponseParser.parseResponse(responseData)

                    // Check SDK-less flow or Secure WebView
                    if (OtpAssistGlobals.config?.isSdkLessFlow == true && !initiateResponse?.redirect?.redirectUrl.isNullOrEmpty() && initiateResponse?.redirect?.redirectUrl != "null") {
                        // SDK-less flow needs both the config flag and a usable
                        // redirectUrl. Status polling starts and the redirect is published to
                        // acsInfo, with no other UI change.
                        SecureTxnStatusManager.instance.startStatusCheck()
                        acsInfo.value = initiateResponse?.redirect

                    }else{
                        // The secure WebView flow skips all metaData and binData checks and goes
                        // straight to the ACS template.
                        if (OtpAssistGlobals.config?.shouldShowSecureWebView == true) {
                            handleAcsTemplate(initiateResponse)
                            txId = initiateResponse?.metaData?.referenceId
                        } else {
                            val metaData = initiateResponse?.metaData
                            val binData = initiateResponse?.binData
                            if (metaData == null || binData == null) {
                                errorMessage.value = "Something went wrong , please verify with your server."
                                resetStates()
                                return
                            }

                            // An unmappedStatus of "success" (any case) means the payment finished
                            // without an OTP, so success is reported and the transaction ends.
                            if ("success".equals(metaData.unmappedStatus, ignoreCase = true)) {
                                OtpAssistGlobals.callback?.onPaymentSuccess(null, responseData)
                                vibrateOnSuccess()
                                resetStates()
                            } else {
                                val status = metaData.txnStatus
                                // The OTP path is taken only when metaData.txnStatus is exactly
                                // "Enrolled" or "pending"; any other status reports failure.
                                val showOtp = "Enrolled" == status || "pending" == status

                                if (showOtp) {
                                    if (binData.issuingBank != null && binData.category != null) {
                                        statusText.value = binData.issuingBank + " " + binData.category
                                    }

                                    // With binData.pureS2SSupported false and no result.otpPostUrl, there is
                                    // nowhere to submit an OTP, so the issuer web flow is used.
                                    // With binData.pureS2SSupported false but an otpPostUrl present, the
                                    // native flow still runs.
                                    if (!binData.pureS2SSupported!!) {
                                        if (initiateResponse?.result?.otpPostUrl.isNullOrEmpty()) {
                                            // Web Flow (ACS)
                                            handleThreeDsRedirect()
                                            return
                                        }
                                    }

                                    // Set before logging so this event and all later ones carry
                                    // the native flow suffix.
                                    flowType = Constants.NATIVE_FLOW
                                    logAnalyticsEvent("otp_assist_event", Constants.PAYMENT_OPTION + "_" + Constants.NATIVE_FLOW)

                                    paymentResponse.value = responseData
                                    resendEnabled.value = false
                                    // Resend starts disabled and the cooldown timer is started
                                    // here.
                                    resendCooldownTimer = ResendOtpTimer(this).start()


                                    setTitleText(getApplication<Application>().getString(R.string.payu_auto_reading_otp))

                                    // result.otpPostUrl is the URL that submitOtp posts to.
                                    submitUrl = initiateResponse?.result?.otpPostUrl

                                    txId = initiateResponse?.metaData?.referenceId
                                    // The native OTP screen gets timeoutDuration, 180000 ms.
                                    otpValidityTimer = PaymentTimeoutTimer(this, timeoutDuration.toLong()).start()

                                } else {
                                    // Any other status is reported as a payment failure and ends the
                                    // transaction.
                                    OtpAssistGlobals.callback?.onPaymentFailure(null, responseData)
                                    resetStates()
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    errorMessage.value = "Something went wrong , please verify with your server."
                    resetStates()
                }
            }
            "resend_otp" -> {
                logAnalyticsEvent("otp_assist_event", Constants.OTP_RESEND)
                try {
                    val resp = ResponseParser.parseResendOtpResponse(responseData)
                    val resendOtp = resp.metaData?.resendOtp
                    if (resendOtp != null && resendOtp.attemptsLeft != null) {
                        // attemptsLeft is taken as sent by the server. Resend stays disabled in
                        // every case, and the cooldown timer and confirmation message follow only
                        // when the value is not negative.
                        attemptsLeft = resendOtp.attemptsLeft!!
                        resendEnabled.value = false
                        if (attemptsLeft >= 0) {
                            resendEnabled.value = false
                            resendCooldownTimer = ResendOtpTimer(this).start()
                            otpMessage.value = "Otp sent successfully!"
                        }
                    }
                } catch (e: JSONException) {
                    reportError("1000", "Something went wong.", "handleResendOtpResponse")
                }
            }
            "submit_otp" -> {
                // Cleared before any early return, so a timeout or gateway error also ends the
                // submitting state.
                submittingOtp = false
                if (code == Constants.NETWORK_TIMEOUT) {
                    reportError("1002", "Network timeout, please verify with your server.", "checkSubmitOtpResponse")
                    resetStates()
                    return
                }

                // Same gateway test as for initiate, but with no retry: the transaction ends with
                // error 1003.
                val hasGatewayError = try {
                    JSONObject(responseData).has("Gateway timeout, please verify with your server.")
                } catch (e: JSONException) {
                    true
                }

                if (hasGatewayError) {
                    reportError("1003", "Gateway timeout, please verify with your server.", "checkSubmitOtpResponse")
                    resetStates()
                    return
                }

                try {
                    // The event follows the isManual value from the submitOtp call that sent this
                    // request.
                    if (submitOtpUserInitiated) {
                        logAnalyticsEvent("otp_assist_event", Constants.OTP_SUBMIT_MANUALLY)
                    } else {
                        logAnalyticsEvent("otp_assist_event", Constants.OTP_SUBMIT_AUTO)
                    }

                    handleSubmitOtpResponse(responseData)
                } catch (e: JSONException) {
                    reportError("1000", "Something went wong.", "checkSubmitOtpResponse")
                }
                // Runs after handling even when the response already called resetStates. The
                // confirmation timer is null by then, and the safe call skips it.
                submittingOtp = false
                confirmationTimer?.cancel()
            }
        }
    }

    /**
     * Logs the code joined to the calling method name with "|", then passes the code and message
     * to the merchant callback if one is still set.
     */
    fun reportError(code: String, message: String, methodName: String) {
        logAnalyticsEvent("otp_assist_event", code+"|"+methodName)
        OtpAssistGlobals.callback?.onError(code, message)
    }

    // --- Helper Logging ---
    /**
     * Logs an event to PayU Analytics.
     */
    fun logAnalyticsEvent(eventKey: String, eventValue: String) {
        // Example: "1001|startPayment" with flowType "secure_webview_flow" becomes
        // "1001|startPayment_secure_webview_flow", which URL encoding turns into
        // "1001%7CstartPayment_secure_webview_flow".
        var finalEventVal = eventValue
        if (flowType.isNotEmpty()) {
            finalEventVal = "${eventValue}_$flowType"
        }

        val context = getApplication<Application>()
        val jo = try {
            JSONObject().apply {
                put("txnid", txnId)
                put("merchant_key", merchantKey)
                put(Constants.EVENT_KEY, eventKey)
                put(Constants.VALUE, URLEncoder.encode(finalEventVal, "UTF-8"))
                put("package_name", context.packageName)

                val timestamp = try {
                    val currentTime: Long = System.currentTimeMillis()
                    val date = Date(currentTime)
                    // Formatted with the device's default time zone and locale.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    simpleDateFormat.format(date)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    ""
                }

                put(Constants.TIMESTAMP, timestamp)

                var appVersion: String? = ""
                try {
                    val packageManager = context.packageManager
                    val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                    // versionName of the host app, which can be null and is then put as is.
                    appVersion = packageInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                put(Constants.VERSION_CODE, appVersion)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while building the event replaces it with an empty JSON object, which is
            // still logged.
            JSONObject()
        }

        analytics.log(jo.toString())
    }

    /**
     * Parses the OTP submission response.
     *
     * @param responseData The raw JSON response string.
     */
    private fun handleSubmitOtpResponse(responseData: String) {
        // Only a status in metaData.submitOtp drives any change. A missing block or an empty
        // status leaves the screen unchanged.
        try {
            val data = ResponseParser.parseSubmitOtpResponse(responseData)
            val submitOtp = data.metaData?.submitOtp ?: return

            val status = submitOtp.status
            if (status.isNullOrEmpty()) return

            // "failed" and "success" are matched in any case. "failed" locks OTP input and submit,
            // shows the resend button and restores the submit button text.
            val statusLow = status.lowercase(Locale.ROOT)
            if ("failed" == statusLow) {
                otpInputEnabled.value = false
                resendButtonVisible.value = true
                submitEnabled.value = false
                setTitleText(getApplication<Application>().getString(R.string.payu_submit_otp))

                // With attempts remaining, only the server's retry message is shown. With zero or
                // null attempts, failure is reported and the transaction ends.
                if (submitOtp.attemptsLeft != null && submitOtp.attemptsLeft!! > 0) {
                    val retryMsg = data.metaData?.message
                    if (!retryMsg.isNullOrEmpty()) {
                        retryMessage.value = retryMsg
                    }
                } else {
                    logAnalyticsEvent("trxn_status_otp_assist_sdk", "failure")
                    OtpAssistGlobals.callback?.onPaymentFailure(null, responseData)
                    resetStates()
                }
            } else if ("success" == statusLow) {
                logAnalyticsEvent("trxn_status_otp_assist_sdk", "success")
                OtpAssistGlobals.callback?.onPaymentSuccess(null, responseData)
                vibrateOnSuccess()
                resetStates()
            }
        } catch (e: JSONException) {
            reportError("1000", "Something went wong.", "handleSubmitOtpResponse")
        }
    }

    /**
     * Handles the Secure WebView ACS template response.
     *
     * @param response The OtpResponse containing ACS details.
     */
    private fun handleAcsTemplate(response: OtpResponse?) {
        // result.acsTemplate carries a Base64 HTML template. The first form's action attribute becomes
        // acsUrl, for example, text action="X" ... yields X.
        loading.value = true
        var actionUrl = ""
        val base64 = response?.result?.acsTemplate ?: ""
        val decoded = CommonUtils.decodeBase64(base64)
        // Splitting on action=" and then cutting at the next quote keeps only the first action
        // value. With no action attribute, acsUrl becomes empty.
        val arr = decoded?.split("action=\"") ?: emptyList()
        if (arr.size > 1) {
            val arrInner = arr[1].split("\"")
            actionUrl = arrInner[0]
        }

        acsUrl = actionUrl
        // A valid URL starts status polling and signals the UI through acsUrlValid. Otherwise
        // error 1004 is reported; loading stays true and no reset happens.
        if (URLUtil.isValidUrl(acsUrl)) {
            SecureTxnStatusManager.instance.startStatusCheck()
            acsUrlValid.value = true
        } else {
            OtpAssistGlobals.callback?.onError("1004", "Acs Template url is null or empty, please verify.")
        }
    }

    fun setTitleText(text: String) {
        titleText.value = text
    }

    fun disableSubmit() {
        submitEnabled.value = false
    }

    fun showCancelPrompt() {
        cancelPromptRequested.value = true
    }

    /**
     * Shows the seconds left to wait for the OTP SMS; when the configured waitingTime runs out,
     * manual entry is offered. With no waitingTime, no timer starts.
     */
    fun startWaitingTimer() {
        val duration = OtpAssistGlobals.config?.waitingTime
        if (duration != null) {
            waitingTimer = OtpCountDownTimer(this, duration).start()
        }
    }

    fun maskCardNumber(map: HashMap<String, String>?): String {
        if (map!!.containsKey("ccnum")) {
            val cardNumber: String? = map["ccnum"]
            // Only the last four digits are kept: "4111111111111111" becomes "****1111". A number
            // with fewer than four digits, or no ccnum entry, gives "****". A null map throws.
            if (cardNumber!!.length >= 4) {
                val last4: String = cardNumber.substring(cardNumber.length - 4)
                return "****$last4"
            }
        }
        return "****"
    }

    /**
     * Asks for a new OTP ("referenceId=..&resendOtp=1" to the submit URL) and restarts the
     * waiting timer. Offline, nothing is sent and resend stays enabled.
     */
    fun resendOtp() {
        if (CommonUtils.isNetworkAvailable(application)) {
            resendEnabled.value = false
            resendText.value = application.getString(R.string.payu_otp_otp_resent)
            // The old waiting timer is cancelled before a new one starts, so two timers never
            // run at once.
            waitingTimer?.cancel()
            logAnalyticsEvent("otp_assist_event", "resend_otp_clicked")
            startWaitingTimer()
            val data = PayUNetworkData()
            data.request = "referenceId=$txId&resendOtp=1"
            data.url = submitUrl!!
            data.type = "resend_otp"
            logRequest(data.url, data.request, data.requestType)
            PayUNetworkHandler().executeApi(data, this)
        } else {
            otpMessage.value = application.getString(R.string.payu_otp_no_network)
        }
    }

    /**
     * Handles 3DS Redirect (PaReq) flow.
     */
    fun handleThreeDsRedirect() {
        // A non-empty result.issuerUrl is treated as the issuer URL. Failing that, a non-empty
        // result.acsTemplate is treated as a Base64 ACS template. With neither, nothing changes.
        if (!initiateResponse?.result?.issuerUrl.isNullOrEmpty()) {
            loading.value = true
            val postToBank = initiateResponse?.result?.postToBank
            // Builds the issuer form from postToBank.
            val postData = "MD=${URLEncoder.encode(postToBank?.md.toString(), "UTF-8")}&PaReq=${URLEncoder.encode(postToBank?.paReq.toString(), "UTF-8")}&TermUrl=${URLEncoder.encode(postToBank?.termUrl.toString(), "UTF-8")}"
            flowType = Constants.WEB_FLOW_THROUGH_ISSUER_URL
            logAnalyticsEvent("otp_assist_event", Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ISSUER_URL)
            val payUAcsRequest = PayUAcsRequest().apply {
                this.issuerUrl = initiateResponse?.result?.issuerUrl
                this.issuerPostData = postData
            }
            // The merchant callback chooses. True publishes the issuer URL and post data to the
            // UI; false or no callback ends the transaction.
            val shouldHandleManually = OtpAssistGlobals.callback?.shouldHandleFallback(payUAcsRequest)

            if (shouldHandleManually != null) {
                logAnalyticsEvent("otp_assist_event", Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + shouldHandleManually)
                if (shouldHandleManually) {
                    issuerPostData.value = postData
                    issuerUrl.value = initiateResponse?.result?.issuerUrl
                    if (!initiateResponse?.metaData?.referenceId.isNullOrEmpty()) {
                        // txId is updated only when metaData carries a referenceId, so an earlier
                        // value survives otherwise.
                        txId = initiateResponse?.metaData?.referenceId
                    }
                } else {
                    resetStates()
                }

            } else {
                resetStates()
            }
        } else if (!initiateResponse?.result?.acsTemplate.isNullOrEmpty()) {
            flowType = Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE
            logAnalyticsEvent("otp_assist_event", Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE)
            loading.value = true
            // The decoded template is offered together with the caller's original post data, not
            // the rewritten initiate data.
            val decodedTemplate = CommonUtils.decodeBase64(initiateResponse?.result?.acsTemplate ?: "")
            val payUAcsRequest = PayUAcsRequest().apply {
                this.acsTemplate = decodedTemplate
                this.issuerPostData = this@OtpAssistViewModel.postData
            }
            // Same choice as the issuer branch, except that true publishes the decoded template to
            // acsTemplate.
            val shouldHandleManually = OtpAssistGlobals.callback?.shouldHandleFallback(payUAcsRequest)

            if (shouldHandleManually != null) {
                logAnalyticsEvent("otp_assist_event", Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + shouldHandleManually)
                if (shouldHandleManually) {
                    acsTemplate.value = decodedTemplate
                    if (!initiateResponse?.metaData?.referenceId.isNullOrEmpty()) {
                        txId = initiateResponse?.metaData?.referenceId
                    }
                }else{
                    resetStates()
                }
            }else{
                resetStates()
            }

        }
    }

    fun logRequest(url: String, request: String, requestType: String) {
        // The request body carries card data and OTPs, so it is not sent to analytics
        logAnalyticsEvent("api", "Request URL: $url Request Method: $requestType")
    }

    /**
     * Publishes the current value first and only then advances it. The tick that publishes 10000
     * therefore raises timeoutReached, and so does every tick after it.
     */
    override fun onTimeUpdate(timeAnimator: TimeAnimator?, totalTime: Long, deltaTime: Long) {
        timerProgress.value = currentProgress
        if (currentProgress >= maxProgress) {
            timeoutReached.value = true
        } else {
            // minOf caps the last step, for example 9990 + 25 gives 10000, not 10015.
            currentProgress = minOf(maxProgress, currentProgress + progressIncrement)
        }
    }

    /**
     * Stores the response and relaunches the host activity on the main thread
     * with the response attached as the "response" extra.
     *
     * @param response The response to deliver.
     */
    fun relaunchWithResponse(response: String) {
        // Posted to the main looper so it may be called from any thread. With no hostActivity, the
        // response is stored but nothing is launched.
        Handler(Looper.getMainLooper()).post {
            this.response = response
            hostActivity?.let { activity ->
                val launchIntent = Intent(activity, activity.javaClass).apply {
                    // CLEAR_TOP with SINGLE_TOP brings back the existing instance of the host
                    // activity instead of stacking a new copy.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("response", response)
                }
                hostActivity?.startActivity(launchIntent)
            }
        }
    }

    companion object {
        /**
         * Opens the PhonePe app if it can handle the intent.
         *
         * @param url The deep link URL to PhonePe.
         * @param fragment The launching fragment.
         */
        fun openPhonePe(url: String?, fragment: OtpAssistFragment) {
            // The intent is pinned to one package, with the URL as its data only when one is
            // given.
            val intent = Intent().apply {
                `package` = "com.phonepe.app"
                action = Intent.ACTION_VIEW
                if (!url.isNullOrEmpty()) {
                    data = Uri.parse(url)
                }
            }
            if (fragment.requireActivity().packageManager != null) {
                val packageManager = fragment.requireActivity().packageManager
                // resolveActivity returns null when that package cannot handle the intent, and
                // then nothing is launched. Otherwise the result returns to the fragment with
                // request code 102.
                if (intent.resolveActivity(packageManager!!) != null) {
                    fragment.startActivityForResult(intent, Constants.PAYMENT_REQUEST_CODE)
                }
            }
        }

        var instanceCount = 0
    }
}
