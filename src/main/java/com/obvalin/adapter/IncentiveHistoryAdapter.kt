/*
 * Lists weekly incentive reports, one row per report, showing its day, its month and year, its
 * completed-task count and its incentive total with a currency prefix. The constructor list is the
 * adapter's backing store. refreshAdapterDataSet refills that same list in place, replaces the
 * currency and redraws every row.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.WeeklyReport
import com.obvalin.utility.DateUtils
import java.util.ArrayList

class IncentiveHistoryAdapter(private val mContext: Context, private val weeklyReports: ArrayList<WeeklyReport>) :
    RecyclerView.Adapter<IncentiveHistoryAdapter.ViewHolder>() {

    /**
     * Starts with whatever a fresh IncentiveData holds and changes only when refreshAdapterDataSet
     * passes a new currency.
     */
    private var currency: String = IncentiveData().currency

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.adapter_incentive_history_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        // The row is looked up by the holder's adapter position rather than by the pos argument.
        val adapterPosition = holder.adapterPosition
        val weeklyReport = weeklyReports[adapterPosition]

        // The input is read as a UTC timestamp with milliseconds. Only the day of the month goes
        // here, and the next line shows the month and year from the same value.
        holder.dateTV.text = DateUtils.getInstance().parseDateAs(weeklyReport.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd")
        holder.monthTV.text = DateUtils.getInstance().parseDateAs(weeklyReport.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM yyyy")
        // The localized label is joined to the count with one space.
        holder.tasksCountTV.text = Restring.getString(mContext, R.string.task_nextgoal) + " " + weeklyReport.taskCompletedToday.toString()
        // The currency is placed directly before the amount with no separator.
        holder.totalIncentiveTV.text = currency + weeklyReport.incentives.toString()
    }

    override fun getItemCount(): Int {
        return weeklyReports.size
    }

    /**
     * The list is cleared and refilled instead of being replaced. The field stays the same object
     * the caller gave to the constructor, so the caller's reference sees the new contents too.
     */
    fun refreshAdapterDataSet(weeklyReports: ArrayList<WeeklyReport>, currency: String) {
        this.weeklyReports.clear()
        this.weeklyReports.addAll(weeklyReports)
        this.currency = currency
        // The whole set may change, so every row is rebound.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val tasksCountTV: TextView = itemView.findViewById(R.id.tasksCountTV)
        val totalIncentiveTV: TextView = itemView.findViewById(R.id.totalIncentiveTV)
        val monthTV: TextView = itemView.findViewById(R.id.monthTV)
    }
}
