/*
 * Fills FreeLancerTaskActivity's open-task list from the chosen day's reply and redraws it through
 * updateList. Success and failure both first stop the refresh spinners when the call ran without a
 * progress dialog.
 */
package com.obvalin.activities

import android.app.Activity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvalin.R
import com.obvalin.model.FreeLancerTaskModel.FreelancerTask
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Takes the open freelance tasks of the chosen day into FreeLancerTaskActivity. A pull to
 * refresh (no progress dialog) stops both refresh spinners when the reply arrives.
 */
class FreelanceTaskForDateCallback internal constructor(
    private val activity: FreeLancerTaskActivity,
    private val progress: Boolean,
    context: Activity,
    showLoader: Boolean?,
    showError: Boolean?
) : ResponseResolver<CommonResponse>(context, showLoader, showError) {
    override fun success(commonResponse: CommonResponse) {
        stopRefreshing()
        // A reply without tasks becomes an empty list, so updateList still runs and the earlier
        // day's tasks are cleared.
        val tasks = commonResponse.toResponseModel(Array<FreelancerTask>::class.java)
        // The copy into an ArrayList keeps the list resizable, which ChangeJobStatusCallback needs
        // when it removes an answered task.
        activity.allAvailableTaskList = if (tasks == null) ArrayList() else ArrayList(tasks.asList())
        activity.updateList(activity.allAvailableTaskList)
    }

    override fun failure(error: APIError<*>) {
        stopRefreshing()
    }

    private fun stopRefreshing() {
        // False means a pull to refresh started the call; both layouts are reset, so whichever one
        // was pulled stops.
        if (!progress) {
            activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_freelance).isRefreshing = false
            activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNoTask).isRefreshing = false
        }
    }
}
