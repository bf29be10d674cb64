/*
 * Handles the reply for one pending task sent during sync, and counts that task toward the shared
 * total whatever the outcome. On success it updates the task's custom field status, deletes the
 * task from Realm by the returned job id, records the id in jobIdList and updates progress.
 * Failure only counts the hit and updates progress. Both paths call sendCustomField once hitsCount
 * reaches size[0], so the next stage starts even when some tasks fail.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.appdata.Codes
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class RealmOperationsSyncPendingTaskClosure(
    private val activity: Activity,
    private val task: Task,
    private val jobIdList: ArrayList<String>,
    private val hitsCount: IntArray,
    private val size: IntArray,
    private val isPositive: Boolean,
    private val reason: String?,
    activity1: Activity?
) :
    ResponseResolver<CommonResponse>(activity1) {
    override fun success(commonResponse: CommonResponse) {
        // counted stops a task being counted twice: if an exception is thrown after the increment,
        // failure is not called.
        var counted = false
        try {
            RealmOperations.updateCustomFieldStatus(activity, task)
            val universalPojo = commonResponse.toResponseModel(UniversalPojo::class.java)
            RealmOperations.deleteTaskFromRealm(activity, universalPojo.getJobId())
            // A null job id throws here, before the increment, so the catch block sends this task
            // through failure instead.
            jobIdList.add(universalPojo.getJobId()!!)
            hitsCount[0]++
            counted = true
            // Example: a hitsCount of 4 against totalHitCounts 8 sets the dialog to 50 percent.
            RealmOperations.dataSyncingDialog!!.setProgress((hitsCount[0].toDouble() / RealmOperations.totalHitCounts * 100).toInt())
            if (Codes.StatusCode.get(commonResponse.status) == Codes.StatusCode.TASK_DELETED) {
                Utils.snackBar(activity, commonResponse.message, Codes.SnackBarType.ERROR)
            }
            if (hitsCount[0] >= size[0]) {
                RealmOperations.sendCustomField(activity, isPositive, reason)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // failure(null) supplies the count and the stage check that the exception skipped.
            if (!counted) failure(null)
        }
    }

    override fun failure(error: APIError<*>?) {
        hitsCount[0]++
        RealmOperations.dataSyncingDialog!!.setProgress((hitsCount[0].toDouble() / RealmOperations.totalHitCounts * 100).toInt())
        if (hitsCount[0] >= size[0]) {
            RealmOperations.sendCustomField(activity, isPositive, reason)
        }
    }

}
