/*
 * Broadcast receiver that stops the notification sound for any broadcast it receives, without
 * reading the context or the intent.
 */
package com.obvalin.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OnNotificationCancelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        MyFirebaseMessagingService.cancelNotificationSound()
    }
}
