/*
 * Binds a caller-owned list of daily earning records to rows showing the date, the on-duty time
 * and the earning. The adapter keeps a reference to the list rather than copying it and reads it
 * by index on each bind. Changes the caller makes to that list appear only after the caller
 * notifies the adapter.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.utility.DateUtils
import java.util.ArrayList

class HourlyEarningAdapter(
    private val context: Activity,
    private val hourlyEarningData: ArrayList<HourlyEarningData>
) : androidx.recyclerview.widget.RecyclerView.Adapter<HourlyEarningAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_hourly_earning, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The local name shadows the list field, so from here on it refers to the single record
        // for this row.
        val hourlyEarningData = hourlyEarningData[position]

        // The record's date is reformatted as day and short month name through DateUtils, which is
        // also handed the activity.
        viewHolder.dateTV.text =
            DateUtils.getInstance().parseDateAs(hourlyEarningData.date, "dd MMM", context)
        // The on-duty text comes ready-made from the record, so this adapter does no time
        // arithmetic for it.
        viewHolder.hoursTV.text =  hourlyEarningData.getOnDutyTime()
        // The earning is shown through its plain toString, with no currency or rounding added
        // here.
        viewHolder.earningTV.text = hourlyEarningData.earning.toString()
    }

    override fun getItemCount(): Int {
        return hourlyEarningData.size
    }


    private fun parseMinutes(onDutyTimeInMin: String): String {
        val time = onDutyTimeInMin.toDouble().toInt()
        return if (time >= 60)
            (time / 60).toString() + " hr " + (time % 60).toString() + " min"
        else
            "$onDutyTimeInMin min"
    }


    inner class ViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val hoursTV: TextView = itemView.findViewById(R.id.hoursTV)
        val earningTV: TextView = itemView.findViewById(R.id.earningTV)
    }
}
