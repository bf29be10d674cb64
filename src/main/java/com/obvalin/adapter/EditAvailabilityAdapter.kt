/*
 * Displays one day's time slots as tappable cells and tracks whether they differ from the saved
 * day. The saved Day is read from Prefs under "current_day_slots" at construction and again in
 * updateDay. Each tap flips a slot's status, redraws all cells and calls compare.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.appdata.Constants.AvailableStatus.Companion.getStatusByCode
import com.obvalin.model.availability.Day
import com.obvalin.model.availability.Slot
import com.obvalin.utility.Prefs
import java.util.ArrayList

class EditAvailabilityAdapter(
    private val activity: EditScheduleActivity,
    private val slots: ArrayList<Slot>
) : RecyclerView.Adapter<EditAvailabilityAdapter.ViewHolder>() {
    private var day: Day

    init {
        // The !! throws if nothing is stored under this key, so the day must be saved before the
        // adapter is built.
        day = Prefs.with(activity as Context).getObject("current_day_slots", Day::class.java)!!
    }

    fun reset(actualSlots: ArrayList<Slot>) {
        slots.clear()
        slots.addAll(actualSlots)
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents like reset but without notifying, so the visible cells change only on
     * the next redraw.
     */
    fun resetOnError(actualSlots: ArrayList<Slot>) {
        slots.clear()
        slots.addAll(actualSlots)
    }

    /**
     * Returns the live list, so edits made through it change what the adapter shows and compares.
     */
    fun getSlots(): ArrayList<Slot> {
        return slots
    }

    fun updateDay() {
        day = Prefs.with(activity as Context).getObject("current_day_slots", Day::class.java)!!
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rlChild: RelativeLayout = v.findViewById(R.id.rlChild)
        val imgLock: ImageView = v.findViewById(R.id.imgLock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.edit_availability_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val slot = slots.get(position)
        viewHolder.rlChild
            .setBackgroundResource(getStatusByCode(slot.availableStatus).background)
        viewHolder.imgLock
            .setBackgroundResource(getStatusByCode(slot.availableStatus).centreImageBackground)
        viewHolder.rlChild.setOnClickListener(View.OnClickListener {
            // A tap toggles between a status and its _SELECTED form, for example AVAILABLE to
            // AVAILABLE_SELECTED and back; other statuses ignore taps.
            when (getStatusByCode(slot.availableStatus)) {
                AvailableStatus.AVAILABLE -> {
                    slot.availableStatus = Constants.AvailableStatus.AVAILABLE_SELECTED.status
                    notifyDataSetChanged()
                    compare()
                }

                AvailableStatus.UNAVAILABLE -> {
                    slot.availableStatus = Constants.AvailableStatus.UNAVAILABLE_SELECTED.status
                    notifyDataSetChanged()
                    compare()
                }

                AvailableStatus.AVAILABLE_SELECTED -> {
                    slot.availableStatus = Constants.AvailableStatus.AVAILABLE.status
                    notifyDataSetChanged()
                    compare()
                }

                AvailableStatus.UNAVAILABLE_SELECTED -> {
                    slot.availableStatus = Constants.AvailableStatus.UNAVAILABLE.status
                    notifyDataSetChanged()
                    compare()
                }

                else -> {}
            }
        })
    }

    /**
     * Compares each saved slot with the adapter slot at the same index and passes true to
     * setResetSaveVisibility if any differ. Tapping a saved AVAILABLE slot passes true; tapping it
     * again restores equality and passes false. The adapter list needs at least as many slots as
     * the saved day.
     */
    private fun compare() {
        var flag = true
        for (i in day.getSlots().indices) {
            if (day.getSlots().get(i).availableStatus != slots.get(i).availableStatus) {
                flag = false
                break
            }
        }
        activity.setResetSaveVisibility(!flag)
    }

    override fun getItemCount(): Int {
        return slots.size
    }
}
