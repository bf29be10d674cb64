/*
 * Handles CHECK_LOCATION broadcasts that judge how long ago a good fix arrived. It records the
 * result as a GpsState ordinal in the "gps_state" preference, asks the GPS listener to refresh its
 * fetchers and warns the user with a notification. Two clocks are used.
 * GpsDistanceCalculator.lastGoodLocationTime drives the state buckets, and lastLocationTime,
 * stamped by cancelNotification, drives the warning. sendNotification and cancelNotification share
 * one notification id, so one call shows the warning and the other removes it.
 */
package com.obvalin.metering

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.metering.datastructure.GpsState
import com.obvalin.utility.Log
import com.obvalin.utility.Prefs

class MeteringAlarmReceiver : BroadcastReceiver() {
    public override fun onReceive(context: Context, intent: Intent) {
        try {
            if (CHECK_LOCATION == intent.action) {
                // Measured against the last good fix, not against lastLocationTime used just
                // below.
                val timeDiff = System.currentTimeMillis() - GpsDistanceCalculator.lastGoodLocationTime
                // lastLocationTime stays 0 until cancelNotification has run once, so no warning is
                // sent before that.
                if (lastLocationTime > 0) {
                    val currentTime_local = System.currentTimeMillis()
                    val timeDiff_local = currentTime_local - lastLocationTime
                    com.obvalin.utility.Log.i("Time difference", "==$timeDiff_local")
                    // Example: 5 min 10 s since the last cancelNotification gives 310000 ms, which
                    // is at least 300000, so the warning is posted.
                    if (timeDiff_local >= 5 * MINUTE) {
                        sendNotification(context)
                    }
                }
                // At 6 minutes or more the good-fix time is reset to now and persisted, so the
                // next check counts from zero and falls back into ZERO_TWO instead of staying in
                // GREATER_SIX.
                if (timeDiff >= 6 * MINUTE) {
                    Prefs.with(context).save("gps_state", GpsState.GREATER_SIX.ordinal)
                    GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis()
                    GpsDistanceCalculator.saveLastLocationTimeToSP(context, GpsDistanceCalculator.lastGoodLocationTime)
                } else if (timeDiff > 3 * MINUTE + HALF_MINUTE) {
                    if (Prefs.with(context).getInt("gps_state", GpsState.ZERO_TWO.ordinal) != GpsState.TWO_LESS_FOUR.ordinal) {
                        if (GpsDistanceCalculator.gpsLocationUpdate != null) {
                            GpsDistanceCalculator.gpsLocationUpdate?.refreshLocationFetchers(context)
                        }
                    }
                    Prefs.with(context).save("gps_state", GpsState.GREATER_FOUR.ordinal)
                } else if (timeDiff > 2 * MINUTE) {
                    if (GpsDistanceCalculator.gpsLocationUpdate != null) {
                        GpsDistanceCalculator.gpsLocationUpdate?.refreshLocationFetchers(context)
                    }
                    Prefs.with(context).save("gps_state", GpsState.TWO_LESS_FOUR.ordinal)
                } else {
                    Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.ordinal)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {

        private val CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION"
        private val NOTIFICATION_ID = 2
        /**
         * One minute in milliseconds (60000); the thresholds above are multiples of it.
         */
        private val MINUTE = 1000 * 60L
        private val HALF_MINUTE = 1000 * 30L
        private val MAX_TIME_BEFORE_LOCATION_UPDATE = MINUTE * 2
        /**
         * Held only in memory, so it returns to 0 whenever the process restarts, which suppresses
         * warnings until the next cancelNotification.
         */
        private var lastLocationTime: Long = 0

        @JvmStatic
        fun cancelNotification(context: Context?) {
            try {
                lastLocationTime = System.currentTimeMillis()
                // context!! throws on null, but the surrounding catch absorbs it and
                // lastLocationTime has already been updated.
                val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(NOTIFICATION_ID)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        @JvmStatic
        fun sendNotification(context: Context?) {
            context?.run {
                val instance = AppManager.getInstance()
                // The warning is shown only when fleet status is on and the location mode is
                // anything other than FOREGROUND_MODE.
                if (instance.getFleetStatus(this) && instance.getLocationMode(this) != Constants.LocationMode.FOREGROUND_MODE) {
                    val subject = Restring.getString(this, R.string.error_in_fetching_locations_message)
                    val intent = Intent(applicationContext, LauncherActivity::class.java)
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Tapping opens the launcher activity; the PendingIntent is immutable on M and
                    // later, where that flag exists.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
                    val builder = NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_notif)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(subject))
                            .setColor(ContextCompat.getColor(this, R.color.caution_red))
                            .setContentText(subject)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // from Android O a notification needs a channel,
                        // so create one first
                        val channel = NotificationChannel("some_id", "notification", NotificationManager.IMPORTANCE_HIGH)
                        notificationManager?.createNotificationChannel(channel)
                        builder.setChannelId("some_id")
                    } else {
                        val contentTitle = Restring.getString(this, R.string.app_name)
                        builder.setContentTitle(contentTitle)
                    }
                    builder.setContentIntent(pendingIntent)
                    val notification = builder.build()
                    // Assigning flags replaces any set by the builder with ONGOING_EVENT, so the
                    // user cannot swipe the warning away and only cancelNotification removes it.
                    notification.flags = Notification.FLAG_ONGOING_EVENT
                    // The fixed id makes repeated warnings replace one another instead of
                    // stacking.
                    notificationManager?.notify(NOTIFICATION_ID, notification)
                }
            }
        }
    }
}
