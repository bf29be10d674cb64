/*
 * Handles the server's reply to saving a calendar field's date. The English form of the date is
 * stored in the field, while the locale form is shown on the label. Success and an offline-cached
 * failure both count as a successful action, while other failures revert the label. Every path
 * re-enables clicks on the field and hides the progress view.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.view.View
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class CustomFieldCalendarViewPerformSaveActionClosure(private val calendarView: CustomFieldCalendarView, private val dateInEnglish: String, private val dateInLocale: String,
                           activity: Activity?, showLoader: Boolean?, showError: Boolean?) : ResponseResolver<CommonResponse>(activity, showLoader, showError) {

    override fun success(commonResponse: CommonResponse) {
        calendarView.event = Constants.ActionEvent.SUCCESSFUL
        // Stores the English date and clears the needs-update flag once the server has accepted
        // the value.
        calendarView.customField!!.fleet_data = dateInEnglish
        calendarView.customField!!.setNeedsUpdate(false)
        calendarView.vProgress.visibility = View.INVISIBLE
        calendarView.rootCustomFieldCalendar.setOnClickListener(calendarView.listener)
        RealmOperations.updateTaskIfExist(calendarView.activity!!, calendarView.task)
        // currentDate is set on success, and the failure branch below puts this text back on the
        // label.
        calendarView.currentDate = dateInLocale
        calendarView.tvRequired.visibility = if (calendarView.task!!.isShowRequired(calendarView.customField, calendarView.isEditTask))
            View.VISIBLE else
            View.GONE
    }

    override fun failure(error: APIError<*>) {
        if (AppManager.getInstance().isCachingRequiredForTask(calendarView.activity as Context, error.statusCode)) {
            calendarView.event = Constants.ActionEvent.SUCCESSFUL
            calendarView.updateCfAndDb(dateInEnglish)
        } else {
            calendarView.event = Constants.ActionEvent.FAILED
            calendarView.tvCustomFieldValue.text = calendarView.currentDate
        }
        calendarView.rootCustomFieldCalendar.setOnClickListener(calendarView.listener)
        calendarView.vProgress.visibility = View.INVISIBLE
        // Handling stops here if the error body cannot be parsed. A removed job is reported only
        // while the activity is still set.
        val response = error.toResponseModel(UniversalPojo::class.java) ?: return
        if (calendarView.activity != null && response.isJobRemoved) {
            calendarView.customViewListener.onTaskDeleted(error.message!!)
        }
    }
}
