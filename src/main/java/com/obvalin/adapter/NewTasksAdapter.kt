/*
 * Shows a list of incoming tasks, with header rows between them, and lets the driver accept,
 * acknowledge or decline each task. The constructor and refreshDataAdapterSet copy the given tasks
 * into the adapter's own list. onBindViewHolder fills each row: key-value lines, time and type,
 * address, a layout that depends on the task's linking status, the accept and decline buttons,
 * and, in task view, a distance. Accept and decline go through checkForReason and
 * changeTaskStatus, which post the new job status to the server unless pending cached tasks are
 * synced first. Countdown timers for ONLY and LAST tasks are kept in a map in AppManager keyed by
 * job_id, so they must be cancelled through clearCounterTimers before the rows are rebuilt.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Constants.TaskType
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TextInputDialog
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.NewTask
import com.obvalin.model.NewTaskData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class NewTasksAdapter(internal val activity: Activity, tasksList: ArrayList<NewTask>, newTaskData: NewTaskData?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Grouped task data that getParentTaskList searches for a task's siblings;
     * refreshDataAdapterSet replaces it.
     */
    private var newTaskData: NewTaskData?
    internal val tasksList: MutableList<NewTask> = ArrayList()
    private val context: Context
    /**
     * Read once at construction, so a change to fleetInfo.isTaskView takes effect only in a new
     * adapter.
     */
    private val isTaskView: Boolean
    /**
     * One builder shared by all key-value rows; each pass of the bind loop replaces it before use.
     */
    private var spannableString: SpannableStringBuilder? = null
    /**
     * View type for dummy tasks, which are drawn as header rows; NORMAL_TASK is the type for real
     * tasks.
     */
    private val DUMMY_TASK = 1
    private val TAG = NewTasksAdapter::class.java.name
    private var NORMAL_TASK = 0

    /**
     * Any timers left in the shared map are cancelled first, then the map is replaced with an
     * empty one, so this adapter starts with no running countdowns.
     */
    init {
        this.newTaskData = newTaskData
        context = activity
        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        clearCounterTimers()
        AppManager.getInstance().timerList = HashMap()
        isTaskView = AppManager.getInstance().fleetInfo.isTaskView
    }

    /**
     * Type 0 inflates a task row and any other type inflates a header row, matching
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == NORMAL_TASK) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_new_task_item, parent, false)
            holder = NewTaskViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_header_item_list, parent, false)
            holder = ListTitleViewHolder(view)
        }
        return holder
    }

    /**
     * Header rows and task rows are told apart by holder class, not by view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentTask: NewTask = tasksList.get(position)
        if (holder is NewTaskViewHolder) {

            val taskHolder = holder
            // Task rows are never put back in the recycle pool, so views hidden here or a running
            // cdTimer are not carried over to another task's row.
            holder.setIsRecyclable(false)

            val INTEGER1 = -2
            val INTEGER2 = -2
            val margins = LinearLayout.LayoutParams(INTEGER1, INTEGER2)
            // A negative top margin of 20dp pulls LAST and middle linked rows up toward the row
            // above, so a group reads as one chain; margin1s instead adds a 9dp gap above ONLY and
            // FIRST rows.
            val pxInt = -Utils.dpToPx(context, 20f)
            margins.setMargins(0, pxInt, 0, 0)

            val margin1s = LinearLayout.LayoutParams(INTEGER1, INTEGER2)
            margin1s.setMargins(0, Utils.dpToPx(context, 9f), 0, 0)

            // Cleared first so a rebind does not add a second copy of the key-value lines.
            taskHolder.llKeyValue.removeAllViews()

            val type = currentTask.taskType

            val m = currentTask.m
            if (Utils.hasData(m)) {
                // The value is split on "|" into key and value pairs, for example "a|1|b|2" gives
                // the rows "a: 1" and "b: 2". When the piece count is odd, no rows are added at
                // all.
                val m_list = m.split(Regex("\\|")).toTypedArray()
                if (m_list.size % 2 == 0) {
                    run {
                        var i = 0
                        while (i < m_list.size) {
                            val textView = TextView(context)
                            // The key "t_d" is shown with the localized description label; every
                            // other key is shown as written.
                            spannableString = if (m_list[i] == "t_d") {
                                SpannableStringBuilder(context.getString(R.string.description) + ": ")
                            } else {
                                SpannableStringBuilder(m_list[i] + ": ")
                            }
                            // The bold span stops one character before the end, so for "Name: "
                            // (length 6) it covers "Name:" and leaves the trailing space and the
                            // appended value in normal weight.
                            spannableString!!.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString!!.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textView.text = spannableString
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                textView.setTextAppearance(R.style.CustomTextAppearance_Bold)
                            }
                            // The pre-increment moves to the value at the odd index; the ++i at
                            // the end of the loop then moves to the next key, so each pass uses
                            // two entries.
                            textView.append(m_list[++i])
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            taskHolder.llKeyValue.addView(textView)
                            ++i
                        }
                    }
                }
            }

            // Taxi tasks show type and job id; delivery and pickup tasks add the date and time in
            // front; all other types show date and time with the job id only.
            if (currentTask.isTaxiTask) {
                taskHolder.tvTaskTimeAndType.text = currentTask.getTaskTypeText(activity) + " - " + currentTask.job_id
            } else if (type == TaskType.DELIVERY || type == TaskType.PICK_UP) {
                taskHolder.tvTaskTimeAndType.text = currentTask.getTimeAndDateOfTask(activity) + " - " + currentTask.getTaskTypeText(activity) + " - " + currentTask.job_id
            } else {
                taskHolder.tvTaskTimeAndType.text = currentTask.getTimeAndDateOfTask(activity) + " - " + currentTask.job_id
            }
            val customerName = currentTask.customerName
            // A non-empty customer name goes in front of the address, followed by a comma; newline
            // characters are removed from the address in both cases.
            if (customerName!!.length != 0) taskHolder.tvTaskAddress.text = currentTask.customerName + ", " + currentTask.jobAddress.replace("\\n".toRegex(), "") else taskHolder.tvTaskAddress.text = currentTask.jobAddress.replace("\\n".toRegex(), "")
            taskHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)
            // In the related-task screen the rows form a single chain: the last row has no
            // separator below it and only the first row gets the filled dot.
            if (activity is RelatedTaskActivity) {
                taskHolder.vVerticalSeparator.visibility = if (position == tasksList.size - 1) View.GONE else View.VISIBLE
                taskHolder.imgDot.setBackgroundResource(if (position == 0) R.drawable.black_color_oval else R.drawable.white_oval_stroke)
            } else {
                // ONLY and LAST tasks show the bottom buttons and, when parentJobTimer is above
                // zero, a countdown. FIRST and middle tasks hide the buttons, so each linked group
                // can be answered only from its last row.
                when (TASK_LINKING_STATUS.getLinkingStatusByValue(currentTask.linkedStatus)) {
                    TASK_LINKING_STATUS.ONLY_TASK -> {
                        taskHolder.vVerticalSeparator.visibility = View.GONE
                        taskHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        taskHolder.llBottomButtons.visibility = View.VISIBLE
                        taskHolder.rlRoot.layoutParams = margin1s
                        if (currentTask.parentJobTimer > 0) {
                            setTimer(taskHolder, currentTask)
                        } else taskHolder.tvTimerText.visibility = View.GONE
                    }
                    TASK_LINKING_STATUS.FIRST_TASK -> {
                        taskHolder.vVerticalSeparator.visibility = View.VISIBLE
                        taskHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        taskHolder.llBottomButtons.visibility = View.GONE
                        taskHolder.rlRoot.layoutParams = margin1s
                    }
                    TASK_LINKING_STATUS.LAST_TASK -> {
                        taskHolder.vVerticalSeparator.visibility = View.GONE
                        taskHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        taskHolder.llBottomButtons.visibility = View.VISIBLE
                        taskHolder.rlRoot.layoutParams = margins
                        if (currentTask.parentJobTimer > 0) {
                            setTimer(taskHolder, currentTask)
                        } else taskHolder.tvTimerText.visibility = View.GONE
                    }
                    else -> {
                        taskHolder.vVerticalSeparator.visibility = View.VISIBLE
                        taskHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        taskHolder.llBottomButtons.visibility = View.GONE
                        taskHolder.rlRoot.layoutParams = margins
                    }
                }
            }

            // Setting up the Buttons and their button's text.

            try {
                // accept_button is parsed as a number; a non-numeric value throws, and the catch
                // below leaves the button texts as they were in the layout.
                val positiveButtonStatus = currentTask.accept_button.toInt()
                taskHolder.tvAccept.text = getPositiveButtonText(positiveButtonStatus)
                taskHolder.tvDecline.text = Restring.getString(activity, R.string.decline_text)
                // Decline is offered only when the positive action is Accept (1); for OK or
                // Acknowledge the task can only be confirmed.
                if (positiveButtonStatus != 1) {
                    taskHolder.llDecline.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Clicking listeners for the buttons.

            taskHolder.llAccept.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        // Uses the holder's current adapter position, or the position from binding
                        // if the holder is not attached.
                        val index = if (taskHolder.getAdapterPosition() != RecyclerView.NO_POSITION) taskHolder.getAdapterPosition() else position
                        if (index != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList.get(index) != null) {
                            val currentTask = tasksList.get(index)
                            // Sends the task's next positive status for its parent job; no reason
                            // is passed.
                            changeTaskStatus(currentTask.parentJobID, currentTask.nextPositiveStatusNotification, null, index, currentTask)
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            })

            taskHolder.llDecline.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        val index = if (taskHolder.getAdapterPosition() != RecyclerView.NO_POSITION) taskHolder.getAdapterPosition() else position
                        if (index != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList.get(index) != null) {
                            val currentTask = tasksList.get(index)
                            // Decline may ask for a reason first; see checkForReason.
                            checkForReason(index, currentTask)
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            })
            // Task view draws flat rows with padding and a bottom line instead of the
            // dot-and-separator chain set above, and may add a distance line.
            if (isTaskView) {
                taskHolder.vKeyValueLine.visibility = if (taskHolder.llKeyValue.childCount > 0) View.VISIBLE else View.GONE
                ViewUtils.show(taskHolder.vBottomLine)
                ViewUtils.hide(taskHolder.vVerticalSeparator, taskHolder.imgDot)
                ViewUtils.setPadding(taskHolder.tvTaskTimeAndType, 10, 0, 10, 0)
                ViewUtils.setPadding(taskHolder.tvTaskAddress, 10, 0, 10, 0)
                ViewUtils.setPadding(taskHolder.llKeyValue, 10, 0, 10, 0)
                ViewUtils.setPadding(taskHolder.rlRoot, 0, 10, 0, 10)
                ViewUtils.setPadding(taskHolder.llBottomButtons, 10, 0, 10, 0)
                if (isShowDistance(currentTask, type)) {
                    if (currentTask.latLng != null) {
                        try {
                            taskHolder.tvTaskDistance.visibility = View.VISIBLE
                            val lastLatLng: LatLng
                            // A latitude of exactly 0.0 is treated as no good fix, and the last
                            // stored LatLng is used instead.
                            lastLatLng = if (LocationUtils.getLastGoodLocation(activity).latitude != 0.0) {
                                LatLng(LocationUtils.getLastGoodLocation(activity).latitude, LocationUtils.getLastGoodLocation(activity).longitude)
                            } else {
                                LocationUtils.getLastLatLng(activity)
                            }
                            val distance: Double
                            val text: String
                            distance = if (AppManager.getInstance().fleetInfo.isDistanceIn() == "MILE") {

                                MapUtils.distanceInMiles(lastLatLng, currentTask.latLng)
                            } else {
                                MapUtils.distanceInKM(lastLatLng, currentTask.latLng)
                            }
                            // The raw distance is scaled by the fleet's distancefactor before
                            // display, for example 2.5 km with a factor of 1.2 shows as "3.00"
                            // followed by the km text.
                            val actualDistance = distance * AppManager.getInstance().fleetInfo.distancefactor
                            // The number format comes from the app's locale, so the decimal
                            // separator follows that locale; the pattern "0.00" always shows two
                            // decimals.
                            val format = NumberFormat.getNumberInstance(Dependencies.getLocale(activity)) as DecimalFormat
                            Log.e(TAG, "Last Latlng :: $lastLatLng")
                            format.applyPattern("0.00")
                            text = if (AppManager.getInstance().fleetInfo.isDistanceIn() == "MILE") {
                                format.format(actualDistance) + " " + Restring.getString(activity, R.string.miles_away)
                            } else {
                                format.format(actualDistance) + " " + Restring.getString(activity, R.string.km_away)
                            }
                            taskHolder.tvTaskDistance.text = text
                        } catch (e: Exception) {
                            // A failure while working out the distance is reported as an analytics
                            // event, and the distance view is left as it is.
                            val bundle = Bundle()
                            bundle.putString("exception_message", e.message)
                            AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception", bundle)
                            e.printStackTrace()
                        }
                    }
                } else taskHolder.tvTaskDistance.visibility = View.GONE
                // A standalone task with no key-value lines has nothing to separate, so its bottom
                // line is hidden.
                if (TASK_LINKING_STATUS.getLinkingStatusByValue(currentTask.linkedStatus) == TASK_LINKING_STATUS.ONLY_TASK && taskHolder.llKeyValue.childCount == 0) {
                    ViewUtils.hide(taskHolder.vBottomLine)
                }
            }
        } else if (holder is ListTitleViewHolder) {
            // The header at the top of the list reads "just now"; a header at any other position
            // reads "earlier today".
            if (holder.getAdapterPosition() == 0) {
                holder.tvListTitle.text = Restring.getString(context, R.string.just_now)
            } else {
                holder.tvListTitle.text = Restring.getString(context, R.string.earlier_today)
            }
        }
    }

    /**
     * Cancels any countdown already kept for this job id in the shared map and the one held by
     * this row, then starts a new one-second countdown from time_left_in_seconds and records it
     * under the job id.
     */
    private fun setTimer(viewHolder: NewTaskViewHolder, currentTask: NewTask) {
        val timerRunning: Long
        if (AppManager.getInstance().timerList != null) {
            if (AppManager.getInstance().timerList?.get(currentTask.job_id) != null) {
                if (AppManager.getInstance().timerList != null) {
                    AppManager.getInstance().timerList?.get(currentTask.job_id)?.cancel()
                }
                if (AppManager.getInstance().timerList != null) {
                    AppManager.getInstance().timerList?.remove(currentTask.job_id)
                }
            }
        }
        if (viewHolder.cdTimer != null) {
            viewHolder.cdTimer!!.cancel()
        }
        // Seconds are turned into milliseconds for CountDownTimer; a value of zero gives a timer
        // that goes straight to onFinish.
        timerRunning = currentTask.time_left_in_seconds * 1000
        viewHolder.cdTimer = object : CountDownTimer(timerRunning, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Formats the remainder as minutes and seconds within the hour, for example
                // 3,725,000 ms gives 62 minutes minus 60 = 2 and 3725 minus 3720 = 5 seconds,
                // shown as "02:05".
                val time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                viewHolder.tvTimerText.text = time
                Log.e(TAG, "Job ID :: " + currentTask.job_id + "  Time :: " + time + " Timer Running :: " + AppManager.getInstance().timerList.size)
                if (currentTask.time_left_in_seconds > millisUntilFinished) {
                    currentTask.setTimerExpired(true)
                    viewHolder.cdTimer!!.cancel()
                } else {
                    currentTask.setTimerExpired(false)
                    // Remaining whole seconds are written back to the task, so a later rebind
                    // restarts the countdown from this point rather than from the start.
                    currentTask.time_left_in_seconds = millisUntilFinished / 1000
                    // A push_time of 0 means it has not been set yet; the first tick records the
                    // current wall-clock time and the seconds left at that moment.
                    if (currentTask.push_time == 0L) {
                        currentTask.push_time = System.currentTimeMillis()
                        currentTask.parentJobTimer = currentTask.time_left_in_seconds
                    }
                }
            }

            override fun onFinish() {
                Log.e(TAG, "Job ID :: " + currentTask.job_id + "on Finish")
                // A task that still has more than one second left and is not marked expired gets a
                // new countdown; otherwise it is marked expired and the list is refreshed. This
                // branch requires the hosting activity to be NewTaskActivity.
                if (currentTask.time_left_in_seconds > 1 && !currentTask.isTimerExpired) {
                    setTimer(viewHolder, currentTask)
                } else {
                    viewHolder.cdTimer!!.cancel()
                    currentTask.setTimerExpired(true)
                    (activity as NewTaskActivity).refreshTaskList(currentTask.parentJobID, currentTask.just_now, 100, false)
                }
            }
        }
        viewHolder.tvTimerText.visibility = View.VISIBLE
        if (viewHolder.cdTimer != null) viewHolder.cdTimer!!.start()
        // Stored in the shared map so that clearCounterTimers and the next setTimer for this job
        // can cancel it.
        if (AppManager.getInstance().timerList != null) AppManager.getInstance().timerList!!.put(currentTask.job_id, viewHolder.cdTimer)

        if (AppManager.getInstance().timerList != null) {
            Log.e("timer running", "" + AppManager.getInstance().timerList?.size)
        }
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Dummy tasks become header rows (type 1); all other tasks use the task row (type 0).
     */
    override fun getItemViewType(position: Int): Int {
        return if (tasksList.get(position).isDummyTask) DUMMY_TASK else NORMAL_TASK
    }

    /**
     * Maps accept_button codes to labels: 1 is Accept, 2 is OK, and 0 or any other value is
     * Acknowledge.
     */
    private fun getPositiveButtonText(positiveButtonStatus: Int): String {
        when (positiveButtonStatus) {
            1 -> return TaskStatus.ACCEPTED.getActive(context)
            2 -> return TaskStatus.OK.getActive(context)
            0 -> return TaskStatus.ACKNOWLEDGED.getActive(context)
            else -> return TaskStatus.ACKNOWLEDGED.getActive(context)
        }
    }

    /**
     * The home screen is flagged for refresh before the request; the job count is passed only when
     * accepting and is 0 for every other status.
     */
    private fun changeTaskStatus(jobId: Int, intendedStatus: Int, reason: String?, index: Int, currentTask: NewTask) {
        val jobCount = if (intendedStatus == TaskStatus.ACCEPTED.value) currentTask.job_count else 0
        (activity as NewTaskActivity).setRefreshHome("home_refresh_new_task_on_change_status", true, jobCount)
        // When pending cached tasks are synced instead, no status request is sent for this tap.
        if (isCachingRequired(intendedStatus, false, reason)) {
            return
        }
        val isNetworkCall = AtomicReference<Boolean?>(true)
        // Accepting a taxi task while the list holds exactly two rows shows a progress dialog and
        // starts with the network-call flag set to false; the flag is passed to the callback
        // closure both as the reference and as its current value.
        if (intendedStatus == TaskStatus.ACCEPTED.value && tasksList.size == 2 && currentTask.isTaxiTask) {
            isNetworkCall.set(false)
            ProgressDialog.show(activity)
        }
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", intendedStatus)
                .add("job_id", jobId)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(activity)).build()
        val apiInterface = RestClient.getApiInterface(activity)
        // The request runs asynchronously; the closure gets this adapter, the task, the intended
        // status and the activity to handle the reply.
        apiInterface.changeJobStatus(commonParams.map).enqueue(NewTasksAdapterChangeTaskStatusClosure(this, currentTask, intendedStatus, isNetworkCall, activity, isNetworkCall.get()!!, true))
    }

    /**
     * A cancel status asks the driver for a reason before sending; every other negative status is
     * sent at once with no reason.
     */
    private fun checkForReason(index: Int, currentTask: NewTask) {
        val intendedStatus = tasksList.get(index).nextNegativeStatusNotification
        if (intendedStatus == TaskStatus.CANCELED.value) {
            TextInputDialog.Builder(activity).hint(Restring.getString(activity, R.string.add_a_reason_text))
                    .positiveButton(Restring.getString(activity, R.string.submit)).negativeButton(Restring.getString(activity, R.string.discard_text)).listener(object : TextInputDialog.Listener {
                        override fun performPositiveAction(requestCode: Int, bundle: Bundle?) {
                            ProgressDialog.dismiss()
                            // The typed reason is read from the "message" entry of the dialog's
                            // bundle.
                            changeTaskStatus(tasksList.get(index).parentJobID, intendedStatus, bundle!!.getString("message"), index, currentTask)
                        }

                        override fun performNegativeAction(requestCode: Int, bundle: Bundle?) {
                            // No need to do anything here.
                        }
                    }).build().show()
        } else {
            ProgressDialog.dismiss()
            changeTaskStatus(tasksList.get(index).parentJobID, intendedStatus, null, index, currentTask)
        }
    }

    /**
     * Returns true, and starts a sync of pending tasks from Realm, only when caching is enabled,
     * the device is online and a pending task exists; changeTaskStatus then sends nothing.
     * isPositive is always false from changeTaskStatus.
     */
    private fun isCachingRequired(intendedStatus: Int, isPositive: Boolean, reason: String?): Boolean {
        if (AppManager.getInstance().isCachingEnable(activity) && NetworkUtils.isDeviceOnline(activity) && RealmOperations.isPending(activity)) {
            RealmOperations.syncPendingTask(activity, isPositive, reason)
            return true
        }
        return false
    }

    /**
     * Pickups always show a distance, and appointment and workforce tasks never do. Any other type
     * shows one only when its linked group is found and holds no pickup, for example a delivery
     * grouped with a pickup shows no distance.
     */
    private fun isShowDistance(currentTask: NewTask, taskType: TaskType): Boolean {
        if (taskType == TaskType.PICK_UP) {
            return true
        } else if (taskType == TaskType.APPOINTMENT || taskType == TaskType.MOBILE_WORKFORCE) {
            return false
        } else {
            var isParentTaskHavePickup = false
            val parentTaskList = getParentTaskList(currentTask)
            if (Utils.hasData(parentTaskList)) {
                for (task in parentTaskList) {
                    if (task.taskType == TaskType.PICK_UP) {
                        isParentTaskHavePickup = true
                        break
                    }
                }
                return !isParentTaskHavePickup
            }
        }
        return false
    }

    /**
     * Returns a copy of the first group in newTaskData whose task job_id matches the current one,
     * ignoring case, or an empty list when no group matches or there is no data.
     */
    private fun getParentTaskList(currentTask: NewTask): ArrayList<NewTask> {
        val parentTaskList = ArrayList<NewTask>()
        if (Utils.hasData(newTaskData?.newTasks)) {
            for (i in 0 until newTaskData!!.newTasks.size) {
                val subTaskList = newTaskData!!.newTasks[i]
                for (task in subTaskList) {
                    if (task.job_id.equals(currentTask.job_id, ignoreCase = true)) {
                        parentTaskList.addAll(subTaskList)
                        return parentTaskList
                    }
                }
            }
        }
        return parentTaskList
    }

    /**
     * Timers are cancelled before the list is replaced, because every row is rebuilt and rows
     * start new countdowns when they bind.
     */
    fun refreshDataAdapterSet(recyclerView: RecyclerView, tasksList: ArrayList<NewTask>, newTaskData: NewTaskData?) {
        clearCounterTimers()
        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        this.newTaskData = newTaskData
        // Notifies at once only while the RecyclerView is not computing layout and is neither
        // being dragged nor settling. Otherwise scrolling is stopped and a closure holding this
        // adapter is posted to run after 1000 ms.
        if (!recyclerView.isComputingLayout
                && recyclerView.scrollState != RecyclerView.SCROLL_STATE_DRAGGING && recyclerView.scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    notifyDataSetChanged()
                }
            })
        } else {
            recyclerView.stopScroll()
            recyclerView.postDelayed(NewTasksAdapterRefreshDataAdapterSetClosure(this), 1000)
        }
        // An empty new list makes a NewTaskActivity host go back; other hosts just show the empty
        // list.
        if (Utils.isEmpty(tasksList)) {
            if (activity is NewTaskActivity) {
                (activity as NewTaskActivity).performBackAction()
            }
        }
    }

    /**
     * Cancels every countdown in the shared map and then empties it; the map object itself is
     * kept.
     */
    fun clearCounterTimers() {
        if (AppManager.getInstance().timerList != null) {
            for ((_, value) in AppManager.getInstance().timerList) {
                value.cancel()
            }
            AppManager.getInstance().timerList.clear()
        }
    }

    /**
     * Holds the views of one task row and that row's current countdown.
     */
    inner class NewTaskViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        val vVerticalSeparator: View
        val imgDot: ImageView
        val llBottomButtons: LinearLayout
        val llDecline: LinearLayout
        val llAccept: LinearLayout
        val tvTimerText: TextView
        val rlRoot: RelativeLayout
        val tvAccept: TextView
        val vBottomLine: View
        val llKeyValue: LinearLayout
        val vKeyValueLine: View
        val tvTaskDistance: TextView
        val tvDecline: TextView

        /**
         * The countdown started by setTimer for this row; it is cancelled before a new one is
         * started.
         */
        var cdTimer: CountDownTimer? = null

        init {
            tvTaskTimeAndType = taskView.findViewById<TextView>(com.RescueMate.Driver.R.id.tvTimeAndType)
            tvTaskAddress = taskView.findViewById<TextView>(com.RescueMate.Driver.R.id.tvAddress)
            vVerticalSeparator = taskView.findViewById<View>(R.id.vSeparator)
            imgDot = taskView.findViewById<ImageView>(R.id.imgDotPickup)
            llBottomButtons=taskView.findViewById(R.id.llBottomButtons)
            llDecline=taskView.findViewById(R.id.llDecline)
            llAccept=taskView.findViewById(R.id.llAccept)
            tvTimerText = taskView.findViewById<TextView>(R.id.tvTimer)
            rlRoot = taskView.findViewById<RelativeLayout>(R.id.rlRoot)
            tvAccept = taskView.findViewById<TextView>(R.id.tvAccept)
            vBottomLine = taskView.findViewById<View>(R.id.vBottomLine)
            llKeyValue = taskView.findViewById<LinearLayout>(R.id.llKeyValue)
            vKeyValueLine = taskView.findViewById<View>(R.id.vKeyValueLine)
            tvTaskDistance = taskView.findViewById<TextView>(R.id.tvtaskDistance)
            tvDecline = taskView.findViewById<TextView>(R.id.tvDeclineLabel)
        }
    }

    /**
     * Holds the single title text of a header row, set to "just now" or "earlier today" when
     * bound.
     */
    inner class ListTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvListTitle: TextView

        init {
            tvListTitle = itemView.findViewById<TextView>(R.id.tvJustNow)
        }
    }
}
