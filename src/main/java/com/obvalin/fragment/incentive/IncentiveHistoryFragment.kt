/*
 * Shows the incentive report for a seven-day window and lets the user move that window back or
 * forward one week at a time. onCreateView sets the first window to the six days before today plus
 * today, and onViewCreated attaches an empty adapter. Each arrow click moves the window, updates
 * the date label and asks the hosting AgentIncentivesActivity for that range. When refreshData is
 * called with a report, it fills the list and shows the summed total. The window bounds sit in
 * companion fields, so every instance of this fragment shares them.
 */
package com.obvalin.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.adapter.IncentiveHistoryAdapter
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class IncentiveHistoryFragment : Fragment(), View.OnClickListener {

    private lateinit var tvPreWeek: ImageView
    private lateinit var tvNextWeek: ImageView
    private lateinit var tvCurrentWeek: TextView
    private lateinit var tvTotalIncentives: TextView
    private lateinit var tvNoHistoryFound: TextView
    private lateinit var rvWeekReport: RecyclerView
    private var incentiveHistoryAdapter: IncentiveHistoryAdapter? = null

    private var loading = false
    /**
     * Offset added to a start day, so a window covers seven calendar days inclusive, e.g. the 10th
     * to the 16th.
     */
    private val numberOfDays = 6
    /**
     * Scratch calendar reused for each bound calculation. Every add moves on from the date set by
     * the step before it.
     */
    var now = Calendar.getInstance()

    companion object {
        // Null until onCreateView runs. parseDate and getIncentiveReport force-unwrap these
        // bounds.
        private var startDate: Date? = null
        private var endDate: Date? = null
        private fun parseDate(date: Date?): String {
            // The English locale keeps month names fixed whatever the device language, e.g. "05
            // Mar".
            return SimpleDateFormat("dd MMM", Locale.ENGLISH).format(Date(date!!.time))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_incentive_history, container, false)
        tvPreWeek = view.findViewById(R.id.tvPreWeek)
        tvNextWeek = view.findViewById(R.id.tvNextWeek)
        tvCurrentWeek = view.findViewById(R.id.tvCurrentWeek)
        tvTotalIncentives = view.findViewById(R.id.tvTotalIncentives)
        tvNoHistoryFound = view.findViewById(R.id.tvNoHistoryFound)
        rvWeekReport = view.findViewById(R.id.rvWeekReport)
        val linearLayoutManager = LinearLayoutManager(activity)
        rvWeekReport.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
        rvWeekReport.layoutManager = linearLayoutManager
        Utils.setOnClickListener(this, tvPreWeek, tvNextWeek)
        // The end bound keeps the current time of day, and the start is that same time six days
        // earlier, e.g. 16 Mar 14:30 gives 10 Mar 14:30.
        now = Calendar.getInstance()
        endDate = now.time
        now.add(Calendar.DATE, -numberOfDays)
        startDate = now.time
        tvCurrentWeek.text = ("${parseDate(startDate)} - ${parseDate(endDate)}")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // refreshData force-unwraps this adapter, so it needs this step to have run first.
        incentiveHistoryAdapter = IncentiveHistoryAdapter(requireActivity(), ArrayList())
        rvWeekReport.adapter = incentiveHistoryAdapter
    }

    private fun getIncentiveReport() {
        // With any other host activity, the clicks still move the label but no report is
        // requested.
        if (activity is AgentIncentivesActivity) {
            // Both bounds are sent with their time of day as carried by the calendar, not as
            // midnight.
            val fromDate =
                DateUtils.getInstance().getFormattedDate(startDate!!, "yyyy-MM-dd HH:mm:ss")
            val toDate = DateUtils.getInstance().getFormattedDate(endDate!!, "yyyy-MM-dd HH:mm:ss")
            (activity as AgentIncentivesActivity).getIncentiveReport(fromDate, toDate)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvNextWeek -> {
                loading = true
                // Next week starts the day after the old end and ends six days later, e.g. 10–16
                // becomes 17–23. Nothing stops the window from moving past today.
                now.time = endDate
                now.add(Calendar.DATE, 1)
                startDate = now.time
                now.add(Calendar.DATE, numberOfDays)
                endDate = now.time
                tvCurrentWeek.text = ("${parseDate(startDate)} - ${parseDate(endDate)}")
                getIncentiveReport()
            }

            R.id.tvPreWeek -> {
                loading = true
                // Previous week ends the day before the old start and starts six days earlier,
                // e.g. 10–16 becomes 3–9.
                now.time = startDate
                now.add(Calendar.DATE, -1)
                endDate = now.time
                now.add(Calendar.DATE, -numberOfDays)
                startDate = now.time
                tvCurrentWeek.text = ("${parseDate(startDate)} - ${parseDate(endDate)}")
                getIncentiveReport()
            }

            else -> Unit
        }
    }

    fun refreshData(incentiveData: IncentiveData) {
        var total = 0
        // A null or empty report clears the list and shows the no-history message, and the total
        // stays 0.
        if (incentiveData.weeklyReport != null && incentiveData.weeklyReport.size > 0) {
            tvNoHistoryFound.visibility = View.GONE
            for (weeklyReport in incentiveData.weeklyReport) {
                total = total.plus(weeklyReport.incentives)
            }
            incentiveHistoryAdapter!!.refreshAdapterDataSet(
                incentiveData.weeklyReport,
                incentiveData.currency
            )
        } else {
            incentiveHistoryAdapter!!.refreshAdapterDataSet(ArrayList(), incentiveData.currency)
            tvNoHistoryFound.visibility = View.VISIBLE
        }
        // The currency string is joined straight to the sum with no separator.
        tvTotalIncentives.text = incentiveData.currency + total.toString()
    }
}
