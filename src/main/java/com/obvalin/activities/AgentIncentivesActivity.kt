/*
 * Shows an agent's incentives for the last six days. onCreate puts a tab adapter on the view
 * pager, computes a start time six days before now and requests the fleet incentive report for
 * that range. The reply's first data entry fills the total label and is handed to the adapter to
 * refresh its tabs. When no entry comes back, an empty IncentiveData is used instead. The back row
 * closes the screen through Transition.exit.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.IncentiveTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.IncentiveResponse
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Calendar

class AgentIncentivesActivity : BaseActivity(), View.OnClickListener {

    private var tvTotalIncentives: TextView? = null
    private var adapter: IncentiveTabAdapter? = null
    /**
     * Length of the report window in days, counted back from the current moment.
     */
    private val numberOfDays = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_incentives)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tvTotalIncentives = findViewById(R.id.tvTotalIncentives)
        val llBack = findViewById<LinearLayout>(com.RescueMate.Driver.R.id.llBack)

        adapter = IncentiveTabAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        val currentCalender = Calendar.getInstance()
        val endDate = currentCalender.time
        // endDate is read before the calendar is moved, so subtracting six days leaves it
        // untouched. Run at noon on day 10, the range runs from noon on day 4 to noon on day 10.
        currentCalender.add(Calendar.DATE, -numberOfDays)
        val startDate = currentCalender.time
        getIncentiveReport(DateUtils.getInstance().getFormattedDate(startDate, "yyyy-MM-dd HH:mm:ss"), DateUtils.getInstance().getFormattedDate(endDate, "yyyy-MM-dd HH:mm:ss"))
        Utils.setOnClickListener(this, llBack)
    }

    fun getIncentiveReport(startDate: String, endDate: String) {
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", startDate)
                .add("end_date", endDate)
                .add("fleet_id", Dependencies.getFleetInfo(this)?.fleet_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getIncentiveFleetReport(commonParams.getMap())
                .enqueue(object : ResponseResolver<IncentiveResponse>(this, true, true) {
                    override fun success(commonResponse: IncentiveResponse?) {
                        // An empty or missing data list falls back to a default IncentiveData, so
                        // the label and the tabs still update.
                        val incentiveData = if (!Utils.isEmpty(commonResponse?.data)) commonResponse!!.data[0] as IncentiveData else IncentiveData()
                        // The total shown is the base amount plus the per-task amount, prefixed by
                        // the currency text with no separator.
                        val totalAmount = incentiveData.amount + incentiveData.perTaskAmount
                        tvTotalIncentives!!.text = incentiveData.currency + totalAmount.toString() + ""
                        adapter!!.notifyDataSetChanged(incentiveData)
                    }

                    override fun failure(error: APIError<*>?) {

                    }
                })
    }

    override fun onClick(view: View) {
        when (view.id) {
            com.RescueMate.Driver.R.id.llBack -> Transition.exit(this)
        }
    }
}
