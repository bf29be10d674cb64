/*
 * Handles taps on task notifications, using the job id of the AppNotification parcelled under this
 * receiver's class name. An accept, decline, acknowledge or ok action cancels the notification and
 * sends the matching job status to the server asynchronously. Any other tap dismisses the
 * notification, closes system dialogs and opens HomeActivity in a new task. onReceive stores the
 * context and notification in fields before changeTaskStatus reads them.
 */
package com.obvalin.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import com.obvalin.HomeActivity
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError

class NotificationReceiver : BroadcastReceiver() {

    /**
     * Set on each onReceive so that changeTaskStatus can use them; both stay null until the first
     * broadcast.
     */
    private var context: Context? = null
    private var appNotification: AppNotification? = null

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // Without the parcelable extra, the broadcast is ignored entirely.
        if (intent.extras != null && intent.extras!!.getParcelable<Parcelable>(NotificationReceiver::class.java.name) != null) {
            appNotification = intent.extras!!.getParcelable(NotificationReceiver::class.java.name)
            if (intent.action != null) {
                // Each handled action returns, so only an absent or unrecognised action reaches
                // the open-home path below.
                when (intent.action) {
                    "accept" -> {
                        changeTaskStatus(appNotification!!.job_id, TaskStatus.ACCEPTED.value)
                        return
                    }
                    "decline" -> {
                        changeTaskStatus(appNotification!!.job_id, TaskStatus.DECLINED.value)
                        return
                    }
                    "acknowledge" -> {
                        changeTaskStatus(appNotification!!.job_id, TaskStatus.ACKNOWLEDGED.value)
                        return
                    }
                    "ok" -> {
                        changeTaskStatus(appNotification!!.job_id, TaskStatus.OK.value)
                        return
                    }
                }
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(appNotification!!.job_id)
            context.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
            val homeIntent = Intent(context, HomeActivity::class.java)
            // Needed because the activity is started from a receiver context rather than an
            // activity.
            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(homeIntent)
        }
    }

    private fun changeTaskStatus(jobId: Int, intendedStatus: Int) {
        Log.e("changeTaskStatus: ", "" + intendedStatus.toString())
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels by the stored notification's job_id, which equals jobId in every call made here.
        notificationManager.cancel(appNotification!!.job_id)
        // Sends reason as null and version as v2, alongside the token, status, job id and the
        // location taken from LocationUtils.
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(context)).add("job_status", intendedStatus).add("job_id", jobId).add("reason", null).add("lat", LocationUtils.getLATITUDE(context)).add("version", "v2").add("lng", LocationUtils.getLONGITUDE(context)).build()
        RestClient.getApiInterface(context).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(null, false, false) {
            override fun success(responseBody: CommonResponse) {}
            // Success is ignored; a failure only shows its message as a toast, with no retry.
            override fun failure(error: APIError<*>) {
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
