/*
 * Thin static wrappers around platform calls that need API level 26, so callers must check the SDK
 * version before calling any of them. @JvmStatic lets Java code call them directly on
 * Api26Helpers. The channel creator and the channel lookup share one fixed id.
 */
package com.github.kr328.clash

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.RectF

object Api26Helpers {
    @JvmStatic
    fun newAvailabilityChannel(name: String): NotificationChannel {
        // The id must match the one read in getAvailabilityChannel, or the lookup will not find
        // this channel.
        return NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH)
    }

    @JvmStatic
    fun clipOutRect(canvas: Canvas, rectF: RectF) {
        canvas.clipOutRect(rectF)
    }

    @JvmStatic
    fun registerReceiver(context: Context, broadcastReceiver: BroadcastReceiver?, intentFilter: IntentFilter, permission: String?, flags: Int): Intent? {
        // The null scheduler argument makes the receiver run on the main thread.
        return context.registerReceiver(broadcastReceiver, intentFilter, permission, null, flags)
    }

    @JvmStatic
    fun getAvailabilityChannel(notificationManager: NotificationManager): NotificationChannel? {
        // Returns null until a channel with this id has been created on the manager.
        return notificationManager.getNotificationChannel("com.google.android.gms.availability")
    }

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        configuration.colorMode = colorMode
    }
}
