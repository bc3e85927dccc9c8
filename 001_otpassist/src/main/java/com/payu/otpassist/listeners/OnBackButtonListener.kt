package com.payu.otpassist.listeners

/**
 *
 * OnBackButtonListener
 * - Listener interface through which the end user can get information back from the OTP assist SDK
 */

interface OnBackButtonListener {
    /**
     * Carries no arguments, so implementers learn only that a back click occurred.
     */
    fun onBackButtonClicked()
}
