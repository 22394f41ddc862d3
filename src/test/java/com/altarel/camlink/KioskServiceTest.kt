/*
 * Checks that launching the app asks for KioskService, and that the service, once run, goes to the
 * foreground with the notification it built. Robolectric only records the start request. The test
 * therefore builds the service from that intent and calls onStartCommand itself before reading the
 * shadows.
 */
package com.altarel.camlink

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskServiceTest {

    @Test
    fun launchingTheAppStartsKioskServiceInTheForegroundWithItsOngoingNotification() {
        val app = RuntimeEnvironment.getApplication()
        launchApp()
        // Takes the first start request recorded during launch.
        val started = shadowOf(app).nextStartedService
        assertEquals(KioskService::class.java.name, started.component!!.className)

        val service = Robolectric.buildService(KioskService::class.java, started).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
        assertFalse(shadowOf(service).isForegroundStopped)
        val notification = shadowOf(service).lastForegroundNotification
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        // Ties the foreground notification to the one the manager holds under the same ID, so both
        // calls used one ID.
        assertEquals(notification, shadowOf(manager).getNotification(shadowOf(service).lastForegroundNotificationId))
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).contentTitle)
        assertEquals(R.drawable.ic_launcher_camlink, notification.smallIcon.resId)
        // setOngoing(true) shows up as this flag.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
