/*
 * Keeps metering alive as a foreground service. onCreate shows the ongoing notification,
 * onStartCommand starts the distance calculator and arms two repeating wake-up alarms, and
 * onDestroy cancels those alarms and has the calculator save its state. The alarms can be found
 * again in onDestroy because alarmIntent builds an equal PendingIntent from the same action and
 * receiver.
 */
package com.obvalin.metering

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring

/**
 * The foreground service that Meter starts while the agent is tracked: it runs the distance
 * calculator on the background fixes and keeps two alarms going, CHECK_LOCATION (every minute,
 * to MeteringAlarmReceiver, which notices fixes that stopped coming) and UPLOAD_PATH (at the
 * location mode's update frequency, to PathUploadReceiver, which sends the stored path).
 */
class MeteringService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // This runs at once in onCreate, because a service started as foreground must post its
        // notification quickly or the system stops it.
        startForeground(Codes.NotificationType.METERING_NOTIFICATION, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        gpsInstance(this).start()
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The frequency is in seconds: 30 becomes 30 000 ms, so the first upload fires 30 s after
        // this call.
        val uploadInterval = AppManager.getInstance().getLocationMode(this).locationUpdateFrequency * 1000L
        // Repeated start commands replace these alarms rather than adding more, because each
        // PendingIntent matches the one already set.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MINUTE,
                MINUTE, alarmIntent(CHECK_LOCATION, MeteringAlarmReceiver::class.java))
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + uploadInterval,
                uploadInterval, alarmIntent(UPLOAD_PATH, PathUploadReceiver::class.java))
        // If the system kills the process, it recreates the service and calls this again with a
        // null intent, which is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent(CHECK_LOCATION, MeteringAlarmReceiver::class.java))
        alarmManager.cancel(alarmIntent(UPLOAD_PATH, PathUploadReceiver::class.java))
        gpsInstance(this).saveState()
        super.onDestroy()
    }

    /**
     * Request code 0 is shared by both alarms; the action and receiver class keep the two
     * PendingIntents apart, and FLAG_UPDATE_CURRENT reuses an existing one.
     */
    private fun alarmIntent(action: String, receiver: Class<*>): PendingIntent =
            PendingIntent.getBroadcast(this, 0, Intent(this, receiver).setAction(action),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentTitle(Restring.getString(this, R.string.app_name))
                .setContentText(Restring.getString(this, R.string.on_duty))
                .setOngoing(true)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        // Channels exist only from Android 8, and below it the builder ignores CHANNEL_ID. Low
        // importance keeps the ongoing notice silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, Restring.getString(this, R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        return builder.build()
    }

    companion object {
        private const val CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION"
        private const val UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH"
        private const val CHANNEL_ID = "metering"
        /**
         * 60 000 ms, the period of the location check.
         */
        private const val MINUTE = 60 * 1000L

        /** The distance calculator the service runs */
        @JvmStatic
        fun gpsInstance(context: Context): GpsDistanceCalculator = GpsDistanceCalculator.getInstance(context)
    }
}
