/*
 * Displays a list of WeekTask earnings as RecyclerView rows, each with time, type, colored status,
 * ID, optional order ID, amount, distance, duration and a timeline dot with connecting lines.
 * onBindViewHolder fills a row from tasksList[position]. It picks the timeline look by row
 * position when hosted in RelatedTaskActivity, and by the task's linked status otherwise. Tapping
 * a row opens EarningDetailsActivity with the task and a shared-element transition.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.EarningDetailsActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.WeekTask
import com.obvalin.utility.Utils
import java.util.ArrayList

class EarningAdapter(private val activity: Activity, private val tasksList: ArrayList<WeekTask>) : RecyclerView.Adapter<EarningAdapter.ViewHolder>() {

    /**
     * Assigned in onCreateViewHolder from the parent; the row click listener builds its Intent
     * from it, so it is set only once a row has been created.
     */
    private var context: Context? = null

    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val imgRightArrow: ImageView = taskView.findViewById(R.id.imgRightArrow)
        val tvTaskId: TextView = taskView.findViewById(R.id.tvTaskId)
        val tvtaskDistanceTime: TextView = taskView.findViewById(R.id.tvtaskDistanceTime)
        val tvMoneyEarned: TextView = taskView.findViewById(R.id.tvMoneyEarned)
        val tvOrderId: TextView = taskView.findViewById(R.id.tvOrderId)
        val tvDate: TextView = taskView.findViewById(com.RescueMate.Driver.R.id.tvDate)
        val tvTaskTimeAndType: TextView = taskView.findViewById(com.RescueMate.Driver.R.id.tvTimeAndType)
        val vSeparatorAboveimgDot: View = taskView.findViewById(R.id.vSeparatorAboveimgDot)
        val vVerticalSeparator: View = taskView.findViewById(R.id.vSeparator)
        val imgDot: ImageView = taskView.findViewById(R.id.imgDotPickup)
        val rlTask: View = taskView.findViewById(R.id.rlTask)
        val vDivider: View = taskView.findViewById(R.id.vDivider)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_earning_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        // Builds for example "10:30 - Tow", then appends two spaces and the status text tinted
        // with the status's color resource.
        val timeAndType = "${task.time} - ${task.job_type}"
        viewHolder.tvTaskTimeAndType.text = timeAndType
        viewHolder.tvTaskTimeAndType.append("  ")
        viewHolder.tvTaskTimeAndType
                .append(getColoredString(Restring.getString(activity, task.taskStatusDescription), ContextCompat.getColor(activity, task.taskStatus.colorResourceId)))

        viewHolder.tvTaskId.text = Restring.getString(activity, R.string.id) + " " + task.job_id

        // The order line shows only when the task has an order ID; otherwise GONE removes it from
        // the layout so it takes no space.
        if (!Utils.isEmpty(task.order_id)) {
            viewHolder.tvOrderId.visibility = View.VISIBLE
            viewHolder.tvOrderId.text = Restring.getString(activity, R.string.order_ID) + ": " + task.order_id
        } else {
            viewHolder.tvOrderId.visibility = View.GONE
        }
        viewHolder.tvMoneyEarned.text = task.total

        viewHolder.tvtaskDistanceTime.text = "${task.distance} - ${task.duration}"
        viewHolder.tvDate.text = task.date

        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)

        // Here the timeline follows list position: the last row drops the line below its dot, the
        // first row gets a filled dot and the rest an outlined one, and the arrow is hidden. With
        // three tasks, positions 0, 1 and 2 show filled, outlined and outlined dots, and only
        // position 2 lacks the line.
        if (activity is RelatedTaskActivity) {

            viewHolder.vVerticalSeparator.visibility = if (position == tasksList.size - 1) View.GONE else View.VISIBLE
            viewHolder.imgDot.setBackgroundResource(if (position == 0) R.drawable.black_color_oval else R.drawable.white_oval_stroke)
            viewHolder.imgRightArrow.visibility = View.GONE
        } else {
            // Otherwise the look comes from the linked status: a lone task or the first of a chain
            // gets a filled dot and its date, while other tasks get an outlined dot and the line
            // above it. The divider shows only for ONLY_TASK and LAST_TASK. Each branch sets all
            // five timeline views, so a recycled row keeps nothing from a previous task.
            when (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus)) {
                Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vSeparatorAboveimgDot.visibility = View.GONE
                    viewHolder.tvDate.visibility = View.VISIBLE
                    viewHolder.vDivider.visibility = View.VISIBLE

                }
                Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.tvDate.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveimgDot.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.GONE
                }
                Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.tvDate.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveimgDot.visibility = View.VISIBLE
                }

                else -> {
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.tvDate.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.GONE
                    viewHolder.vSeparatorAboveimgDot.visibility = View.VISIBLE
                }
            }
        }

        viewHolder.rlTask.setOnClickListener {
            AppManager.getInstance().logFirebaseEvent("open_earning_details")
            val intent = Intent(context, EarningDetailsActivity::class.java)
            val bundle = Bundle()
            // The cast needs WeekTask to be Parcelable; the receiving screen must read the task
            // back under this same class-name key.
            bundle.putParcelable(WeekTask::class.java.name, task as Parcelable)
            intent.putExtras(bundle)
            // Each view animates into the view carrying the same transition name in the detail
            // screen.
            val pair1 = Pair.create<View, String>(viewHolder.tvTaskId, "taskId")
            val pair2 = Pair.create<View, String>(viewHolder.tvTaskTimeAndType, "taskTypeAndTime")
            val pair3 = Pair.create<View, String>(viewHolder.tvtaskDistanceTime, "distanceDuration")
            val pair4 = Pair.create<View, String>(viewHolder.tvMoneyEarned, "moneyEarned")
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pair1, pair2, pair3, pair4)
            // The result returns to the host activity's onActivityResult with request code 507.
            activity.startActivityForResult(intent, 507, options.toBundle())
            Utils.hideSoftKeyboard(activity)
        }
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * The span covers the whole string and is exclusive at both ends, so text appended after it is
     * not tinted; an empty string gets a zero-length span.
     */
    private fun getColoredString(mString: String, colorId: Int): Spannable {
        val ss = SpannableString(mString)
        val color = ForegroundColorSpan(colorId)
        ss.setSpan(color, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }

}
