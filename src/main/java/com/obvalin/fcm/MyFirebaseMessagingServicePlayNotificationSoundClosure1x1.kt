/*
 * Runnable that stops the notification sound through
 * MyFirebaseMessagingService.cancelNotificationSound.
 */
package com.obvalin.fcm

internal object MyFirebaseMessagingServicePlayNotificationSoundClosure1x1 : Runnable {
    override fun run() {
        MyFirebaseMessagingService.cancelNotificationSound()
    }
}
