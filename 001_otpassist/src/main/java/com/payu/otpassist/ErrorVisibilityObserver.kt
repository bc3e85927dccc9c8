/*
 * Toggles the bottom sheet between the progress screen and the main content each time the observed
 * Boolean changes, with the shared view model's initiatePending flag as a second reason to keep
 * the progress screen up.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class ErrorVisibilityObserver(private val fragment: OtpAssistBottomSheet) :
    Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        // The progress screen stays up while either the error or the result is visible; otherwise
        // the content replaces it.
        if (value || OtpAssistBottomSheet.viewModel.initiatePending?.value == true) {
            fragment.progressSubText?.text = OtpAssistBottomSheet.viewModel.statusMessage.value
            fragment.contentLayout?.visibility = View.GONE
            fragment.closeTransparentLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.GONE
            fragment.progressScreenLayout?.visibility = View.VISIBLE
        } else {
            fragment.cancelLayout?.visibility = View.GONE
            fragment.contentLayout?.visibility = View.VISIBLE
            fragment.closeTransparentLayout?.visibility = View.VISIBLE
            fragment.progressScreenLayout?.visibility = View.GONE
        }
    }
}
