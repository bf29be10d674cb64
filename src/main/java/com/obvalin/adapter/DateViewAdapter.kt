/*
 * Shows one tappable date per entry of a date list and opens the schedule editor for the tapped
 * day. The host must be a ScheduleActivity: binding casts it and reads its availabilityData, so a
 * different host fails at the cast. availabilityData also gates taps through isEdit and supplies
 * the Day for each date. A tap sends that Day and a request code, so the result comes back to the
 * activity.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.model.availability.Day
import com.obvalin.model.availability.DateData
import com.obvalin.utility.Transition

class DateViewAdapter(private val activity: Activity, private val arrayListDates: java.util.ArrayList<DateData>) : RecyclerView.Adapter<DateViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The inflater comes from the activity, so rows take the activity's theme.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.date_view_item, parent, false);
        return ViewHolder(view);
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val dateData = arrayListDates[position]
        viewHolder.tvDate.setText(dateData.date)
        val scheduleActivity = activity as ScheduleActivity
        // Dates are tappable only in edit mode; availabilityData must be non-null here or the !!
        // throws.
        viewHolder.tvDate.setEnabled(scheduleActivity.availabilityData!!.isEdit)
        // Opens the schedule editor for the day at this position
        viewHolder.tvDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected")
                val bundle = Bundle()
                // Indexes days with the bind-time position, so days must stay aligned with
                // arrayListDates (date 2 maps to day 2), keyed by Day's class name for the editor
                // to read back.
                bundle.putSerializable(Day::class.java.name, scheduleActivity.availabilityData!!.days.get(position))

                // Opened for a result, so ScheduleActivity receives the edit under
                // OPEN_EDIT_AVAILABILITY_ACTIVITY.
                Transition.transitForResult(scheduleActivity, EditScheduleActivity::class.java, Codes.Request.OPEN_EDIT_AVAILABILITY_ACTIVITY, bundle)
            }
        })
    }

    override fun getItemCount(): Int {
        return arrayListDates.size;
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView

        init {
            tvDate = itemView.findViewById(com.RescueMate.Driver.R.id.tvDate)
        }
    }
}
