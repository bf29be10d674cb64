/*
 * Handles the reply to a vehicle-info save. On success it copies the chosen vehicle type and the
 * model, colour and licence number captured at construction into the activity's fleetInfo, then
 * notifies the activity. On failure it shows the error message with retry and cancel options.
 * Retry calls saveVehicleInfo again, then onVehicleInfoChange.
 */
package com.obvalin

import android.app.Activity
import android.os.Bundle
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class SettingsActivitySaveVehicleInfoClosure(private val settingsActivity: SettingsActivity, private val model: String?, private val color: String?, private val licenceNumber: String?, activity: Activity) : ResponseResolver<CommonResponse>(activity) {

    override fun success(commonResponse: CommonResponse?) {
        // fleetInfo must be non-null when the reply arrives, or the !! throws; the type is stored
        // as the string form of selectedVehicleType.
        settingsActivity.fleetInfo!!.transport_type = settingsActivity.selectedVehicleType.toString()
        settingsActivity.fleetInfo!!.transport_desc = model
        settingsActivity.fleetInfo!!.color = color
        settingsActivity.fleetInfo!!.license = licenceNumber
        settingsActivity.onVehicleInfoChange()
    }

    public override fun failure(error: APIError<*>) {
        OptionsDialog.Builder(settingsActivity).message(Restring.getString(settingsActivity, R.string.failed_to_save_profile_text) + error.message)
                .positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        settingsActivity.saveVehicleInfo()
                        settingsActivity.onVehicleInfoChange()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                }).build().show()
    }
}
