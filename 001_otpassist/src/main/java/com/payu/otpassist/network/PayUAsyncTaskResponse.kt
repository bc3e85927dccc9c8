/*
 * Defines the callback that receives a finished request's type, body, headers and status code.
 */
package com.payu.otpassist.network

import okhttp3.Headers

interface PayUAsyncTaskResponse {
    fun onPayUAsyncTaskResponse(
        requestType: String,
        response: String,
        headers: Headers?,
        responseCode: Int
    )
}
