/*
 * Lists the hours of a day, one row per hour, each labelled by the 12-hour formatter in DateUtils.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.utility.DateUtils

class HourViewAdapter(private val activity: Activity) : RecyclerView.Adapter<HourViewAdapter.ViewHolder>() {

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val tvTime: TextView = v.findViewById(R.id.tvTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.hour_view_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTime.text = interpretTime(position)
    }

    /**
     * Treats the position as an hour: totalMinutes is position times 60, so minutes is always 0
     * and hour equals position. For example, position 13 gives hour 13, minute 0.
     */
    private fun interpretTime(indexPath: Int): String {
        val totalMinutes = indexPath * 60
        val minutes = totalMinutes % 60
        val hour = totalMinutes / 60
        return DateUtils.getInstance().getTimeIn12Hours(hour, minutes)
    }

    /**
     * Fixed at 24 rows, positions 0 through 23.
     */
    override fun getItemCount(): Int {
        return 24
    }
}
