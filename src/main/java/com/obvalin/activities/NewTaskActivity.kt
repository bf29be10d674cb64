/*
 * Shows the driver's newly assigned tasks, kept as linked groups, and closes itself once none are
 * left. Data comes from the shared cache in appManager.globalNewTaskData, or from getNewTasks when
 * that cache is absent or empty. populateData drops expired groups, marks each task's position in
 * its group and splits tasks into a "just now" list and a time-sorted list. render then merges
 * both lists with header rows for the adapter, or schedules closing. newTaskData and the
 * AppManager cache are written back together so later launches reuse the pruned groups, and
 * isRefreshing stops overlapping network reloads.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.adapter.NewTasksAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.NewTask
import com.obvalin.model.NewTaskData
import com.obvalin.model.Task
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Screen for new tasks. It also acts as the TaskNotificationDialog listener, so push notifications
 * about assignments can refresh the list while it is open.
 */
class NewTaskActivity : BaseActivity(), View.OnClickListener, TaskNotificationDialog.Listener {
    private val TAG = this::class.java.name
    private lateinit var rvNewTasks: RecyclerView
    private var newTasksAdapter: NewTasksAdapter? = null
    private lateinit var tvNewTaskLabel: TextView
    private lateinit var tvNewTasks: TextView
    /**
     * Counts linked groups rather than single tasks, because it is always taken from
     * newTasks.size. A value of zero or less makes render close the screen.
     */
    internal var newTasksCount: Int = 0
    /**
     * Sent to HomeActivity as the "home_refresh" extra. Only the value from the most recent
     * setRefreshHome call is kept.
     */
    private var reasonRefreshHome: String? = null

    /**
     * Tasks whose just_now is not 1, in server order. refreshTaskList filters them by parentJobID.
     */
    private val timeSortedTasksList = ArrayList<NewTask>()
    /**
     * Tasks with just_now == 1. They are shown first, under their own header row.
     */
    private val latestTaskList = ArrayList<NewTask>()
    /**
     * The flattened rows handed to the adapter, including dummy header tasks. It is cleared and
     * refilled in place, so the adapter keeps the same list instance.
     */
    private val allTaskList = ArrayList<NewTask>()
    internal var newTaskData: NewTaskData? = null

