/*
 * Shows an availability grid of NO_OF_DAYS days by 24 hours, where each hour cell holds four slot
 * statuses, alongside a date header strip and an hour column. The data comes from saved state or
 * intent extras, or else from a week-availability request that is handled by
 * WeekAvailabilityResolver. createAvailabilityArrayList builds the rows on an AsyncTask and posts
 * the adapter updates to the UI thread. Four custom scroll views copy each other's offsets so the
 * headers stay aligned with the grid. Edits returned by another screen are merged into
 * availabilityData and the grid is rebuilt, and leaving always returns RESULT_OK with an
 * is_view_scheduled flag.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.RescueMate.Driver.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.adapter.AvailabilityAdapter
import com.obvalin.adapter.DateViewAdapter
import com.obvalin.adapter.HourViewAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.HorizontalScrollViewForCalander
import com.obvalin.customview.HorizontalScrollViewForDateView
import com.obvalin.customview.ScrollViewForCalender
import com.obvalin.customview.ScrollViewForHoursView
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.FleetInfo
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.DateData
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.util.Calendar
import java.util.Date

class ScheduleActivity : BaseActivity(), View.OnClickListener {

    /**
     * A flat list filled hour-major (hour in the outer loop, day in the inner loop), so with a
     * grid span of NO_OF_DAYS each grid row is one hour across all days. For example, with 7 days
     * it holds 168 cells, and index 1*7+2 = 9 is hour 1 of day 2.
     */
    private val availabilityArrayList = ArrayList<AvailabilityCustomData>()
    private val iBack = R.id.llBack
    var availabilityData: AvailabilityData? = null
    private var fleetInfo: FleetInfo? = null
    private var shimmerFrameLayout: ShimmerFrameLayout? = null
    private lateinit var hoursScrollView: ScrollViewForHoursView
    private lateinit var datesScrollView: HorizontalScrollViewForDateView
    private lateinit var scrollViewForCalender: ScrollViewForCalender
    private lateinit var horizontalScrollViewForCalender: HorizontalScrollViewForCalander
    private var dateRecyclerView: RecyclerView? = null
    private var availabilityAdapter: AvailabilityAdapter? = null
    /**
     * Must be set in onCreate before init, because init uses it for the grid span count and the
     * date strip width.
     */
    var NO_OF_DAYS = 0

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A saved state takes precedence over the launching intent's extras. When both are absent,
        // fleetInfo falls back to AppManager and availabilityData stays null, so init fetches from
        // the server.
        val extras = bundle ?: intent.extras
        if (extras != null) {
            fleetInfo = extras.getParcelable(FleetInfo::class.java.name)
            availabilityData = extras.getSerializable(AvailabilityData::class.java.name) as AvailabilityData?
        } else {
            fleetInfo = AppManager.getInstance().fleetInfo
        }
        // Throws if the extras bundle carried no FleetInfo parcel.
        NO_OF_DAYS = fleetInfo!!.availability_days_limit
        init()
        setStrings()
    }

    private fun setStrings() {
        findViewById<TextView>(com.obvalin.R.id.tvBusyLabel).text = Restring.getString(this, com.obvalin.R.string.busy)
        findViewById<TextView>(com.obvalin.R.id.tvAvailableLabel).text = Restring.getString(this, com.obvalin.R.string.available)
        findViewById<TextView>(com.obvalin.R.id.tvUnavailableLabel).text = Restring.getString(this, com.obvalin.R.string.unavailable)
    }

    private fun init() {
        super.init(com.obvalin.R.layout.activity_schedule)

        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container)
        shimmerFrameLayout?.setAutoStart(false)
        shimmerFrameLayout?.setDuration(1000)
        // A repeat count of -1 keeps the shimmer running until the finally block in
        // createAvailabilityArrayList hides the container.
        shimmerFrameLayout?.setRepeatCount(-1)
        shimmerFrameLayout?.setRepeatDelay(0)
        shimmerFrameLayout?.setRepeatMode(1)
        shimmerFrameLayout?.setBaseAlpha(0.1f)

        shimmerFrameLayout?.startShimmerAnimation()

        var rv = findViewById<RecyclerView>(com.obvalin.R.id.availability_recycler_view)
        val lp = rv.layoutParams
        // Uses the same 1440dp height as the hour column set below, so the two vertical lists stay
        // in line when their scroll views mirror each other.
        lp.height = Utils.dpToPx(this, 1440f)
        rv.setHasFixedSize(true)
        rv.isNestedScrollingEnabled = false
        // GridLayoutManager rejects a span count below 1, so a NO_OF_DAYS of 0 fails here.
        rv.layoutManager = GridLayoutManager(applicationContext, NO_OF_DAYS)
        availabilityAdapter = AvailabilityAdapter(this, availabilityArrayList)
        rv.adapter = availabilityAdapter

        // The adapter for this strip is only attached later, in the finally block of
        // createAvailabilityArrayList.
        dateRecyclerView = findViewById(com.obvalin.R.id.date_recycler_view)
        val dlp = dateRecyclerView?.layoutParams
        // The strip is 60dp per day; for example, 7 days gives 420dp.
        dlp?.width = Utils.dpToPx(this, NO_OF_DAYS * 60f)
        dateRecyclerView?.setHasFixedSize(true)
        dateRecyclerView?.isNestedScrollingEnabled = false
        val lm = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        dateRecyclerView?.layoutManager = lm

        rv = findViewById(com.obvalin.R.id.hour_recycler_view)
        val llp = rv.layoutParams
        llp.height = Utils.dpToPx(this, 1440f)
        rv.setHasFixedSize(true)
        rv.isNestedScrollingEnabled = false
        rv.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        rv.adapter = HourViewAdapter(this)

        Utils.setOnClickListener(this, findViewById(iBack))

        setupScrollingSystem()

        // Data restored in onCreate skips the network request, and the grid is built straight from
        // it.
        if (availabilityData == null) {
            // server request for availability
            getWeekAvailability()
        } else {
            // use the availability data passed in the extras or saved state
            CreateAvailabilityArrayList().execute()
        }
    }

    private fun getWeekAvailability() {
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", DateUtils.getInstance().todaysDate)
                .add("blank_array_check", 1)
                .build()

        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getWeekAvailability(commonParams.map)
                .enqueue(WeekAvailabilityResolver(this, this, false, false))
    }

    /**
     * Retry repeats the same request. Cancel leaves the screen with is_view_scheduled set to true.
     */
    fun showRetryDialog(message: String) {
        OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(com.obvalin.R.string.retry_text)
                .negativeButton(com.obvalin.R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        getWeekAvailability()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        performBackAction(true)
                    }
                })
                .build()
                .show()
    }

    /**
     * Runs on the AsyncTask background thread. When the server list is non-empty, it needs at
     * least NO_OF_DAYS days with 96 slots each. Any exception, including a null availabilityData,
     * is caught and reported, and the finally block still updates the UI with whatever was built.
     */
    private fun createAvailabilityArrayList(availabilityData: AvailabilityData?) {
        val dateDataArrayList = ArrayList<DateData>()
        try {
            val days = availabilityData!!.days
            val size = days.size

            var isDayBlockedLol: Boolean
            val calendar = Calendar.getInstance()
            calendar.time = Date()

            // Date labels start today and advance one calendar day per column. The "dd\nEEE"
            // pattern gives a two-line label such as "05" over "Mon".
            for (i in 0 until NO_OF_DAYS) {

                // With an empty day list, every date is shown as not blocked.
                isDayBlockedLol = if (size > 0) {
                    days[i].isDayBlocked
                } else {
                    false
                }

                val dateStr = DateFormat.format("dd\nEEE", calendar.time).toString()
                dateDataArrayList.add(DateData(dateStr, isDayBlockedLol))
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }

            if (size > 0) {
                availabilityArrayList.clear()

                // For hour i, the cell groups slots 4i through 4i+3; for example, hour 2 uses
                // slots 8 to 11.
                for (i in 0 until 24){
                    for (j in 0 until (NO_OF_DAYS)){
                        val daySlots = days[j].slots
                        val slotData = ArrayList<AvailabilityCustomData>()
                        for (k in i*4 until i*4+4){
                            slotData.add(AvailabilityCustomData(daySlots[k].availableStatus))
                        }
                        val availabilityCustomData = AvailabilityCustomData(slotData)
                        availabilityArrayList.add(availabilityCustomData)
                    }
                }
            } else {
                // With no server days, every cell gets four slots of status 0.
                availabilityArrayList.clear()
                for (i in 0 until 24*NO_OF_DAYS){
                    val slotData = ArrayList<AvailabilityCustomData>()
                    for (k in 0 until 4){
                        slotData.add(AvailabilityCustomData(0))
                    }
                    val availabilityCustomData = AvailabilityCustomData(slotData)
                    availabilityArrayList.add(availabilityCustomData)
                }
            }
        } catch (e: Exception) {
            Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.some_error_occurred), Codes.SnackBarType.ERROR)
            e.printStackTrace()
        } finally {
            // Posted to the main thread because this method runs in the background. Since it sits
            // in finally, it also runs after a caught exception.
            runOnUiThread(Runnable {
                shimmerFrameLayout!!.setVisibility(View.GONE)
                val dateViewAdapter = DateViewAdapter(this, dateDataArrayList)
                dateRecyclerView!!.adapter = dateViewAdapter
                // Passes the same list object that the adapter received in init.
                availabilityAdapter!!.updateList(availabilityArrayList)
            })
        }
    }

    /**
     * Only the back view is registered with this listener in init.
     */
    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction(true)
        }
    }

    /**
     * Both the back button and the system back press pass true; only the edit-result path can pass
     * false.
     */
    fun performBackAction(isView: Boolean) {
        val data = Intent()
        val extras = Bundle()
        extras.putBoolean("is_view_scheduled", isView)
        data.putExtras(extras)
        setResult(Activity.RESULT_OK, data)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction(true)
    }

    /**
     * Handles returns from the edit-availability screen. A reload flag triggers a fresh fetch and
     * skips the merge. Otherwise the returned Day is matched by a case-insensitive comparison of
     * dateTime.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("requestCode", "==$requestCode")

        if (resultCode == RESULT_OK) {
            when (requestCode) {
                Codes.Request.OPEN_EDIT_AVAILABILITY_ACTIVITY -> {

                    // Throws if a RESULT_OK result arrives without an intent.
                    val isReloadAvailability = data!!.getBooleanExtra("reload_availability", false)

                    if (isReloadAvailability) {
                        getWeekAvailability()
                        return
                    }
                    val receivedDay = data.getSerializableExtra(Day::class.java.name) as Day

                    for (day in availabilityData!!.days) {
                        if (day.dateTime.equals(receivedDay.dateTime, ignoreCase = true)) {

                            // A changed available status either closes this screen (returning
                            // false when the Day is not in view mode) or only updates the edit
                            // status. An unchanged status copies the slots and the blocked flag
                            // into the matched day.
                            if (receivedDay.isAvailableStatusChanged) {
                                if (!receivedDay.isView) {
                                    performBackAction(false)
                                    return
                                } else {
                                    availabilityData!!.setEditStatus(if (receivedDay.isEdit) 1 else 0)
                                }
                            } else {
                                day.slots = receivedDay.slots
                                day.setIsDayBlocked(if (receivedDay.isDayBlocked) 1 else 0)
                            }
                            break
                        }
                    }
                    // Rebuilds the grid even when no day matched or when only the edit status
                    // changed.
                    CreateAvailabilityArrayList().execute()
                }
            }
        }
    }

    /**
     * Saving both values lets onCreate restore them and skip the network request.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        outState.putSerializable(AvailabilityData::class.java.name, availabilityData)
        super.onSaveInstanceState(outState)
    }

    /**
     * Wires the scroll views in pairs: the calendar's vertical scroll drives the hours column and
     * the reverse, and its horizontal scroll drives the dates strip and the reverse. View.scrollTo
     * only notifies a listener when the offset actually changes, so the mirrored calls settle
     * instead of looping.
     */
    private fun setupScrollingSystem() {
        scrollViewForCalender = findViewById(com.obvalin.R.id.scrollViewForCalander)
        datesScrollView = findViewById(com.obvalin.R.id.datesScrollView)
        hoursScrollView = findViewById(com.obvalin.R.id.hoursScrollView)
        horizontalScrollViewForCalender = findViewById(com.obvalin.R.id.horizontalScrollViewForCalander)

        scrollViewForCalender.setOnScrollChangedListener(object: ScrollViewForCalender.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollViewForCalender, l: Int, t: Int, oldL: Int, oldT: Int) {
                hoursScrollView.scrollTo(l, t)
            }
        })

        horizontalScrollViewForCalender.setOnScrollChangedListener(object: HorizontalScrollViewForCalander.OnScrollChangedListener {
            override fun onScrollChanged(who: HorizontalScrollViewForCalander, l: Int, t: Int, oldl: Int, oldt: Int) {
                datesScrollView.scrollTo(l, t)
            }
        })

        datesScrollView.setOnScrollChangedListener(object: HorizontalScrollViewForDateView.OnScrollChangedListener {
            override fun onScrollChanged(testHorizontalScrollView: HorizontalScrollViewForDateView, l: Int, t: Int, oldl: Int, oldt: Int) {
                horizontalScrollViewForCalender.scrollTo(l, t)
            }
        })

        hoursScrollView.setOnScrollChangedListener(object: ScrollViewForHoursView.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollView, l: Int, t: Int, oldl: Int, oldt: Int) {
                scrollViewForCalender.scrollTo(l, t)
            }
        })

    }
    /**
     * Returns null and overrides nothing after the background step. The UI work is posted inside
     * createAvailabilityArrayList, which reads availabilityData at the moment the task runs.
     */
    internal inner class CreateAvailabilityArrayList : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg strings: String?): String? {
            createAvailabilityArrayList(availabilityData)
            return null
        }
    }
}
