/*
 * Handles the response to the request that makes a day available again from EditScheduleActivity,
 * writing the outcome straight into that activity's fields and views. A success carrying the
 * availability-status-changed code copies the edit and view permissions from the response into the
 * day, then shows an alert whose action calls performBackAction. Any other success unblocks the
 * day, saves it to prefs and refreshes the adapter. On failure it reloads slots from the saved day
 * and puts the switch and hint views back into the unavailable state.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.obvalin.appdata.Codes
import com.obvalin.dialog.AlertDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Prefs

class EditScheduleActivityMakeAvailableForFullDayClosure internal constructor(
    private val scheduleActivity: EditScheduleActivity,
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
                // Parse or cast errors are printed and swallowed, so no alert appears, yet
                // isAvailabilityChanged is already true.
                e.printStackTrace()
            }
        } else {
            scheduleActivity.isAvailabilityChanged = true
            scheduleActivity.day!!.setIsDayBlocked(0)
            // This saved copy is what failure reloads under the same key, so both keys must match.
            Prefs.with(scheduleActivity).save("current_day_slots", scheduleActivity.day)
            scheduleActivity.editAvailabilityAdapter!!.updateDay()
        }
    }

    override fun failure(error: APIError<*>?) {
        val day = Prefs.with(scheduleActivity).getObject(
            "current_day_slots",
            Day::class.java
        )
        // The !! throws if nothing was ever saved under "current_day_slots".
        scheduleActivity.editAvailabilityAdapter!!.reset(day!!.slots)
        scheduleActivity.switchAvailability.isChecked = false
        scheduleActivity.tvMarkAvailable.visibility = View.VISIBLE
        scheduleActivity.imgPointingArrow.visibility = View.VISIBLE
        scheduleActivity.tvConfirmUnAvailable.visibility = View.GONE
        scheduleActivity.setResetSaveVisibility(false)
    }
}
