/*
 * Runs each time the observed value changes: it restarts the view model's waiting timer and
 * switches the fragment's layouts to the waiting-for-OTP state with the close control shown. It
 * then tells the fragment's OTP parser, if one exists, to start listening. It passes the parser
 * the merchant key and transaction id read from the configured post data.
 */
package com.payu.otpassist

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.payu.otpassist.utils.PayloadUtils

class OtpViewObserver(private val activity: OtpAssistFragment) : Observer<String?> {

    override fun onChanged(otpString: String?) {

        OtpAssistFragment.viewModel.startWaitingTimer()

        // make content view visible
        activity.contentLayout?.visibility = View.VISIBLE
        activity.tapToPauseLayout?.visibility = View.GONE
        activity.waitingForOtpLayout?.visibility = View.VISIBLE
        activity.manualOtpSubmitLayout?.visibility = View.GONE

        // make cancel button invisible
        activity.closeTransparentLayout?.visibility = View.VISIBLE
        activity.cancelLayout?.visibility = View.GONE
        activity.progressScreenLayout?.visibility = View.GONE

        // observe otp received status, passing the merchant key and txnid from the post data
        activity.otpParser?.let { otpParser ->
            val postDataMap = PayloadUtils.parsePostData(OtpAssistGlobals.config?.postData)
            val bundle = Bundle()
            // If the parsed map has no "key" or "txnid", the bundle gets the text "null", because
            // toString on a null value returns that string.
            bundle.putString("merchant_key", postDataMap["key"].toString())
            bundle.putString("txnid", postDataMap["txnid"].toString())
            otpParser.startListening(activity, bundle)
        }


    }

}
