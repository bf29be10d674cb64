/*
 * Handles the response to saving a day's schedule edits from EditScheduleActivity. A success
 * carrying the availability-status-changed code copies the edit and view permissions into the day
 * and shows an alert that leads to performBackAction. Any other success picks one of three
 * outcomes (reload for repeats, block the whole day, or unblock it) and then calls
 * performBackAction directly. Failure only switches the availability toggle back on.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AlertDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class EditScheduleActivityPerformSaveActionClosure internal constructor(
    private val scheduleActivity: EditScheduleActivity,
    private val markFullDayUnavailable: Boolean,
    activity: Activity,
    showProgress: Boolean?,
    showErrorMessage: Boolean?
) : ResponseResolver<CommonResponse>(activity, showProgress, showErrorMessage) {
    override fun success(commonResponse: CommonResponse) {
        if (Codes.StatusCode.get(commonResponse.status) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
            scheduleActivity.isAvailabilityChanged = true
            try {
                val responseModel = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                scheduleActivity.day!!.run {
                    availableStatusChanged = true
                    // Each permission is true only when the response field equals exactly 1.
                    edit = responseModel.fleetCalendarEditStatus == 1
                    view = responseModel.fleetCalendarViewStatus == 1
                }
                AlertDialog.Builder(scheduleActivity)
                    .message(commonResponse.message)
                    .listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                            scheduleActivity.performBackAction()
                        }
                    }).build().show()
            } catch (e: Exception) {
                // Errors here are printed and swallowed, leaving the screen open without an alert.
                e.printStackTrace()
            }
        } else {
            scheduleActivity.isAvailabilityChanged = true
            // Repeat rules take precedence: a non-empty jsonArrayRepeat only flags a reload and
            // leaves the day untouched, even when markFullDayUnavailable is true.
            if (scheduleActivity.jsonArrayRepeat != null && scheduleActivity.jsonArrayRepeat?.length()!! > 0) scheduleActivity.reloadAvailability = true
            else if (markFullDayUnavailable) {
                // Busy slots keep their status and every other slot is set to 1, so a day with one
                // busy slot and two others ends with the busy slot unchanged and both others at 1.
                scheduleActivity.day!!.slots.forEach { slot ->
                    if (slot.availableStatus != Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY))
                        slot.availableStatus = 1
                }
                // The day is marked blocked (1) only when isBusyOnThatDay is false; its !! throws
                // if that value is null.
                scheduleActivity.day!!.setIsDayBlocked(
                    if (scheduleActivity.isBusyOnThatDay!!) 0 else 1)
                AppManager.getInstance().logFirebaseEvent("sched_unavailable")
            } else {
                scheduleActivity.day!!.setIsDayBlocked(0)
            }
            scheduleActivity.performBackAction()
        }
    }

    override fun failure(error: APIError<*>?) {
        // Only the switch is restored; the day and slots keep whatever local edits were made.
        scheduleActivity.switchAvailability.isChecked = true
    }
}
