/*
 * Keeps the app in the foreground, behind an ongoing low-importance notification, for as long as
 * the service lives. Callers use start, and the system then runs onStartCommand. It creates the
 * channel, builds the notification on that channel and calls startForeground, in that order
 * because from API 26 a notification on a missing channel is not shown. Binding is not offered.
 */
package com.altarel.camlink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Serviço em primeiro plano que mantém a app a correr enquanto o link está aberto.
 *
 * Its ongoing notification opens MainActivity when tapped.
 */
class KioskService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 and the same target intent are used on every start, so repeated starts
        // get a matching PendingIntent rather than new ones.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_camlink)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // After startForegroundService, the service must call this soon or the system stops the
        // app, and the ID must not be 0.
        startForeground(NOTIFICATION_ID, notification)
        // The system brings the service back if it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "camlink_kiosk"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, KioskService::class.java))
        }
    }
}
