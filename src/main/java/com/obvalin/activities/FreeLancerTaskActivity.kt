/*
 * Shows the freelance tasks open for one date, with a month calendar for picking the date and a
 * sorting panel for ordering the list. onCreate wires the views, loads the saved filters, builds
 * the current month's grid and requests tasks for the date passed in the intent, or for today if
 * none was passed. Calendar picks, the Today button, push notifications and pull-to-refresh all go
 * back through apiGetFreelanceTaskForDate, which keeps selectedDate and currentDate equal after
 * each request. updateList sorts a copy of the list by time or distance when filters are set, and
 * renderUI then shows either the list or an empty state. Accept and decline taps from the task
 * adapter come back through changeJobStatus.
 */
package com.obvalin.activities

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.adapter.CalendarAdapter
import com.obvalin.adapter.FreelancerTaskAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.CalenderListener
import com.obvalin.listener.OnJobStatusChangedListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.DateInfo
import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.model.Filters
import com.obvalin.model.FreeLancerTaskModel.FreelancerTask
import com.obvalin.model.NewTask
import com.obvalin.plugin.MyGridView
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Acts as the click listener for its own views, as the CalendarAdapter's date listener and as the
 * FreelancerTaskAdapter's job status listener, since each of those receives this activity.
 */
class FreeLancerTaskActivity : BaseActivity(), View.OnClickListener, CalenderListener,
        OnJobStatusChangedListener {

    private lateinit var rvAvailable: RecyclerView
    /**
     * Holds the task list for the shown date. The sorting code works on copies, so this keeps its
     * own order. findAndDeleteTask removes entries from it in place.
     */
    lateinit var allAvailableTaskList: ArrayList<FreelancerTask>
    private var freelancerTaskAdapter: FreelancerTaskAdapter? = null
    private var filters: Filters? = null
    /**
     * The shown date as text without a time part, for example the yyyy-MM-dd value built in
     * onDateSelected. It is null until the intent supplies one or a request sets it.
     */
    private var selectedDate: String? = null
    private var calendarAdapter: CalendarAdapter? = null
    /**
     * The date the calendar grid highlights through isDateSelected. apiGetFreelanceTaskForDate
     * sets it to the same value as selectedDate.
     */
    private var currentDate: String? = null
    /**
     * Zero-based month, 0 to 11, as GregorianCalendar expects. Together with year it starts at 0,
     * so the first renderCurrentMonth call sees a change and builds the grid.
     */
    private var month = 0
    private var year = 0
    private lateinit var layoutCalender: View
    /**
     * The cells of the calendar grid, rebuilt for each shown month. It always holds 42 entries
     * once renderMonthOnCalendar finishes.
     */
    private lateinit var dateInfoList: ArrayList<DateInfo>
    /**
     * The call order matters: views must be bound before any step uses them, and the intent must
     * be read before the first request so that a passed date is used instead of today.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_freelance_task)
        initView()
        getBundleExtras()
        setString()
        setOnclickListener()
        initCalendar()
        apiGetFreelanceTaskForDate(selectedDate, true)
    }

    /**
     * Reads the optional date from the intent and the saved freelance filters, then sets the
     * sorting ticks to match. The ticks must reflect the stored choice before the panel is first
     * opened.
     */
    private fun getBundleExtras() {
        val bundle = intent.extras
        selectedDate = bundle?.getString("selected_date")
        filters = Dependencies.getFreeLanceFilters(this)
        setSortingUI()
    }

    /**
     * Turns the date text from the calendar cell into a Date and formats it back as yyyy-MM-dd,
     * the form the request and setDateText expect.
     */
    override fun onDateSelected(date: String) {
        val parsedDate = DateUtils.getInstance().getDate(date, this)
        this.selectedDate = DateUtils.getInstance().getFormattedDate(parsedDate, "yyyy-MM-dd")
        // The synthetic click runs the close-calendar branch of onClick. That branch refreshes the
        // grid when the new selectedDate differs from currentDate, then hides the calendar. This
        // must happen before the request below copies the new date into currentDate.
        findViewById<View>(R.id.llCloseCalender).performClick()
        apiGetFreelanceTaskForDate(this.selectedDate, true)
    }

    /**
     * Builds the header and filter label from the app's own word for tasks, returned by
     * callTaskas, and shows today's day-of-month number in the date button.
     */
    private fun setString() {
        (findViewById<View>(R.id.tvFreeLancerHeader) as TextView).text = (Restring.getString(this, R.string.available)
                + " " + Utils.toCamelCase(appManager.callTaskas(this)))
        (findViewById<View>(R.id.tvTodayDate) as TextView).text = (DateUtils.getInstance()
                .getTodaysDate("dd", Dependencies.getLocale(this)))
        (findViewById<View>(R.id.tvFilterTaskBy) as TextView).text = Restring.getString(this, R.string.filter_text) + " " +
                appManager.callTaskas(this).uppercase(Locale.getDefault()) + " " +
                Restring.getString(this, R.string.by_text)
    }

    /**
     * Routes every tappable control to onClick. Both swipe layouts reload without the progress
     * dialog, one wrapping the list and one wrapping the empty view, so a pull works whether or
     * not tasks are shown.
     */
    private fun setOnclickListener() {
        Utils.setOnClickListener(this, findViewById(R.id.llBack), findViewById(R.id.llDate),
                findViewById(R.id.llCloseCalender), findViewById(R.id.btnNext),
                findViewById(R.id.btnPrevious), findViewById(R.id.llFilterIcon),
                findViewById(R.id.llCloseFilters), findViewById(R.id.rlSortingTime),
                findViewById(R.id.rlSortingDistance), findViewById(R.id.btnApplyFilter),
                findViewById(R.id.rlClearSorting), findViewById(R.id.llToday))

        (findViewById<View>(R.id.swipe_refresh_freelance) as SwipeRefreshLayout).setOnRefreshListener {
            apiGetFreelanceTaskForDate(
                    selectedDate, false
            )
        }
        (findViewById<View>(R.id.swipeRefreshNoTask) as SwipeRefreshLayout).setOnRefreshListener {
            apiGetFreelanceTaskForDate(
                    selectedDate, false
            )
        }
    }

    private fun initView() {
        layoutCalender = findViewById(R.id.layout_calendar_view)
        rvAvailable = findViewById(R.id.rvAvailable)
        rvAvailable.layoutManager = LinearLayoutManager(this)
        // Hides the calendar's button row on this screen.
        findViewById<View>(R.id.rlCalenderButtons).visibility = View.GONE
    }

    /**
     * Method used to get freelance tasks for a today/selected date.
     */
    private fun apiGetFreelanceTaskForDate(selectedDate: String?, progress: Boolean) {
        // Falls back to today when no date is given, keeping only the part before the first space.
        // A value such as "<date> <time>" becomes "<date>".
        val date: String
        if (null == selectedDate) {
            currentDate = DateUtils.getInstance().todaysDate
            // keep only the date part of today's date and time
            date = DateUtils.getInstance().todaysDate.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        } else {
            date = selectedDate
        }
        // Both fields end up with the same date, which the close-calendar check and isDateSelected
        // depend on.
        currentDate = date
        this.selectedDate = date
        // Updates the header text at once, before the response arrives.
        setDateText(date)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_date", this.selectedDate)
                .build()
        // The request is asynchronous. The callback gets the progress flag and this activity, and
        // results are handled there.
        RestClient.getApiInterface(this).getFreelancerJobForDate(params.map)
                .enqueue(FreelanceTaskForDateCallback(this, progress,
                        this, progress, true))
    }

    /**
     * Method to manage push controls if available or not available task notification pushed.
     */
    fun managePush(appNotification: AppNotification) {
        // Runs on the UI thread because every branch touches views or the task list.
        runOnUiThread {
            // A show-freelance push triggers a full reload with the progress dialog.
            if (Constants.NotificationFlags.FLAG_SHOW_FREELANCE == appNotification.getFlag()) {
                apiGetFreelanceTaskForDate(selectedDate, true)
            } else {
                // Any other push that carries job ids is applied locally, removing the matching
                // task without a request. Without ids, the list reloads silently.
                if (appNotification.job_ids != null && appNotification.job_ids.isNotEmpty()) {
                    findAndDeleteTask(appNotification)
                } else {
                    apiGetFreelanceTaskForDate(selectedDate, false)
                }
            }
        }
    }

    /**
     * Removes every task whose first pickup or first delivery job_id equals the first id in the
     * push, compared as strings. Pickup-only tasks are checked on their first pickup,
     * delivery-only tasks on their first delivery, and mixed tasks on both.
     */
    private fun findAndDeleteTask(appNotification: AppNotification) {
        // iterate backwards so removing an entry doesn't skip the next one
        for (i in allAvailableTaskList.size - 1 downTo 0) {
            if (allAvailableTaskList[i].isPickUpOnly) {
                if ((allAvailableTaskList.get(i)
                                .pickups
                                .get(0) as NewTask).job_id ==
                                appNotification.job_ids
                                        .get(0)
                                        .toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                }
            } else if (allAvailableTaskList[i].isDeliveryOnly) {
                if ((allAvailableTaskList.get(i)
                                .deliveries
                                .get(0) as NewTask).job_id ==
                                appNotification.job_ids
                                        .get(0)
                                        .toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                }
            } else {
                if ((allAvailableTaskList.get(i)
                                .pickups
                                .get(0) as NewTask).job_id ==
                                appNotification.job_ids
                                        .get(0)
                                        .toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                } else if ((allAvailableTaskList.get(i)
                                .deliveries
                                .get(0) as NewTask).job_id ==
                                appNotification.job_ids.get(0).toString()
                ) {
                    allAvailableTaskList.removeAt(i)
                }
            }
            updateList(allAvailableTaskList)
        }
    }

    /**
     * Method use to accept the freelance job
     */
    private fun apiChangeJobStatus(task: NewTask?, position: Int) {
        // Sends an ACCEPTED status for the job, marked as a freelancer task, along with the
        // device's last known latitude and longitude. The callback receives the adapter position
        // of the tapped row.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", Constants.TaskStatus.ACCEPTED.value)
                .add("job_id", task?.job_id)
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .add("freelancer_task", 1)
                .build()
        RestClient.getApiInterface(this).changeJobStatus(params.map)
                .enqueue(ChangeJobStatusCallback(this, position, this, true, true))
    }

    /**
     * The single entry point for showing a list. With filters present the list is sorted first.
     * Without them it is rendered in its received order.
     */
    fun updateList(allAvailableTaskList: ArrayList<FreelancerTask>) {
        if (filters != null) {
            filterTaskBySorting(allAvailableTaskList)
        } else {
            renderUI(allAvailableTaskList)
        }
    }

    /**
     * Method used for decline the freelance job
     */
    private fun apiDeclineJob(task: NewTask?, position: Int) {
        // Declines the job. The pickup/delivery relationship is sent with the job id, and the
        // callback gets the row position.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task?.job_id)
                .add("pickup_delivery_relationship", task?.pickup_delivery_relationship)
                .build()
        RestClient.getApiInterface(this).declineFreelancerJob(params.map)
                .enqueue(DeclineJobCallback(this, position, this, true, true))
    }

    /**
     * Tells the calendar adapter whether a cell is the highlighted date. currentDate is parsed at
     * midnight, and the cell matches only when day, zero-based month and year are all equal.
     */
    override fun isDateSelected(dateItem: DateItem): Boolean {
        val currentCalendar = Calendar.getInstance()
        val selectedDate = DateUtils.getInstance().getDate("$currentDate 00:00:00", this)
        currentCalendar.time = selectedDate
        return dateItem.day == currentCalendar[Calendar.DAY_OF_MONTH] && dateItem.month == currentCalendar[Calendar.MONTH] &&
                dateItem.year == currentCalendar[Calendar.YEAR]
    }

    /**
     * Method to handel back button click
     */
    override fun onBackPressed() {
        // Reports RESULT_OK to the caller on every back press before the exit transition runs.
        setResult(RESULT_OK)
        Transition.exit(this)
    }

    /**
     * Click handler method for the button in this screen
     */
    override fun onClick(view: View?) {
        // Dispatches taps by view id. Ids with no branch, including tvMonthYear, do nothing.
        when (view?.id) {
            R.id.llBack -> onBackPressed()
            R.id.llDate -> {
                // The calendar is not opened while offline. A snackbar explains why instead.
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(
                            this,
                            Restring.getString(this, R.string.not_connected_to_internet_text),
                            Codes.SnackBarType.ERROR
                    )
                    return
                }
                // The flag means "is the calendar currently visible", so false opens it.
                manageCalenderVisibility(false)
            }
            R.id.llCloseCalender -> {
                // Refreshes the grid only when a new date was picked and has not yet been copied
                // to currentDate.
                if (selectedDate != null && currentDate != selectedDate) {
                    if (calendarAdapter != null) calendarAdapter!!.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            R.id.btnNext -> renderNextMonth()
            R.id.btnPrevious -> renderPreviousMonth()
            R.id.llFilterIcon -> {
                // setSortingUI always calls setFilterUI, which shows the Apply button. Opening the
                // panel therefore hides it again until the user changes a choice.
                showFiltersLayout(true)
                (findViewById<View>(R.id.btnApplyFilter) as Button).visibility = View.GONE
            }
            R.id.llCloseFilters -> {
                // Closing without applying discards unsaved choices by reloading the stored
                // filters and resetting the ticks to match them.
                filters = Dependencies.getFreeLanceFilters(this)
                setSortingUI()
                showFiltersLayout(false)
            }
            R.id.rlSortingTime -> {
                // Starts from fresh filters in memory only. Nothing is stored until Apply runs
                // saveFilters.
                filters = Filters()
                AppManager.getInstance().logFirebaseEvent("filter_sorting_time")
                (findViewById<View>(R.id.imgTickDistance) as ImageView).visibility = View.INVISIBLE
                setFilterUI(
                        !isChecked(findViewById(R.id.imgSortingTime)), findViewById(R.id.imgSortingTime),
                        findViewById(R.id.tvSortingTime), null)
                checkForClearSortingButton()
            }
            // Mirrors the time branch: the time tick is hidden and the distance tick is toggled.
            R.id.rlSortingDistance -> {
                filters = Filters()
                AppManager.getInstance().logFirebaseEvent("filter_sorting_distance")
                (findViewById<View>(R.id.imgSortingTime) as ImageView).visibility = View.INVISIBLE
                setFilterUI(!isChecked(findViewById(R.id.imgTickDistance)),
                        findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null)
                checkForClearSortingButton()
            }
            R.id.btnApplyFilter -> {
                saveFilters()
                showFiltersLayout(false)
                // Guards the first Apply when no task list has been set yet. An empty list then
                // renders the empty state.
                if (!::allAvailableTaskList.isInitialized) allAvailableTaskList = ArrayList()
                updateList(allAvailableTaskList)
            }
            R.id.rlClearSorting -> {
                (findViewById<View>(R.id.rlClearSorting) as RelativeLayout).visibility = View.GONE
                if (filters != null) {
                    // Clearing resets the sorting to DEFAULT and stores it right away, with no
                    // Apply step needed.
                    filters!!.taskSorting = Constants.TaskSortingFilter.DEFAULT.code
                    setSortingUI()
                    saveFilters()
                }
                setApplyButtonVisibility()
            }
            R.id.llToday -> {
                manageCalenderVisibility(true)
                // A null date makes the request fall back to today. The adapter refresh repaints
                // the highlight.
                apiGetFreelanceTaskForDate(null, true)
                if (calendarAdapter != null) calendarAdapter!!.notifyDataSetChanged()
            }
            else -> {
            }
        }
    }

    /**
     * Only ever hides the Apply button. It stays hidden when none of the keyword, status, sorting
     * or template clear rows is visible.
     */
    private fun setApplyButtonVisibility() {
        // if all filters are clear then hide apply button
        val isVisible = findViewById<RelativeLayout>(R.id.rlClearKeyword).visibility != View.GONE ||
                findViewById<RelativeLayout>(R.id.rlClearStatus).visibility != View.GONE ||
                findViewById<RelativeLayout>(R.id.rlClearSorting).visibility != View.GONE ||
                findViewById<RelativeLayout>(R.id.rlClearTemplate).visibility != View.GONE
        if (!isVisible) {
            (findViewById<View>(R.id.btnApplyFilter) as Button).visibility = View.GONE
        }
    }

    /**
     * Sets ticks, the clear-sorting row and the filter icon from the stored sorting code. A null
     * filters object looks the same as DEFAULT. An unknown code changes nothing.
     */
    private fun setSortingUI() {
        if (filters != null) {
            when (Constants.TaskSortingFilter.getTaskFilterByCode(filters!!.taskSorting)) {
                Constants.TaskSortingFilter.TIME -> {
                    setFilterUI(false, findViewById(R.id.imgTickDistance),
                            findViewById(R.id.tvSortingDistance),
                            null)
                    setFilterUI(true, findViewById(R.id.imgSortingTime),
                            findViewById(R.id.tvSortingTime),
                            null)
                    (findViewById<View>(R.id.rlClearSorting) as RelativeLayout).visibility = View.VISIBLE
                    toggleFilter(true)
                }
                Constants.TaskSortingFilter.DISTANCE -> {
                    setFilterUI(true, findViewById(R.id.imgTickDistance),
                            findViewById(R.id.tvSortingDistance),
                            null)
                    setFilterUI(false, findViewById(R.id.imgSortingTime),
                            findViewById(R.id.tvSortingTime),
                            null)
                    (findViewById<View>(R.id.rlClearSorting) as RelativeLayout).visibility = View.VISIBLE
                    toggleFilter(true)
                }
                Constants.TaskSortingFilter.DEFAULT -> {
                    setFilterUI(false, findViewById(R.id.imgTickDistance),
                            findViewById(R.id.tvSortingDistance),
                            null)
                    setFilterUI(false, findViewById(R.id.imgSortingTime),
                            findViewById(R.id.tvSortingTime),
                            null)
                    (findViewById<View>(R.id.rlClearSorting) as RelativeLayout).visibility = View.GONE
                    toggleFilter(false)
                }
                else -> {
                }
            }
        } else {
            setFilterUI(false, findViewById(R.id.imgTickDistance),
                    findViewById(R.id.tvSortingDistance),
                    null)
            setFilterUI(false, findViewById(R.id.imgSortingTime),
                    findViewById(R.id.tvSortingTime),
                    null)
            (findViewById<View>(R.id.rlClearSorting) as RelativeLayout).visibility = View.GONE
            toggleFilter(false)
        }
    }

    /**
     * The clear-sorting row is shown exactly when one of the two sorting ticks is visible.
     */
    private fun checkForClearSortingButton() {
        val isVisible = isChecked(findViewById(R.id.imgTickDistance)) || isChecked(
                findViewById(R.id.imgSortingTime)
        )
        (findViewById<View>(R.id.rlClearSorting) as RelativeLayout).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * A choice counts as selected when its tick is VISIBLE, and that is what isChecked tests.
     * INVISIBLE is used for the off state so the row layout does not shift. Every call also shows
     * the Apply button.
     */
    private fun setFilterUI(isSelect: Boolean, imgTick: ImageView, tvStatus: TextView, tvCount: TextView?) {
        imgTick.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        TextViewCompat.setTextAppearance(
                tvStatus,
                if (isSelect)
                    R.style.CustomTextAppearance_SemiBold
                else
                    R.style.CustomTextAppearance_Light
        )
        if (tvCount != null) TextViewCompat.setTextAppearance(
                tvCount,
                if (isSelect) R.style.CustomTextAppearance_SemiBold
                else R.style.CustomTextAppearance_Light
        )
        (findViewById<View>(R.id.btnApplyFilter) as Button).visibility = View.VISIBLE
    }

    /**
     * Requires filters to be non-null, which updateList ensures. The time and distance sorts
     * receive a copy, so allAvailableTaskList keeps its own order.
     */
    private fun filterTaskBySorting(taskToBeSorted: ArrayList<FreelancerTask>) {
        val sortingFilter = Constants.TaskSortingFilter.getTaskFilterByCode(filters!!.taskSorting)
        val timeSortedTasksList: ArrayList<FreelancerTask> = ArrayList()
        timeSortedTasksList.addAll(taskToBeSorted)
        when (sortingFilter) {
            Constants.TaskSortingFilter.TIME -> {
                // Lists of zero or one task skip sorting and are rendered as they are.
                if (taskToBeSorted.size > 1) sortTasksAccordingToTime(timeSortedTasksList)
                else renderUI(timeSortedTasksList)
                toggleFilter(true)
            }
            Constants.TaskSortingFilter.DISTANCE -> {
                if (taskToBeSorted.size > 1) sortTasksAccordingToDistance(timeSortedTasksList)
                else renderUI(timeSortedTasksList)
                toggleFilter(true)
            }
            else -> {
                toggleFilter(false)
                // DEFAULT or an unknown code renders the original list, not the copy, and resets
                // the filter icon.
                renderUI(taskToBeSorted)
            }
        }
    }

    /**
     * Shows either the empty state or the list. The adapter is created once and reused for every
     * later list.
     */
    private fun renderUI(timeSortedTasksList: ArrayList<FreelancerTask>) {
        if (Utils.isEmpty(timeSortedTasksList)) {
            val isAlreadyVisible = findViewById<FrameLayout>(R.id.frameNoTask).visibility == View.VISIBLE
            findViewById<FrameLayout>(R.id.frameNoTask).visibility = View.VISIBLE
            // The pulse plays only when the empty view was hidden before, so repeated empty
            // refreshes do not animate again.
            if (!isAlreadyVisible) YoYo.with(Techniques.Pulse)
                    .duration(300)
                    .playOn(findViewById(R.id.frameNoTask))
            rvAvailable.visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.frameNoTask).visibility = View.GONE
            rvAvailable.visibility = View.VISIBLE
            if (freelancerTaskAdapter != null) freelancerTaskAdapter!!.updateList(timeSortedTasksList)
            else {
                freelancerTaskAdapter = FreelancerTaskAdapter(this, this, timeSortedTasksList)
                rvAvailable.adapter = freelancerTaskAdapter
            }
        }
    }

    /**
     * Stores a sort key on each task: the first pickup time for pickup-only and mixed tasks, and
     * the first delivery time for delivery-only tasks. The list is then sorted in place, earliest
     * first.
     */
    private fun sortTasksAccordingToTime(freelancerTaskList: ArrayList<FreelancerTask>) {
        for (freelanceTask in freelancerTaskList) {
            var time = ""
            if (freelanceTask.isPickUpOnly) {
                time = (freelanceTask.pickups.get(0) as NewTask).job_pickup_datetime
            } else if (freelanceTask.isDeliveryOnly) {
                time = (freelanceTask.deliveries.get(0) as NewTask).job_delivery_datetime
            } else {
                time = (freelanceTask.pickups.get(0) as NewTask).job_pickup_datetime
            }
            freelanceTask.setTimeForSorting(time)
        }

        // Parses with the app's configured date-time format in an English locale, so month names
        // parse the same way regardless of the device language.
        val dateFormat = SimpleDateFormat(
                Dependencies
                        .getDateAndTimeFormat(this),
                Locale.ENGLISH
        )
        freelancerTaskList.sortWith { p1, p2 ->
            try {
                // Each comparison reads the time back through getTimeForSorting with this activity
                // as context, then compares the two parsed dates.
                return@sortWith dateFormat.parse(p1.getTimeForSorting(this))
                        .compareTo(dateFormat.parse(p2.getTimeForSorting(this)))
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // When either value fails to parse, the pair counts as equal.
            0
        }
        renderUI(freelancerTaskList)
    }

    /**
     * Orders tasks by distance from the last known location with a selection sort that takes the
     * nearest remaining task each pass. The cost is quadratic in the list size. The result is a
     * new list.
     */
    private fun sortTasksAccordingToDistance(freelanceTask: ArrayList<FreelancerTask>) {
        for (freelancerTask in freelanceTask) {
            var latLng: LatLng? = null
            if (freelancerTask.isPickUpOnly) {
                latLng = (freelancerTask.pickups.get(0) as NewTask).latLng
            } else if (freelancerTask.isDeliveryOnly) {
                latLng = (freelancerTask.deliveries.get(0) as NewTask).latLng
            } else if (freelancerTask.isPickupAndDelivery) {
                latLng = (freelancerTask.pickups.get(0) as NewTask).latLng
            }
            // Uses the first pickup location for pickup-only and pickup-and-delivery tasks, and
            // the first delivery location for delivery-only ones. A task matching none of the
            // three flags keeps a null location here.
            freelancerTask.distanceOfTaskFromUser = latLng
        }
        val freeLancerSortedTasksList: ArrayList<FreelancerTask> = ArrayList()
        freeLancerSortedTasksList.addAll(freelanceTask)

        val sortedTaskList: ArrayList<FreelancerTask> = ArrayList()
        val newLocation = LocationUtils.getLastLocation(this)
        var currentDistance: Int = -1
        var nearestTask: FreelancerTask? = null
        // i is reset to the list size before each removal, so the loop runs once more after two
        // tasks remain. With 3 tasks, passes run at sizes 3, 2 and 1, and all 3 are moved.
        var i = freeLancerSortedTasksList.size
        // repeatedly move the nearest remaining task into the sorted list
        while (i > 1) {
            currentDistance = -1
            nearestTask = null
            i = freeLancerSortedTasksList.size
            for (j in 0 until freeLancerSortedTasksList.size) {
                val freelancerTask = freeLancerSortedTasksList.get(j)
                // The distance is truncated to an Int before comparing.
                val freelanceTaskLocation = newLocation
                        .distanceTo(LocationUtils.toLocation(freelancerTask.distanceOfTaskFromUser)).toInt()
                // Because of <= on ties, the later task in the list wins. For distances 500, 200,
                // 200, the third task is taken first, then the second, then the first.
                if (currentDistance == -1 || freelanceTaskLocation <= currentDistance) {
                    currentDistance = freelanceTaskLocation
                    nearestTask = freelancerTask
                }
            }
            if (nearestTask != null) {
                sortedTaskList.add(nearestTask)
                freeLancerSortedTasksList.remove(nearestTask)
            }
        }
        renderUI(sortedTaskList)
    }

    /**
     * Switches the filter icon and the empty-state image and texts between the "filters applied"
     * and "no tasks this day" variants.
     */
    private fun toggleFilter(isFilterApplied: Boolean) {
        (findViewById<View>(R.id.imgFilterIcon) as ImageView).setImageResource(
                if (isFilterApplied)
                    R.drawable.filter_applied_white
                else
                    R.drawable.ic_combined_shape
        )
        (findViewById<View>(R.id.imgSunFace) as ImageView).setBackgroundResource(
                if (isFilterApplied)
                    R.drawable.ic_sad_face
                else
                    R.drawable.ic_sun
        )
        (findViewById<View>(R.id.tvAllClear) as TextView).text = Restring.getString(
                this,
                if (isFilterApplied)
                    R.string.no_result_found
                else
                    R.string.all_clear
        )
        val message: String
        if (isFilterApplied) {
            // English text is assembled from pieces around the app's word for tasks, made
            // lowercase with the plural suffix added. Other languages use one whole translated
            // string.
            message = if (appManager.isEnglishLanguage(this)) Restring.getString(this, R.string.looks_like_there_are_no) + " " +
                    appManager.callTaskas(this).lowercase(Locale.getDefault()) +
                    Restring.getString(this, R.string.s_word).lowercase(Locale.getDefault()) + " " +
                    Restring.getString(this, R.string.for_the_filters_applied)
            else Restring.getString(this, R.string.no_task_after_filter)
        } else {
            message = if (appManager.isEnglishLanguage(
                            this
                    )
            ) {
                (Restring.getString(this, R.string.looks_like_you_have_no) + " " +
                        appManager.callTaskas(this).lowercase(Locale.getDefault()) +
                        Restring.getString(this, R.string.s_word).lowercase(Locale.getDefault()) + " " +
                        Restring.getString(this, R.string.for_this_day))
            } else {
                Restring.getString(this, R.string.no_task_message)
            }
        }
        (findViewById<View>(R.id.tvNoTaskMessage) as TextView).text = message
    }

    /**
     * On show, only the sorting section is opened: the status, template and search sections are
     * hidden and their arrows are turned 180 degrees.
     */
    private fun showFiltersLayout(isShow: Boolean) {
        if (isShow) {
            findViewById<View>(R.id.llStatusBar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlStatusArrow).rotation = 180f
            findViewById<View>(R.id.vSorting).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlSortingArrow).rotation = 180f
            findViewById<View>(R.id.vStatus).visibility = View.GONE
            findViewById<View>(R.id.llTemplateParent).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlTemplateArrow).rotation = 180f
            findViewById<View>(R.id.llSearchFilter).visibility = View.GONE
            findViewById<View>(R.id.llTemplateHeader).visibility = View.GONE
        }
        // The panel is made visible at animation start when showing and hidden at animation end
        // when closing, so the whole slide-out stays on screen.
        YoYo.with(if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp)
                .duration(600)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        if (isShow) {
                            findViewById<View>(R.id.vFreelancerFilter).visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (!isShow) findViewById<View>(R.id.vFreelancerFilter).visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(findViewById(R.id.vFreelancerFilter))
    }

    /**
     * Creates filters if none exist, then writes the sorting code from whichever tick is visible.
     * If neither tick is visible, taskSorting keeps its previous value. The result is stored
     * through Dependencies.
     */
    private fun saveFilters() {
        if (filters == null) filters = Filters()
        if (isChecked(findViewById(R.id.imgTickDistance))) {
            filters!!.taskSorting = Constants.TaskSortingFilter.DISTANCE.code
        } else if (isChecked(findViewById(R.id.imgSortingTime))) {
            filters!!.taskSorting = Constants.TaskSortingFilter.TIME.code
        }
        Dependencies.saveFreelanceFilters(this, filters)
    }

    private fun isChecked(imgTickAssign: ImageView): Boolean {
        return View.VISIBLE == imgTickAssign.visibility
    }

    /**
     * The grid is rebuilt before the open animation starts, so it is filled when it appears. Both
     * the calendar and its overlay become visible at open start and are hidden only after the
     * close animation ends.
     */
    private fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        if (isCalenderVisible == false) {
            renderAndFetch()
            YoYo.with(Techniques.BounceInDown).duration(500)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animator: Animator)
                        {
                            layoutCalender.visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivCalendarOverlay).visibility = View.VISIBLE
                            YoYo.with(Techniques.FadeIn).duration(550)
                                    .playOn(findViewById(R.id.ivCalendarOverlay))
                        }

                        override fun onAnimationEnd(animator: Animator)
                        {
                            AppManager.getInstance().logFirebaseEvent("open_calendar")
                        }

                        override fun onAnimationCancel(animator: Animator) {}
                        override fun onAnimationRepeat(animator: Animator) {}
                    }).playOn(layoutCalender)
        } else {
            YoYo.with(Techniques.SlideOutUp).duration(300)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animator: Animator)
                        {
                            YoYo.with(Techniques.FadeOut).duration(350)
                                    .playOn(findViewById(R.id.ivCalendarOverlay))
                        }

                        override fun onAnimationEnd(animator: Animator)
                        {
                            layoutCalender.visibility = View.GONE
                            findViewById<ImageView>(R.id.ivCalendarOverlay).visibility = View.GONE
                            AppManager.getInstance().logFirebaseEvent("close_calendar")
                        }

                        override fun onAnimationCancel(animator: Animator) {}
                        override fun onAnimationRepeat(animator: Animator) {}
                    }).playOn(layoutCalender)
        }
    }

    /**
     * Resets the pending and total counters to "0", then redraws the month title and grid for the
     * current month and year fields.
     */
    private fun renderAndFetch() {
        setMonthYear()
        (findViewById<View>(R.id.tvPendingTasksValue) as TextView).text = "0"
        (findViewById<View>(R.id.tvTotalTasksValue) as TextView).text = "0"
        renderMonthOnCalendar()
    }

    private fun setMonthYear() {
        // Builds a date on day 1 of the zero-based month, then formats it as the full month name
        // and year in the device locale.
        val calendar = GregorianCalendar(year, month, 1).time
        val monthName = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                .format(calendar)
        (findViewById<View>(R.id.tvMonthYear) as TextView).text = monthName
    }

    /**
     * The month title gets the activity as click listener, then the current month is shown.
     */
    private fun initCalendar() { // init calendar
        (findViewById<View>(R.id.tvMonthYear) as TextView).setOnClickListener(this)
        renderCurrentMonth()
    }

    /**
     * current month calendar showing, if not already shown
     */
    private fun renderCurrentMonth() {
        // Rebuilds only when the shown month or year differs from the current one.
        val currentMonth = DateUtils.getInstance().currentMonth
        val currentYear = DateUtils.getInstance().currentYear
        if (month != currentMonth || year != currentYear) {
            month = currentMonth
            year = currentYear
            renderAndFetch()
        }
    }

    /**
     * next month calendar showing
     */
    private fun renderNextMonth() { // track next month and year
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // December wraps to January of the next year. For example, month 11 of year Y becomes
        // month 0 of year Y+1.
        if (month == 11) {
            month = 0
            year++
        } else {
            month++
        }
        renderAndFetch()
    }

    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // January wraps back to December of the previous year.
        if (month == 0) {
            month = 11
            year--
        } else {
            month--
        }
        renderAndFetch()
    }

    /**
     * Fills 42 cells for a 6-by-7 grid: trailing days of the previous month, then every day of
     * this month, then leading days of the next month. Only cells from the neighbouring months are
     * marked as extra.
     */
    private fun renderMonthOnCalendar() { // get days in month
// and also days of previous and next month
        dateInfoList = ArrayList()
        val monthsInDate = DateUtils.getInstance().getAllDatesInMonth(month, year)
        val dateItem = monthsInDate[0]
        val calendar = GregorianCalendar(dateItem.year, dateItem.month, dateItem.day)
        //c.get(Calendar.DAY_OF_WEEK) returns the day of the week for any date (1 to 7)
        val dayNumberOfWeek = DateUtils.getInstance().get(calendar, Calendar.DAY_OF_WEEK)
        // get number of days in previous month
// if last month is december then total days in december of
// last year
        val daysInPreviousMonth: Int
        // The previous month of January is December of the year before, which is why year - 1 is
        // used.
        if (month == 0) {
            daysInPreviousMonth = DateUtils.getInstance().getDaysCount(11, year - 1)
        } else {
            daysInPreviousMonth = DateUtils.getInstance().getDaysCount(month - 1, year)
        }
        // store all days of month as DateItem
        for (dateItemObj in monthsInDate) {
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItemObj
            dateInfoList.add(dateInfo)
        }
        // add days of previous month required to render current month
        if (dayNumberOfWeek > 1) {
            // if first day of month is saturday then we need 6 elements from
// last month so the list always start from sunday
            for (i in 0 until dayNumberOfWeek - 1) {
                // Each day is inserted at index 0 while counting down, so the final order rises.
                // With a 31-day previous month and a week number of 4, i = 0, 1, 2 inserts 31, 30,
                // 29, leaving 29, 30, 31 at the front.
                val dateItem2 = DateItem.create(daysInPreviousMonth - i)
                val dateInfo = DateInfo()
                dateInfo.dateItem = dateItem2
                dateInfo.setIsExtra(true)
                dateInfoList.add(0, dateInfo)
            }
        }
        // add days of next month required to render current month
// the calendar grid always has 6 rows and 7 columns
// so 42 elements are required to render the calendar
        val nextDaysToFill = 42 - dateInfoList.size
        // The remaining cells are numbered from 1. A 31-day month with 3 leading days has 34
        // cells, so 8 more are added, numbered 1 to 8.
        for (i in 1..nextDaysToFill) {
            val dateItem2 = DateItem.create(i)
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem2
            dateInfo.setIsExtra(true)
            dateInfoList.add(dateInfo)
            monthsInDate.add(DateItem.create(i))
        }
        // now render the dates grid
        invokeAdapter()
    }

    /**
     * A new adapter is created on each render, replacing the grid's previous adapter.
     */
    private fun invokeAdapter() {
        calendarAdapter = CalendarAdapter(this, dateInfoList)
        (findViewById<View>(R.id.gvCalendar) as MyGridView).adapter = calendarAdapter
    }

    /**
     * Appends a midnight time so the date parses in the full date-time form, then shows it as
     * month name and day in the app's locale.
     */
    private fun setDateText(selectedDate: String) {
        val dateAsText = DateUtils.getInstance().parseDateAs(selectedDate + " " + "00:00:00",
                "MMMM dd", Dependencies.getLocale(this), this)
        (findViewById<View>(R.id.tvDate) as TextView).text = dateAsText
    }

    /**
     * The task adapter reports accept or decline along with the row position, and this routes it
     * to the matching request.
     */
    override fun changeJobStatus(isAccept: Boolean, task: NewTask?, position: Int) {
        if (isAccept) apiChangeJobStatus(task, position) else apiDeclineJob(task, position)
    }

    /**
     * Required by the listener interface. It does nothing on this screen.
     */
    override fun updateCalender(dateTasks: DateTasks) {
    }

}
