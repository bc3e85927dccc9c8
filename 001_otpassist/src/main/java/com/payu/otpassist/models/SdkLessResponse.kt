/*
 * Pairs a redirect URL with its redirect type; either may be null.
 */
package com.payu.otpassist.models

data class SdkLessResponse(
    val redirectUrl: String?,
    val redirectType: String?
)
