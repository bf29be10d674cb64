/*
 * Binds a list of created tasks into RecyclerView rows that show a time-and-type line, an address
 * line and a timeline dot with connector lines. onCreateViewHolder inflates each row once,
 * ViewHolder caches its child views, and onBindViewHolder fills them from the task at that
 * position. The task list and the activity are shared with CreateTaskActivity, which receives row
 * clicks through editTask.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.TaskCreated
import com.obvalin.utility.DateUtils

/**
 * The adapter reads tasksList by position on every bind, so when the list is changed elsewhere
 * RecyclerView must be told through a notify call before rows match it again.
 */
class CreatedTasksListAdapter(private val activity: CreateTaskActivity, private val tasksList: MutableList<TaskCreated>) : RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder>() {
    private var context: Context = activity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params without adding
        // it, because RecyclerView attaches rows itself.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val taskView: View = inflater.inflate(R.layout.layout_task_item, parent, false)
        return ViewHolder(taskView)
    }

    override fun onBindViewHolder(viewHolder: CreatedTasksListAdapter.ViewHolder, position: Int) {
        val task: TaskCreated = tasksList[position]
        // Dates are stored as "yyyy-MM-dd HH:mm:ss" and shown in the user's format and locale.
        // Delivery and pick-up rows show the start time and the type name; every other type shows
        // a range, start "to" end.
        val timeAndType = when (task.taskType) {
            Constants.TaskType.DELIVERY, Constants.TaskType.PICK_UP -> {
                (DateUtils.getInstance().parseDateAs(task.date!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)) + " - "
                        + Restring.getString(context, task.taskType!!.resourceId))
            }
            else -> {
                (DateUtils.getInstance().parseDateAs(task.date!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)) + " "
                        + Restring.getString(context, R.string.to_text) + " "
                        + DateUtils.getInstance().parseDateAs(task.endDate!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)))
            }
        }

        viewHolder.itemView.findViewById<TextView>(R.id.tvTimeAndType).text = timeAndType // Show time and task type string.

        // A blank name shows only the address; otherwise the name is put first, so name "N" and
        // address "A\nB" become "N, AB". The regex strips newline characters so the address stays
        // on one line.
        if (task.name!!.isEmpty()) {//Set address of task.
            viewHolder.itemView.findViewById<TextView>(R.id.tvAddress).text = task.address!!.replace("\\n".toRegex(), "")
        } else {
            val finalAddress = task.name + ", " + task.address!!.replace("\\n".toRegex(), "")
            viewHolder.tvTaskAddress.text = finalAddress
        }
        viewHolder.imgDot.setBackgroundResource(if (position == 0) R.drawable.black_color_oval else R.drawable.white_oval_stroke)

        // Connector lines and dot style depend on the task's place in a linked chain
        when (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus)) {
            // A lone task has no connector lines and a filled dot; the first in a chain has only a
            // line below, the last only a line above with a hollow dot.
            Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                viewHolder.vSeparatorBelowDot.visibility = View.GONE
                viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                viewHolder.vSeparatorAboveDot.visibility = View.GONE
            }
            Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                viewHolder.vSeparatorAboveDot.visibility = View.GONE
                viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            }
            Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                viewHolder.vSeparatorBelowDot.visibility = View.GONE
                viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
            }
            else -> {
                // A middle task has lines on both sides. Every branch sets both lines and the dot
                // because a recycled row keeps the styling of its previous task.
                viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
            }
        }

        // The listener is set again on each bind, so a recycled row passes the task it currently
        // shows.
        viewHolder.rlTask.setOnClickListener { activity.editTask(task) } // Edit on click
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Lookups run once per inflated row.
     */
    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView = taskView.findViewById(R.id.tvTimeAndType)
        val tvTaskAddress: TextView = taskView.findViewById(R.id.tvAddress)
        val vSeparatorBelowDot: View = taskView.findViewById(R.id.vSeparator)
        val vSeparatorAboveDot: View = taskView.findViewById(R.id.vSeparatorAboveDot)
        val imgDot: ImageView = taskView.findViewById(R.id.imgDotPickup)
        val rlTask: View = taskView.findViewById(R.id.rlTask)
    }
}
