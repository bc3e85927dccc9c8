/*
 * Mirrors each emitted progress level onto the sheet's clip drawable, whose levels span 0 to
 * 10000.
 */
package com.payu.otpassist

import androidx.lifecycle.Observer

class ProgressLevelObserver(private val fragment: OtpAssistBottomSheet) : Observer<Int> {

    override fun onChanged(progressLevel: Int?) {
        fragment.clipDrawable?.level = progressLevel!!
    }
}
