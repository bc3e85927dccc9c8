/*
 * Runs one OTP-assisted card payment from start to result, and exposes its UI state through
 * LiveData fields that a view observes. initiatePayment sends the merchant's query-string payload,
 * with txn_s2s_flow and an sdk_platform entry added, through networkHandler. Every reply comes
 * back through onPayUAsyncTaskResponse, which routes by request type to handleInitiateResponse or
 * handleSubmitOtpResponse. handleInitiateResponse picks one of three paths: native OTP reading,
 * which keeps submitUrl and referenceId for a later submitOtp; an issuer URL form post; or a
 * decoded ACS template. Results go to the callback in OtpAssistGlobals, and resetSession stops all
 * timers and the network handler and clears that shared callback and config.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.animation.TimeAnimator
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.R
import com.payu.otpassist.models.ResendMetaData
import com.payu.otpassist.models.ResendOtp
import com.payu.otpassist.models.SubmitMetaData
import com.payu.otpassist.models.SubmitOtp
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.utils.NetworkUtils
import com.payu.otpassist.utils.PayloadUtils
import com.payu.payuanalytics.analytics.PayUAnalytics
import com.payu.payuanalytics.analytics.PayUDeviceAnalytics
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Implements PayUAsyncTaskResponse so that network results arrive in onPayUAsyncTaskResponse, and
 * TimeAnimator.TimeListener so that an animator can drive the progress value through onTimeUpdate.
 */
