/*
 * Stand-in for the analytics library (not available here): the kinds of analytics logger.
 */
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType { PAYU_ANALYTICS, PAYU_DEVICE_ANALYTICS }
