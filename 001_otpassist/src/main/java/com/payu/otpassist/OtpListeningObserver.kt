/*
 * Reacts to an OTP-type emission by starting the shared view model's waiting timer, switching the
 * bottom sheet to its waiting-for-OTP panels, and asking the OTP parser to listen with the
 * merchant key and transaction id.
 */
package com.payu.otpassist

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.payu.otpassist.utils.PayloadUtils

internal class OtpListeningObserver<T> (private val fragment: OtpAssistBottomSheet): Observer<String> {

    override fun onChanged(otpType: String?) {
        OtpAssistBottomSheet.viewModel.startWaitingTimer()
        fragment.contentLayout?.apply { visibility = View.VISIBLE }
        fragment.submittingTapToPauseLayout?.apply { visibility = View.GONE }
        fragment.waitingForOtpLayout?.apply { visibility = View.VISIBLE }
        fragment.manualOtpSubmitLayout?.apply { visibility = View.GONE }
        fragment.closeTransparentLayout?.apply { visibility = View.VISIBLE }
        fragment.cancelLayout?.apply { visibility = View.GONE }
        fragment.progressScreenLayout?.apply { visibility = View.GONE }
        fragment.otpParser?.apply {
            // Throws if the parsed map is null; a missing key or txnid still becomes the string
            // "null" through toString().
            val postDataMap = PayloadUtils.parseQueryString(OtpAssistGlobals.config?.postData)!!
            startListening(fragment, Bundle().apply {
                putString("merchant_key", postDataMap["key"].toString())
                putString("txnid", postDataMap["txnid"].toString())
            })
        }
    }
}
