/*
 * Reacts to activity-transition broadcasts while the user is logged in. When the newest transition
 * is entering STILL, it records the still status and schedules a StillEnterWorker to stop tracking
 * after a delay. Any other newest transition cancels that pending work, clears the still flag and
 * writes back the fleet status read from AppManager. One unique work key ties the scheduling and
 * the cancellation together.
 */
package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

import java.util.concurrent.TimeUnit

class UserActivityRecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            Log.e(TAG, "onReceive:: Activity Recognition")
            // Nothing happens unless the user is logged in and the result holds at least one
            // transition event.
            if (AppManager.getInstance().isLoggedIn(context) && result != null && result.transitionEvents != null && result.transitionEvents.size > 0) {
                val stringBuilder = StringBuilder()
                for (event in result.transitionEvents) {
                    stringBuilder.append(getEventName(event))
                    stringBuilder.append(if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) "-Enter," else "-Exit,")
                }

                // Only the newest event decides. For example, Walking-Exit then Still-Enter
                // schedules the stop, while Still-Enter then Still-Exit cancels it.
                val event = result.transitionEvents[result.transitionEvents.size - 1]
                if (event.activityType == DetectedActivity.STILL && event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                    scheduleWorkerToStopTracking()
                    Dependencies.saveActivityStillStatus(context, true)
                } else {
                    Log.e(TAG, "onReceive:: Cancel Unique Work")
                    // Cancels by the same UNIQUE_KEY used when scheduling, so leaving STILL within
                    // the delay keeps tracking running.
                    WorkManager.getInstance().cancelUniqueWork(UNIQUE_KEY)
                    Dependencies.saveActivityStillStatus(context, false)
                    AppManager.getInstance().setFleetStatus(context, AppManager.getInstance().getFleetStatus(context))
                }
            }
        }
    }

    private fun scheduleWorkerToStopTracking() {
        Log.e(TAG, "Schedule Worker to stop Tracking")
        val workRequest = OneTimeWorkRequest.Builder(StillEnterWorker::class.java)
            .setInitialDelay(INITIAL_DELAY.toLong(), TimeUnit.MINUTES)
            .build()
        // KEEP leaves an already pending request in place, so repeated Still-Enter events do not
        // restart the five-minute countdown.
        WorkManager.getInstance().enqueueUniqueWork(
            UNIQUE_KEY,
            ExistingWorkPolicy.KEEP,
            workRequest
        )
    }

    private fun getEventName(event: ActivityTransitionEvent): String {
        return when (event.activityType) {
            DetectedActivity.IN_VEHICLE -> "Vehicle"
            DetectedActivity.ON_BICYCLE -> "Cycle"
            DetectedActivity.ON_FOOT -> "Foot"
            DetectedActivity.STILL -> "Still"
            DetectedActivity.WALKING -> "Walking"
            DetectedActivity.RUNNING -> "Running"
            else -> "Unknown"
        }
    }

    companion object {
        private const val TAG = "UserActivityRecognitionReceiver"
        /**
         * Shared by scheduling and cancellation to address the single pending stop request.
         */
        const val UNIQUE_KEY = "709"
        /**
         * Delay in minutes before StillEnterWorker runs.
         */
        private const val INITIAL_DELAY = 5
    }
}
