/*
 * Chooses between the main content and the progress screen on the fragment whenever the error flag
 * changes, gated on the shared view model's done flag.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class ErrorStateObserver(private val fragment: OtpAssistFragment) : Observer<Boolean>{

    override fun onChanged(isError: Boolean?) {
        // Content shows only for a false error with done unset or false; e.g. a false error with
        // done true still shows the progress screen with the processing message.
        if (!isError!! && (OtpAssistFragment.viewModel.doneVisible?.value == null || !OtpAssistFragment.viewModel.doneVisible?.value!!)) {
            fragment.cancelLayout?.visibility = View.GONE
            fragment.contentLayout?.visibility = View.VISIBLE
            fragment.closeTransparentLayout?.visibility = View.VISIBLE
        } else {
            fragment.progressSubText?.text = OtpAssistFragment.viewModel.processingMessage.value
            fragment.contentLayout?.visibility = View.GONE
            fragment.closeTransparentLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.GONE
            fragment.progressScreenLayout?.visibility = View.VISIBLE
        }
    }

}
