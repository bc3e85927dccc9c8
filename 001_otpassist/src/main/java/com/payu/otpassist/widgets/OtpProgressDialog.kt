/*
 * Shows a full-screen loading dialog from its own layout and starts the loader animation on its
 * image view. Back dismisses it, but a touch outside does not.
 */
package com.payu.otpassist.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.payu.otpassist.R
import com.payu.otpassist.utils.CommonUtils

@SuppressLint("InflateParams")
class OtpProgressDialog(context: Context) :
    Dialog(context, R.style.Theme_AppCompat_Light_NoActionBar) {
    init {
        // The context must be an Activity, or this cast throws ClassCastException; the activity is
        // passed on to the loader.
        val activity = context as Activity
        val rootView =
            LayoutInflater.from(context).inflate(R.layout.payu_prog_dialog_otpassist, null, false)

        // If inflation gives no view, no content is set and no loader starts.
        rootView?.let {
            setContentView(it)
            val message = it.findViewById(R.id.tvMessage) as? TextView
            val progress = it.findViewById(R.id.upi_payu_loader) as? AppCompatImageView
            progress?.let { progress ->
                CommonUtils.startLoader(progress, activity)
            }
        }
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }
}
