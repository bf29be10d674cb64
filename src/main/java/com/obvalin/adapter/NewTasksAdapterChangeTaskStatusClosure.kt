/*
 * Handles the server's reply to a request that changes a new task's status for NewTasksAdapter. On
 * success it reloads the task list through the adapter's activity, which must be a NewTaskActivity
 * or the cast fails. A deleted-task reply also dismisses the progress dialog and shows the server
 * message as an error snackbar.
 */
package com.obvalin.adapter

import android.app.Activity
import com.obvalin.activities.NewTaskActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.NewTask
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.concurrent.atomic.AtomicReference

class NewTasksAdapterChangeTaskStatusClosure internal constructor(private val adapter: NewTasksAdapter, private val task: NewTask, private val intendedStatus: Int, private val showLoader: AtomicReference<Boolean?>, activity: Activity, retryEnabled: Boolean?, logout: Boolean?) : ResponseResolver<CommonResponse>(activity, retryEnabled, logout) {
    override fun success(commonResponse: CommonResponse) {
        val code = Codes.StatusCode[commonResponse.status]
        // A deleted task still counts as a successful call: the dialog closes and the list reloads
        // before the message appears.
        if (code == Codes.StatusCode.TASK_DELETED) {
            ProgressDialog.dismiss()
            (adapter.activity as NewTaskActivity).refreshTaskList(task.parentJobID, task.just_now, 100, false)
            Utils.snackBar(adapter.activity, commonResponse.message, Codes.SnackBarType.ERROR)
        } else {
            // True only when accepting a taxi task while the adapter holds exactly two tasks;
            // accepting with three tasks, or accepting a non-taxi task, gives false.
            val performRefreshIfOpeningCheckAssign = run {
                if (intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                    if (adapter.tasksList.size == 2)
                        if (task.isTaxiTask) {
                            true
                        } else false
                    else false
                } else false
            }
            (adapter.activity as NewTaskActivity).refreshTaskList(task.parentJobID, task.just_now, 100, performRefreshIfOpeningCheckAssign)
        }
    }

    /**
     * Failures are only logged, so no dialog is dismissed and no refresh happens here.
     */
    override fun failure(error: APIError<*>) {
        Log.e("FAILURE", error.statusCode.toString() + "\t" + error.message)
    }
}
