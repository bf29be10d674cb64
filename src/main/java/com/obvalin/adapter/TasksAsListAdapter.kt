/*
 * Binds a list of tasks into RecyclerView rows and sends a tap on a row to the matching screen.
 * The caller's tasksList is shared with the adapter, and refreshAdapterDataSet refills it in
 * place. onBindViewHolder reads the row's task, the fleet settings held by AppManager and, when
 * the host is HomeActivity, its filter, and from them sets the title, address, timeline
 * connectors, route label and a disabling overlay. The click handler hands the task to
 * RelatedTaskActivity, opens TaskDetailsActivity, or starts TaxiActivity. For fleets with
 * sequential tasks, isTaskEditable decides whether the chosen task may be edited.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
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
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS
import com.obvalin.appdata.Restring
import com.obvalin.model.Filters
import com.obvalin.model.Task
import com.obvalin.plugin.DividerView
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Locale

/**
 * tasksList is a val that the caller passes in, so the caller and the adapter hold the same
 * ArrayList. isHistoryScreen is a var so that refreshAdapterDataSet can change it.
 */
class TasksAsListAdapter(private val activity: Activity, val tasksList: ArrayList<Task>, private var isHistoryScreen: Boolean) : RecyclerView.Adapter<TasksAsListAdapter.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder and read later in binding and in the click
     * handler, so it is null until the first row has been created.
     */
    private var context: Context? = null

    /**
     * Refills the existing list instead of replacing the reference, because tasksList is a val.
     * notifyDataSetChanged rebinds every row, which also applies the new history flag to the
     * more-tasks count.
     */
    fun refreshAdapterDataSet(tasksList: ArrayList<Task>, isHistoryScreen: Boolean) {
        this.isHistoryScreen = isHistoryScreen
        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        // attachToRoot is false because RecyclerView attaches the row itself.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val taskView = inflater.inflate(R.layout.layout_task_item, parent, false)
        return ViewHolder(taskView)
    }

    /**
     * Steps run in order and later ones override earlier ones. The route section can hide
     * connectors that the linking layout showed, and the overlay and click listener are reset on
     * every bind because row views are recycled.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        val type = task.taskType
        // Pick-up and delivery rows read "time - type". Every other type shows only the time.
        if (type == Constants.TaskType.DELIVERY || type == Constants.TaskType.PICK_UP) {
            viewHolder.tvTaskTimeAndType.text = task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(activity)
            val fleetInfo = AppManager.getInstance().fleetInfo
            // Tile colours apply only when the fleet defines them. If a colour string fails
            // Color.parseColor, the exception is swallowed and the plain text set above stays,
            // along with any background already set before the failure.
            if (fleetInfo?.appTaskTileColor != null) {
                try {
                    val text = task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(
                        activity
                    )
                    val spannable = SpannableString(text)
                    if (type == Constants.TaskType.PICK_UP) {
                        viewHolder.rlTask.setBackgroundColor(Color.parseColor(AppManager.getInstance().fleetInfo!!.appTaskTileColor!!.getPickupTileColor()))
                        // The span starts after "time - ", so only the type word is coloured. For
                        // "10:30 AM - Pickup" it runs from index 11 to the end.
                        spannable.setSpan(ForegroundColorSpan(Color.parseColor(AppManager.getInstance().fleetInfo!!.appTaskTileColor!!.getPickupTextColor())), (task.getTimeOfTask(activity) + " - ").length, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        viewHolder.rlTask.setBackgroundColor(Color.parseColor(AppManager.getInstance().fleetInfo!!.appTaskTileColor!!.getDeliveryTileColor()))
                        spannable.setSpan(ForegroundColorSpan(Color.parseColor(AppManager.getInstance().fleetInfo!!.appTaskTileColor!!.getDeliveryTextColor())), (task.getTimeOfTask(activity) + " - ").length, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    viewHolder.tvTaskTimeAndType.text = spannable
                } catch (ignore: Exception) {
                }
            }
        } else {
            viewHolder.tvTaskTimeAndType.text = task.getTimeOfTask(activity)
        }
        // Appending keeps the spans already set. A row then reads, for example, "10:30 AM - Pickup
        // Started - 12345", with the status in its status colour.
        viewHolder.tvTaskTimeAndType.append("  ")
        viewHolder.tvTaskTimeAndType.append(getColoredString(Restring.getString(activity, task.taskStatusDescription), ContextCompat.getColor(activity, task.taskStatus!!.colorResourceId)))
        viewHolder.tvTaskTimeAndType.append(" - " + task.job_id)
        Log.i("tvTaskTimeAndType", "==" + task.getTimeOfTask(activity))
        // Newlines are stripped so the address shows on one line. The customer name and ", " are
        // put in front only when the name is not empty.
        val customerIsEmpty = task.customerName!!.isEmpty()
        if (customerIsEmpty) {
            viewHolder.tvTaskAddress.text = task.jobAddress!!.replace("\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = task.customerName + ", " + task.jobAddress!!.replace("\n".toRegex(), "")
        }
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)
        // Only HomeActivity supplies a filter. Any other host gets null and falls through to the
        // linking layout.
        var filter: Filters? = null
        if (activity is HomeActivity) {
            filter = (activity as HomeActivity).filter
        }
        viewHolder.tvRoutedTask.visibility = View.GONE
        // A keyword or a non-default sorting draws the row as a standalone task: solid dot, no
        // connectors, divider shown.
        if (filter != null && (!Utils.isEmpty(filter.keyword) || filter.taskSorting != Constants.TaskSortingFilter.DEFAULT.code)) {
            viewHolder.vVerticalSeparator.visibility = View.GONE
            viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            viewHolder.vSeparatorAboveDot.visibility = View.GONE
            viewHolder.vDivider.visibility = View.VISIBLE
        } else {
            // -1 on the history screen or inside RelatedTaskActivity keeps tvMoreTask hidden,
            // because the branches below show it only when the count is above 0.
            val moreTasks = if (isHistoryScreen || activity is RelatedTaskActivity) -1 else task.moreTaskCount
            // Replaces the task_en word in the string with the fleet's task name, plus the plural
            // suffix when the count is above 1. With a count of 3 the text starts with "3 " and
            // uses the plural name; with 1 there is no suffix.
            val fmtDays = String.format("%d %s", moreTasks, activity.getString(R.string.more_task_on_other_date).replace(activity.getString(R.string.task_en), AppManager.getInstance().fleetInfo.getTaskName(activity) + if (moreTasks > 1) Restring.getString(activity, R.string.s_word_without_bracket) else "", false))
            val taskLinkedStatus = task.linkedStatus
            // The linking status picks the timeline shape. FIRST_TASK draws only the line below,
            // LAST_TASK draws the line above with a hollow dot, and any unmatched status gets both
            // lines and a hollow dot.
            when (TASK_LINKING_STATUS.getLinkingStatusByValue(taskLinkedStatus)) {
                TASK_LINKING_STATUS.ONLY_TASK -> {
                    //Single Task
                    viewHolder.vVerticalSeparator.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vSeparatorAboveDot.visibility = View.GONE
                    viewHolder.vDivider.visibility = View.VISIBLE
                    viewHolder.tvMoreTask.visibility = if (moreTasks > 0) View.VISIBLE else View.GONE
                    viewHolder.tvMoreTask.text = fmtDays
                }
                TASK_LINKING_STATUS.FIRST_TASK -> {
                    //First Task
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveDot.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vDivider.visibility = View.GONE
                    viewHolder.tvMoreTask.visibility = View.GONE
                }
                TASK_LINKING_STATUS.LAST_TASK -> {
                    //Last Task
                    viewHolder.vVerticalSeparator.visibility = View.GONE
                    viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.vDivider.visibility = View.VISIBLE
                    viewHolder.tvMoreTask.visibility = if (moreTasks > 0) View.VISIBLE else View.GONE
                    viewHolder.tvMoreTask.text = fmtDays
                }
                else -> {
                    //Normal In between Task
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.vDivider.visibility = View.GONE
                    viewHolder.tvMoreTask.visibility = View.GONE
                }
            }
        }
        // Route styling applies only to routed tasks whose isFilterEnabled is false. Every other
        // task gets the neutral connector colour in the else branch.
        if (task.isRoutedTask && !task.isFilterEnabled) {
            // A routeNumber of 0 shows no route label. Label colours cycle through
            // multipleRoutesColor at (routeNumber - 1) % size, so route 12 with ten colours uses
            // index 1.
            if (task.routeNumber != 0) {
                val routeId = Restring.getString(context, R.string.route) + " " + task.route_id
                viewHolder.tvRoutedTask.text = routeId
                viewHolder.tvRoutedTask.setTextColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor).let { it[(task.routeNumber - 1) % it.size] }))
                viewHolder.tvRoutedTask.visibility = View.VISIBLE
                viewHolder.vSeparatorAboveDot.visibility = View.GONE
            }
            // Route colours repeat after ten routes
            val routeNumber = if (task.parentRouteNumber - 1 > 9) (task.parentRouteNumber - 1) % 10 else task.parentRouteNumber - 1
            // A negative index, from a parentRouteNumber of 0 or less, leaves the connector
            // colours as they were.
            if (routeNumber >= 0) {
                viewHolder.vVerticalSeparator.setColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[routeNumber]))
                viewHolder.vSeparatorAboveDot.setColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[routeNumber]))
            }
            // The last task of a route has no line below its dot.
            if (task.isLastRouteTask) {
                viewHolder.vVerticalSeparator.visibility = View.GONE
            }
            // When the task has one related job and its index is 0, the dot is solid, even after
            // the linking layout chose a hollow one.
            if (task.related_job_count == 1) {
                val routeTaskIndex = task.related_job_indexes[0]
                if (routeTaskIndex != null) if (routeTaskIndex == 0) viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            }
        } else {
            viewHolder.vVerticalSeparator.setColor(context!!.resources.getColor(R.color.black_10))
            viewHolder.vSeparatorAboveDot.setColor(context!!.resources.getColor(R.color.black_10))
        }
        // A delivery marked isDeliveryDisable is disabled and covered by the overlay while a
        // pick-up in its parent list is still open. The parent list comes from HomeActivity or
        // RelatedTaskActivity and stays empty for any other host, which leaves the row enabled.
        if (task.isDeliveryDisable && task.taskType == Constants.TaskType.DELIVERY) {
            var parentTaskList = ArrayList<Task>()
            if (activity is HomeActivity) {
                parentTaskList.addAll((activity as HomeActivity).getParentTaskList(task))
            } else if (activity is RelatedTaskActivity) {
                parentTaskList = (activity as RelatedTaskActivity).getParentTaskList()
            }
            var allPickupCompleted = true
            for (mTask in parentTaskList) {
                // An open pick-up's completion is read from its copy in tasksList, matched by
                // job_id ignoring case. A pick-up with no copy in tasksList counts as completed.
                if (mTask.taskType == Constants.TaskType.PICK_UP && !mTask.isCompleted) {
                    allPickupCompleted = true
                    // Only the first matching task in this list decides
                    for (task1 in tasksList) {
                        if (task1.job_id.equals(mTask.job_id, ignoreCase = true)) {
                            allPickupCompleted = task1.isCompleted
                            break
                        }
                    }
                    if (!allPickupCompleted) break
                }
            }
            // Both states are set every time because a recycled row may still carry the overlay
            // from an earlier task.
            if (!allPickupCompleted) {
                viewHolder.rlTask.isEnabled = false
                viewHolder.vOverlay.visibility = View.VISIBLE
            } else {
                viewHolder.rlTask.isEnabled = true
                viewHolder.vOverlay.visibility = View.GONE
            }
        } else {
            viewHolder.rlTask.isEnabled = true
            viewHolder.vOverlay.visibility = View.GONE
        }
        viewHolder.rlTask.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Returns early whenever Utils.isClickable() is false.
                if (!Utils.isClickable()) return
                // A task with null fields is not opened and shows an error snackbar instead. The
                // English text puts the fleet's task name in the sentence, lowercased in the app
                // language's locale.
                if (task.fields == null) {
                    val dataNotCompleted: String
                    if (AppManager.getInstance().isEnglishLanguage(activity)) {
                        dataNotCompleted = Restring.getString(activity, R.string.this_text) + " " + AppManager.getInstance().callTaskas(
                            activity
                        ).lowercase(
                            Locale(
                                AppManager.getInstance().getLanguage(
                                    activity
                                )
                            )
                        ) + " " + Restring.getString(
                            activity, R.string.has_insufficient_data
                        )
                    } else {
                        dataNotCompleted = Restring.getString(activity, R.string.insufficient_data)
                    }
                    Utils.snackBar(activity, dataNotCompleted, Codes.SnackBarType.ERROR)
                    return
                }
                // Inside RelatedTaskActivity the details are shown by that activity itself. The
                // editable flag is computed from its parent list only for sequential fleets, and
                // true otherwise.
                if (activity is RelatedTaskActivity) {
                    val relatedTaskActivity = activity as RelatedTaskActivity
                    val parentTaskList = relatedTaskActivity.getParentTaskList()
                    var editableTask = true
                    if (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo!!.isSequentialTask) {
                        editableTask = isTaskEditable(task, parentTaskList)
                    }
                    AppManager.getInstance().currentTask = task
                    relatedTaskActivity.showTaskDetails(editableTask, task.job_id)
                } else {
                    // Completed tasks and non-taxi tasks open TaskDetailsActivity. An open taxi
                    // task goes to TaxiActivity, and only when the fleet is on duty.
                    if (task.isCompleted || task.vertical != Constants.Vertical.TAXI) {
                        var isTaskStartedOrArrived = false
                        // is_task_in_progress is true when any task in the list is STARTED or
                        // ARRIVED, not just the tapped one.
                        for (task1 in tasksList) {
                            if (task1.taskStatus === Constants.TaskStatus.STARTED || task1.taskStatus === Constants.TaskStatus.ARRIVED) {
                                isTaskStartedOrArrived = true
                                break
                            }
                        }
                        // This branch requires the host to be a HomeActivity; for any other host
                        // the cast throws.
                        val homeActivity = activity as HomeActivity
                        val filters = homeActivity.filter
                        AppManager.getInstance().logFirebaseEvent("task_list_task_card")
                        val intent = Intent(context, TaskDetailsActivity::class.java)
                        var isFilterEnable = false
                        // is_filter_available is true only for taskSorting 1 or 2.
                        if (filters != null) isFilterEnable = filters.taskSorting == 1 || filters.taskSorting == 2
                        val bundle = Bundle()
                        bundle.putBoolean("is_task_in_progress", isTaskStartedOrArrived)
                        bundle.putBoolean("is_filter_available", isFilterEnable)
                        bundle.putBoolean("isFromHistory", isHistoryScreen)
                        bundle.putString("job_id", task.job_id)
                        val parentTaskList = homeActivity.getParentTaskList(task)
                        var editableTask = true
                        // is_task_editable is put in the bundle only for sequential fleets, so
                        // otherwise the extra is absent.
                        if (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo!!.isSequentialTask) {
                            editableTask = isTaskEditable(task, parentTaskList)
                            bundle.putBoolean("is_task_editable", editableTask)
                        }
                        AppManager.getInstance().currentTask = task
                        intent.putExtras(bundle)
                        // The names "address" and "taskTypeAndTime" must match transition names in
                        // the details screen for the shared-element animation to pair the views.
                        val p1 = Pair.create<View, String>(viewHolder.tvTaskAddress, "address")
                        val p2 = Pair.create<View, String>(viewHolder.tvTaskTimeAndType, "taskTypeAndTime")
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2)
                        // The result comes back to the host's onActivityResult under
                        // OPEN_TASK_ACTIVITY.
                        activity.startActivityForResult(intent, Codes.Request.OPEN_TASK_ACTIVITY, options.toBundle())
                    } else {
                        if (!AppManager.getInstance().getFleetStatus(activity)) {
                            Utils.snackBar(activity, Restring.getString(activity, R.string.switch_to_on_duty), Codes.SnackBarType.MESSAGE)
                            return
                        }
                        val bundle = Bundle()
                        // The task travels as a Parcelable keyed by the Task class name.
                        bundle.putParcelable(Task::class.java.name, task)
                        Transition.transitForResult(activity, TaxiActivity::class.java, Codes.Request.OPEN_TAXI_ACTIVITY, bundle)
                    }
                    Utils.hideSoftKeyboard(activity)
                }
            }
        })
    }

    /**
     * Routed tasks and tasks with a null or empty list are always editable. A delivery is editable
     * only when it is the first incomplete delivery in jobList, and any other type only when it is
     * the first incomplete non-delivery. For the list [P1 done, P2 open, D1 open], P2 and D1 are
     * editable, while P1 is not because no open task matches it.
     */
    private fun isTaskEditable(currentJob: Task, jobList: ArrayList<Task>?): Boolean {
        if (!currentJob.isRoutedTask) {
            if (jobList != null && !jobList.isEmpty()) {
                if (currentJob.taskType == Constants.TaskType.DELIVERY) {
                    for (task in jobList) {
                        if (task.taskType == Constants.TaskType.DELIVERY && !task.isCompleted) {
                            return task.job_id.equals(currentJob.job_id, ignoreCase = true)
                        }
                    }
                } else {
                    for (task in jobList) {
                        if (task.taskType != Constants.TaskType.DELIVERY && !task.isCompleted) {
                            return task.job_id.equals(currentJob.job_id, ignoreCase = true)
                        }
                    }
                }
            } else {
                return true
            }
            // Reached when no incomplete task of the same kind exists, so the task is treated as
            // locked.
            return false
        }
        return true
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Looks up each child view once per inflated row, so binding reuses these references.
     */
    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val imgRightArrow: ImageView
        val imgDot: ImageView
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        var tvMoreTask: TextView
        val vVerticalSeparator: DividerView
        val vSeparatorAboveDot: DividerView
        val rlTask: View
        val vDivider: View
        val vOverlay: View
        val tvRoutedTask: TextView

        init {
            imgRightArrow = taskView.findViewById(R.id.imgRightArrow)
            imgDot = taskView.findViewById(R.id.imgDotPickup)
            tvTaskTimeAndType = taskView.findViewById(com.RescueMate.Driver.R.id.tvTimeAndType)
            tvTaskAddress = taskView.findViewById(com.RescueMate.Driver.R.id.tvAddress)
            tvMoreTask = taskView.findViewById(R.id.tvMoreTask)
            vVerticalSeparator = taskView.findViewById(R.id.vSeparator)
            vSeparatorAboveDot = taskView.findViewById(R.id.vSeparatorAboveDot)
            rlTask = taskView.findViewById(R.id.rlTask)
            vDivider = taskView.findViewById(R.id.vDivider)
            vOverlay = taskView.findViewById(R.id.vOverlay)
            tvRoutedTask = taskView.findViewById(R.id.tvRoutedTask)
        }
    }

    /**
     * colorId is a colour value already resolved from a resource, not a resource id. The span
     * covers the whole string.
     */
    private fun getColoredString(mString: String, colorId: Int): Spannable {
        val spannable: Spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    companion object {
        private val TAG = TasksAsListAdapter::class.java.name
    }
}
