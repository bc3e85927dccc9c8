/*
 * Runs a foreground service that, when started with the start action, shows a low-importance
 * notification and schedules a repeating timer task polling transaction status. onCreate creates
 * the notification channel before onStartCommand can post to it, and buildNotification must use
 * the same channel id. The Timer is stored in SecureTxnStatusManager, so code outside the service
 * can reach it. The stop action removes the notification and stops the service.
 */
package com.payu.otpassist

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.payu.otpassist.apis.HashPollingTask
import com.payu.otpassist.apis.SecureTxnStatusManager
import com.payu.otpassist.utils.Constants
import java.util.Timer

/**
 * A foreground service that checks transaction status via API.
 */
class CheckTxnStatusForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; the id here must match the one given to
        // NotificationCompat.Builder, or the notification has no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "CheckTxnStatusChannel",
                "Transaction Status Check",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Checking transaction status"
                setShowBadge(false)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        when (intent?.action) {
            "com.payu.otpassist.START_API_CALL" -> {
                // If the service cannot become foreground, polling is still scheduled and the
                // service then stops itself; the Timer lives on in SecureTxnStatusManager, not in
                // the service.
                val foregroundStarted = startForegroundSafely()

                if (foregroundStarted) {
                    try {
                        // Poll the transaction status every 10 seconds
                        val timer = Timer()
                        SecureTxnStatusManager.pollingTimer = timer
                        // The first poll runs after a 10000 ms delay and then every 10000 ms, so a
                        // start at t=0 polls at 10 s, 20 s, 30 s and so on.
                        timer.schedule(HashPollingTask(), Constants.CHECK_STATUS_TIME_INTERVAL, Constants.CHECK_STATUS_TIME_INTERVAL)
                    } catch (e: Exception) {
                        Log.e("chekTxnApi", "Error calling API: ${e.message}")
                    }
                } else {
                    try {
                        val timer = Timer()
                        SecureTxnStatusManager.pollingTimer = timer
                        timer.schedule(HashPollingTask(), Constants.CHECK_STATUS_TIME_INTERVAL, Constants.CHECK_STATUS_TIME_INTERVAL)
                    } catch (e: Exception) {
                        Log.e("chekTxnApi", "Error calling API: ${e.message}")
                    }
                    stopSelf()
                }
            }

            "com.payu.otpassist.STOP_SERVICE" -> {
                stopForeground(true)
                stopSelf()
            }
        }

        // If the process is killed, the system does not recreate the service until another start
        // intent arrives.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun startForegroundSafely(): Boolean {
        // From Android 12, starting a foreground service while the app is in the background can
        // throw; that exception is caught and reported as false. Below 12 the call has no guard
        // and always reports true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Every path uses notification id 1, so repeated starts update one
                    // notification instead of adding more.
                    startForeground(1, buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(1, buildNotification())
                }
                true
            } catch (e: Exception) {
                Log.w("CheckTxnService", "Cannot start foreground (background restriction): ${e.message}")
                false
            }
        } else {
            startForeground(1, buildNotification())
            true
        }
    }


    fun buildNotification(): Notification {
        // Tapping the notification opens the OTP activity; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31, and FLAG_UPDATE_CURRENT refreshes the extras of a matching
        // existing intent.
        val intent = Intent(this, PayUOtpAssistActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "CheckTxnStatusChannel")
            .setContentTitle(getString(R.string.payu_processing_your_payment))
            .setContentText(getString(R.string.payu_please_wait))
            .setSmallIcon(R.drawable.payu_otp_pay_u_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
