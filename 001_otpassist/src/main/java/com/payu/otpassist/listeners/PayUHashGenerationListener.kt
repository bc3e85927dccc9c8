package com.payu.otpassist.listeners

import java.util.HashMap

/**
 * PayUHashGenerationListener
 * - Listener interface through which the end user can get information back from the OTP assist SDK
 */
interface PayUHashGenerationListener {
    /**
     * Typed as java.util.HashMap, not Map, so a plain Map will not type-check.
     */
    fun onHashGenerated(map: HashMap<String, String>)
}
