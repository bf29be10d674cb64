/*
 * Applies a month's per-day task counts to the wallet calendar. The reply is parsed into an array
 * of DateTasks, which is handed out in order to the non-extra entries of dateInfoList. The loader
 * then hides and the calendar adapter redraws. On failure it logs the error, hides the loader and
 * calls manageCalenderVisibility(true).
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.model.DateTasks
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log

class AgentWalletActivityFetchTasksCountForClosure(private val agentWalletActivity: AgentWalletActivity, private val requestMonth: Int, private val requestYear: Int, activity: Activity, showLoader: Boolean?, showError: Boolean?)
    : ResponseResolver<CommonResponse>(activity, showLoader, showError) {

    override fun success(commonResponse: CommonResponse) {
        // Ignore the response if the user has moved to another month meanwhile
        if (agentWalletActivity.month == requestMonth && agentWalletActivity.year == requestYear) {
            val dateTasksArray = commonResponse.toResponseModel(Array<DateTasks>::class.java) as Array<DateTasks?>
            // i advances only on non-extra days, so the array's order must match the month's real
            // days, skipping the padding entries.
            var i = 0
            for (dateInfo in agentWalletActivity.dateInfoList!!) {
                if (!dateInfo.isExtra) {
                    dateInfo.dateTasks = dateTasksArray[i++]
                }
            }
            agentWalletActivity.pbLoadingCalendar.visibility = View.GONE
            agentWalletActivity.calendarAdapter!!.notifyDataSetChanged()
        }
    }

    public override fun failure(error: APIError<*>) {
        Log.e(agentWalletActivity.TAG, "viewTasksForMonth -> error: " + error.message)
        agentWalletActivity.pbLoadingCalendar.visibility = View.GONE
        agentWalletActivity.manageCalenderVisibility(true)
    }
}
