/*
 * Handles the reply to a job status update. On success the selected status is written into the
 * current task as a string, the shouldAPiHit flag is set and the task is published to the app
 * manager. The screen is then left when opened from history, or when the task is completed or
 * unassigned; otherwise it re-renders. Failure only shows the error message.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.appdata.Constants
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class TaskDetailsActivityApiUpdateJobStatusClosure internal constructor(private val activity: TaskDetailsActivity, private val selectedTaskStatus: Int, context: Activity, showLoader: Boolean?) : ResponseResolver<CommonResponse>(context, showLoader) {
    override fun success(commonResponse: CommonResponse) {
        // Status is stored as its decimal string, e.g. 4 becomes "4".
        activity.currentTask!!.setJob_status("" + selectedTaskStatus)
        activity.shouldAPiHit = true
        activity.appManager.currentTask = activity.currentTask
        if (activity.isFromHistory) {
            activity.performBackAction(true, commonResponse.message, true)
        } else {
            // Completed or unassigned tasks are flagged as deleted before leaving the screen; any
            // other status stays and re-renders.
            if (activity.currentTask!!.isCompleted || activity.currentTask!!.taskStatus == Constants.TaskStatus.UNASSIGNED) {
                activity.taskDeleted = true
                activity.performBackAction(true, commonResponse.message, true)
            } else {
                activity.render()
            }
        }
    }

    override fun failure(error: APIError<*>) {
        Utils.snackBar(activity, error.getMessage())
    }
}
