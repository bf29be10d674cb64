/*
 * Handles the reply to changing the next task's status. Success, and any failure for which the
 * activity says caching is required, both go to afterTaskStatusChanged with the intended status
 * and the task. Other failures write the next task to Realm if it is stored there, then let the
 * activity check its next option.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.database.RealmOperations
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class TaskDetailsActivityChangeTaskStatusClosure3 internal constructor(
    private val activity: TaskDetailsActivity,
    private val intendedStatus: Int, private val nextTask: Task,
    context: Activity,
    showLoader: Boolean?
) :
    ResponseResolver<CommonResponse>(context, showLoader) {
    override fun success(commonResponse: CommonResponse) {
        activity.afterTaskStatusChanged(intendedStatus, nextTask)
    }

    public override fun failure(error: APIError<*>?) {
        // A cacheable failure is treated like a success, so the flow continues as if the status
        // change went through.
        if (activity.isTaskCachingRequired(intendedStatus, nextTask)) {
            activity.afterTaskStatusChanged(intendedStatus, nextTask)
        } else {
            RealmOperations.updateTaskIfExist(activity, nextTask)
            activity.checkNextOption(nextTask)
        }
    }
}
