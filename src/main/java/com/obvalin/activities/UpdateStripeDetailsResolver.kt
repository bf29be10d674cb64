/*
 * Processes the reply to a Stripe details update. On success it parses the body as UniversalPojo,
 * copies its status onto the cached FleetInfo's stripeDetails, and saves FleetInfo. It then shows
 * the server message and goes back once the alert is dismissed. Both paths dismiss the shared
 * ProgressDialog.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class UpdateStripeDetailsResolver(private val stripeActivity: StripeActivity, activity: Activity?, isProgressive: Boolean, isCancellable: Boolean) : ResponseResolver<CommonResponse>(activity, isProgressive, isCancellable) {
    public override fun success(commonResponse: CommonResponse) {
        // The cast throws if the parsed model is not a UniversalPojo.
        val universalPojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
        val fleetInfo = stripeActivity.appManager.fleetInfo
        if (fleetInfo != null) {
            val stripeDetails = fleetInfo.stripeDetails
            // Only status is copied, so every other stripeDetails field keeps its cached value.
            stripeDetails.status = universalPojo.status
            Dependencies.saveFleetInfo(stripeActivity.applicationContext, fleetInfo)
        }
        // Progress is closed before the alert so the spinner is gone when the message appears.
        ProgressDialog.dismiss()
        AlertDialog.Builder(stripeActivity).message(commonResponse.message!!).button(Restring.getString(stripeActivity, R.string.ok_text)).listener(object : AlertDialog.Listener {
            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                stripeActivity.onBackPressed()
            }
        }).build().show()
    }

    public override fun failure(error: APIError<*>) {
        // On failure the progress dialog is closed and no message is shown.
        ProgressDialog.dismiss()
    }
}