    private var isRefreshHome: Boolean = false
    /**
     * Set by refreshData and refreshTaskList. It is cleared at the end of render and on load
     * failures, so refreshData starts a new fetch only when no earlier one is pending.
     */
    private var isRefreshing = false
    /**
     * Starts at 1 and grows by every newTasksCount passed to setRefreshHome. For example, calls
     * with 2 and then 3 give 6, which is sent as task_refresh_extra_limit.
     */
    private var refreshExtraLimit = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_task)
        initializeData()
    }

    /**
     * Runs on creation and again from onNewIntent, so it rebinds views and reloads data each time.
     * A non-empty cache is shown without a network call.
     */
    private fun initializeData() {
        rvNewTasks = findViewById(com.obvalin.R.id.rvNewTasks)
        val context = this
        val newTaskLayoutManager = LinearLayoutManagerWithSmoothScroller(context)
        newTaskLayoutManager.isAutoMeasureEnabled = true
        rvNewTasks.layoutManager = newTaskLayoutManager
        tvNewTasks = findViewById(com.obvalin.R.id.tvNewTasks)
        tvNewTaskLabel = findViewById(com.obvalin.R.id.tvNewTaskLabel)
        val labelTasks: String
        if (appManager.isEnglishLanguage(context)) {
            labelTasks = Restring.getString(this, R.string.new_text) + " " + appManager.callTaskas(this)
        } else {
            labelTasks = Restring.getString(this, R.string.new_tasks)
        }
        tvNewTaskLabel.text = labelTasks
        findViewById<LinearLayout>(R.id.llClose).setOnClickListener(this)

        // Timers are cleared first. populateData recomputes time_left_in_seconds for every task
        // from appManager.
        appManager.clearAllTimer()
        if (appManager.globalNewTaskData != null) {
            newTaskData = appManager.globalNewTaskData
            if (Utils.isEmpty(newTaskData?.newTasks)) {
                loadTasksFor(true)
            } else {
                newTasksCount = newTaskData?.newTasks?.size ?: 0
                populateData()
            }
        } else {
            loadTasksFor(true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "on New Intent")
        initializeData()
    }

    /**
     * Fetches today's new tasks. todaysDate is split at spaces and only the first part is sent, so
     * "<day> <time>" becomes "<day>".
     */
    private fun loadTasksFor(showLoader: Boolean) {
        val todaysDate = DateUtils.getInstance().todaysDate
        val date = todaysDate.split(" ".toRegex()).toTypedArray()[0]

        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", date)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        // showLoader controls the progress loader. On failure only isRefreshing is reset, so the
        // current list stays on screen.
        apiInterface.getNewTasks(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this@NewTaskActivity, showLoader, false) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    // newTasksCount is set from the raw group count here, and populateData
                    // corrects it after removing expired groups.
                    newTaskData = commonResponse.toResponseModel(NewTaskData::class.java)
                    newTasksCount = newTaskData?.newTasks?.size ?: 0
                    appManager.globalNewTaskData = newTaskData
                    populateData()
                } catch (e: Exception) {
                    e.printStackTrace()
                    isRefreshing = false
                    // With both lists null, render takes its empty branch and schedules closing
                    // after 100 ms.
                    render(null, null, 100, false)
                    Utils.snackBar(this@NewTaskActivity, Restring.getString(this@NewTaskActivity, R.string.failed_to_parse_response), window.decorView.findViewById(android.R.id.content), Codes.SnackBarType.ERROR)
                }
            }

            override fun failure(error: APIError<*>) {
                isRefreshing = false
            }
        })
    }

    /**
     * Rebuilds both display lists from newTaskData and then calls render. It runs after every load
     * and after cached data is reused.
     */
    internal fun populateData() {
        try {
            timeSortedTasksList.clear()
            latestTaskList.clear()

            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    // Linked groups holding any expired task are removed
                    val deleteList = ArrayList<List<NewTask>>()
                    for (list in newTaskData!!.newTasks) {
                        // The flag is only ever set to true, so a single expired task marks its
                        // whole group for removal. For a group [ok, expired, ok] the flag ends
                        // true.
                        var isDeleteListContainsElementsToDelete = false
                        for (currentTask in list) {
                            currentTask.time_left_in_seconds = appManager.getTimeLeftInSeconds(currentTask)
                            Log.e(TAG, "After Calculation :: " + currentTask.job_id + "  " + currentTask.isTimerExpired)
                            if (currentTask.isTimerExpired) {
                                isDeleteListContainsElementsToDelete = currentTask.isTimerExpired
                            }
                        }
                        if (isDeleteListContainsElementsToDelete) {
                            deleteList.add(list)
                        }
                    }
                    // Whole groups are removed. For example, 3 groups with one expired task in the
                    // middle group leave 2 groups, and newTasksCount becomes 2.
                    newTaskData!!.newTasks.removeAll(deleteList)
                    newTasksCount = newTaskData!!.newTasks.size
                    appManager.globalNewTaskData = newTaskData
                } else {
                    newTasksCount = 0
                }
            } else {
                newTasksCount = 0
            }

            if (newTaskData != null && !Utils.isEmpty(newTaskData?.newTasks)) {
                for (i in 0 until newTaskData!!.newTasks.size) {
                    val linkedTasksList = newTaskData!!.newTasks[i]
                    for (j in linkedTasksList.indices) {
                        val newTask = linkedTasksList[j]
                        // A group of one is ONLY_TASK, and otherwise the first and last tasks get
                        // FIRST_TASK and LAST_TASK. Middle tasks of groups of three or more keep
                        // whatever status they already had.
                        if (linkedTasksList.size == 1) {
                            newTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                        } else {
                            if (j == 0) {
                                newTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                            } else if (j == linkedTasksList.size - 1) {
                                newTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                            }
                        }
                        // Every task in a group records the first task's job_id as an Int.
                        // refreshTaskList uses this to drop the whole group at once.
                        newTask.parentJobID = Utils.toInt(linkedTasksList[0].job_id)

                        // The split is made per task, so tasks of one group can end up in
                        // different lists if their just_now values differ.
                        if (newTask.just_now == 1)
                            latestTaskList.add(linkedTasksList[j])
                        else
                            timeSortedTasksList.add(linkedTasksList[j])
                        // job_count is the size of the task's group, for example 3 for each member
                        // of a three-task group.
                        newTask.job_count = linkedTasksList.size
                    }
                    rvNewTasks.visibility = View.VISIBLE
                }
            }

            // Passes a 100 ms delay, so an empty result closes the screen after 100 ms.
            render(timeSortedTasksList, latestTaskList, 100, false)


        } catch (e: Exception) {
            e.printStackTrace()
            render(null, null, 100, false)
            Utils.snackBar(this, Restring.getString(this, R.string.failed_to_parse_response), window.decorView.findViewById(android.R.id.content), Codes.SnackBarType.ERROR)
        }

    }

    /**
     * The reason and flag are overwritten, but counts add up across calls. performBackAction uses
     * all three.
     */
    fun setRefreshHome(reason: String?, isRefreshHome: Boolean, newTasksCount: Int) {
        this.reasonRefreshHome = reason
        this.refreshExtraLimit += newTasksCount
        this.isRefreshHome = isRefreshHome
    }

    /**
     * Runs under a lock on the activity. The screen closes when the count is zero or below, or
     * when both lists are empty, because && binds tighter than ||. Even after a close is
     * scheduled, the labels and rows are still updated.
     */
    fun render(timeSortedTasksList: ArrayList<NewTask>?, latestTasksList: ArrayList<NewTask>?, timer: Int, openTaxiTask: Boolean) {
        synchronized(this@NewTaskActivity) {
            try {
                Log.e(TAG, "render")
                if (newTasksCount <= 0 || Utils.isEmpty(timeSortedTasksList) && Utils.isEmpty(latestTasksList)) {
                    if (appManager.globalNewTaskData != null) {
                        // Clearing the cached groups makes the next initializeData fetch from the
                        // server.
                        appManager.globalNewTaskData.newTasks = null
                    }
                    setResult(Activity.RESULT_OK)
                    rvNewTasks.visibility = View.GONE

                    // openTaxiTask takes effect only when the launch intent has is_from_home set
                    // to true. Otherwise the screen closes after timer ms.
                    if (openTaxiTask && intent.getBooleanExtra("is_from_home", false)) {
                        getTaskDetails()
                    } else {
                        Handler().postDelayed({ performBackAction() }, timer.toLong())
                    }
                }
                if (newTasksCount < 0) {
                    newTasksCount = 0
                }
                tvNewTasks.text = newTasksCount.toString()
                val labelTasks: String
                // Counts of two or more use the plural label. Counts of zero or one use the
                // singular label.
                if (newTasksCount > 1) {
                    if (appManager.isEnglishLanguage(this@NewTaskActivity)) {
                        labelTasks = Restring.getString(this@NewTaskActivity, R.string.new_text) + " " + appManager.callTaskas(this@NewTaskActivity) + Restring.getString(this@NewTaskActivity, R.string.s_word)
                    } else {
                        labelTasks = Restring.getString(this@NewTaskActivity, R.string.new_tasks)
                    }
                    tvNewTaskLabel.text = labelTasks
                } else {
                    if (appManager.isEnglishLanguage(this@NewTaskActivity)) {
                        labelTasks = Restring.getString(this@NewTaskActivity, R.string.new_text) + " " + appManager.callTaskas(this@NewTaskActivity)
                    } else {
                        labelTasks = Restring.getString(this@NewTaskActivity, R.string.new_task)
                    }
                    tvNewTaskLabel.text = labelTasks
                }
                allTaskList.clear()
                // Row layout example: 2 latest and 3 sorted tasks give [header(1), L, L,
                // header(0), S, S, S]. With sorted tasks only, no header is added.
                if (latestTasksList != null && latestTasksList.isNotEmpty()) {
                    val dummyTaskForLabel = NewTask()
                    dummyTaskForLabel.isDummyTask = true
                    dummyTaskForLabel.just_now = 1
                    allTaskList.add(dummyTaskForLabel)
                    allTaskList.addAll(latestTasksList)
                }
                if (timeSortedTasksList != null && timeSortedTasksList.isNotEmpty()) {
                    if (latestTasksList != null && latestTasksList.isNotEmpty()) {
                        val dummyTaskForLabel = NewTask()
                        dummyTaskForLabel.isDummyTask = true
                        dummyTaskForLabel.just_now = 0
                        allTaskList.add(dummyTaskForLabel)
                    }
                    allTaskList.addAll(timeSortedTasksList)
                }
                if (allTaskList.isNotEmpty()) {
                    rvNewTasks.visibility = View.VISIBLE
                    // The adapter is built on the first non-empty render. Later renders refresh it
                    // with the new rows and newTaskData.
                    if (newTasksAdapter == null) {
                        newTasksAdapter = NewTasksAdapter(this@NewTaskActivity, allTaskList, newTaskData)
                        rvNewTasks.adapter = newTasksAdapter
                    } else {
                        newTasksAdapter!!.refreshDataAdapterSet(rvNewTasks, allTaskList, newTaskData)
                    }
                } else {
                    rvNewTasks.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                rvNewTasks.visibility = View.GONE
                Handler().postDelayed({ performBackAction() }, timer.toLong())
            }

            // Runs after success or an exception, which frees refreshData to start another load.
            isRefreshing = false
        }
    }

    /**
     * Loads today's full task list. If it holds exactly one task and that task is an in-progress
     * taxi task, the task is returned to the caller instead of a plain close.
     */
    private fun getTaskDetails() {
        val appManager = AppManager.getInstance()
        val fleetInfo = appManager.fleetInfo
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@NewTaskActivity))
                .add("user_id", fleetInfo.user_id)
                .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))
                .add("date", DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()[0])
                .add("version", "v2")
                .build()

        val apiService = RestClient.getApiInterface(this@NewTaskActivity)
        apiService.viewTaskForDate(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this@NewTaskActivity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                // The request is made without a loader, but any progress dialog already showing is
                // dismissed here.
                ProgressDialog.dismiss()
                try {
                    val fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData::class.java)
                    val tasks = ArrayList<List<Task>>()
                    val taskList = ArrayList<Task>()
                    // Routed groups come first and plain data groups follow. Both are flattened
                    // into one list, so the single-task check counts tasks rather than groups.
                    if (fullDayTaskData.routed_tasks != null && fullDayTaskData.routed_tasks.isNotEmpty())
                        tasks.addAll(fullDayTaskData.routed_tasks)

                    if (fullDayTaskData.data != null && fullDayTaskData.data.isNotEmpty())
                        tasks.addAll(fullDayTaskData.data)
                    for (list in tasks) {
                        taskList.addAll(list)
                    }
                    if (taskList.size == 1 && taskList[0].isTaxiTask && taskList[0].isInProgress) {
                        val bundle = Bundle()
                        // The Task is stored under its class name as the key with RESULT_OK. This
                        // path calls finish directly, so performBackAction's home refresh extras
                        // and timer cleanup are not applied.
                        bundle.putParcelable(Task::class.java.name, taskList[0])
                        val intent = Intent()
                        intent.putExtras(bundle)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        performBackAction()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    performBackAction()
                }

            }

            override fun failure(error: APIError<*>) {
                isRefreshing = false
                // The cache is dropped on failure, so the next launch refetches.
                appManager.globalNewTaskData = null
                performBackAction()
            }
        })
    }

    override fun onBackPressed() {
        appManager.logFirebaseEvent("action_settings_android_back")
        performBackAction()
    }

    /**
     * Closes the screen. When setRefreshHome was called, it first returns the reason and extra
     * limit to HomeActivity and asks AppManager to refresh home data. The flag and reason are then
     * reset, so a second call does not refresh again.
     */
    fun performBackAction() {
        if (isRefreshHome) {
            val resultIntent = Intent(this, HomeActivity::class.java)
            resultIntent.putExtra("home_refresh", reasonRefreshHome)
            resultIntent.putExtra("task_refresh_extra_limit", refreshExtraLimit)
            setResult(Activity.RESULT_OK, resultIntent)

            AppManager.getInstance().refreshHomeData(this, reasonRefreshHome, refreshExtraLimit)
            isRefreshHome = false
            reasonRefreshHome = null
        }
        finish()
        if (newTasksAdapter != null)
            // Stops the adapter's countdown timers so they do not keep running after finish.
            newTasksAdapter!!.clearCounterTimers()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.llClose -> performBackAction()
        }

    }

    /**
     * Ignores the call while a load or render is pending, so repeated notifications do not stack
     * requests.
     */
    fun refreshData(showLoader: Boolean) {
        if (!isRefreshing) {
            isRefreshing = true
            loadTasksFor(showLoader)
        }
    }

    /**
     * Removes the group handled for jobID. Tasks are filtered by parentJobID from the list chosen
     * by justNow, and the group containing jobID is removed from newTaskData. render then either
     * redraws the list or closes the screen.
     */
    fun refreshTaskList(jobID: Int, justNow: Int, timer: Int, openTaxiTask: Boolean) {
        try {
            Log.e(TAG, "Refresh Tasklist")
            if (justNow == 1) {
                val tempList = ArrayList<NewTask>()
                for (task in latestTaskList) {
                    if (task.parentJobID != jobID) {
                        tempList.add(task)
                    }
                }
                latestTaskList.clear()
                if (tempList.size > 0)
                    latestTaskList.addAll(tempList)

            } else {
                val tempList = ArrayList<NewTask>()
                for (task in timeSortedTasksList) {
                    if (task.parentJobID != jobID) {
                        tempList.add(task)
                    }
                }
                timeSortedTasksList.clear()
                if (tempList.size > 0)
                    timeSortedTasksList.addAll(tempList)
            }


            // The decrement only matters when newTaskData is empty. Otherwise the count is
            // replaced by the remaining group count below.
            newTasksCount--

            if (newTaskData != null && !Utils.isEmpty(newTaskData?.newTasks)) {
                var deleteTaskIndex: MutableList<NewTask>? = null
                for (i in 0 until newTaskData!!.newTasks.size) {
                    val linkedTasksList = newTaskData!!.newTasks[i]
                    for (j in linkedTasksList.indices) {
                        // The job_id text is compared case-insensitively with jobID. break leaves
                        // only the inner loop, so if several groups match, the last match is
                        // removed.
                        if (linkedTasksList[j].job_id.equals(jobID.toString(), ignoreCase = true)) {
                            deleteTaskIndex = linkedTasksList
                            break
                        }
                    }
                }
                if (deleteTaskIndex != null) {
                    newTaskData!!.newTasks.remove(deleteTaskIndex)
                    appManager.globalNewTaskData = newTaskData
                }
                // For example, 3 groups with one removed leave 2.
                newTasksCount = newTaskData!!.newTasks.size
            }
            // render clears this flag again at its end.
            isRefreshing = true
            if (newTasksCount < 0) {
                newTasksCount = 0
            }
            tvNewTasks.text = newTasksCount.toString()
            render(timeSortedTasksList, latestTaskList, timer, openTaxiTask)

        } catch (e: Exception) {
            e.printStackTrace()
            isRefreshing = true
            render(timeSortedTasksList, latestTaskList, timer, openTaxiTask)
        }

    }

    /**
     * JOB_ASSIGN and REASSIGN reuse a non-null cache through populateData, and otherwise fetch
     * without a loader. Every other purpose always refetches.
     */
    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        when (purpose) {
            Constants.NotificationFlags.JOB_ASSIGN -> {
                Log.e(TAG, "onTaskStatusChanged")
                if (appManager.globalNewTaskData != null) {
                    newTaskData = appManager.globalNewTaskData
                    newTasksCount = newTaskData?.newTasks?.size ?: 0
                    populateData()
                } else {
                    refreshData(false)
                }
            }
            Constants.NotificationFlags.REASSIGN -> {
                Log.e(TAG, "onTaskStatusChanged")
                if (appManager.globalNewTaskData != null) {
                    newTaskData = appManager.globalNewTaskData
                    newTasksCount = newTaskData?.newTasks?.size ?: 0
                    populateData()
                } else {
                    refreshData(false)
                }
            }
            else -> refreshData(false)
        }
    }
}
