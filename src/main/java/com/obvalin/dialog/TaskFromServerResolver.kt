/*
 * Turns a task-list response into navigation: only the first task is checked, and nothing happens
 * unless it is in progress. The first constructor activity stores the task, launches TaxiActivity
 * and is closed with its affinity. The context, loader flag and error flag go to the base
 * resolver.
 */
package com.obvalin.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.obvalin.R
import com.obvalin.activities.TaxiActivity
import com.obvalin.database.RealmOperations
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Parses the response into tasks. If the first task is in progress, it is stored locally and
 * opened in `TaxiActivity` on top, finishing the current activity stack.
 */
class TaskFromServerResolver(private val activity: Activity, context: Activity, showLoader: Boolean?, showError: Boolean?) : ResponseResolver<CommonResponse>(context, showLoader, showError) {

    override fun success(commonResponse: CommonResponse) {
        val tasks = commonResponse.toResponseModel(Array<Task>::class.java) as Array<Task>
        if (tasks.isNotEmpty()) {
            // Later tasks are never examined; an empty array, or a first task that is not in
            // progress, leaves the screen as it is.
            if (tasks[0].isInProgress) {
                RealmOperations.updateTaskIfExist(activity, tasks[0])
                val taskBundle = Bundle()
                // The task is stored as a parcelable under the Task class's full name.
                taskBundle.putParcelable(Task::class.java.name, tasks[0])
                val intent = Intent(activity, TaxiActivity::class.java)
                intent.putExtras(taskBundle)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
                // Closes this activity and those below it with the same affinity, so back
                // navigation from TaxiActivity does not return to them.
                ActivityCompat.finishAffinity(activity)
                // Called right after the launch so the slide animation applies to this transition.
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        }
    }

    // Failures are ignored.
    override fun failure(error: APIError<*>) {}
}
