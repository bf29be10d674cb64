/*
 * Runnable that reports the notification's flag to the activity as a task status change with a
 * null second argument. The activity must be non-null and implement
 * TaskNotificationDialog.Listener, or the cast throws.
 */
package com.obvalin.fcm

import android.app.Activity
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.AppNotification

internal class MyFirebaseMessagingServiceSendNotificationClosure(private val activity: Activity?, private val appNotification: AppNotification): Runnable {
    override fun run() {
        (activity as TaskNotificationDialog.Listener).onTaskStatusChanged(
            appNotification.flag,
            null
        )
    }
}
