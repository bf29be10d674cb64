/*
 * Fetches the Firebase Messaging token and hands it to a single stored callback, racing the
 * request against a 20-second timeout posted on a Handler. Whichever path runs first takes
 * fcmTokenCallback and sets it to null, so the other path finds nothing to call. A failed token
 * request never calls the callback itself and leaves the failure to the timeout.
 */
package com.obvalin.fcm

import android.content.Context
import android.os.Handler
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils

object MyFirebaseInstanceId {

    internal var fcmTokenCallback: FCMTokenInterface? = null
    private val handlerOs = Handler()
    /**
     * Milliseconds, so 20000 gives 20 seconds.
     */
    private const val FCM_CALL_TIMEOUT = 20000

    /**
     * When the device is offline, nothing is stored or started, and the callback is never called.
     */
    fun setCallback(callback: FCMTokenInterface, context: Context) {
        if (NetworkUtils.isDeviceOnline(context)) {
            FirebaseApp.initializeApp(context)
            fcmTokenCallback = callback
            startHandler()
            checkFCMToken(context)
        }
    }

    // Reports a failure if no token has arrived within the timeout
    private fun startHandler() {
        handlerOs.postDelayed(
            {
                val callback = fcmTokenCallback
                // Clearing the field before onFailure means a token that arrives later is saved
                // but not delivered.
                fcmTokenCallback = null
                callback?.onFailure()
            },
            FCM_CALL_TIMEOUT.toLong()
        )
    }

    internal fun clearHandler() {
        handlerOs.removeCallbacksAndMessages(null)
    }

    private fun checkFCMToken(context: Context?) {
        val firebaseMessaging = FirebaseMessaging.getInstance()

        firebaseMessaging.token.addOnCompleteListener { task ->
            val token =
                if (!task.isSuccessful) {
                    Log.e(
                        "getInstanceId failed",
                        if (task.exception != null) task.exception.toString() else task.toString()
                    )
                    // No callback here, so the pending timeout reports this failure.
                    return@addOnCompleteListener
                } else if (task.result != null)
                    task.result
                else ""
            Log.e("Device Token>>>>>>>>>>>>  ", token)
            if (context != null)
                Dependencies.saveDeviceToken(context, token)
            fcmTokenCallback?.let {
                it.onTokenReceived(token)
                fcmTokenCallback = null
                // Removes the pending timeout so onFailure cannot follow onTokenReceived.
                clearHandler()
            }
        }
    }

}
