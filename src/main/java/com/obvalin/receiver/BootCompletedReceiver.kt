/*
 * On a boot broadcast, restarts the location update service through AppManager, but only when a
 * stored access token exists and is not blank.
 */
package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

class BootCompletedReceiver : BroadcastReceiver() {
    internal val TAG = BootCompletedReceiver::class.java.name
    override fun onReceive(context: Context, intent: Intent) {
        
        Log.w(TAG, "====starting service...")
        try {
            // A null token makes !! throw, and the catch below swallows it after printing the
            // trace, so nothing is restarted.
            val token = Dependencies.getAccessToken(context)!!
            if (token.trim().isNotEmpty()) {
                Log.w(TAG, "==== service started")
                AppManager.getInstance().restartLocationUpdateService(context)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
}
