/*
 * Sends one HTTP request described by a PayUNetworkData through OkHttp asynchronously and hands
 * the result to a PayUAsyncTaskResponse on the Android main thread. Each executeApi call builds
 * its own client with 55-second timeouts, sets the method from requestType, and records the call
 * so that cancel can abort it. Transport failures arrive as a JSON error body with code 0 and null
 * headers. A 504 reply is replaced by a fixed JSON body, and any other reply passes its raw body
 * string through. The callback also receives the data's type field, so the receiver can tell
 * requests apart.
 */
package com.payu.otpassist.network

import android.os.Handler
import android.os.Looper
import com.payu.otpassist.utils.NetworkUtils
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class PayUNetworkHandler {

    /**
     * Holds only the latest call, because each executeApi overwrites it; cancel therefore reaches
     * only the most recent request.
     */
    private var activeCall: Call? = null

    //Method to handle api execution
    fun executeApi(
        payUNetworkData: PayUNetworkData,
        payUAsyncTaskResponse: PayUAsyncTaskResponse
    ) {

        //Creating client
        val client = OkHttpClient.Builder().apply {
            connectTimeout(55, TimeUnit.SECONDS)
            readTimeout(55, TimeUnit.SECONDS)
            writeTimeout(55, TimeUnit.SECONDS)
        }.build()

        NetworkUtils.log("API networkCall")
        val mediaType: MediaType = payUNetworkData.contentType.toMediaType()
        val body: RequestBody = payUNetworkData.request.toRequestBody(mediaType)
        val request: Request
        val requestBuilder: Request.Builder = Request.Builder()

        requestBuilder.addHeader("Accept","application/json").url(payUNetworkData.url)

        if (payUNetworkData.cookiesList.isNotEmpty()) {
            requestBuilder.addHeader("Cookie", payUNetworkData.cookiesList)
        }

        // For any requestType other than "POST" or "PUT", no body is attached and the builder
        // keeps OkHttp's default GET.
        if (payUNetworkData.requestType == "POST") {
            requestBuilder.post(body)
        } else if (payUNetworkData.requestType == "PUT") {
            requestBuilder.put(body)
        }

        request = requestBuilder.build()
        val call = client.newCall(request)
        activeCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (e is SocketException) {
                    NetworkUtils.log("fail >>>>>>>>>>>>>>>>>>>>>>>>>>>>${e.printStackTrace()}")
                }
                //Posting on Main thread as callback from posting network is called on background thread
                Handler(Looper.getMainLooper()).post {
                    // Reported with response code 0 and null headers, so the receiver can tell
                    // this case apart from real HTTP replies. A call aborted through cancel also
                    // ends up here.
                    val responseSuccess = JSONObject();
                    responseSuccess.put("otp_assist_network_error", "Network timeout");
                    payUAsyncTaskResponse.onPayUAsyncTaskResponse(payUNetworkData.type,
                        responseSuccess.toString(),
                        null,
                        0)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                //Posting on Main thread as callback from posting network is called on background thread
                val c = response.body?.string()
                Handler(Looper.getMainLooper()).post {
                    // For a 504, the server body is dropped and replaced by a JSON object whose
                    // key is the message text, while the real headers and the 504 code are still
                    // passed on.
                    if (response.code == 504) {
                        val responseSuccess = JSONObject();
                        responseSuccess.put("Gateway timeout, please verify with your server.", "Gateway timeout");
                        payUAsyncTaskResponse.onPayUAsyncTaskResponse(payUNetworkData.type,
                            responseSuccess.toString(),
                            response.headers,
                            response.code)
                    }else{
                        payUAsyncTaskResponse.onPayUAsyncTaskResponse(payUNetworkData.type,
                            c!!,
                            response.headers,
                            response.code)
                    }

                }
            }
        })
    }

    //Cancels the network call in progress
    fun cancel() {
        // Does nothing if executeApi has never run.
        if (activeCall != null) {
            activeCall?.cancel()
        }
    }

}