class OtpAssistViewModel(
    private val application: Application,
    var payUAnalytics: PayUAnalytics
) : AndroidViewModel(application),
    PayUAsyncTaskResponse,
    TimeAnimator.TimeListener {
    /**
     * These LiveData fields are written with setValue or value assignment, which LiveData allows
     * only on the main thread, so every method that writes them must run there.
     */
    val errorMessage: MutableLiveData<String> = MutableLiveData()
    val acsRedirectUrl: MutableLiveData<String> = MutableLiveData()
    val issuerPostData: MutableLiveData<String> = MutableLiveData()
    val processingMessage: MutableLiveData<String> = MutableLiveData()
    val autoReadResponse: MutableLiveData<String> = MutableLiveData()
    val cancelled: MutableLiveData<Boolean> = MutableLiveData()
    val statusMessage: MutableLiveData<String> = MutableLiveData()
    val showResendPrompt: MutableLiveData<Boolean> = MutableLiveData()
    val resendEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val infoMessage: MutableLiveData<String> = MutableLiveData()
    val buttonText: MutableLiveData<String> = MutableLiveData()
    val decodedContent: MutableLiveData<String> = MutableLiveData()
    val icon: MutableLiveData<Drawable> = MutableLiveData()
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    val otpHint: MutableLiveData<String> = MutableLiveData()
    val statusLabel: MutableLiveData<String> = MutableLiveData()
    val infoLabel: MutableLiveData<String> = MutableLiveData()
    val cardLabel: MutableLiveData<String> = MutableLiveData()
    val waitingTimerText: MutableLiveData<String> = MutableLiveData()

    init {
        MutableLiveData<Any>()
    }

    val progress: MutableLiveData<Int> = MutableLiveData()
    val timeout: MutableLiveData<Boolean> = MutableLiveData()
    val resendTimeout: MutableLiveData<Boolean> = MutableLiveData()
    val hint: MutableLiveData<String> = MutableLiveData()
    val timeListener: MutableLiveData<TimeAnimator.TimeListener> = MutableLiveData()
    val buttonVisible: MutableLiveData<Boolean> = MutableLiveData()
    val otpInputVisible: MutableLiveData<Boolean> = MutableLiveData()
    val errorVisible: MutableLiveData<Boolean> = MutableLiveData()
    val retryVisible: MutableLiveData<Boolean> = MutableLiveData()
    val doneVisible: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * referenceId and submitUrl are set by handleInitiateResponse and read by submitOtp, which
     * does nothing while submitUrl is null or empty.
     */
    var referenceId: String? = null
    var submitUrl: String? = null
    var merchantKey: String? = null
    var txnId: String? = null
    /**
     * Replaced by the attemptsLeft value from each resend_otp reply.
     */
    var resendAttempts: Int = 1
    var waitingTimer: CountDownTimer? = null
    var submitTimer: CountDownTimer? = null
    var autoReadTimer: CountDownTimer? = null
    var resendTimer: CountDownTimer? = null
    /**
     * onTimeUpdate raises elapsedTicks by tickStep up to maxProgress, so at 25 per update it
     * reaches 10000 after 400 updates.
     */
    var elapsedTicks: Int = 0
    val tickStep: Int = 25
    val maxProgress: Int = 10000
    /**
     * 180000 ms is three minutes, the total duration given to AutoReadCountDownTimer on the native
     * path.
     */
    val autoReadTimeout: Int = 180000

    /**
     * Each flag is set when its request is sent and cleared when the matching reply reaches
     * onPayUAsyncTaskResponse.
     */
    var initiateInFlight: Boolean = false
    var submitInFlight: Boolean = false
    /**
     * Holds the payload as the caller passed it, before txn_s2s_flow is appended, so a retry
     * through initiatePayment appends that parameter once rather than twice.
     */
    var lastPostData: String = ""
    /**
     * Limits the automatic re-initiation after a gateway timeout to one; it stays at 1 afterwards,
     * so any later timeout is reported as error 1003.
     */
    var retryCount: Int = 0

    /**
     * One handler is shared by the initiate and submit requests, and resetSession cancels it.
     */
    val networkHandler = PayUNetworkHandler()

    /**
     * Vibrates for 500 ms only when the config flag is set and the VIBRATE permission is granted.
     * The !! needs config to be non-null, so callers invoke this before resetSession, which clears
     * config. VibrationEffect is used on API 26 and above, and the plain duration overload below
     * that.
     */
    fun vibrateDevice() {
        if (OtpAssistGlobals.config?.shouldVibrateAfterPaymentSuccess!!) {
            if (ContextCompat.checkSelfPermission(
                    application,
                    Manifest.permission.VIBRATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val vibrator: Vibrator? = application
                    .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect
                            .createOneShot(
                                500L,
                                VibrationEffect.DEFAULT_AMPLITUDE
                            )
                    )
                } else {
                    vibrator?.vibrate(500L)
                }
            }
        }
    }

    /**
     * Without a connection this reports error 1001 and sends nothing. Otherwise it records the
     * payload for a possible retry, logs device details, tags the payload and posts it; the reply
     * arrives as "initiate_payment_response".
     */
    fun initiatePayment(postData: String) {
        if (!NetworkUtils.isNetworkConnected(application)) {
            OtpAssistGlobals.callback?.onError("1001", "No Internet")
            return
        }

        initiateInFlight = true
        lastPostData = postData

        val parsed = PayloadUtils.parseQueryString(postData)
        // txnId and merchantKey, which logEvent uses later, are captured and device details are
        // logged only when the payload has both key and txnid.
        if (parsed.containsKey("key") && parsed.containsKey("txnid")) {
            merchantKey = parsed["key"].toString()
            txnId = parsed["txnid"].toString()
            // Device details are written to the local device analytics cache
            val appRef = WeakReference(application)
            val deviceInfo = JSONObject()
            try {
                deviceInfo.put("txnid", parsed["txnid"].toString())
                deviceInfo.put("merchant_key", parsed["key"].toString())
                deviceInfo.put("os_version", Build.VERSION.SDK_INT.toString() + "")
                deviceInfo.put("device_manufacturer", Build.MANUFACTURER)
                deviceInfo.put("device_model", Build.MODEL)
                deviceInfo.put("otp_assist_sdk_version", "1.0")
                deviceInfo.put("package_name", appRef.get()!!.packageName)
                PayUDeviceAnalytics(appRef.get()!!.applicationContext, "cb_local_cache_device")
                    .log(deviceInfo.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The marker is appended to the raw text before it is parsed again, so it becomes part of
        // updatedParams.
        val finalPostData = postData + "&txn_s2s_flow=4"
        processingMessage.value = application.getString(R.string.payu_processing_your_payment)

        val payUNetworkData = PayUNetworkData()
        val updatedParams = PayloadUtils.parseQueryString(finalPostData)
        // An existing sdk_platform value must be a JSON array text, which gets this SDK's entry
        // appended; for example, an array with one iOS entry ends up with two entries. A value
        // that is not a JSON array throws JSONException before the map is changed, so the
        // parameters go out as parsed.
        var existingPlatform = ""
        if (updatedParams.containsKey("sdk_platform")) {
            existingPlatform = updatedParams["sdk_platform"]!!
        }
        val merged = try {
            val platformArray =
                if (!TextUtils.isEmpty(existingPlatform)) JSONArray(existingPlatform) else JSONArray()
            val platformEntry = JSONObject()
            platformEntry.put("platform", "android")
            platformEntry.put("name", "otp_assist")
            platformEntry.put("version", "1.0")
            platformArray.put(platformEntry)
            updatedParams["sdk_platform"] = platformArray.toString()
            PayloadUtils.buildQueryString(updatedParams)
        } catch (e: JSONException) {
            PayloadUtils.buildQueryString(updatedParams)
        }
        payUNetworkData.request = merged
        payUNetworkData.type = "initiate_payment_response"
        val configUrl = OtpAssistGlobals.config?.paymentUrl
        // The endpoint is the configured paymentUrl with "_payment" appended.
        payUNetworkData.url = "${configUrl}_payment"

        networkHandler.executeApi(payUNetworkData,this)
    }

    /**
     * Cancels and nulls all four timers so none of them fires after the session ends, and signals
     * the view through cancelled. With the callback cleared, every later callback?. call in this
     * class does nothing.
     */
    fun resetSession() {
        waitingTimer?.cancel()
        autoReadTimer?.cancel()
        resendTimer?.cancel()
        submitTimer?.cancel()
        waitingTimer = null
        autoReadTimer = null
        resendTimer = null
        submitTimer = null
        cancelled.value = true
        networkHandler.cancel()
        OtpAssistGlobals.callback = null
        OtpAssistGlobals.config = null
    }

    /**
     * Offline, this only shows an info message and leaves the session open for another try.
     * Otherwise it starts a ConfirmationTimer with a 10000 ms total and a 1000 ms interval, which
     * the submit_otp branch cancels after handling the reply.
     */
    fun submitOtp(otp: String) {
        if (!NetworkUtils.isNetworkConnected(application)) {
            infoMessage.value = application.getString(R.string.payu_otp_no_network)
            return
        }
        if (submitUrl.isNullOrEmpty()) {
            return
        }
        submitInFlight = true
        submitTimer = ConfirmationTimer(this, 10000, 1000).start()
        processingMessage.value = application.getString(R.string.payu_confirming_your_payment)
        // Both values are put into the body as they are, without URL encoding.
        val postData = "referenceId=$referenceId&otp=$otp"
        val payUNetworkData = PayUNetworkData()
        payUNetworkData.request = postData
        payUNetworkData.url = submitUrl!!
        payUNetworkData.type = "submit_otp"
        networkHandler.executeApi(payUNetworkData,this)
    }

    /**
     * Keeps only the last four digits; for example, ccnum "4111111111111111" gives "****1111", and
     * a missing or shorter number gives "****". The map must not be null.
     */
    fun maskCardNumber(map: HashMap<String, String>?): String {
        if (map!!.containsKey("ccnum")) {
            val cardNumber: String? = map["ccnum"]
            if (cardNumber!!.length >= 4) {
                val last4: String = cardNumber.substring(cardNumber.length - 4)
                return "****$last4"
            }
        }
        return "****"
    }

    /**
     * A responseCode of 0 is taken as a network timeout and ends the session with error 1002.
     * Request types other than the three handled here are ignored.
     */
    override fun onPayUAsyncTaskResponse(
        requestType: String,
        response: String,
        headers: Headers?,
        responseCode: Int
    ) {
        when (requestType) {
            "initiate_payment_response" -> {
                initiateInFlight = false
                if (responseCode == 0) {
                    OtpAssistGlobals.callback?.onError("1002", "Network timeout, please verify with your server.",)
                    resetSession()
                    return
                }
                // A response that cannot be parsed is handled like a gateway timeout
                var hasGatewayTimeout = true
                try {
                    val root = JSONObject(response)
                    // A response that parses counts as a gateway timeout only when it has a
                    // top-level key equal to that message text.
                    hasGatewayTimeout = root.has("Gateway timeout, please verify with your server.")
                } catch (_: JSONException) {
                }
                if (hasGatewayTimeout) {
                    // On the first timeout the original payload is sent once more, and this reply
                    // is dropped without a callback.
                    if (retryCount == 0) {
                        retryCount++
                        if (lastPostData.isNotEmpty()) {
                            initiatePayment(lastPostData)
                        }
                        return
                    }
                    OtpAssistGlobals.callback?.onError("1003", "Gateway timeout, please verify with your server.",)
                    resetSession()
                    return
                }
                handleInitiateResponse(response)
            }

            "resend_otp" -> {
                // The resend event is logged before the reply is parsed, so it is recorded even
                // when parsing fails. This branch does not check responseCode.
                logEvent("otp_assist_event", Constants.OTP_RESEND)
                try {
                    val jsonrequest = JSONObject(response)
                    var resendMetaData: ResendMetaData? = null
                    if (jsonrequest.has("metaData")) {
                        val jsonRM: JSONObject = jsonrequest.optJSONObject("metaData")
                        var resendOtp: ResendOtp? = null
                        // attemptsLeft is read only when resendOtp contains that key, so resendOtp
                        // stays null otherwise and the state below is left unchanged.
                        if (jsonRM.has("resendOtp") && jsonRM.optJSONObject("resendOtp").has("attemptsLeft")) {
                            resendOtp = ResendOtp(
                                jsonRM.optJSONObject("resendOtp").optString("status"),
                                jsonRM.optJSONObject("resendOtp").optInt("attemptsLeft")
                            )
                        }
                        resendMetaData =
                            ResendMetaData(
                                jsonRM.optString("message"),
                                jsonRM.optString("referenceId"),
                                jsonRM.optString("statusCode"),
                                resendOtp,
                                jsonRM.optString("txnId"),
                                jsonRM.optString("unmappedStatus")
                            )
                    }
                    // When attemptsLeft is present, resend is disabled. For zero or more attempts,
                    // a new ResendTimer starts with a 15000 ms total and a 1000 ms interval, and a
                    // success message is shown.
                    if (resendMetaData?.resendOtp != null && resendMetaData.resendOtp?.attemptsLeft != null) {
                        resendAttempts = resendMetaData.resendOtp?.attemptsLeft!!
                        resendEnabled.setValue(false)
                        if (resendAttempts >= 0) {
                            resendEnabled.setValue(false)
                            resendTimer = ResendTimer(this, 15000, 1000).start()
                            infoMessage.setValue("Otp sent successfully!")
                        }
                    }
                } catch (e: JSONException) {
                    OtpAssistGlobals.callback?.onError("1000",
                        "Something went wong.",
                    )
                }
            }

            "submit_otp" -> {
                // Unlike the initiate branch, a gateway timeout here ends the session at once,
                // with no retry.
                submitInFlight = false
                if (responseCode == 0) {
                    OtpAssistGlobals.callback?.onError(
                        "1002",
                        "Network timeout, please verify with your server.",
                    )
                    resetSession()
                    return
                }
                var hasGatewayTimeout = true
                try {
                    JSONObject(response).has("Gateway timeout, please verify with your server.").also {
                        hasGatewayTimeout = it
                    }
                } catch (_: JSONException) {
                }
                if (hasGatewayTimeout) {
                    OtpAssistGlobals.callback?.onError("1003", "Gateway timeout, please verify with your server.",
                    )
                    resetSession()
                    return
                }
                try {
                    logEvent("otp_assist_event", Constants.OTP_SUBMIT)
                    handleSubmitOtpResponse(response)
                } catch (e: JSONException) {
                    OtpAssistGlobals.callback?.onError(
                        "1000",
                        "Something went wong.",
                    )
                }
                // Runs after every handled reply, including after resetSession has nulled
                // submitTimer, in which case the ?. call does nothing.
                submitInFlight = false
                submitTimer?.cancel()
            }
        }
    }

    /**
     * Builds one analytics record holding txnid, merchant_key, the event key, the URL-encoded
     * value, the package name, a local timestamp and the app versionName. If building fails, "{}"
     * is logged instead. For example, a value containing spaces is logged with "+" in their place.
     */
    fun logEvent(key: String, value: String) {
        val payload = try {
            val jsonPayload = JSONObject()
            jsonPayload.put("txnid", txnId)
            jsonPayload.put("merchant_key", merchantKey)
            jsonPayload.put(Constants.EVENT_KEY, key)
            jsonPayload.put(Constants.VALUE, URLEncoder.encode(value, "UTF-8"))
            jsonPayload.put("package_name", application.packageName)
            var finalDate = ""
            try {
                // The pattern uses the device's default time zone, and no zone is added to the
                // text.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                finalDate = sdf.format(Date(System.currentTimeMillis()))
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            jsonPayload.put(Constants.TIMESTAMP, finalDate)
            val version: String? = try {
                val appPackageInfo =
                    application.packageManager.getPackageInfo(application.packageName, 0)
                appPackageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
            jsonPayload.put(Constants.VERSION_CODE, version)
            jsonPayload.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
            "{}"
        }
        payUAnalytics.log(payload)
    }

    /**
     * A status is compared after lowercasing with Locale.ROOT, so "FAILED" and "Success" match
     * too. Statuses other than failed and success change nothing.
     */
    fun handleSubmitOtpResponse(response: String) {
        try {
            var submitMetaData: SubmitMetaData? = null
            val jsonrequest = JSONObject(response)
            if (jsonrequest.has("metaData")) {
                val jsonRM: JSONObject = jsonrequest.optJSONObject("metaData")
                var submitOtp: SubmitOtp? = null
                if (jsonRM.has("submitOtp")) {
                    // optInt returns 0 when attemptsLeft is missing, so a submitOtp object without
                    // it counts below as having no attempts left.
                    submitOtp = SubmitOtp(
                        jsonRM.optJSONObject("submitOtp").optString("status"),
                        jsonRM.optJSONObject("submitOtp").optInt("attemptsLeft")
                    )
                }
                submitMetaData =
                    SubmitMetaData(
                        jsonRM.optString("message"),
                        jsonRM.optString("referenceId"),
                        jsonRM.optString("statusCode"),
                        submitOtp,
                        jsonRM.optString("txnId"),
                        jsonRM.optString("unmappedStatus")
                    )
            }
            if (submitMetaData?.submitOtp != null) {
                val submitOtp: SubmitOtp = submitMetaData.submitOtp!!
                if (!submitOtp.status.isNullOrEmpty()) {
                    val status: String? = submitOtp.status?.lowercase(Locale.ROOT)
                    // A failure hides the OTP input and the button and shows the error state. With
                    // attempts left, the session stays open and the server message is shown; with
                    // none, the failure is reported and the session ends.
                    if (status == "failed") {
                        otpInputVisible.setValue(false)
                        errorVisible.setValue(true)
                        hideButton()
                        val string =
                            application.getString(R.string.payu_submit_otp)
                        setButtonText(string)
                        if (submitOtp.attemptsLeft != null && submitOtp.attemptsLeft!!
                                .toInt() > 0
                        ) {
                            if (submitMetaData.message != null && !submitMetaData.message.isNullOrEmpty()) {
                                statusMessage.setValue(submitMetaData.message)
                            }
                        } else {
                            logEvent(
                                "trxn_status_otp_assist_sdk",
                                "failure"
                            )
                            OtpAssistGlobals.callback?.onPaymentFailure(null,response,)
                            resetSession()
                        }
                    }
                    // Success is logged and reported, and the device vibrates while config is
                    // still set, before resetSession clears it.
                    if (status == "success") {
                        logEvent(
                            "trxn_status_otp_assist_sdk",
                            "success"
                        )
                        OtpAssistGlobals.callback?.onPaymentSuccess(null,response,)
                        vibrateDevice()
                        resetSession()
                    }
                }
            }
        } catch (e: JSONException) {
            OtpAssistGlobals.callback?.onError("1000",
                "Something went wong.",
            )
        }
    }

    /**
     * The raw reply is passed to onPaymentInitiate before any checks. After that, the checks run
     * in order: missing metaData or binData ends with an error; an unmappedStatus of "success", in
     * any case, ends in success; a txnStatus other than exactly "Enrolled" ends in failure.
     * Otherwise one of the three flows is chosen.
     */
    fun handleInitiateResponse(response: String) {
        try {
            OtpAssistGlobals.callback?.onPaymentInitiate(response)
            val responseModel = PayloadUtils.parseResponse(response)

            val metaData = responseModel.metaData
            val binData = responseModel.binData

            if (metaData == null || binData == null) {
                errorMessage.setValue("Something went wrong , please verify with your server.")
                resetSession()
                return
            }

            if (metaData.unmappedStatus.equals("success", true)) {
                OtpAssistGlobals.callback?.onPaymentSuccess(null,response)
                vibrateDevice()
                resetSession()
                return
            }

            if (metaData.txnStatus != "Enrolled") {
                OtpAssistGlobals.callback?.onPaymentFailure(null,response,)
                resetSession()
                return
            }

            // The card label is set only when both the issuing bank and the category are present,
            // for example as the bank name followed by the category.
            if (binData.issuingBank != null && binData.category != null) {
                cardLabel.setValue("${binData.issuingBank} ${binData.category}")
            }

            // On the native path the view gets the whole reply for OTP auto-reading. The resend
            // button stays disabled for 15000 ms, and otpPostUrl and referenceId are kept for
            // submitOtp while the 180000 ms auto-read timer runs.
            if (binData.pureS2SSupported!!) {
                logEvent(Constants.PAYMENT_OPTION, Constants.NATIVE_FLOW)
                autoReadResponse.setValue(response)
                resendEnabled.setValue(false)
                resendTimer = ResendTimer(this, 15000, 1000).start()
                setButtonText(application.getString(R.string.payu_auto_reading_otp))

                val result = responseModel.result
                submitUrl = result?.otpPostUrl
                referenceId = metaData.referenceId
                autoReadTimer = AutoReadCountDownTimer(this, autoReadTimeout.toLong(), 1000).start()
                return
            }

            val result = responseModel.result
            val issuerUrl = result?.issuerUrl
            // The issuer path is taken only when pureS2SSupported is false and issuerUrl is not
            // empty. The view receives the URL-encoded MD, PaReq and TermUrl form body before the
            // URL to post it to.
            if (!issuerUrl.isNullOrEmpty()) {
                loading.setValue(true)
                val postToBank = result.postToBank
                // The issuer form fields come from result.postToBank. A missing postToBank object
                // gives the text "null" in each field.
                val postData =
                    "MD=${URLEncoder.encode(postToBank?.md.toString(), "UTF-8")}&PaReq=${URLEncoder.encode(postToBank?.paReq.toString(), "UTF-8")}&TermUrl=${URLEncoder.encode(postToBank?.termUrl.toString(), "UTF-8")}"
                // Only a fixed marker is logged, not the form body.
                Log.v("okhttp", "IssuerUrl Postdata prepared")
                logEvent(Constants.PAYMENT_OPTION, Constants.WEB_FLOW_THROUGH_ISSUER_URL)
                issuerPostData.setValue(postData)
                acsRedirectUrl.setValue(result.issuerUrl)
                // referenceId is overwritten only by a non-empty value, so an earlier one is kept
                // otherwise.
                if (!metaData.referenceId.isNullOrEmpty()) {
                    referenceId = metaData.referenceId
                }
                return
            }

            val acsTemplate = result?.acsTemplate
            // When neither an issuer URL nor a template is present, this returns with no callback
            // and no UI change.
            if (acsTemplate.isNullOrEmpty()) {
                return
            }

            logEvent(Constants.PAYMENT_OPTION, Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE)
            loading.setValue(true)
            // The ACS template arrives Base64 encoded
            val decoded = try {
                // Base64.DEFAULT accepts line breaks in the input. Input that is not valid Base64
                // yields null, which is still posted to decodedContent.
                String(Base64.decode(acsTemplate, Base64.DEFAULT), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                null
            }
            decodedContent.setValue(decoded)
            if (!metaData.referenceId.isNullOrEmpty()) {
                referenceId = metaData.referenceId
            }
        } catch (e: JSONException) {
            errorMessage.setValue("Something went wrong , please verify with your server.")
            resetSession()
        }
    }

    fun setButtonText(text: String) {
        buttonText.setValue(text)
    }

    /**
     * Shares its name with the LiveData field, and sets that field to true.
     */
    fun showResendPrompt() {
        showResendPrompt.setValue(true)
    }

    /**
     * The current value is published before it is raised, so the first update shows 0.
     * coerceAtMost caps the value, so for example 9990 plus 25 gives 10000. From then on, each
     * update sets timeout to true again.
     */
    override fun onTimeUpdate(animation: TimeAnimator?, totalTime: Long, deltaTime: Long) {
        progress.setValue(elapsedTicks)
        if (elapsedTicks >= maxProgress) {
            timeout.setValue(true)
        } else {
            elapsedTicks = maxProgress.coerceAtMost(elapsedTicks + tickStep)
        }
    }

    /**
     * waitingTime is a duration in milliseconds. No timer starts when config or waitingTime is
     * null. Each tick shows whole seconds left through integer division, so 29500 ms displays as
     * "29S".
     */
    fun startWaitingTimer() {
        val duration = OtpAssistGlobals.config?.waitingTime
        if (duration != null) {
            waitingTimer = object : CountDownTimer(duration, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    waitingTimerText.value =
                        "${application.getString(R.string.payu_waiting_for_otp)} ${millisUntilFinished / 1000}S"
                }

                // When the wait ends, resendTimeout is raised and the button text changes to the
                // submit label.
                override fun onFinish() {
                    resendTimeout.setValue(true)
                    val text = application.getString(R.string.payu_submit_otp)
                    setButtonText(text)
                }
            }.start()
        }
    }

    /**
     * The failed-submit path in handleSubmitOtpResponse calls this.
     */
    fun hideButton() {
        buttonVisible.setValue(false)
    }

}
