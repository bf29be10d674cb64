/*
 * Handles the reply to a task status change request. Both paths first clear the activity's
 * in-progress flag. Success branches on the response status: pick-up-incomplete shows a dialog
 * offering to open the pickup task by its job ID; task-deleted shows the error, marks the task
 * deleted and leaves the screen; any other status applies the intended status to the current task
 * and, for accept or decline, to every parent task in Realm. It then either starts an on-demand
 * task straight away through another status change or calls updateTask. Failure re-renders and,
 * only for network errors where caching is required, applies the status locally through
 * updateTask.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * Handles the response of a task status change request.
 */
class TaskDetailsActivityChangeTaskStatusClosure internal constructor(
    val activity: TaskDetailsActivity,
    val intendedStatus: Int,
    val isPositive: Boolean,
    context: Activity
) :
    ResponseResolver<CommonResponse>(context) {
    override fun success(commonResponse: CommonResponse) {
        // Cleared first in both success and failure, so the flag never stays set after a reply
        // reaches this handler.
        activity.isStatusChangeInProgress = false
        // A pick-up-incomplete status means the pickup must be finished first; the reply carries
        // the job ID that the positive button opens.
        if (Codes.StatusCode[commonResponse.getStatus()] === Codes.StatusCode.PICK_UP_INCOMPLETE) {
            val jobId= commonResponse.toResponseModel(UniversalPojo::class.java).getJobId()
            // With no job ID, no dialog is shown and nothing else happens on this branch.
            if (jobId != null) {
                val msg = Restring.getString(activity, R.string.pickup_not_completed) + " " + Restring.getString(activity, R.string.first_text)
                OptionsDialog.Builder(activity)
                    .message(msg)
                    .positiveButton(R.string.go_to_pickup_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            activity.getTaskById(jobId)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            // Cancel hides the loader and resets the sliders.
                            activity.showLoading(false)
                            activity.resetSliders()
                        }
                    })
                    .build()
                    .show()
            }
        } else if (Codes.StatusCode[commonResponse.getStatus()] === Codes.StatusCode.TASK_DELETED) {
            Utils.snackBar(activity, commonResponse.getMessage(), Codes.SnackBarType.ERROR)
            activity.taskDeleted = true
            activity.performBackAction(true)
        } else {
            // Earnings are parsed only for a successful completion; other statuses leave
            // jobEarningsReport as it was.
            if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                activity.jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport::class.java)
            }
            if (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.DECLINED.value) {
                //For making all related tasks status of same.
                for (task in activity.parentTasksList!!) {
                    task.setJob_status("" + intendedStatus)
                    RealmOperations.updateTaskIfExist(activity, task)
                }
            }
            // Only a list of exactly two related tasks marks the related task for reload.
            if (activity.parentTasksList != null && activity.parentTasksList!!.size == 2) {
                activity.reloadRelatedTask = true
            }
            // Set on every normal reply, before either the auto-start or updateTask.
            activity.currentTask!!.setJob_status("" + intendedStatus)
            if (activity.fleetInfo != null)
                // All five conditions must hold, e.g. an on-demand fleet with a non-taxi task
                // whose next status is start, no before-start step and no task in progress sends
                // the start request and skips updateTask.
                if (activity.fleetInfo!!.isOnDemand &&
                    !activity.currentTask!!.isTaxiTask &&//Direct we have to start task.
                    !activity.isBeforeStartEnable(activity.currentTask) &&
                    !activity.isAnyTaskInProgress &&
                    activity.currentTask!!.isNextStatusIsStart //Only work when not taxi task.
                ) { //If any task is already has been started then not applied for this functionality.
                    activity.performChangeTaskStatus(true, "", false)
                    return
                }
            // Also reached when fleetInfo is null, since the inner check sits inside the null
            // test.
            activity.updateTask(intendedStatus, isPositive)
        }
    }

    public override fun failure(error: APIError<*>) {
        activity.isStatusChangeInProgress = false
        // Re-render is posted to the UI thread on every failure.
        activity.runOnUiThread { activity.render() }
        if (Codes.StatusCode[error.getStatusCode()] === Codes.StatusCode.NETWORK_ERROR) {
            // Only a network error can fall back to updateTask, and only when caching is required;
            // every other failure just shows the message.
            if (activity.appManager.isCachingRequiredForTask(activity)) {
                activity.runOnUiThread { activity.updateTask(intendedStatus, isPositive) }
            } else {
                Utils.snackBar(activity, error.getMessage(), Codes.SnackBarType.ERROR)
            }
        } else {
            Utils.snackBar(activity, error.getMessage(), Codes.SnackBarType.ERROR)
        }
    }
}
