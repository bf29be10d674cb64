/*
 * Confirmation handler for deleting the linked Stripe account from StripeActivity. The positive
 * choice posts the access token and account id to deleteStripeAccount. On success it sets
 * bankInfoRequired to 1 on the cached FleetInfo, saves it, and shows the server message.
 * Dismissing that message runs the activity's back action. The negative choice does nothing.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.FleetInfo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError

class StripeDeleteAccountListener(private val stripeActivity: StripeActivity) : OptionsDialog.Listener {
    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(stripeActivity))
        // If kycDetails is null, an empty account id is sent and the request still goes out.
        builder.add("account_id", if (stripeActivity.kycDetails != null) stripeActivity.kycDetails!!.accountId else "")
        // The resolver is built with progress shown and cancellable set to true.
        RestClient.getApiInterface(stripeActivity).deleteStripeAccount(builder.build().map).enqueue(object : ResponseResolver<CommonResponse>(stripeActivity, true, true) {
            public override fun success(commonResponse: CommonResponse) {
                val fleetInfo: FleetInfo? = stripeActivity.appManager.fleetInfo
                if (fleetInfo != null) {
                    // Setting 1 marks bank details as required again. This is the opposite of the
                    // 0 written after a registration.
                    fleetInfo.setBankInfoRequired(1)
                    Dependencies.saveFleetInfo(stripeActivity.applicationContext, fleetInfo)
                }
                // message!! throws if the server omits the message.
                AlertDialog.Builder(stripeActivity).message(commonResponse.message!!).button(Restring.getString(stripeActivity, R.string.ok_text)).listener(object : AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        stripeActivity.onBackPressed()
                    }
                }).build().show()
            }

            public override fun failure(error: APIError<*>) {}
        })
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
    }
}
