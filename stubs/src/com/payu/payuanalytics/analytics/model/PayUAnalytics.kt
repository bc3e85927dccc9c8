/*
 * Stand-in for the analytics library (not available here): logs each event it gets to logcat
 * instead of uploading it.
 */
package com.payu.payuanalytics.analytics.model

import android.util.Log

open class PayUAnalytics {
    open fun log(event: String) {
        Log.d(javaClass.simpleName, event)
    }
}

class PayUDeviceAnalytics : PayUAnalytics()
