package com.obvalin.fcm

/**
 * Hears MyFirebaseInstanceId: the device token once Firebase gives it, or that none came in time.
 */
interface FCMTokenInterface {
    fun onTokenReceived(token: String)

    fun onFailure()
}
