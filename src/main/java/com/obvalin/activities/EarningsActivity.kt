/*
 * Shows a seven-day earnings bar chart with week navigation, a per-day drill-down and a tabbed
 * pager of earning details, loading each view through the weekly job report request. The week
 * arrows and bar taps clear the shared data lists, then call getWeekData with a start date, a day
 * count of 7 (whole week) or 1 (one tapped day) and an updateGraph flag handed to the response
 * callback. Shared state such as offset, loading, currentMondayDate, the data lists and range is
 * internal, so other classes in the module can read and write it. graphUpdateAccordingToPager
 * turns that state into animated bar heights and the displayed total. In onCreate, initId must run
 * before initBarUi and setViewTags, because both touch views that initId looks up.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.RescueMate.Driver.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.obvalin.adapter.EarningTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.model.earnings.WeekReport
import com.obvalin.model.earnings.WeekTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements View.OnClickListener, so a single onClick dispatches the back row, both week arrows
 * and all seven bar rows by view id.
 */
class EarningsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the launching intent's extras in onCreate, and false when the extras are absent.
     * Together they pick the bar colour and which data the first tab draws; the tab strip stays
     * visible only when both are true.
     */
    var isAgentHourlyEarningAddonEnabled: Boolean = false
    var isTaskEarningsEnable: Boolean = false

    /**
     * A resource id, not a view. onClick compares clicked ids against it, while onCreate looks the
     * view up under a local of the same name.
     */
    private val iBack = R.id.llBack
    /**
     * Each kind of bar view comes in seven slots. Index 0 to 6 is the day offset from the week
     * start, and the llBar rows receive the taps and carry that index as their tag.
     */
    private lateinit var llBar0: LinearLayout
    private lateinit var llBar1: LinearLayout
    private lateinit var llBar2: LinearLayout
    private lateinit var llBar3: LinearLayout
    private lateinit var llBar4: LinearLayout
    private lateinit var llBar5: LinearLayout
    private lateinit var llBar6: LinearLayout
    /**
     * Earnings bars. Besides colour and animated height, each tag holds a selection flag: 0 means
     * unselected and 1 means selected, and updateList toggles it.
     */
    private lateinit var vBar0: View
    private lateinit var vBar1: View
    private lateinit var vBar2: View
    private lateinit var vBar3: View
    private lateinit var vBar4: View
    private lateinit var vBar5: View
    private lateinit var vBar6: View
    /**
     * Secondary bars. They are given the hourly colour by initBarUi, zeroed by clearHeight and
     * greyed by setBarUI.
     */
    private lateinit var vTimeBar0: View
    private lateinit var vTimeBar1: View
    private lateinit var vTimeBar2: View
    private lateinit var vTimeBar3: View
    private lateinit var vTimeBar4: View
    private lateinit var vTimeBar5: View
    private lateinit var vTimeBar6: View
    /**
     * Day labels under the bars, also collected in barDateList in index order.
     */
    private lateinit var tvBarDate0: TextView
    private lateinit var tvBarDate1: TextView
    private lateinit var tvBarDate2: TextView
    private lateinit var tvBarDate3: TextView
    private lateinit var tvBarDate4: TextView
    private lateinit var tvBarDate5: TextView
    private lateinit var tvBarDate6: TextView
    private lateinit var tvBarValue0: TextView
    private lateinit var tvBarValue1: TextView
    private lateinit var tvBarValue2: TextView
    private lateinit var tvBarValue3: TextView
    private lateinit var tvBarValue4: TextView
    private lateinit var tvBarValue5: TextView
    private lateinit var tvBarValue6: TextView
    private lateinit var tvTimeBarValue0: TextView
    private lateinit var tvTimeBarValue1: TextView
    private lateinit var tvTimeBarValue2: TextView
    private lateinit var tvTimeBarValue3: TextView
    private lateinit var tvTimeBarValue4: TextView
    private lateinit var tvTimeBarValue5: TextView
    private lateinit var tvTimeBarValue6: TextView
    /**
     * Axis labels, filled by setRange with one, two, three and four times the step.
     */
    private lateinit var tvBarRange1: TextView
    private lateinit var tvBarRange2: TextView
    private lateinit var tvBarRange3: TextView
    private lateinit var tvBarRange4: TextView
    internal lateinit var tvCurrentMonth: TextView
    internal lateinit var tvCurrentWeek: TextView
    private lateinit var tvPreWeek: ImageView
    private lateinit var tvNextWeek: ImageView
    private lateinit var tvTotalEarnings: TextView
    /**
     * Per-day task earnings read by setValue. The list must hold at least seven entries when
     * drawn, and each week change or reset clears it first.
     */
    internal var barValueList: ArrayList<Double>? = null
    /**
     * Start of the week on display. While it is empty, every request falls back to the Monday of
     * today's date, and onSelectBar loads the whole week instead of one day.
     */
    internal var currentMondayDate: String = ""
    private lateinit var appBarLayout: AppBarLayout
    internal lateinit var shimmerFrameLayout: ShimmerFrameLayout
    internal var barDateList: ArrayList<TextView>? = null
    private lateinit var taskEarningHintTV: TextView
    private lateinit var hourlyEarningHintTV: TextView

    internal var adapter: EarningTabAdapter? = null

    /**
     * Hourly total. It is shown on the hourly tab, and on the first tab when task earnings are
     * off.
     */
    internal var week_hourly_earnings: Double = 0.0

    private lateinit var viewPager: ViewPager
    internal lateinit var layoutEarnings: CoordinatorLayout
    /**
     * The bar whose day is drilled into, or null when the whole week is shown. onPageSelected uses
     * it to choose between resetting the selection and just redrawing.
     */
    internal var selectedView: View? = null

    internal var taskWeekEarning: String? = "0.0"
    internal val weekTaskList = ArrayList<WeekTask>()
    internal val hourlyEarningData = ArrayList<HourlyEarningData>()
    internal var weekReportList: List<WeekReport> = ArrayList()
    /**
     * Paging offset sent with each request. Each new week, reset or day selection restarts it at
     * 0, and onScrolled fetches more only while it is not -1.
     */
    internal var offset: Int = 0
    /**
     * True while a request is pending. Bar taps and scroll paging do nothing while it is set.
     * Every path that starts a request sets it first, except onCreate.
     */
    internal var loading = false
    /**
     * Date string of the tapped day, set by getSelectedDate. onScrolled pages from it while a
     * single day is shown.
     */
    private var currentSelectedDate: String = ""
    /**
     * 7 for a whole week, or 1 after a bar is tapped with a known week start. Sent as num_of_days
     * and checked by onScrolled.
     */
    private var numberOfDays = 7

    /**
     * Scroll bookkeeping refreshed by onScrolled from the layout manager on each downward scroll.
     */
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisibleItems: Int = 0

    /**
     * Scale step for bar heights: getHeight maps four times this value to the full 147 dp bar.
     * Reset to 0.0 before each week reload.
     */
    internal var range = 0.0
    internal lateinit var frameNoTask: FrameLayout

    /**
     * Must be supplied through setLinearLayoutManager before onScrolled runs, or the lateinit
     * access throws.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_earnings)
        // The flags must be read before initId, because initId passes them to the tab adapter when
        // constructing it.
        if (intent.extras != null) {
            isAgentHourlyEarningAddonEnabled =
                intent.extras!!.getBoolean("isAgentHourlyEarningAddonEnabled", false)
            isTaskEarningsEnable =
                intent.extras!!.getBoolean("isTaskEarningsEnable", false)
        }
        val iBack = findViewById<LinearLayout>(iBack)
        // initId comes first, because initBarUi reads viewPager.currentItem and setViewTags tags
        // the bar views it finds.
        initId()
        initBarUi()
        setViewTags()
        frameNoTask = findViewById(R.id.frameNoTask)
        val tvNoTaskMessage = findViewById<TextView>(R.id.tvNoTaskMessage)
        tvNoTaskMessage.text = Restring.getString(this, com.obvalin.R.string.no_earnings_message)

        // The shimmer placeholder is shown and the chart content hidden. The first request loads
        // seven days from this week's Monday with updateGraph 1.
        shimmerFrameLayout.visibility = View.VISIBLE
        layoutEarnings.visibility = View.GONE
        clearHeight()
        numberOfDays = 7
        getWeekData(
            DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()),
            numberOfDays, 1
        )
        setStrings()

        // onClick below handles the back row, both arrows and the seven bar rows passed here.
        Utils.setOnClickListener(
            this,
            iBack,
            tvPreWeek,
            tvNextWeek,
            llBar0,
            llBar1,
            llBar2,
            llBar3,
            llBar4,
            llBar5,
            llBar6
        )
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, com.obvalin.R.string.earnings)
        findViewById<TextView>(com.obvalin.R.id.tvTotalPayout).text =
            Restring.getString(this, com.obvalin.R.string.total_payout)
        findViewById<TextView>(R.id.tvAllClear).text = Restring.getString(this, com.obvalin.R.string.all_clear)
    }

    /**
     * Looks up every chart view, fills barDateList in index order, and wires the pager, tab strip
     * and tab adapter.
     */
    private fun initId() {
        barDateList = ArrayList()
        barValueList = ArrayList()
        layoutEarnings = findViewById(com.obvalin.R.id.coordinator_layout_earnings)
        vBar0 = findViewById(com.obvalin.R.id.vBar0)
        vBar1 = findViewById(com.obvalin.R.id.vBar1)
        vBar2 = findViewById(com.obvalin.R.id.vBar2)
        vBar3 = findViewById(com.obvalin.R.id.vBar3)
        vBar4 = findViewById(com.obvalin.R.id.vBar4)
        vBar5 = findViewById(com.obvalin.R.id.vBar5)
        vBar6 = findViewById(com.obvalin.R.id.vBar6)
        appBarLayout = findViewById(com.obvalin.R.id.app_bar)

        llBar0 = findViewById<LinearLayout>(com.obvalin.R.id.llBar0)
        llBar1 = findViewById<LinearLayout>(com.obvalin.R.id.llBar1)
        llBar2 = findViewById<LinearLayout>(com.obvalin.R.id.llBar2)
        llBar3 = findViewById<LinearLayout>(com.obvalin.R.id.llBar3)
        llBar4 = findViewById<LinearLayout>(com.obvalin.R.id.llBar4)
        llBar5 = findViewById<LinearLayout>(com.obvalin.R.id.llBar5)
        llBar6 = findViewById<LinearLayout>(com.obvalin.R.id.llBar6)

        tvCurrentMonth = findViewById<TextView>(com.obvalin.R.id.tvCurrentMonth)
        tvBarDate0 = findViewById(com.obvalin.R.id.tvBarDate0)
        tvBarDate1 = findViewById(com.obvalin.R.id.tvBarDate1)
        tvBarDate2 = findViewById(com.obvalin.R.id.tvBarDate2)
        tvBarDate3 = findViewById(com.obvalin.R.id.tvBarDate3)
        tvBarDate4 = findViewById(com.obvalin.R.id.tvBarDate4)
        tvBarDate5 = findViewById(com.obvalin.R.id.tvBarDate5)
        tvBarDate6 = findViewById(com.obvalin.R.id.tvBarDate6)

        barDateList!!.add(tvBarDate0)
        barDateList!!.add(tvBarDate1)
        barDateList!!.add(tvBarDate2)
        barDateList!!.add(tvBarDate3)
        barDateList!!.add(tvBarDate4)
        barDateList!!.add(tvBarDate5)
        barDateList!!.add(tvBarDate6)

        tvBarValue0 = findViewById<TextView>(com.obvalin.R.id.tvBarValue0)
        tvBarValue1 = findViewById<TextView>(com.obvalin.R.id.tvBarValue1)
        tvBarValue2 = findViewById<TextView>(com.obvalin.R.id.tvBarValue2)
        tvBarValue3 = findViewById<TextView>(com.obvalin.R.id.tvBarValue3)
        tvBarValue4 = findViewById<TextView>(com.obvalin.R.id.tvBarValue4)
        tvBarValue5 = findViewById<TextView>(com.obvalin.R.id.tvBarValue5)
        tvBarValue6 = findViewById<TextView>(com.obvalin.R.id.tvBarValue6)

        tvBarRange1 = findViewById<TextView>(com.obvalin.R.id.tvBarRange1)
        tvBarRange2 = findViewById<TextView>(com.obvalin.R.id.tvBarRange2)
        tvBarRange3 = findViewById<TextView>(com.obvalin.R.id.tvBarRange3)
        tvBarRange4 = findViewById<TextView>(com.obvalin.R.id.tvBarRange4)

        tvPreWeek = findViewById(com.obvalin.R.id.tvPreWeek)
        tvCurrentWeek = findViewById(com.obvalin.R.id.tvCurrentWeek)
        tvNextWeek = findViewById(com.obvalin.R.id.tvNextWeek)
        tvTotalEarnings = findViewById(com.obvalin.R.id.tvTotalEarnings)

        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container)

        tvTimeBarValue0 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue0)
        tvTimeBarValue0 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue0)
        tvTimeBarValue1 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue1)
        tvTimeBarValue2 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue2)
        tvTimeBarValue3 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue3)
        tvTimeBarValue4 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue4)
        tvTimeBarValue5 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue5)
        tvTimeBarValue6 = findViewById<TextView>(com.obvalin.R.id.tvTimeBarValue6)

        vTimeBar0 = findViewById(com.obvalin.R.id.vTimeBar0)
        vTimeBar1 = findViewById(com.obvalin.R.id.vTimeBar1)
        vTimeBar2 = findViewById(com.obvalin.R.id.vTimeBar2)
        vTimeBar3 = findViewById(com.obvalin.R.id.vTimeBar3)
        vTimeBar4 = findViewById(com.obvalin.R.id.vTimeBar4)
        vTimeBar5 = findViewById(com.obvalin.R.id.vTimeBar5)
        vTimeBar6 = findViewById(com.obvalin.R.id.vTimeBar6)
        taskEarningHintTV = findViewById(com.obvalin.R.id.taskEarningHintTV)
        hourlyEarningHintTV = findViewById(com.obvalin.R.id.hourlyEarningHintTV)

        val hourlyEarningHintLL =
            findViewById<LinearLayout>(com.obvalin.R.id.hourlyEarningHintLL)

        viewPager = findViewById(com.obvalin.R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(com.obvalin.R.id.tabLayout)
        // Built with the two flags, so it depends on onCreate having read the intent extras first.
        adapter = EarningTabAdapter(
            this,
            supportFragmentManager,
            isAgentHourlyEarningAddonEnabled,
            isTaskEarningsEnable
        )
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Switching tabs first recolours and empties the bars. With a day selected, resetBar
            // drops the selection and reloads the whole week. Otherwise the cached lists are
            // redrawn with offset forced to 0, so the first tab's total is rewritten, and offset
            // is then set to -1 so onScrolled fetches no further pages.
            override fun onPageSelected(position: Int) {
                barUIUpdate()
                if (selectedView != null)
                    resetBar(selectedView!!)
                else {
                    offset = 0
                    graphUpdateAccordingToPager(1)
                    offset = -1
                }
            }
        })

        tabLayout.setupWithViewPager(viewPager)

        // Either flag being false hides the tab strip and the hourly hint row, so they appear only
        // when task and hourly earnings are both enabled.
        if (!isAgentHourlyEarningAddonEnabled) {
            tabLayout.visibility = View.GONE
            hourlyEarningHintLL.visibility = View.GONE
        }
        if (!isTaskEarningsEnable) {
            tabLayout.visibility = View.GONE
            hourlyEarningHintLL.visibility = View.GONE
        }
    }

    /**
     * Task colour is used only on the first tab with task earnings on, and every other case uses
     * the hourly colour. Heights are zeroed and value labels hidden, so the next draw animates
     * from empty.
     */
    private fun barUIUpdate() {
        val color: Int
        color = if (viewPager.currentItem == 0 && isTaskEarningsEnable)
            ContextCompat.getColor(this, com.obvalin.R.color.status_bar_color)
        else
            ContextCompat.getColor(this, com.obvalin.R.color.hourly_earning_color)
        vBar0.setBackgroundColor(color)
        vBar1.setBackgroundColor(color)
        vBar2.setBackgroundColor(color)
        vBar3.setBackgroundColor(color)
        vBar4.setBackgroundColor(color)
        vBar5.setBackgroundColor(color)
        vBar6.setBackgroundColor(color)
        clearHeight()
        tvBarValue0.visibility = View.INVISIBLE
        tvBarValue1.visibility = View.INVISIBLE
        tvBarValue2.visibility = View.INVISIBLE
        tvBarValue3.visibility = View.INVISIBLE
        tvBarValue4.visibility = View.INVISIBLE
        tvBarValue5.visibility = View.INVISIBLE
        tvBarValue6.visibility = View.INVISIBLE
    }

    /**
     * Restores the unselected look: earnings bars in the tab's colour, time bars in the hourly
     * colour and all day labels dimmed. It then restarts the shimmer loop.
     */
    private fun initBarUi() {
        val color = ContextCompat.getColor(this, com.obvalin.R.color.status_bar_color)
        val hourlyEarningColor = ContextCompat.getColor(this, com.obvalin.R.color.hourly_earning_color)
        val unselectedColor = ContextCompat.getColor(this, com.obvalin.R.color.black_50)

        val color_status_bar: Int
        // Reads viewPager, which therefore must already be assigned by initId.
        color_status_bar = if (viewPager.currentItem == 0 && isTaskEarningsEnable)
            ContextCompat.getColor(this, com.obvalin.R.color.status_bar_color)
        else
            ContextCompat.getColor(this, com.obvalin.R.color.hourly_earning_color)
        vBar0.setBackgroundColor(color_status_bar)
        vBar1.setBackgroundColor(color_status_bar)
        vBar2.setBackgroundColor(color_status_bar)
        vBar3.setBackgroundColor(color_status_bar)
        vBar4.setBackgroundColor(color_status_bar)
        vBar5.setBackgroundColor(color_status_bar)
        vBar6.setBackgroundColor(color_status_bar)
        vTimeBar0.setBackgroundColor(hourlyEarningColor)
        vTimeBar1.setBackgroundColor(hourlyEarningColor)
        vTimeBar2.setBackgroundColor(hourlyEarningColor)
        vTimeBar3.setBackgroundColor(hourlyEarningColor)
        vTimeBar4.setBackgroundColor(hourlyEarningColor)
        vTimeBar5.setBackgroundColor(hourlyEarningColor)
        vTimeBar6.setBackgroundColor(hourlyEarningColor)
        tvBarDate0.setTextColor(unselectedColor)
        tvBarDate1.setTextColor(unselectedColor)
        tvBarDate2.setTextColor(unselectedColor)
        tvBarDate3.setTextColor(unselectedColor)
        tvBarDate4.setTextColor(unselectedColor)
        tvBarDate5.setTextColor(unselectedColor)
        tvBarDate6.setTextColor(unselectedColor)

        // The shimmer is started explicitly here, not automatically. Each cycle runs 1000 ms and
        // restarts at once, repeating forever at base alpha 0.1.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(.1f)
        shimmerFrameLayout.startShimmerAnimation()
    }

    /**
     * Every vBar tag returns to 0 (unselected). The llBar tags become the day index 0 to 6 that
     * onSelectBar adds to the week start.
     */
    private fun setViewTags() {
        vBar0.tag = 0
        vBar1.tag = 0
        vBar2.tag = 0
        vBar3.tag = 0
        vBar3.tag = 0
        vBar4.tag = 0
        vBar5.tag = 0
        vBar6.tag = 0
        vBar2.tag = 0

        llBar0.tag = 0
        llBar1.tag = 1
        llBar2.tag = 2
        llBar3.tag = 3
        llBar4.tag = 4
        llBar5.tag = 5
        llBar6.tag = 6

    }

    override fun onClick(v: View) {

        when (v.id) {
            iBack -> {
                performBackAction()
            }
            // Previous week. Resets selection tags, values, range, heights and lists, shows the
            // shimmer, then requests seven days from DateUtils.getPreSevenDate applied to the
            // current week start, or to this week's Monday when none is known.
            com.obvalin.R.id.tvPreWeek -> {
                loading = true
                offset = 0
                setViewTags()
                barValueList!!.clear()
                range = 0.0
                clearHeight()
                numberOfDays = 7
                initBarUi()
                appBarLayout.setExpanded(true)
                weekTaskList.clear()
                hourlyEarningData.clear()
                layoutEarnings.visibility = View.GONE
                frameNoTask.visibility = View.GONE
                shimmerFrameLayout.visibility = View.VISIBLE

                if (currentMondayDate.isNotEmpty())
                    getWeekData(
                        DateUtils.getInstance().getPreSevenDate(currentMondayDate),
                        numberOfDays,
                        1
                    )
                else
                    getWeekData(
                        DateUtils.getInstance().getPreSevenDate(
                            DateUtils.getInstance().getMondayDate(
                                DateUtils.getInstance().getTodaysDate()
                            )
                        ), numberOfDays, 1
                    )
            }
            // Mirrors the previous-week branch, using getPostSevenDate for the start date.
            com.obvalin.R.id.tvNextWeek -> {
                offset = 0
                setViewTags()
                numberOfDays = 7
                loading = true
                barValueList!!.clear()
                range = 0.0
                appBarLayout.setExpanded(true)
                initBarUi()
                clearHeight()
                weekTaskList.clear()
                hourlyEarningData.clear()
                frameNoTask.visibility = View.GONE
                layoutEarnings.visibility = View.GONE
                shimmerFrameLayout.visibility = View.VISIBLE
                if (currentMondayDate.isNotEmpty())
                    getWeekData(
                        DateUtils.getInstance().getPostSevenDate(currentMondayDate),
                        numberOfDays,
                        1
                    )
                else
                    getWeekData(
                        DateUtils.getInstance().getPostSevenDate(
                            DateUtils.getInstance().getMondayDate(
                                DateUtils.getInstance().getTodaysDate()
                            )
                        ), numberOfDays, 1
                    )
            }
            // Each bar row forwards its own bar view, whose tag tells updateList whether that bar
            // is selected.
            com.obvalin.R.id.llBar0 -> updateList(vBar0)
            com.obvalin.R.id.llBar1 -> updateList(vBar1)
            com.obvalin.R.id.llBar2 -> updateList(vBar2)
            com.obvalin.R.id.llBar3 -> updateList(vBar3)
            com.obvalin.R.id.llBar4 -> updateList(vBar4)
            com.obvalin.R.id.llBar5 -> updateList(vBar5)
            com.obvalin.R.id.llBar6 -> updateList(vBar6)
        }
    }

    /**
     * Sends the access token, start date, current offset and day count. The callback receives the
     * same date, day count and updateGraph flag; graphUpdateAccordingToPager redraws the bars only
     * when that flag is 1.
     */
    private fun getWeekData(date: String, numberOfDays: Int, updateGraph: Int) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("start_date", date)
            .add("offset", offset)
            .add("num_of_days", numberOfDays)
            .build()
        val call =
            RestClient.getApiInterface(this)
                .getWeeklyJobReport(params.map)
        call.enqueue(EarningsActivityGetWeekDataClosure(this, date, numberOfDays, updateGraph, this, false, true))
    }

    /**
     * On the first tab with updateGraph 1, draws task values when task earnings are on and hourly
     * values otherwise; its total is written only while offset is 0. Any other tab draws hourly
     * values when updateGraph is 1 and always writes the hourly total.
     */
    fun graphUpdateAccordingToPager(updateGraph: Int) {
        if (viewPager.currentItem == 0) {
            if (updateGraph == 1)
                if (isTaskEarningsEnable)
                    setValue(barValueList)
                else
                    setHourlyValue(hourlyEarningData)
            if (offset == 0)
                // For example, taskWeekEarning "12.5" parses to 12.5, and its string form is
                // passed to Utils.convertToTwoDecimal.
                tvTotalEarnings.text = Utils.convertToTwoDecimal(
                    if (isTaskEarningsEnable)
                        (taskWeekEarning!!.toDouble())
                            .toString()
                    else
                        week_hourly_earnings
                            .toString()
                )
        } else {
            if (updateGraph == 1)
                setHourlyValue(hourlyEarningData)
            tvTotalEarnings.text =
                Utils.convertToTwoDecimal(week_hourly_earnings.toString())
        }
    }

    /**
     * Zeroes every earnings and time bar, so the next animation grows from nothing.
     */
    private fun clearHeight() {
        vBar0.layoutParams.height = 0
        vBar1.layoutParams.height = 0
        vBar2.layoutParams.height = 0
        vBar3.layoutParams.height = 0
        vBar4.layoutParams.height = 0
        vBar5.layoutParams.height = 0
        vBar6.layoutParams.height = 0

        // Reassigning layoutParams after editing the height makes the view request a new layout.
        // Editing the height alone may not take effect until something else triggers a layout
        // pass.
        vBar0.layoutParams = vBar0.layoutParams
        vBar1.layoutParams = vBar1.layoutParams
        vBar2.layoutParams = vBar2.layoutParams
        vBar3.layoutParams = vBar3.layoutParams
        vBar4.layoutParams = vBar4.layoutParams
        vBar5.layoutParams = vBar5.layoutParams
        vBar6.layoutParams = vBar6.layoutParams

        vTimeBar0.layoutParams.height = 0
        vTimeBar1.layoutParams.height = 0
        vTimeBar2.layoutParams.height = 0
        vTimeBar3.layoutParams.height = 0
        vTimeBar4.layoutParams.height = 0
        vTimeBar5.layoutParams.height = 0
        vTimeBar6.layoutParams.height = 0

        vTimeBar0.layoutParams = vTimeBar0.layoutParams
        vTimeBar1.layoutParams = vTimeBar1.layoutParams
        vTimeBar2.layoutParams = vTimeBar2.layoutParams
        vTimeBar3.layoutParams = vTimeBar3.layoutParams
        vTimeBar4.layoutParams = vTimeBar4.layoutParams
        vTimeBar5.layoutParams = vTimeBar5.layoutParams
        vTimeBar6.layoutParams = vTimeBar6.layoutParams
    }


    /**
     * Ignored while a request is pending. On tag 0 the bar is highlighted, marked selected,
     * remembered, and its day is loaded. On tag 1, resetBar clears the selection and reloads the
     * week.
     */
    private fun updateList(v: View) {
        if (!loading) {
            loading = true
            // The cast assumes setViewTags or this method stored an Int in the tag.
            val tag = v.getTag() as Int
            if (tag == 0) {
                setBarUI(v)
                v.tag = 1
                selectedView = v
            } else resetBar(v)
        }
    }

    /**
     * Drops any day selection and reloads the whole current week with updateGraph 1, falling back
     * to this week's Monday when no start is known.
     */
    private fun resetBar(v: View) {
        selectedView = null
        offset = 0
        loading = true
        barValueList!!.clear()

        range = 0.0
        clearHeight()

        // Makes the window ignore touch input from this point on.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        v.tag = 0
        numberOfDays = 7
        initBarUi()
        weekTaskList.clear()
        hourlyEarningData.clear()
        adapter!!.refreshData()
        if (currentMondayDate.isNotEmpty())
            getWeekData(
                currentMondayDate,
                numberOfDays,
                1
            )
        else
            getWeekData(
                DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()),
                numberOfDays,
                1
            )
    }

    /**
     * Greys every earnings and time bar and dims all day labels, then onSelectBar highlights the
     * tapped bar.
     */
    private fun setBarUI(v: View) {
        loading = true
        val color = ContextCompat.getColor(this, com.obvalin.R.color.bar_graph_unselected_color)
        val unselectedColor = ContextCompat.getColor(this, com.obvalin.R.color.black_50)

        vBar0.setBackgroundColor(color)
        vBar1.setBackgroundColor(color)
        vBar2.setBackgroundColor(color)
        vBar3.setBackgroundColor(color)
        vBar4.setBackgroundColor(color)
        vBar5.setBackgroundColor(color)
        vBar6.setBackgroundColor(color)

        vTimeBar0.setBackgroundColor(color)
        vTimeBar1.setBackgroundColor(color)
        vTimeBar2.setBackgroundColor(color)
        vTimeBar3.setBackgroundColor(color)
        vTimeBar4.setBackgroundColor(color)
        vTimeBar5.setBackgroundColor(color)
        vTimeBar6.setBackgroundColor(color)

        tvBarDate0.setTextColor(unselectedColor)
        tvBarDate1.setTextColor(unselectedColor)
        tvBarDate2.setTextColor(unselectedColor)
        tvBarDate3.setTextColor(unselectedColor)
        tvBarDate4.setTextColor(unselectedColor)
        tvBarDate5.setTextColor(unselectedColor)
        tvBarDate6.setTextColor(unselectedColor)
        onSelectBar(v)
    }

    /**
     * Requires a fixed hierarchy: the bar sits three levels below its llBar row, and the casts
     * throw if the layout differs. It colours the bar and its row's label, then loads that single
     * day.
     */
    private fun onSelectBar(v: View) {
        val color = ContextCompat.getColor(this, com.obvalin.R.color.action_bar_color)
        val hourlyEarningColor = ContextCompat.getColor(this, com.obvalin.R.color.hourly_earning_color)
        val color_status_bar: Int
        color_status_bar = if (viewPager.currentItem == 0 && isTaskEarningsEnable)
            ContextCompat.getColor(this, com.obvalin.R.color.status_bar_color)
        else
            ContextCompat.getColor(this, com.obvalin.R.color.hourly_earning_color)
        v.setBackgroundColor(color_status_bar)

        // The time bar sits in the second child of the bar's grandparent
        val linearLayout1: LinearLayout =
            (v.parent.parent as LinearLayout).getChildAt(1) as LinearLayout

        // Takes the child at index 1 of that container as the time bar and gives it the hourly
        // colour.
        val timeBar: View =
            linearLayout1.getChildAt(1)

        timeBar.setBackgroundColor(hourlyEarningColor)

        // Three levels up is the llBar row. Its child at index 1 is taken as the day label, and
        // its tag is the day index.
        val linearLayout: LinearLayout =
            v.parent.parent.parent as LinearLayout

        val textView1: TextView =
            linearLayout.getChildAt(1) as TextView

        textView1.setTextColor(color_status_bar)

        offset = 0
        adapter!!.refreshData()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        weekTaskList.clear()
        hourlyEarningData.clear()

        // With a known week start, only one day is loaded: the start plus the row's tag in days,
        // so tag 3 gives the date three days after currentMondayDate. updateGraph is 0, the value
        // graphUpdateAccordingToPager treats as "do not redraw".
        if (currentMondayDate.isNotEmpty()) {
            numberOfDays = 1
            getWeekData(
                getSelectedDate(
                    currentMondayDate, linearLayout.tag as Int
                ), numberOfDays, 0
            )
        } else {
            // Without a week start, it falls back to the whole week from this week's Monday.
            numberOfDays = 7
            getWeekData(
                DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()),
                numberOfDays, 0
            )
        }
    }

    /**
     * Both the back row and the system back key land here, so the caller receives RESULT_OK before
     * the exit transition.
     */
    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }


    /**
     * Index i of the list drives bar i and its label. A list shorter than seven throws, and a null
     * list fails at the !!.
     */
    private fun setValue(barValue: ArrayList<Double>?) {
        val valueZero: Double = barValue!![0]
        animate(valueZero, vBar0, tvBarValue0)
        val valueOne: Double = barValue[1]
        animate(valueOne, vBar1, tvBarValue1)
        val valueTwo: Double = barValue[2]
        animate(valueTwo, vBar2, tvBarValue2)
        val valueThree: Double = barValue[3]
        animate(valueThree, vBar3, tvBarValue3)
        val valueFour: Double = barValue[4]
        animate(valueFour, vBar4, tvBarValue4)
        val valueFive: Double = barValue[5]
        animate(valueFive, vBar5, tvBarValue5)
        val valueSix: Double = barValue[6]
        animate(valueSix, vBar6, tvBarValue6)
    }

    /**
     * Returns on an empty list and leaves the bars as they are. Any non-empty list must have at
     * least seven entries.
     */
    private fun setHourlyValue(barValue: ArrayList<HourlyEarningData>) {
        if (barValue.size == 0)
            return
        val valueZero: Double = barValue.get(0).earning
        animate(valueZero, vBar0, tvBarValue0)
        val valueOne: Double = barValue.get(1).earning
        animate(valueOne, vBar1, tvBarValue1)
        val valueTwo: Double = barValue.get(2).earning
        animate(valueTwo, vBar2, tvBarValue2)
        val valueThree: Double = barValue.get(3).earning
        animate(valueThree, vBar3, tvBarValue3)
        val valueFour: Double = barValue.get(4).earning
        animate(valueFour, vBar4, tvBarValue4)
        val valueFive: Double = barValue.get(5).earning
        animate(valueFive, vBar5, tvBarValue5)
        val valueSix: Double = barValue.get(6).earning
        animate(valueSix, vBar6, tvBarValue6)
    }



    // For Normal Bar Animation
    private fun animate(targetValue: Double, barView: View, barValue: TextView) {
        // A zero value hides its label. Any other value is shown through Double.toString, so 12.5
        // prints "12.5" and 3 prints "3.0".
        if (targetValue == 0.0) {
            barValue.visibility = View.INVISIBLE
        } else {
            barValue.visibility = View.VISIBLE
            barValue.text = targetValue.toString()
        }
        // The height from getHeight is capped at 147 dp, the chart's full height, so values above
        // four times range draw as a full bar.
        val targetHeight = getHeight(targetValue)

        val valueAnimator = ValueAnimator.ofInt(
            0,
            if (targetHeight > Utils.dpToPx(this, 147f))
                Utils.dpToPx(this, 147f)
            else
                targetHeight
        )
        // The listener built for barView receives each Int from 0 up to the capped height over 500
        // ms, after a 200 ms delay.
        valueAnimator.addUpdateListener(EarningsActivityAnimateClosure(barView))
        valueAnimator.startDelay = 200
        valueAnimator.duration = 500
        valueAnimator.start()
    }

    // For Mix Usage Animation ( Hight of width both are affected in this animation )
    private fun animate(
        targetValue: Double,
        barView1: View,
        barValue1: TextView,
        barView2: View,
        barValue2: TextView
    ) {
        // Zero hides the first bar and its label, shrinks the second label to 10 sp and widens the
        // second bar to 25 dp. Otherwise both are shown and the second bar narrows to 7 dp. The
        // first label drops to 10 sp only when the hourly addon is off.
        if (targetValue == 0.0) {
            barView1.visibility = View.GONE
            barValue1.visibility = View.GONE
            barValue2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            barView2.layoutParams.width = Utils.dpToPx(this, 25f)
            barView2.layoutParams = barView2.layoutParams
        } else {
            barView1.visibility = View.VISIBLE
            barValue1.visibility = View.VISIBLE
            if (!isAgentHourlyEarningAddonEnabled)
                barValue1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            barValue1.text = targetValue.toString()
            barView2.layoutParams.width = Utils.dpToPx(this, 7f)
            barView2.layoutParams = barView2.layoutParams
        }
        // Uses the same 147 dp cap and timing as the single-bar version, and animates only
        // barView1.
        val targetHeight = getHeight(targetValue)
        val valueAnimator = ValueAnimator.ofInt(
            0,
            if (targetHeight > Utils.dpToPx(this, 147f))
                Utils.dpToPx(this, 147f)
            else
                targetHeight
        )
        valueAnimator.addUpdateListener(EarningsActivityAnimateClosure2(barView1))
        valueAnimator.startDelay = 200
        valueAnimator.duration = 500
        valueAnimator.start()
    }

    /**
     * The axis step is at least 5 and truncated to an Int. So 12.7 labels the axis 12, 24, 36, 48,
     * and 3.0 labels it 5, 10, 15, 20. The top label is four steps, the same multiple getHeight
     * uses for a full bar.
     */
    fun setRange(range: Double) {
        val minimumRange: Double = if (range < 5.0) {
            5.0
        } else {
            range
        }
        val range5 = (minimumRange).toInt()
        tvBarRange1.text = range5.toString()
        tvBarRange2.text = (range5 * 2).toString()
        tvBarRange3.text = (range5 * 3).toString()
        tvBarRange4.text = (range5 * 4).toString()
    }


    /**
     * Height in dp is earning / (range * 4) * 147. For example, range 5 and earning 10 give 10 /
     * 20 * 147 = 73.5 dp before pixel conversion. Earnings of zero or below give height 0.
     */
    private fun getHeight(earning: Double): Int {
        var height = 0
        if (earning > 0) {
            val calculatePercentage = (earning.toDouble()) * 100 / (range * 4) * 147 / 100
            height = Utils.dpToPx(this, (calculatePercentage.toFloat()))
        }
        return height
    }

    /**
     * Parses date with the English pattern "yyyy-MM-dd hh:mm aa", adds value calendar days and
     * formats the result with the same pattern. If parsing fails, the result is DateUtils' today
     * date instead.
     */
    private fun getSelectedDate(date: String, value: Int): String {
        var selectedDate = DateUtils.getInstance().getTodaysDate()
        val event2: Date
        try {
            val format2: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
            event2 = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH).parse(date)
            val calendar2 = Calendar.getInstance()
            calendar2.time = event2
            // Calendar.add rolls over month and year ends, so adding 6 days near a month's end
            // lands in the next month.
            calendar2.add(Calendar.DAY_OF_MONTH, value)
            selectedDate = format2.format(calendar2.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Stored in every case, including the fallback, so onScrolled pages from whatever was
        // returned.
        currentSelectedDate = selectedDate
        return selectedDate
    }

    /**
     * Must be called before onScrolled. This layout manager supplies the counts used to detect the
     * end of the list.
     */
    fun setLinearLayoutManager(linearLayoutManager: LinearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager
    }

    /**
     * Takes the arguments of a RecyclerView scroll callback. On a downward scroll, once the first
     * visible position plus the visible child count reaches the item count, it requests the next
     * page at the current offset, provided no request is pending and offset is not -1. For
     * example, 5 children visible from position 15 with 20 items loaded triggers a load.
     */
    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Log.v("...", "Last Item Wow !")
        //Check for scroll down

        if (dy > 0) {
            visibleItemCount = linearLayoutManager.childCount
            totalItemCount = linearLayoutManager.itemCount
            pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()

            if (!loading) {
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    if (offset != -1) {
                        loading = true
                        adapter!!.refreshData()
                        // While a day is selected, that single day is paged from
                        // currentSelectedDate; otherwise the whole week is paged from
                        // currentMondayDate. updateGraph 0 asks for no bar redraw.
                        if (numberOfDays == 1 && currentSelectedDate.isNotEmpty())
                            getWeekData(currentSelectedDate, numberOfDays, 0)
                        else
                            getWeekData(currentMondayDate, numberOfDays, 0)
                    }
                }
            }
        }
    }
}
