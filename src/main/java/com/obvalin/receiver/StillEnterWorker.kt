/*
 * Runs as the delayed work that UserActivityRecognitionReceiver schedules when the device goes
 * still; it stops the fleet tracker and always reports success.
 */
package com.obvalin.receiver

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.obvalin.appdata.AppManager

class StillEnterWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        AppManager.getInstance().stopFleetTracker(context)
        return Result.success()
    }
}
