/*
 * Fills a RecyclerView with a fixed set of rows, one per quarter hour of the day, and binds no
 * outside data. Each row's position is turned into hours and minutes by interpretTime, and
 * DateUtils turns those into 12-hour text.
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
import com.obvalin.utility.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale

class HourViewAdapterForEdit(private val activity: Activity) :
    RecyclerView.Adapter<HourViewAdapterForEdit.ViewHolder>() {

    private val sdf = SimpleDateFormat("hh:mm\na", Locale.ENGLISH)


    // One row per 15 minutes of the day
    override fun getItemCount(): Int {
        // 24 hours times 4 slots gives 96; the last row, 95, maps to 1425 minutes, which is 23:45.
        return 96
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.hour_view_item_edit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTime.text = interpretTime(position)
    }


    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }


    /**
     * Position 37 gives 555 minutes, so hours 9 and minutes 15. DateUtils builds the displayed
     * wording from these two numbers.
     */
    private fun interpretTime(position: Int): String {
        val totalMinutes = position * 15
        val minutes = totalMinutes.rem(60)
        val hours = totalMinutes.div(60)
        return DateUtils.getInstance().getTimeIn12Hours(hours, minutes)
    }

}
