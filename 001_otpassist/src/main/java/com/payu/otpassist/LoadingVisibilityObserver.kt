/*
 * Switches the bottom sheet to manual OTP entry on every emitted value, whether true or false,
 * hiding the submitting and waiting layouts.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class LoadingVisibilityObserver(private val fragment: OtpAssistBottomSheet) : Observer<Boolean>{

    override fun onChanged(isLoadingVisible: Boolean?) {
        fragment.submittingTapToPauseLayout?.visibility = View.GONE
        fragment.waitingForOtpLayout?.visibility = View.GONE
        fragment.manualOtpSubmitLayout?.visibility = View.VISIBLE
        // The keyboard is raised only when the OTP field is actually on screen.
        if (fragment.otpEditText?.isShown!!){
            fragment.showKeyboard()
        }
    }
}
