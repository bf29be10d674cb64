package com.obvalin.activities

import android.app.Activity
import com.obvalin.appdata.Codes
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Handles the reply to accepting or declining a freelance task: the task at the given list
 * position is taken off the open list and the server's message is shown.
 */
class ChangeJobStatusCallback internal constructor(
    private val activity: FreeLancerTaskActivity,
    private val position: Int,
    context: Activity,
    showLoader: Boolean?,
    showError: Boolean?
) : ResponseResolver<CommonResponse>(context, showLoader, showError) {
    override fun success(commonResponse: CommonResponse) {
        activity.allAvailableTaskList.removeAt(position)
        activity.updateList(activity.allAvailableTaskList)
        Utils.snackBar(activity, commonResponse.message, Codes.SnackBarType.SUCCESS)
    }

    override fun failure(error: APIError<*>) {
        Log.e("FAILURE", error.statusCode.toString() + "\t" + error.message)
    }
}
