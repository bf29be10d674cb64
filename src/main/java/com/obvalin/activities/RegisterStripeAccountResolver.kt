/*
 * Handles a successful Stripe account registration for StripeActivity. It clears bankInfoRequired
 * on the cached FleetInfo, saves it, and shows the server message with an OK button. After the
 * alert, a screen opened from the side menu goes back; otherwise the home screen opens.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class RegisterStripeAccountResolver(private val stripeActivity: StripeActivity, activity: Activity?, isProgressive: Boolean, isCancellable: Boolean) : ResponseResolver<CommonResponse>(activity, isProgressive, isCancellable) {
    public override fun success(commonResponse: CommonResponse) {
        val fleetInfo = stripeActivity.appManager.fleetInfo
        if (fleetInfo != null) {
            // Setting 0 marks bank details as no longer needed, and the delete listener sets it
            // back to 1. If no FleetInfo is cached, nothing is saved.
            fleetInfo.setBankInfoRequired(0)
            Dependencies.saveFleetInfo(stripeActivity.applicationContext, fleetInfo)
        }
        // message!! throws if the server sends no message.
        AlertDialog.Builder(stripeActivity).
            message(commonResponse.message!!)
            .button(Restring.getString(stripeActivity, R.string.ok_text))
            .listener(object : AlertDialog.Listener {
                override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                    // isFromSideMenu decides where the user lands after confirming.
                    if(stripeActivity.isFromSideMenu) {
                        stripeActivity.onBackPressed()
                    } else {
                        stripeActivity.openHomeScreen()
                    }
                }
            }).build().show()
    }

    public override fun failure(error: APIError<*>) {
    }
}
