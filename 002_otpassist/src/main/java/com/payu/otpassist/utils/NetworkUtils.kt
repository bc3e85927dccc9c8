/*
 * Provides verbose logging under the PAYU tag and a check of whether the active network runs over
 * Wi-Fi, cellular or Ethernet. It picks the connectivity API according to the Android version.
 */
package com.payu.otpassist.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

object NetworkUtils {

    /**
     * Emits nothing unless the PAYU tag is loggable at VERBOSE. Text over 4000 characters is
     * logged in chunks by recursion, so 9000 characters give chunks of 4000, 4000 and 1000. The
     * lock keeps one caller's chunks together and is re-entrant for the recursive call.
     */
    @Synchronized
    fun log(str: String) {
        if (Log.isLoggable("PAYU", Log.VERBOSE)) {
            if (str.length > 4000) {
                Log.v("PAYU", str.substring(0, 4000))
                log(str.substring(4000))
            } else Log.v("PAYU", str)
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // getActiveNetwork exists from API 23; earlier versions use the deprecated NetworkInfo
        // type. Having no active network returns false on either path.
        return if (Build.VERSION.SDK_INT >= 23) {
            val network = cm.activeNetwork ?: return false
            val activeNetwork = cm.getNetworkCapabilities(network) ?: return false

            when {
                // for check internet over Wi-Fi
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                // for check internet over mobile data
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                // for check internet over Ethernet
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            @Suppress("DEPRECATION") val networkInfo =
                cm.activeNetworkInfo ?: return false

            @Suppress("DEPRECATION") when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
    }
}
