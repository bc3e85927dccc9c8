/*
 * Gives callers the OtpAssistBottomSheet view model through one static getter.
 */
package com.payu.otpassist

import com.payu.otpassist.viewmodel.OtpAssistViewModel

object OtpAssistViewModelHolder {
    @JvmStatic
    fun getViewModel(): OtpAssistViewModel {
        return OtpAssistBottomSheet.viewModel
    }
}
