/*
 * Declares two parameterless callbacks for an implementer to receive, neither returning a value.
 */
package com.payu.otpassist.listeners

interface FragmentListener {
    fun onPaymentFinished()
    fun onBackButtonClicked()
}
