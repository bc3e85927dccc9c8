/*
 * When the result becomes visible, hides the waiting, submitting and cancel layouts on the bottom
 * sheet and shows manual OTP entry.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class ResultVisibilityObserver(private val fragment: OtpAssistBottomSheet) : Observer<Boolean> {

    override fun onChanged(isResultVisible: Boolean?) {
        // A false value leaves every layout as it was.
        if (isResultVisible!!) {
            fragment.waitingForOtpLayout?.visibility = View.GONE
            fragment.submittingTapToPauseLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.GONE
            fragment.manualOtpSubmitLayout?.visibility = View.VISIBLE
        }
    }

}
