/*
 * Shows one row per availability entry in a RecyclerView. Each row colours up to four status dots
 * from that entry's hour slots, and tapping a row can open the schedule editor for the matching
 * day. Rows are inflated in onCreateViewHolder and filled in onBindViewHolder. updateList swaps in
 * a new list and rebinds every row. The host activity must be a ScheduleActivity with
 * availabilityData set, because the click handler casts the activity and dereferences that data
 * with !!.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition

class AvailabilityAdapter(
    private val activity: Activity,
    private var availabilityList: ArrayList<AvailabilityCustomData>
) :
    androidx.recyclerview.widget.RecyclerView.Adapter<AvailabilityAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val llParent: RelativeLayout = itemView.findViewById(R.id.llParent)
        var vStatus: View = itemView.findViewById(R.id.vStatus)
        var vStatus2: View = itemView.findViewById(R.id.vStatus2)
        var vStatus3: View = itemView.findViewById(R.id.vStatus3)
        var vStatus4: View = itemView.findViewById(R.id.vStatus4)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.availability_item, parent, false)
        // Gives each row a minimum width of 600 pixels, however narrow the parent measures it.
        view.minimumWidth = 600
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val set =
            availabilityList[position].availabilityCustomDatas
        var itemVS: View? = null
        for (i in set.indices) {
            // Only the first four hour slots have a status indicator
            itemVS = when (i) {
                0 -> holder.vStatus
                1 -> holder.vStatus2
                2 -> holder.vStatus3
                3 -> holder.vStatus4
                else -> break
            }
            // A status code outside the three known values falls to else and leaves the dot's
            // current background as it is.
            when (Constants.AvailableStatus.getStatusByCode(set[i].availableStatus)) {
                Constants.AvailableStatus.AVAILABLE -> itemVS!!.setBackgroundResource(R.drawable.available_oval)
                Constants.AvailableStatus.UNAVAILABLE -> itemVS!!.setBackgroundResource(R.drawable.unavailable_oval)
                Constants.AvailableStatus.BUSY -> itemVS!!.setBackgroundResource(R.drawable.busy_oval)
                else -> {}
            }
        }
        // The listener keeps the position it was bound with, so the day it opens follows that
        // bind.
        holder.llParent.setOnClickListener {
            val scheduleActivity = activity as ScheduleActivity
            // The editor opens only when AccessControl allows schedule updates for this data's
            // isEdit flag; otherwise the tap does nothing.
            if (AccessControl.isUpdateSchedule(
                    activity as Context,
                    scheduleActivity.availabilityData!!.isEdit
                )
            ) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected")
                val bundle = Bundle()
                // Folds the row position onto a day index, e.g. with NO_OF_DAYS 7, position 9
                // gives 9 % 7 = 2, while position 4 stays 4.
                val pos = if (position < scheduleActivity.NO_OF_DAYS)
                    position
                else
                    position % scheduleActivity.NO_OF_DAYS
                // The chosen Day goes into the bundle as a Serializable keyed by Day's class name.
                bundle.putSerializable(
                    Day::class.java.name,
                    scheduleActivity.availabilityData!!
                        .days[pos]
                )
                // Started for result with this request code, so the outcome comes back to the
                // ScheduleActivity.
                Transition.transitForResult(
                    activity,
                    EditScheduleActivity::class.java,
                    Codes.Request.OPEN_EDIT_AVAILABILITY_ACTIVITY,
                    bundle
                )
            }
        }
    }

    /**
     * Keeps the passed list itself and redraws all rows, since no finer change is signalled.
     */
    fun updateList(availabilityList: ArrayList<AvailabilityCustomData>) {
        this.availabilityList = availabilityList
        notifyDataSetChanged()

    }

    override fun getItemCount(): Int {
        return availabilityList.size
    }
}
