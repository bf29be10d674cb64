/*
 * Shows the fleet's total and available capacity. onCreate binds the two text views and the back
 * control, then requests capacity from the server with the stored access token. A successful
 * response writes the first data entry's values into the views, and a failed one changes nothing.
 * onRefresh sends the same request again, and the back control sets RESULT_OK and exits through
 * Transition.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.model.CapacityResponse
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class CapacityActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener  {

    private lateinit var tvTotalCapacity : TextView
    private lateinit var tvAvailableCapacity : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capacity)

        tvTotalCapacity = findViewById(R.id.tvTotalCapacityText)
        tvAvailableCapacity = findViewById(R.id.tvAvailableCapacityText)
        val llBack = findViewById<LinearLayout>(com.RescueMate.Driver.R.id.llBack)

        Utils.setOnClickListener(this, llBack)

        getFleetCapacityData()
    }

    override fun onClick(v: View) {
        if (v.id == com.RescueMate.Driver.R.id.llBack) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        // The result carries no data, so callers only learn that the screen closed normally.
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    override fun onRefresh() {
        getFleetCapacityData()
    }

    private fun getFleetCapacityData() {
        // The request sends a single parameter, the access token, which is read fresh on every
        // call.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .build()

        RestClient.getApiInterface(this).getFleetCapacity(params.getMap())
            .enqueue(object :
                ResponseResolver<CapacityResponse>(this, true, true) {
                // Only data[0] is displayed, and both numbers are turned into text with toString
                // and no formatting.
                override fun success(capacityResponse: CapacityResponse) {
                    tvAvailableCapacity.text =
                        capacityResponse.data[0].availableCapacity.toString()

                    tvTotalCapacity.text =
                        capacityResponse.data[0].totalCapacity.toString()
                }

                // On failure the text views keep whatever they last showed; nothing is cleared or
                // reported here.
                override fun failure(error: APIError<*>?) {

                }
            })
    }


}
