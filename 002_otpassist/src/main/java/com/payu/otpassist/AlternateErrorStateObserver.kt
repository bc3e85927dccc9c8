/*
 * Chooses between the main content and the progress screen on the fragment whenever the alternate
 * error flag changes, also reading the shared view model's retry flag and processing message.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class AlternateErrorStateObserver(private val fragment: OtpAssistFragment) : Observer<Boolean> {

    override fun onChanged(isErrorAlternate: Boolean?) {
        // Content returns only when the flag is false and retry is unset or false; e.g. false with
        // retry true still falls through to the progress screen.
        if (!isErrorAlternate!! && (OtpAssistFragment.viewModel.retryVisible?.value == null || !OtpAssistFragment.viewModel.retryVisible?.value!!)) {
            fragment.cancelLayout?.visibility = View.GONE
            fragment.contentLayout?.visibility = View.VISIBLE
            fragment.closeTransparentLayout?.visibility = View.VISIBLE
        } else {
            // The sub text is filled from the current processing message before the progress
            // screen is shown.
            fragment.progressSubText?.text = OtpAssistFragment.viewModel.processingMessage.value
            fragment.contentLayout?.visibility = View.GONE
            fragment.closeTransparentLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.GONE
            fragment.progressScreenLayout?.visibility = View.VISIBLE
        }
    }
}
