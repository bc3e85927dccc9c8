/*
 * Sets the shared view model's submitEnabled flag only while the typed OTP is four to eight
 * characters long.
 */
package com.payu.otpassist

import android.text.Editable
import android.text.TextWatcher

class OtpTextWatcher :TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // until 9 excludes 9, so lengths 4 to 8 enable submit and lengths 3 or 9 disable it.
        if (s?.length!! in 4 until 9) {
            OtpAssistViewModelHolder.getViewModel().submitEnabled.value = true
        } else {
            OtpAssistViewModelHolder.getViewModel().submitEnabled.value = false
        }

    }

    override fun afterTextChanged(s: Editable?) {
    }
}
