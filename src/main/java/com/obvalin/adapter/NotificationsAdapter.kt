/*
 * Shows app notifications in a RecyclerView for NotificationsActivity, one row per entry in the
 * given list. Each row shows the time, plus the date and task type for delivery and pick-up tasks,
 * then the job id when it is positive. It also shows a deleted or updated label and the address,
 * prefixed by the customer name when there is one. Rows are read from the list by index, so any
 * change to the list must be followed by the adapter's notify calls.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.NotificationsActivity
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.ArrayList

class NotificationsAdapter(private val activity: NotificationsActivity,
                           private val appNotificationList: ArrayList<AppNotification>) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    private val TAG = this::class.java.simpleName

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTaskTimeAndType: TextView = itemView.findViewById(com.RescueMate.Driver.R.id.tvTimeAndType)
        val tvTaskAddress: TextView = itemView.findViewById(com.RescueMate.Driver.R.id.tvAddress)
        val tvTaskStatus: TextView = itemView.findViewById(R.id.tvTaskStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The inflater comes from the activity, and passing false leaves attaching the row to
        // RecyclerView.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_new_notification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = appNotificationList[position]

        if (model.job_type == Constants.TaskType.DELIVERY || model.job_type == Constants.TaskType.PICK_UP) {
            // Only the text before the first comma of the assigned date is kept; text with no
            // comma is kept whole.
            val expectDate = Utils.assign(model.getDate(activity)).split(",")[0]
            viewHolder.tvTaskTimeAndType.text = model.getTime(activity) + ", " + expectDate + " - " + Restring.getString(activity, model.job_type.resourceId)
        } else {
            viewHolder.tvTaskTimeAndType.text = model.getTime(activity)
        }
        // Ids of zero or below are treated as absent and are not appended.
        if (model.job_id > 0) {
            viewHolder.tvTaskTimeAndType.append("\n" + model.job_id)
        }

        // Flag 4 marks a deleted task
        if (model.flag == Constants.NotificationFlags.JOB_DELETED) {
            viewHolder.tvTaskStatus.text = Restring.getString(activity, R.string.deleted)
        } else {
            viewHolder.tvTaskStatus.text = Restring.getString(activity, R.string.updated_text)
        }

        // Deleted and updated rows share the same status colour.
        viewHolder.tvTaskStatus.setTextColor(ContextCompat.getColor(activity, R.color.status_assigned))
        Log.e(TAG, "Address of notification :: " + model.address)
        val userName = model.cust_name
        // The regex strips newline characters so the address stays on one line; an empty name
        // drops the prefix, so no leading comma appears.
        if (userName.isEmpty()) {
            viewHolder.tvTaskAddress.text = model.address.replace("\\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = "$userName, ${model.address.replace("\\n".toRegex(), "")}"
        }
    }

    override fun getItemCount() = appNotificationList.size
}
