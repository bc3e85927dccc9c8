/*
 * Runs on the UI thread to report the stored responses to the global callback and then close the
 * activity. isSuccessTransaction picks onPaymentSuccess or onPaymentFailure, and both receive
 * merchantResponse and payuReponse. A missing callback is only logged.
 */
package com.payu.otpassist.javascriptinterface

import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.utils.CommonUtils

internal class CallbackNotifier(val webInterface: PayUOtpAssistWebInterface) : Runnable {
    override fun run() {
        // A finishing or destroyed activity gets no callback and no finish call.
        if(webInterface.activity != null &&  !(webInterface.activity?.isFinishing!!) && webInterface.activity?.isDestroyed == false) {
            if (webInterface.isSuccessTransaction) {
                if(OtpAssistGlobals.callback != null )  {
                    OtpAssistGlobals.callback?.onPaymentSuccess(webInterface.merchantResponse,webInterface.payuReponse)
                }
                else {
                    CommonUtils.logLong("Class Name: ${CallbackNotifier::class.java.canonicalName}PayUOtpAssistCallback is null, Please provide a non-null callback object")
                }
            }
            else {
                if(OtpAssistGlobals.callback != null )  {
                    OtpAssistGlobals.callback?.onPaymentFailure(webInterface.merchantResponse,webInterface.payuReponse)
                }
                else {
                    CommonUtils.logLong("Class Name: ${CallbackNotifier::class.java.canonicalName}PayUOtpAssistCallback is null, Please provide a non-null callback object")

                }
            }
            // The activity finishes even when no callback was registered, so the flow ends here
            // once the activity is live.
            webInterface.activity?.finish()
        }
    }

}
