/*
 * Runnable that stops the given MediaPlayer and also cancels vibration when a Vibrator was
 * supplied.
 */
package com.obvalin.fcm

import android.media.MediaPlayer
import android.os.Vibrator

internal class MyFirebaseMessagingServiceRingtoneClosure1x1(private val mp: MediaPlayer, private val vibrator: Vibrator?) : Runnable {

    override fun run() {
        mp.stop()
        if (vibrator != null)
            vibrator.cancel()
    }
}
