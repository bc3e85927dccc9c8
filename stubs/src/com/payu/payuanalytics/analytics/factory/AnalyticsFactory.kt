/*
 * Stand-in for the analytics library (not available here): hands out the logger for a type.
 */
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

class AnalyticsFactory(context: Context) {
    fun getAnalyticsClass(type: AnalyticsType): PayUAnalytics = when (type) {
        AnalyticsType.PAYU_ANALYTICS -> PayUAnalytics()
        AnalyticsType.PAYU_DEVICE_ANALYTICS -> PayUDeviceAnalytics()
    }
}
