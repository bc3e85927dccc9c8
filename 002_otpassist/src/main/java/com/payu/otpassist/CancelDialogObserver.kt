/*
 * When asked to show, replaces the content, transparent close and progress layouts with the cancel
 * layout and tracks a cancel_dialog_shown event; a false value changes nothing.
 */
package com.payu.otpassist

import android.view.View
import androidx.lifecycle.Observer

class CancelDialogObserver(private val fragment: OtpAssistFragment) : Observer<Boolean>{
    override fun onChanged(show: Boolean?) {
        if (show!!) {
            fragment.contentLayout?.visibility = View.GONE
            fragment.closeTransparentLayout?.visibility = View.GONE
            fragment.progressScreenLayout?.visibility = View.GONE
            fragment.cancelLayout?.visibility = View.VISIBLE
            fragment.trackEvent("otp_assist_event", "cancel_dialog_shown")
        }
    }

}
