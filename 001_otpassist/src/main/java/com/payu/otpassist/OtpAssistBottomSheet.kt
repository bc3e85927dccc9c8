/*
 * Runs an OTP entry flow inside a bottom sheet dialog. onCreate gets the OtpParser and sets the
 * logo, and onCreateView builds the UI: it tints the tap-to-pause button's layered background,
 * binds the views and click handlers, and subscribes observer classes to the shared companion
 * viewModel's LiveData, so later screen changes come from the view model. Clicks, the back key and
 * OtpCallback events flow back into viewModel calls such as submit, resend and cancel. viewModel
 * must be assigned before onCreate runs, because onCreate and every later step read it.
 */
package com.payu.otpassist

import android.animation.TimeAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.otpassist.utils.PayloadUtils
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.otpparser.OtpCallback
import com.payu.otpparser.OtpParser

/**
 * Listens to clicks on its own views and implements OtpCallback, so OtpParser can report a
 * received OTP or a denial straight to this fragment.
 */
class OtpAssistBottomSheet : BottomSheetDialogFragment(), View.OnClickListener, OtpCallback {
    var waitingForOtpLayout: RelativeLayout? = null
    @JvmField var contentLayout: RelativeLayout? = null
    @JvmField var closeTransparentLayout: LinearLayout? = null
    var manualOtpSubmitLayout: RelativeLayout? = null
    @JvmField var progressScreenLayout: LinearLayout? = null
    @JvmField var cancelLayout: RelativeLayout? = null
    var submittingTapToPauseLayout: RelativeLayout? = null
    @JvmField var waitingForOtpText: TextView? = null
    var closeLayout: RelativeLayout? = null
    var otpEditText: EditText? = null
    @JvmField var resendOtpText: TextView? = null
    @JvmField var merchantLogoView: ImageView? = null
    @JvmField var errorText: TextView? = null
    var submitOtpButton: Button? = null
    @JvmField var progressSubText: TextView? = null
    var noText: TextView? = null
    @JvmField var amountText: TextView? = null
    @JvmField var maskedCardText: TextView? = null
    var yesButton: Button? = null
    var tapToPauseButton: Button? = null
    var titleText: TextView? = null
    var cardInfoText: TextView? = null
    var cancelTitleText: TextView? = null
    var cancelQuestionText: TextView? = null
    var linkToBankLayout: View? = null
    /**
     * Background of the tap-to-pause button, split into layers. Layer 0 is tinted as the dimmed
     * track and layer 1 as the full-colour progress.
     */
    var progressLayers: LayerDrawable? = null
    /**
     * Created in onCreateView with a listener attached there. Tap-to-pause cancels it only while
     * it is running.
     */
    @JvmField var timeAnimator: TimeAnimator? = null
    var clipDrawable: ClipDrawable? = null
    var otpParser: OtpParser? = null
    /**
     * Copied into otpEditText each time the sheet switches to manual entry. A null value leaves
     * the field empty.
     */
    var savedOtp: String? = null
    /**
     * Set to true by tap-to-pause and never reset in this class, so auto-submit stays off for this
     * fragment once the user pauses.
     */
    var autoSubmitPaused = false
    /**
     * Primary colour with its alpha adjusted, kept as a string because it is parsed again with
     * Color.parseColor for the track tint.
     */
    var dimmedColor = ""

