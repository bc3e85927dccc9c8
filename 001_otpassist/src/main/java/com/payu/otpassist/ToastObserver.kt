/*
 * Shows each string emitted to this observer as a short toast over the bottom sheet's host
 * activity.
 */
package com.payu.otpassist

import android.widget.Toast
import androidx.lifecycle.Observer

class ToastObserver(private val fragment: OtpAssistBottomSheet) : Observer<String>{

    override fun onChanged(message: String?) {
        // A null message throws.
        Toast.makeText(fragment.activity, message!!, Toast.LENGTH_SHORT).show()
    }

}
