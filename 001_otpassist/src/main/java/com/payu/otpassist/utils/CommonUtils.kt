/*
 * Gathers stateless Android helpers that the OTP screens call directly. Some touch the UI: the
 * keyboard, dialogs, button tint and the loader animation. Some read from the platform: cookies,
 * the app icon and network state. The rest are diagnostics: device analytics and chunked logging.
 * No function keeps state between calls, so they can be called in any order, and the only shared
 * resources are platform singletons such as CookieManager and the system services.
 */
package com.payu.otpassist.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.Button

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.payu.otpassist.R
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

import java.lang.ref.WeakReference

import kotlin.text.Charsets

import org.json.JSONObject

internal object CommonUtils {

    /**
     * Hides the soft keyboard for whichever window currently holds focus in the activity.
     */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = activity.currentFocus
        // With no focused view, a throwaway View stands in so the call below still has a view to
        // read a token from.
        if (view == null) {
            view = View(activity)
        }
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Decodes the Base64 text and reads the bytes as UTF-8; null gives null, and malformed input
     * makes Base64.decode throw IllegalArgumentException, which becomes a null result instead of a
     * crash.
     */
    fun decodeBase64(data: String?): String? = try {
        data?.let { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }
    } catch (e: IllegalArgumentException) {
        null
    }

    fun getFormattedCookies(application: Application?, url: String?): String {
        // Joins the cookies for the url as name=value pairs separated by ';'
        var cookies = ""
        try {
            val cookieManager = CookieManager.getInstance()
            // Below API 21 the WebView cookie store has to be synced through CookieSyncManager
            // before reading, so that cookies set by the page are visible to getCookie.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(application)
                val cookieSyncManager = CookieSyncManager.getInstance()
                cookieSyncManager.sync()
            }
            val cookiesString = cookieManager.getCookie(url)
            if (cookiesString != null) {
                // Each ';'-separated piece is split on '=' and rebuilt as name=value followed by
                // ';'; "a=1; b=2" gives "a=1; b=2;", keeping the space that followed the original
                // separator.
                for (cookie in cookiesString.split(";".toRegex()).toTypedArray()) {
                    with(cookie.split("=".toRegex(), 2).toTypedArray()) { cookies += this[0] + "=" + this[1] + ";" }
                }
            }
            // Drops the final ';', so the example ends as "a=1; b=2"; an empty result stays empty.
            if (cookies.isNotEmpty()) cookies = cookies.substring(0, cookies.length - 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return cookies
    }

    /**
     * Returns a builder with the PayU cancel-dialog style; message and buttons are set only when a
     * listener is given, and both buttons share that listener, which tells them apart by the
     * button argument. The caller still has to create or show the dialog.
     */
    fun createAlertDialog(activity : FragmentActivity?, listener : DialogInterface.OnClickListener?, positiveButtonText : String?, negativeButtonText : String?, message : String?) : AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity, R.style.PayU_Otp_Acs_Cancel_Dialog)
        if (listener != null) {
            message?.let { builder.setMessage(it) }
            positiveButtonText?.let { builder.setPositiveButton(it, listener) }
            negativeButtonText?.let { builder.setNegativeButton(it, listener) }
        }
        return builder
    }

    /**
     * Looks up the host app's own icon through its ApplicationInfo and loads it at the XXXHIGH
     * density bucket; the !! makes a missing drawable throw instead of returning null.
     */
    fun getAppIcon(context: Context): Drawable {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val packageResources = context.packageManager.getResourcesForApplication(info)
        return packageResources.getDrawableForDensity(info.icon, DisplayMetrics.DENSITY_XXXHIGH, null)!!
    }

    /**
     * Sends one device-analytics event built from the transaction, the merchant key and Build
     * fields. A null application makes it a no-op, and any exception while building or logging is
     * printed and swallowed.
     */
    fun sendDeviceAnalytics(merchantKey: String?, application: Application?, txnId: String?) {
        val applicationReference = WeakReference(application)
        application?.let {
            try {
                val deviceInfo = JSONObject().apply {
                    // org.json drops a key whose put value is null, so a null txnId or merchantKey
                    // is left out of the payload rather than sent as null.
                    put("txnid", txnId)
                    put("merchant_key", merchantKey)
                    put("os_version", Build.VERSION.SDK_INT.toString())
                    put("device_manufacturer", Build.MANUFACTURER)
                    put("device_model", Build.MODEL)
                    put("otp_assist_sdk_version", "1.6.6")
                    put("package_name", applicationReference.get()!!.packageName)
                }
                val analytics = AnalyticsFactory(applicationReference.get()!!.applicationContext)
                        .getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS) as PayUDeviceAnalytics
                analytics.log(deviceInfo.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reports true only when the active network carries Wi-Fi, cellular or Ethernet; no active
     * network, or no capabilities for it, gives false.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Application): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 23 added activeNetwork and per-network capabilities; older releases fall back to the
        // NetworkInfo type check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(network) ?: return false
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            val networkInfo = cm.activeNetworkInfo ?: return false
            return when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
    }

    /**
     * Tints only when a colour is given and the button has a background, since backgroundTintList
     * acts on that background drawable.
     */
    fun setButtonTint(button: Button?, resizeButtonColor: Int?) {
        if (resizeButtonColor != null
            && button != null
            && button.background != null) {
            button.backgroundTintList = ColorStateList.valueOf(resizeButtonColor)
        }
    }

    /**
     * Shows the payu_loader animated vector in the image view and starts it; if the drawable can't
     * be created, the view is cleared and nothing animates.
     */
    fun startLoader(ivProgress: AppCompatImageView, context: Context) {
        val wrappedDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.payu_loader)
        ivProgress.setImageDrawable(wrappedDrawable)
        wrappedDrawable?.apply {
            this.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Restart the animation so the loader keeps looping
                    this@apply.start()
                }
            })
            start()
        }

    }

    /**
     * Logcat truncates long entries, so text over 4000 characters is logged in 4000-character
     * slices by recursion: 9000 characters become slices of 4000, 4000 and 1000. Synchronized
     * keeps slices from concurrent calls from interleaving, and the recursive call re-enters the
     * same lock. Nothing is logged unless the PAYU tag is loggable at VERBOSE.
     */
    @Synchronized
    fun logLong(str: String) {
        if (Log.isLoggable("PAYU", Log.VERBOSE)) {
            if (str.length > 4000) {
                Log.v("PAYU", str.substring(0, 4000))
                logLong(str.substring(4000))
            } else {
                Log.v("PAYU", str)
            }
        }
    }
}