    /**
     * Clearing focus and then requesting it again makes the field take focus anew, even if it
     * already had it, before the keyboard is asked to show.
     */
    fun showKeyboard() {
        otpEditText?.clearFocus()
        otpEditText?.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(otpEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Putting the caret at the text length places it after the last character; for "1234" the
     * selection becomes 4.
     */
    fun moveCursorToEnd(editText: EditText) {
        editText.setSelection(editText.text.length)
    }

    /**
     * Analytics go through the view model, so this fragment keeps no logging state of its own.
     */
    fun trackEvent(eventLabel: String, eventValue: String) {
        viewModel.logAnalyticsEvent(eventLabel, eventValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The parser is tied to the hosting activity, so requireActivity() throws if the fragment
        // is not attached.
        otpParser = OtpParser.getInstance(requireActivity())

        // setStyle must run before the dialog is created, which is why it sits in onCreate rather
        // than onCreateView.
        setStyle(STYLE_NORMAL, R.style.PayU_Otp_CustomBottomSheetDialogTheme)
        // Set the merchant logo in the bottom sheet
        // Throws if no config or merchant logo was set before the fragment is created.
        viewModel.icon.value = OtpAssistGlobals.config?.merchantLogo!!
    }

    /**
     * Forwards activity results to otpParser so it can finish any flow it started from this
     * fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        otpParser?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // The dialog exists by onResume, so the back key handler is attached here rather than in
        // onCreateView.
        dialog?.setOnKeyListener(backKeyListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.bottom_sheet_otp_assist, container, false)
        tapToPauseButton = view?.findViewById(R.id.btnSubmittingOtpTapToPause)

        progressLayers = tapToPauseButton?.background as LayerDrawable
        // The layer with id clip_drawable is kept separately so the progress clip can be reached
        // without searching the layers again.
        clipDrawable = progressLayers!!.findDrawableByLayerId(R.id.clip_drawable) as ClipDrawable

        timeAnimator = TimeAnimator()
        val primaryColor = ContextCompat.getColor(requireContext(), R.color.otp_assist_primary_color)
        // The `and 0xFFFFFF` drops the alpha byte before formatting. For an ARGB int 0xFF1A73E8
        // this gives "#1A73E8", which is then passed to adjustColorAlpha with 0.68.
        dimmedColor = PayloadUtils.adjustColorAlpha(String.format("#%06X", 0xFFFFFF and primaryColor), 0.68).toString()
        val trackLayer = progressLayers?.getDrawable(0)
        val progressLayer = progressLayers?.getDrawable(1)
        // SRC_IN keeps each layer's shape and replaces its colour, giving a dimmed track under a
        // full-colour progress layer.
        trackLayer?.setColorFilter(Color.parseColor(dimmedColor), PorterDuff.Mode.SRC_IN)
        progressLayer?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.otp_assist_primary_color), PorterDuff.Mode.SRC_IN)

        closeLayout = view?.findViewById(R.id.rlClose)
        waitingForOtpText = view?.findViewById(R.id.tvWaitingForOtp)
        otpEditText = view?.findViewById(R.id.etEnterOtpEditTextSubmitOtp)
        // Submit starts disabled before any text exists. It is disabled again at the end, after
        // the text watcher is attached.
        viewModel.disableSubmit()
        waitingForOtpLayout = view?.findViewById(R.id.waitingForOtp)
        manualOtpSubmitLayout = view?.findViewById(R.id.rlManualOtpSubmit)
        progressScreenLayout = view?.findViewById(R.id.llProgressScreen)
        contentLayout = view?.findViewById(R.id.rlContent)
        cancelLayout = view?.findViewById(R.id.rlCancelLayout)
        closeTransparentLayout = view?.findViewById(R.id.llCloseTransparent)
        submittingTapToPauseLayout = view?.findViewById(R.id.rlSubmittingOtpTapToPause)
        submitOtpButton = view?.findViewById(R.id.btnSubmitOtpManual)
        resendOtpText = view?.findViewById(R.id.resentOtp)
        errorText = view?.findViewById(R.id.tvErrorMsg)
        noText = view?.findViewById(R.id.tvNo)
        amountText = view?.findViewById(R.id.tvPayUOtpAmount)
        maskedCardText = view?.findViewById(R.id.tvMaskedCardNumber)
        progressSubText = view?.findViewById(R.id.tvProgressDialogSubText)
        val progressBar = view?.findViewById<ProgressBar>(R.id.payUOtpProgressBar)
        yesButton = view?.findViewById(R.id.btnYes)
        titleText = view?.findViewById(R.id.tvTitleText)
        cardInfoText = view?.findViewById(R.id.tvCardInfo)
        merchantLogoView = view?.findViewById<ImageView>(R.id.ivMerchantLogo)
        cancelTitleText = view?.findViewById(R.id.tvCancelTitle)
        cancelQuestionText = view?.findViewById(R.id.tvCancelQuestion)
        // All listeners route to onClick by view id. Only ids matched there do anything, so clicks
        // on the layout containers are taken and ignored.
        noText?.setOnClickListener(this)
        yesButton?.setOnClickListener(this)
        progressScreenLayout?.setOnClickListener(this)
        tapToPauseButton?.setOnClickListener(this)
        waitingForOtpText?.setOnClickListener(this)
        waitingForOtpLayout?.setOnClickListener(this)
        manualOtpSubmitLayout?.setOnClickListener(this)
        submittingTapToPauseLayout?.setOnClickListener(this)
        submitOtpButton?.setOnClickListener(this)
        closeLayout?.setOnClickListener(this)
        resendOtpText?.setOnClickListener(this)

        // Fetch amount and set
        val postData = OtpAssistGlobals.config?.postData
        if (!postData.isNullOrEmpty()) {
            // postData is read as a query string, and the "amount" key must be present. For
            // "amount=100.00&..." the label becomes the currency string followed by "100.00".
            viewModel.amountLabel.value = "${viewModel.application.getString(R.string.payu_rupay_currency)}${PayloadUtils.parseQueryString(postData)!!["amount"]!!}"
        }

        // Fetch card info and set
        if (!postData.isNullOrEmpty()) {
            // The whole parsed parameter map goes to maskCardNumber, which chooses the card field
            // itself.
            viewModel.maskedCardNumber.value = viewModel.maskCardNumber(PayloadUtils.parseQueryString(postData))
        }
        viewModel.resendText.value = viewModel.application.getString(R.string.payu_otp_resend_otp)
        // The view model doubles as the TimeAnimator.TimeListener. Publishing it lets
        // TimeListenerObserver act on it once it subscribes.
        viewModel.timeListener.value = viewModel
        // At start only the progress screen is visible. The content, the transparent close area
        // and the cancel prompt stay hidden until observers change them.
        contentLayout?.visibility = View.GONE
        closeTransparentLayout?.visibility = View.GONE
        cancelLayout?.visibility = View.GONE

        progressScreenLayout?.visibility = View.VISIBLE
        trackEvent("otp_assist_event", "fragment_init")
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(closeTransparentLayout!!.windowToken, 0)
        // Each observer gets this fragment so it can update the bound views. The fragment is the
        // lifecycle owner for all of these subscriptions.
        viewModel.otpMessage.observe(this, ToastObserver(this))
        viewModel.icon.observe(this, DrawableObserver<Drawable>(this))
        viewModel.retryMessage.observe(this, ErrorMessageObserver<String>(this))
        viewModel.resendEnabled.observe(this, ResendStateObserver<Boolean>(this))
        viewModel.resendText.observe(this, MessageTextObserver<String>(this))
        viewModel.submitEnabled.observe(this, SubmitButtonObserver<Boolean>(this))
        viewModel.titleText.observe(this, SubmittingStatusObserver(this))
        viewModel.timeListener.observe(this, TimeListenerObserver<TimeAnimator.TimeListener>(this))
        viewModel.statusText.observe(this, CardTypeObserver(this))
        viewModel.waitingForOtpText.observe(this, LabelTextObserver<String>(this))
        viewModel.waitingTimeOver.observe(this, LoadingVisibilityObserver(this))
        viewModel.otpBoxVisible.observe(this, ResultVisibilityObserver(this))
        viewModel.timerProgress.observe(this, ProgressLevelObserver(this))
        viewModel.timeoutReached.observe(this, AnimatorCancelObserver<Boolean>(this))
        resendOtpText?.isEnabled = true
        viewModel.cancelPromptRequested.observe(this, CancelDialogObserver(this))
        viewModel.receivedOtp.observe(this, OtpFillObserver(this))
        viewModel.statusMessage.observe(this, LayoutStateObserver<String>(this))
        viewModel.amountLabel.observe(this, SecondaryTextObserver<String>(this))
        viewModel.maskedCardNumber.observe(this, PrimaryTextObserver<String>(this))
        viewModel.submitPending.observe(this, ErrorVisibilityObserver(this))
        viewModel.initiatePending.observe(this, ResendVisibilityObserver(this))
        viewModel.paymentResponse.observe(this, OtpListeningObserver<String>(this))
        // A cancel from tap-to-pause also reaches the listener, so autoSubmitPaused is what stops a
        // submit after the user pauses.
        timeAnimator?.addListener(OtpAssistAnimatorListener(this))
        otpEditText?.addTextChangedListener(OtpTextWatcher())
        viewModel.disableSubmit()
        return view
    }

    /**
     * The getter builds a new listener on each access. Only the ACTION_UP of the back key opens
     * the cancel prompt, so one press prompts once rather than on both down and up. Returning
     * false leaves the key unconsumed, so the dialog's own back handling still runs.
     */
    private val backKeyListener: DialogInterface.OnKeyListener
        get() = DialogInterface.OnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                viewModel.showCancelPrompt()
            }
            false
        }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Switches to manual entry with savedOtp prefilled and the caret at the end, then
            // opens the keyboard.
            R.id.tvWaitingForOtp -> {
                viewModel.setTitleText(getString(R.string.payu_submit_otp))
                waitingForOtpLayout?.visibility = View.GONE
                manualOtpSubmitLayout?.visibility = View.VISIBLE
                submittingTapToPauseLayout?.visibility = View.GONE
                otpEditText?.setText(savedOtp)
                otpEditText?.let { moveCursorToEnd(it) }
                showKeyboard()
            }

            // Same switch to manual entry as the waiting text, but without opening the keyboard.
            // It also stops the running animator.
            R.id.btnSubmittingOtpTapToPause -> {

                // This must be set before cancel(). Animator.cancel() also fires onAnimationEnd,
                // and that listener submits the OTP unless autoSubmitPaused is already true.
                autoSubmitPaused = true
                if (timeAnimator?.isRunning!!) {
                    timeAnimator?.cancel()
                }
                viewModel.setTitleText(getString(R.string.payu_submit_otp))
                waitingForOtpLayout?.visibility = View.GONE
                manualOtpSubmitLayout?.visibility = View.VISIBLE
                submittingTapToPauseLayout?.visibility = View.GONE
                otpEditText?.setText(savedOtp)
                otpEditText?.let { moveCursorToEnd(it) }
            }

            R.id.resentOtp -> {
                // The parser starts listening before the resend request goes out, so it is ready
                // when the new message arrives.
                otpParser?.startListening(this)

                viewModel.resendOtp()
            }

            // Hides the keyboard first so the cancel prompt is not covered, then asks the same
            // prompt that the back key uses.
            R.id.rlClose -> {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(closeLayout!!.windowToken, 0)

                viewModel.showCancelPrompt()
            }

            R.id.btnSubmitOtpManual -> {

                val activity = activity
                // The keyboard is hidden only while the activity is alive. The length check below
                // runs either way.
                if (activity != null && !activity.isFinishing && !activity.isDestroyed && otpEditText != null) {
                    val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(submitOtpButton!!.windowToken, 0)
                }

                // Only lengths 4 to 8 inclusive are submitted, so "123" and 9 or more characters
                // do nothing. Both "1234" and "12345678" pass.
                if (otpEditText?.text?.length!! in 4..8) {
                    viewModel.submitOtp(otpEditText?.text.toString(), true)
                }
            }

            R.id.tvNo -> {
                // Republishes the current initiating and submittingOtp values to initiatePending
                // and submitPending, so their observers run again and restore the screen they
                // drive.
                viewModel.initiatePending.value = viewModel.initiating
                viewModel.submitPending.value = viewModel.submittingOtp
            }

            R.id.btnYes -> {
                // The sheet closes before the cancel call, so nothing on it reacts to the
                // cancellation.
                dismiss()
                viewModel.cancelTransaction(true)
            }
        }
    }

    override fun onOtpReceived(otp: String) {
        // Setting receivedOtp hands the OTP to its observer.
        viewModel.receivedOtp.value = otp
        // Logged after the OTP has been handed to the view model.
        trackEvent("otp_assist_event", "Otp fetched")
    }

    /**
     * onUserDenied - Finish the waiting timer manually
     */
    override fun onUserDenied() {
        // Runs the timer's finish path right away instead of waiting for it to expire. If there is
        // no waiting timer, nothing happens.
        viewModel.waitingTimer?.onFinish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results go on to otpParser so it can proceed once the user answers its
        // request.
        otpParser?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        /**
         * Shared by every instance of this fragment and set from outside. Reading it before
         * assignment throws UninitializedPropertyAccessException, which would happen first in
         * onCreate.
         */
        lateinit var viewModel: OtpAssistViewModel
    }
}
