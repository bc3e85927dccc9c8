/*
 * Sends one HTTP request per executeApi call through OkHttp, as described by a PayUNetworkData,
 * and reports the outcome to a PayUAsyncTaskResponse on the Android main thread. executeApi builds
 * a fresh client, assembles the headers and body, enqueues the call and keeps it so cancel can
 * abort it. Failures go through notifyTimeout and responses through notifyResponse, and both pass
 * the data's type back so the receiver can tell which request finished.
 */
package com.payu.otpassist.network

import android.os.Handler
import android.os.Looper
import com.payu.otpassist.utils.CommonUtils
import com.payu.otpassist.utils.Constants
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class PayUNetworkHandler {
    private var call: Call? = null

    fun executeApi(payUNetworkData: PayUNetworkData, payUAsyncTaskResponse: PayUAsyncTaskResponse) {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // callTimeout covers the whole call, from connecting through reading the body, so with the
        // default of 55 a request is abandoned after 55 seconds and ends in onFailure.
        builder.callTimeout(payUNetworkData.timeOut, TimeUnit.SECONDS)
        val client = builder.build()

        CommonUtils.logLong("API networkCall")
        val mediaType = payUNetworkData.contentType.toMediaType()
        val body = payUNetworkData.request.toRequestBody(mediaType)

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder
            .addHeader("Accept", "application/json")
            .url(payUNetworkData.url)

        // addHeader appends rather than replaces, so an Accept entry in the map is sent as a
        // second Accept header beside the fixed one.
        for ((headerKey, headerValue) in payUNetworkData.headers) {
            requestBuilder.addHeader(headerKey, headerValue)
        }

        if (payUNetworkData.cookiesList.isNotEmpty()) {
            requestBuilder.addHeader("Cookie", payUNetworkData.cookiesList)
        }

        // The comparison is case-sensitive, so any other value, including "post" or "GET", leaves
        // the builder at its default GET and the body is dropped.
        if (payUNetworkData.requestType.equals("POST")) {

            requestBuilder.post(body)
        } else if (payUNetworkData.requestType.equals("PUT")) {
            requestBuilder.put(body)
        }

        // Only the latest call is kept, so cancel affects only the most recent executeApi request.
        call = client.newCall(requestBuilder.build())


        call?.enqueue(object : Callback {

            // Every IOException, including one from a cancelled call, is reported to the receiver
            // as a timeout.
            override fun onFailure(call: Call, e: IOException) {
                if (e is SocketException) {
                    CommonUtils.logLong("fail >>>>>>>>>>>>>>>>>>>>>>>>>>>>" + e.printStackTrace())
                }

                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyTimeout(payUAsyncTaskResponse, payUNetworkData) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on OkHttp's worker thread because string() blocks, and
                // only the finished string is posted to the main thread.
                val responseBody: String? = response.body?.string()
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    notifyResponse(
                        response,
                        payUAsyncTaskResponse,
                        payUNetworkData,
                        responseBody
                    )
                }

            }

        })
    }

    fun cancel() {
        call?.cancel()
    }
}

private fun notifyTimeout(
    payUAsyncTaskResponse: PayUAsyncTaskResponse,
    payUNetworkData: PayUNetworkData
) {
    // A status of 0 and null headers tell the receiver that no HTTP response arrived.
    val errorJson = JSONObject()
    errorJson.put("otp_assist_network_error", "Network timeout")
    payUAsyncTaskResponse.onPayUAsyncTaskResponse(
        payUNetworkData.type,
        errorJson.toString(),
        null,
        0
    )
}

private fun notifyResponse(
    response: Response,
    payUAsyncTaskResponse: PayUAsyncTaskResponse,
    payUNetworkData: PayUNetworkData,
    responseBody: String?
) {
    // A 504 body is replaced by a fixed JSON object, while the real status and headers are still
    // passed on.
    if (response.code == Constants.GATEWAY_TIMEOUT) {
        val errorJson = JSONObject()
        errorJson.put(
            "Gateway timeout, please verify with your server.",
            "Gateway timeout"
        )
        payUAsyncTaskResponse.onPayUAsyncTaskResponse(
            payUNetworkData.type,
            errorJson.toString(),
            response.headers,
            response.code
        )
    } else {
        payUAsyncTaskResponse.onPayUAsyncTaskResponse(
            payUNetworkData.type,
            when {
                // Null and empty bodies both reach the receiver as an empty string.
                responseBody.isNullOrEmpty() -> ""
                else -> responseBody
            },
            response.headers,
            response.code
        )
    }

}
