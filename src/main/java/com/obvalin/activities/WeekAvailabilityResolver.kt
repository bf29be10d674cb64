/*
 * Handles the server reply to a week-availability request made for a ScheduleActivity. A status
 * that maps to AVAIBALITY_STATUS_CHANGED shows the server message, and dismissing it calls
 * performBackAction(false). Any other status parses the body as AvailabilityData and then starts
 * CreateAvailabilityArrayList. Failures go to the activity's retry dialog.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import com.obvalin.appdata.Codes
import com.obvalin.dialog.AlertDialog
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class WeekAvailabilityResolver(private val scheduleActivity: ScheduleActivity, activity: Activity?, isProgressive: Boolean, isCancellable: Boolean) : ResponseResolver<CommonResponse>(activity, isProgressive, isCancellable) {
    override fun success(commonResponse: CommonResponse) {
        // Maps the raw response status to a Codes.StatusCode value.
        val statusCode = Codes.StatusCode[commonResponse.status]
        if (statusCode == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
            // An exception while building or showing the dialog is printed and the screen stays
            // where it is. This includes a null message hitting !!.
            try {
                AlertDialog.Builder(scheduleActivity).message(commonResponse.message!!).listener(object : AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        scheduleActivity.performBackAction(false)
                    }
                }).build().show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // The parsed model is stored on the activity before the task starts. The cast throws
            // if the model is not AvailabilityData.
            scheduleActivity.availabilityData = commonResponse.toResponseModel(AvailabilityData::class.java) as AvailabilityData
            scheduleActivity.CreateAvailabilityArrayList().execute()
        }
    }

    override fun failure(error: APIError<*>) {
        val errorMessage = error.message
        // Only the error message is passed on, and the retry dialog decides what happens next.
        scheduleActivity.showRetryDialog(errorMessage)
    }

}
