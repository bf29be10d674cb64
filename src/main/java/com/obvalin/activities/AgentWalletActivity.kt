/*
 * Shows one agent's wallet screen: the balances per wallet type and the transaction list for a
 * single day, with a month calendar for picking that day and a slide-down filter panel. onCreate
 * binds the views, wires the listeners, renders the current month, fills placeholder balances and
 * then calls loadTransaction. loadTransaction posts the shown day plus the applied filter fields
 * (transactionType, walletType, searchKeyword) to the wallet endpoint. Its reply fills both the
 * transaction list and the balance row. In the filter panel, tick visibility holds the pending
 * choice; only onFilterApplied copies it into the fields that requests use. The calendar keeps its
 * own month and year and fetches per-month task counts on every render.
 */
package com.obvalin.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.CalendarAdapter
import com.obvalin.adapter.TransactionAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.model.FleetInfo
import com.obvalin.model.Transaction
import com.obvalin.model.Wallet
import com.obvalin.model.WalletData
import com.obvalin.plugin.MyGridView
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class AgentWalletActivity : BaseActivity(), View.OnClickListener, CalenderListener {
    /**
     * True while a wallet request is outstanding. A swipe refresh is skipped while it is set, but
     * a non-swipe load still goes out.
     */
    private var isApiHitInProgress: Boolean = false
    /**
     * Incremented for every wallet request. Each callback compares the id it captured against this
     * value, so only the newest request's reply updates the screen.
     */
    private var walletRequestId: Int = 0
    /**
     * Read from the launching intent in onCreate. initID uses it to reveal the hourly-earning
     * balance and the hourly filter row.
     */
    private var isAgentHourlyEarningAddonEnabled: Boolean = false
    private lateinit var rlFilterWalletCredit: RelativeLayout
    private lateinit var rlClearTransactionType: RelativeLayout
    private lateinit var vTransaction: View
    private lateinit var rlClearWalletType: RelativeLayout
    /**
     * Balances from the last successful reply, one entry per wallet type present.
     */
    private var walletList: ArrayList<Wallet>? = null
    private lateinit var rl_filter_hourly: RelativeLayout
    private lateinit var rlTransactionTypeArrow: RelativeLayout
    private lateinit var rvTransactionList: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var hourlyEarningLabel: TextView
    private lateinit var llFilter: RelativeLayout
    private  var walletData: WalletData? = null
    private lateinit var btnApplyFilter: Button
    private lateinit var tvFilterWalletWallet: TextView
    private lateinit var tvFilterTransactionCredit: TextView
    private lateinit var rlFilterWalletWallet: RelativeLayout
    private lateinit var tvCreditBalanceLabel: TextView
    private lateinit var tvFilterTransactionDebit: TextView
    private lateinit var tvFilterWalletCredit: TextView
    private lateinit var vWallet: View
    private lateinit var rlWalletTypeArrow: RelativeLayout
    /**
     * Month of the calendar page, zero-based as in java.util.Calendar (0 is January, 11 is
     * December). It stays separate from currentDate, so paging the calendar does not change the
     * loaded day.
     */
    internal var month = 0
    internal var year = 0
    internal val TAG: String = AgentWalletActivity::class.java.name

    private var dateUtils: DateUtils? = null
    private var gvCalendar: MyGridView? = null
    /**
     * The 42 cells of the calendar grid, rebuilt on each render.
     */
    internal var dateInfoList: ArrayList<DateInfo>? = null
    internal var calendarAdapter: CalendarAdapter? = null

    private lateinit var tvMonthYear: TextView
    private lateinit var tvNoTaskMessage: TextView
    private lateinit var tvTodayDate: TextView
    private lateinit var ivCalendarOverlay: ImageView
    internal lateinit var pbLoadingCalendar: ProgressBar
    private lateinit var layoutCalender: View
    private lateinit var btnViewTransaction: Button
    private lateinit var btnCancelCalender: Button
    private lateinit var tvDate: TextView
    private lateinit var tvCreditBalanceValue: TextView
    private lateinit var hourlyEarningValue: TextView
    private lateinit var tvWalletBalanceValue: TextView
    private lateinit var srlRefreshTransaction: SwipeRefreshLayout
    private lateinit var rlClearKeyword: RelativeLayout
    private lateinit var rlFilterTransactionCredit: RelativeLayout
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private lateinit var rlFilterTransactionDebit: RelativeLayout
    private lateinit var img_tick_hourly: ImageView
    private lateinit var tv_filter_hourly: TextView
    private lateinit var llCloseFilters: LinearLayout
    private lateinit var hourlyEarningLL: LinearLayout
    private lateinit var llFilterIcon: LinearLayout
    private lateinit var llTransactionData: LinearLayout
    private lateinit var llNoDataFound: LinearLayout
    private lateinit var imgTickTransactionDebit: ImageView
    private lateinit var imgTickTransactionCredit: ImageView
    private lateinit var imgTickWalletWallet: ImageView
    private lateinit var imgTickWalletCredit: ImageView
    private lateinit var tvWalletBalanceLabel: TextView
    private lateinit var tvAllClear: TextView
    private lateinit var imgFilterIcon: ImageView
    private lateinit var imgSunFace: ImageView
    private lateinit var tvTransactionLabel: TextView

    private var fleetInfo: FleetInfo? = null
    /**
     * Applied transaction filter: 0 all, 1 debit, 2 credit. It changes only in onFilterApplied.
     */
    private var transactionType: Int = 0
    /**
     * Applied wallet filter: 0 all, 1 wallet, 2 credit, 4 hourly earning. It changes only in
     * onFilterApplied.
     */
    private var walletType: Int = 0
    private var transactionList: ArrayList<Transaction>? = null
    private var transactionAdapter: TransactionAdapter? = null
    /**
     * Day last tapped in the calendar, as yyyy-MM-dd. It is null until a tap, and it is returned
     * to the caller on exit.
     */
    private var selectedDate: String? = null
    /**
     * Day whose transactions are shown and requested. setDateText and isDateSelected append "
     * 00:00:00" to it.
     */
    private var currentDate: String? = null
    /**
     * Applied keyword, sent as reference_id when non-empty.
     */
    private var searchKeyword: String? = ""

    /**
     * The call order matters. Extras must be read before initID, which checks the hourly flag.
     * initID must run before anything touches the lateinit views. setData loads fleetInfo, which
     * loadTransaction dereferences with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_agent_wallet)
        if (intent.extras != null) {
            val extras: Bundle = intent.extras!!
            isAgentHourlyEarningAddonEnabled = extras.getBoolean("isAgentHourlyEarningAddonEnabled", false)
        }
        initID()
        setListener()
        initCalendar()
        setData()
        loadTransaction(false)
        setStrings()
    }

    private fun setListener() {
        Utils.setOnClickListener(this, findViewById<View>(R.id.llBack), findViewById<View>(R.id.llDate), llFilterIcon, ivCalendarOverlay, findViewById<View>(R.id.llCloseCalender), btnApplyFilter, llCloseFilters, findViewById<View>(R.id.llWalletBar), findViewById<View>(R.id.llTransactionBar),
                rlFilterWalletCredit,rlFilterWalletWallet,rl_filter_hourly,
                rlFilterTransactionCredit,rlFilterTransactionDebit,
                rlClearTransactionType,rlClearWalletType,
                btnCancelCalender,btnViewTransaction,findViewById<View>(R.id.ll_agent_wallet_filter),rlClearKeyword,
                findViewById<View>(R.id.llToday))

        // A pull to refresh reloads the same day and filter without showing the shimmer
        // placeholder.
        srlRefreshTransaction.setOnRefreshListener { loadTransaction(true) }

        // Each edit shows or hides the clear-keyword button. Either branch leaves the apply button
        // visible, because setApplyButtonVisibility only ever shows it.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                rlClearKeyword.visibility = if (editable.isNotEmpty()) View.VISIBLE else View.GONE
                val isNotEmptyString: Boolean = editable.isNotEmpty()
                if (isNotEmptyString) btnApplyFilter.visibility = View.VISIBLE else setApplyButtonVisibility()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }
        })
    }

    /**
     * Sets the initial day to today and styles the calendar's two bottom buttons for this screen.
     * It then sets the filter-dependent icon and messages, and shows placeholder balances until
     * the first reply arrives.
     */
    private fun setData() {
        // Keeps the part of today's date string before the first space, so the later " 00:00:00"
        // suffix forms a full timestamp.
        currentDate = DateUtils.getInstance().getTodaysDate().split(" ".toRegex()).toTypedArray()[0]
        setDateText(currentDate)
        fleetInfo = Dependencies.getFleetInfo(this@AgentWalletActivity)
        findViewById<View>(R.id.llTaskDetails).visibility = View.GONE
        btnCancelCalender.text = Restring.getString(this, R.string.cancel)
        btnCancelCalender.background = ContextCompat.getDrawable(this, R.drawable.rounded_btn_background_white)
        btnCancelCalender.setTextColor(ContextCompat.getColor(this, R.color.app_text_color))
        btnViewTransaction.text = Restring.getString(this, R.string.view_transactions)
        rvTransactionList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        toggleFilter()
        // Passing null puts "-" in every balance and the default uppercase labels in place.
        setWalletAdapter(null)
    }

    /**
     * The calendar's bottom buttons are the layout's btnTravelSummary and btnViewTasks, reused
     * here as cancel and view-transactions.
     */
    private fun initID() {
        llFilterIcon = findViewById(R.id.llFilterIcon)
        tvDate = findViewById(R.id.tvDate)
        srlRefreshTransaction = findViewById(R.id.srlRefreshTransaction)
        rvTransactionList = findViewById(R.id.rvTransactionList)
        ivCalendarOverlay = findViewById(R.id.ivCalendarOverlay)
        layoutCalender = findViewById(R.id.layout_calendar_view)
        tvMonthYear = findViewById(R.id.tvMonthYear)
        llFilter = findViewById(R.id.ll_agent_wallet_filter)
        btnApplyFilter = findViewById(R.id.btnApplyFilter)
        llCloseFilters = findViewById(R.id.llCloseFilters)
        etSearch = findViewById(R.id.etSearch)
        rlClearKeyword = findViewById(R.id.rlClearKeyword)
        rlWalletTypeArrow = findViewById(R.id.rl_wallet_type_arrow)
        rlClearWalletType = findViewById(R.id.rl_clear_wallet_type)
        vWallet = findViewById(R.id.vWallet)
        imgTickWalletCredit = findViewById(R.id.img_tick_wallet_credit)
        imgTickWalletWallet = findViewById(R.id.img_tick_wallet_wallet)
        img_tick_hourly = findViewById(R.id.img_tick_hourly)
        imgTickTransactionDebit = findViewById(R.id.img_tick_transaction_debit)
        imgTickTransactionCredit = findViewById(R.id.img_tick_transaction_credit)
        rlTransactionTypeArrow = findViewById(R.id.rl_transaction_type_arrow)
        rlClearTransactionType = findViewById(R.id.rl_clear_transaction_type)
        vTransaction = findViewById(R.id.vTransaction)
        tvFilterWalletCredit = findViewById(R.id.tv_filter_wallet_credit)
        tvFilterWalletWallet = findViewById(R.id.tv_filter_wallet_wallet)
        tv_filter_hourly = findViewById(R.id.tv_filter_hourly)
        tvFilterTransactionCredit = findViewById(R.id.tv_filter_transaction_credit)
        tvFilterTransactionDebit = findViewById(R.id.tv_filter_transaction_debit)
        rlFilterWalletCredit = findViewById(R.id.rl_filter_wallet_credit)
        rlFilterWalletWallet = findViewById(R.id.rl_filter_wallet_wallet)
        rl_filter_hourly = findViewById(R.id.rl_filter_hourly)
        rlFilterTransactionCredit = findViewById(R.id.rl_filter_transaction_credit)
        rlFilterTransactionDebit = findViewById(R.id.rl_filter_transaction_debit)
        btnCancelCalender = findViewById(R.id.btnTravelSummary)
        btnViewTransaction = findViewById(R.id.btnViewTasks)
        tvCreditBalanceValue = findViewById(R.id.tvCreditBalanceValue)
        hourlyEarningLL =  findViewById(R.id.hourlyEarningLL)
        hourlyEarningValue=  findViewById(R.id.hourlyEarningValue)
        tvWalletBalanceValue = findViewById(R.id.tvWalletBalanceValue)
        tvTransactionLabel = findViewById(R.id.tvTransactionLabel)
        tvCreditBalanceLabel = findViewById(R.id.tvCreditBalanceLabel)
        hourlyEarningLabel = findViewById(R.id.hourlyEarningLabel)
        tvWalletBalanceLabel = findViewById(R.id.tvWalletBalanceLabel)
        llNoDataFound = findViewById(R.id.llNoDataFound)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        imgFilterIcon = findViewById(R.id.imgFilterIcon)
        tvNoTaskMessage = findViewById(R.id.tvNoTaskMessage)
        imgSunFace = findViewById(R.id.imgSunFace)
        llTransactionData = findViewById(R.id.llTransactionData)
        tvAllClear = findViewById(R.id.tvAllClear)
        // Auto start is off, so the shimmer runs only between loadTransaction starting it and
        // onWalletApiHitFinished stopping it. Until then it restarts endlessly with no delay.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.duration = 1000
        shimmerFrameLayout.repeatCount = ValueAnimator.INFINITE
        shimmerFrameLayout.repeatDelay = 0
        shimmerFrameLayout.repeatMode = ValueAnimator.RESTART
        shimmerFrameLayout.baseAlpha = 0.1f

        if (isAgentHourlyEarningAddonEnabled) {
            hourlyEarningLL.visibility =View.VISIBLE
            rl_filter_hourly.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the day as month name and day number in the app locale, for example "March 05" for
     * 2024-03-05.
     */
    private fun setDateText(date: String?) {
        val dateString = DateUtils.getInstance().parseDateAs("$date 00:00:00", "MMMM dd", Dependencies.getLocale(this@AgentWalletActivity), this@AgentWalletActivity)
        tvDate.text = dateString
    }

    /**
     * One handler serves the screen, the calendar and the filter panel, dispatching on the view
     * id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> onBackPressed()
            // Commits the tapped day as the loaded day, closes the calendar and reloads with the
            // shimmer.
            R.id.btnViewTasks -> {
                currentDate = selectedDate
                manageCalenderVisibility(true)
                loadTransaction(false)
            }
            R.id.llToday -> {
                currentDate = DateUtils.getInstance().getTodaysDate().split(" ".toRegex()).toTypedArray()[0]
                manageCalenderVisibility(true)
                loadTransaction(false)
                // Redraws the grid so the highlight moves to today.
                calendarAdapter!!.notifyDataSetChanged()
            }
            // Jumps the calendar back to the current month; it does nothing if that month is
            // already shown.
            R.id.tvMonthYear -> renderCurrentMonth()
            R.id.btnTravelSummary, R.id.ivCalendarOverlay, R.id.llCloseCalender -> {
                // Tapped days are only committed by btnViewTasks. When a different day was tapped,
                // the grid is redrawn so the highlight returns to the loaded day.
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter!!.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            R.id.btnPrevious -> renderPreviousMonth()
            R.id.btnNext -> renderNextMonth()
            // Opening the calendar triggers a month fetch, so it is refused when the device is
            // offline, and an error snackbar is shown instead.
            R.id.llDate -> {
                if (NetworkUtils.isDeviceOnline(this)) {
                    manageCalenderVisibility(false)
                } else {
                    Utils.snackBar(this, Restring.getString(this@AgentWalletActivity, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR)
                }
            }
            // Each time the panel opens, its ticks are reset from the applied fields, discarding
            // unapplied choices from a previous opening. The apply button stays hidden until
            // something changes.
            R.id.llFilterIcon -> {
                if (!Utils.isClickable()) return
                showFiltersLayout(true)
                setWalletUI(this.walletType)
                setTransactionUI(this.transactionType)
                btnApplyFilter.visibility = View.GONE
            }
            // onFilterClicked starts the closing animation first. The toggleFilter call in its end
            // callback runs later, so it sees the fields onFilterApplied sets here.
            R.id.btnApplyFilter -> {
                onFilterClicked()
                onFilterApplied()
            }
            // Closing without applying keeps the applied fields; the ticks are reset on the next
            // opening.
            R.id.llCloseFilters, R.id.ll_agent_wallet_filter -> onFilterClicked()
            R.id.rlClearKeyword -> {
                etSearch.setText("")
                setApplyButtonVisibility()
            }

            R.id.llWalletBar -> onWalletBarClicked()
            R.id.llTransactionBar -> onTransactionBarClicked()

            // Wallet options are mutually exclusive. The other two are cleared, and the tapped one
            // toggles, so tapping a selected option leaves none selected.
            R.id.rl_filter_wallet_credit -> {
                imgTickWalletWallet.visibility = View.INVISIBLE
                img_tick_hourly.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                setFilterUI(imgTickWalletCredit.visibility != View.VISIBLE, imgTickWalletCredit, tvFilterWalletCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            R.id.rl_filter_wallet_wallet -> {
                imgTickWalletCredit.visibility = View.INVISIBLE
                img_tick_hourly.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletCredit,tvFilterWalletCredit)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                setFilterUI(imgTickWalletWallet.visibility != View.VISIBLE, imgTickWalletWallet, tvFilterWalletWallet)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            R.id.rl_filter_hourly -> {
                imgTickWalletWallet.visibility = View.INVISIBLE
                imgTickWalletCredit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletCredit,tvFilterWalletCredit)
                setFilterUI(false, imgTickWalletWallet,tvFilterWalletWallet)
                setFilterUI(img_tick_hourly.visibility != View.VISIBLE, img_tick_hourly, tv_filter_hourly)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            // The same exclusive toggle as the wallet rows, over the credit and debit ticks.
            R.id.rl_filter_transaction_credit -> {
                imgTickTransactionDebit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                setFilterUI(imgTickTransactionCredit.visibility != View.VISIBLE, imgTickTransactionCredit, tvFilterTransactionCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            R.id.rl_filter_transaction_debit -> {
                imgTickTransactionCredit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(imgTickTransactionDebit.visibility != View.VISIBLE, imgTickTransactionDebit, tvFilterTransactionDebit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }
            // Clears only the pending ticks; the list changes once apply is pressed.
            R.id.rl_clear_wallet_type -> {
                rlClearWalletType.visibility = View.GONE
                setWalletUI(0)
                setApplyButtonVisibility()
            }
            R.id.rl_clear_transaction_type -> {
                rlClearTransactionType.visibility = View.GONE
                setTransactionUI(0)
                setApplyButtonVisibility()
            }
        }
    }

    /**
     * Shown after any pending change. Hiding happens only when the panel opens.
     */
    private fun setApplyButtonVisibility() {
        btnApplyFilter.visibility = View.VISIBLE
    }

    /**
     * Shows each group's clear row only while at least one of that group's ticks is visible.
     */
    private fun checkForClearStatusButton() {
        val isTransactionTypeFilterApplied = isChecked(imgTickTransactionCredit) || isChecked(imgTickTransactionDebit)
        val isWalletTypeFilterApplied = isChecked(imgTickWalletCredit) || isChecked(imgTickWalletWallet) || isChecked(img_tick_hourly)
        rlClearWalletType.visibility = if (isWalletTypeFilterApplied) View.VISIBLE else View.GONE
        rlClearTransactionType.visibility = if (isTransactionTypeFilterApplied) View.VISIBLE else View.GONE
    }

    /**
     * A filter option counts as selected exactly when its tick is visible.
     */
    private fun isChecked(imgTickAssign: ImageView?): Boolean {
        return imgTickAssign!!.visibility == View.VISIBLE
    }

    /**
     * Wraps across years: from month 0 of 2024 it goes to month 11 of 2023, then re-renders and
     * refetches.
     */
    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == 0) {
            month = 11
            year--
        } else {
            month--
        }
        renderAndFetch()
    }

    /**
     * Wraps forward: from month 11 of 2024 it goes to month 0 of 2025.
     */
    private fun renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == 11) {
            month = 0
            year++
        } else {
            month++
        }
        renderAndFetch()
    }

    /**
     * Collapses or expands the wallet options, pointing the arrow down (180°) when collapsed.
     */
    private fun onWalletBarClicked() {
        val isVisible = vWallet.visibility == View.VISIBLE
        vWallet.visibility = if (isVisible) View.GONE else View.VISIBLE
        rlWalletTypeArrow.rotation = if (isVisible) 180f else 0f
        Utils.hideSoftKeyboard(this)
    }

    private fun onTransactionBarClicked() {
        val isVisible = vTransaction.visibility == View.VISIBLE
        vTransaction.visibility = if (isVisible) View.GONE else View.VISIBLE
        rlTransactionTypeArrow.rotation = if (isVisible) 180f else 0f
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Returns early when Utils.isClickable() is false, leaving the panel open.
     */
    private fun onFilterClicked() {
        if (!Utils.isClickable()) return
        showFiltersLayout(false)
        Utils.hideSoftKeyboard(this, etSearch)
    }

    /**
     * A non-zero type first recurses with 0 to clear both ticks and hide the clear row. It then
     * ticks the one option, so at most one remains ticked.
     */
    private fun setTransactionUI(transactionType: Int) {
        if (transactionType != 0) setTransactionUI(0)
        when (transactionType) {
            0 -> {
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                rlClearTransactionType.visibility = View.GONE                }
            1 -> {
                    rlClearTransactionType.visibility = View.VISIBLE
                    setFilterUI(true, imgTickTransactionDebit, tvFilterTransactionDebit)
                }
            2 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(true, imgTickTransactionCredit, tvFilterTransactionCredit)
            }
        }
    }

    /**
     * Converts the pending ticks into the applied fields and reloads with the shimmer. If both
     * ticks in a group were somehow visible, debit and then wallet take precedence, by the order
     * of the checks.
     */
    private fun onFilterApplied() {
        // transaction type: 1 = debit, 2 = credit, 0 = all
        transactionType = if (imgTickTransactionDebit.visibility == View.VISIBLE) {
            1
        } else if (imgTickTransactionCredit.visibility == View.VISIBLE) {
            2
        } else {
            0
        }

        // wallet type: 1 = wallet, 2 = credit, 4 = hourly earning, 0 = all
        walletType = if (imgTickWalletWallet.visibility == View.VISIBLE) {
            1
        } else if (imgTickWalletCredit.visibility == View.VISIBLE) {
            2
        } else if (img_tick_hourly.visibility == View.VISIBLE) {
            4
        } else {
            0
        }
        // The keyword is taken from the field at apply time; typing alone never changes the
        // request.
        searchKeyword = Utils.get(etSearch)
        loadTransaction(false)
    }

    /**
     * True when any applied field narrows the list. An empty or null keyword does not count.
     */
    private fun isFilterApplied(): Boolean {
        return if(transactionType != 0 || walletType != 0) true
        else searchKeyword != null && searchKeyword!!.isNotEmpty()
    }

    /**
     * Mirrors setTransactionUI for the three wallet options: clear everything, then tick the one
     * matching code (1, 2 or 4).
     */
    private fun setWalletUI(walletType: Int) {
        if (walletType != 0) setWalletUI(0)
        when (walletType) {
            0 -> {
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                rlClearWalletType.visibility = View.GONE
            }
            1 -> {
                rlClearWalletType.visibility = View.VISIBLE
                setFilterUI(true, imgTickWalletWallet, tvFilterWalletWallet)
                rlClearWalletType.visibility = View.VISIBLE
            }
            2 -> {
                setFilterUI(true, imgTickWalletCredit, tvFilterWalletCredit)
                rlClearWalletType.visibility = View.VISIBLE
            }
            4 -> {
                setFilterUI(true, img_tick_hourly, tv_filter_hourly)
                rlClearWalletType.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Back closes the calendar first, then the filter panel. Only when neither is open does it
     * leave, returning the tapped day.
     */
    override fun onBackPressed() {
        when {
            layoutCalender.visibility == View.VISIBLE -> manageCalenderVisibility(true)
            llFilter.visibility == View.VISIBLE -> showFiltersLayout(false)
            else -> {
                val bundle = Bundle()
                // selectedDate is null here if no day was tapped in the calendar.
                bundle.putString("selected_date", selectedDate)
                setResult(RESULT_OK, Intent().putExtras(bundle))
                Transition.exit(this)
            }
        }
    }

    /**
     * The panel becomes visible at the start of the show animation and is hidden only at the end
     * of the hide animation, so it animates while on screen.
     */
    private fun showFiltersLayout(isShow: Boolean) {
        if (isShow) {
            vWallet.visibility = View.GONE
            rlWalletTypeArrow.rotation = 180f
            vTransaction.visibility = View.GONE
            rlTransactionTypeArrow.rotation = 180f
            // Pre-fills the search box with the applied keyword, not with any unapplied text from
            // an earlier opening.
            etSearch.setText(searchKeyword)
        }
        val animationType = if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp
        YoYo.with(animationType)
            .duration(600)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    if (isShow) {
                        llFilter.visibility = View.VISIBLE
                        etSearch.requestFocus()
                        Utils.showSoftKeyboard(this@AgentWalletActivity, etSearch)
                    }
                }

                // toggleFilter runs only on hiding, so the icon and empty-state texts follow the
                // applied filter.
                override fun onAnimationEnd(animator: Animator) {
                    if (!isShow) {
                        AppManager.getInstance().logFirebaseEvent("close_filter")
                        llFilter.visibility = View.GONE
                        etSearch.clearFocus()
                        toggleFilter()
                        Utils.hideSoftKeyboard(this@AgentWalletActivity, etSearch)
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            .playOn(llFilter)
    }

    /**
     * Passing false opens the calendar and passes true closes it. Each direction sets the overlay
     * and calendar visibility inside its animation callbacks.
     */
    internal fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        if (!isCalenderVisible) {
            // Renders and refetches the month held in month/year, which may differ from the loaded
            // day's month if the user paged away before.
            renderAndFetch()
            YoYo.with(Techniques.BounceInDown)
                .duration(500)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        layoutCalender.visibility = View.VISIBLE
                        ivCalendarOverlay.visibility = View.VISIBLE
                        YoYo.with(Techniques.FadeIn)
                            .duration(550)
                            .playOn(ivCalendarOverlay)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        AppManager.getInstance().logFirebaseEvent("open_calendar")
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
                .playOn(layoutCalender)
        } else {
            // The views are marked GONE only after the slide-out finishes, so the animation is
            // visible.
            YoYo.with(Techniques.SlideOutUp)
                .duration(300)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        YoYo.with(Techniques.FadeOut)
                            .duration(350)
                            .playOn(ivCalendarOverlay)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        layoutCalender.visibility = View.GONE
                        ivCalendarOverlay.visibility = View.GONE
                        AppManager.getInstance().logFirebaseEvent("close_calendar")
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
                .playOn(layoutCalender)
        }
    }


    /**
     * The title, grid and count request all read month/year, so those must be set before this is
     * called.
     */
    private fun renderAndFetch() {
        setMonthYear()
        renderMonthOnCalendar()
        fetchTasksCountFor()
    }

    private fun fetchTasksCountFor() {
        // The current month and year are copied before the asynchronous call and passed to the
        // callback, so later paging cannot change the values it receives.
        val paramMonth = month
        val paramYear = year
        pbLoadingCalendar.visibility = View.VISIBLE
        // The request sends a one-based month, so month 2 (March) is sent as 3.
        val bonCommonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("month", paramMonth + 1)
                .add("year", paramYear)
                .add("version", "v2")
                .build()
        val bonApiInterface = RestClient.getApiInterface(this)
        val call = bonApiInterface.viewTasksForMonth(bonCommonParams.map)
        call.enqueue(AgentWalletActivityFetchTasksCountForClosure(this, paramMonth, paramYear, this, false, true))
    }

    /**
     * Uses the device default locale, unlike setDateText, which uses the app locale.
     */
    private fun setMonthYear() {
        val date1 = GregorianCalendar(year, month, 1).time
        val date = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date1)
        tvMonthYear.text = date
    }

    /**
     * Builds a 42-cell grid: the days of the month, preceded by trailing days of the previous
     * month to fill the first week, then days of the next month to fill six rows.
     */
    private fun renderMonthOnCalendar() {
        dateInfoList = ArrayList()
        val srcDates = dateUtils!!.getAllDatesInMonth(month, year)
        val firstDate = srcDates[0]
        val firstMonthDate = GregorianCalendar(firstDate.year, firstDate.month, firstDate.day)
        val weekDay = dateUtils!!.get(firstMonthDate, Calendar.DAY_OF_WEEK)
        // Calendar.DAY_OF_WEEK counts Sunday as 1. A month starting on Wednesday (4) therefore
        // needs 3 leading cells.
        val extraDaysInFirstWeek = weekDay - 1
        var previousMonth = month
        var previousYear = year
        if (month == 0) {
            previousMonth = 11
            previousYear--
        } else {
            previousMonth--
        }
        val previousMonthsTotalDays = dateUtils!!.getDaysCount(previousMonth, previousYear)
        for (dateItem in srcDates) {
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem
            dateInfoList!!.add(dateInfo)
        }
        // Each earlier day is inserted at index 0, so a previous month of 31 days with 3 extras
        // yields 29, 30, 31 in order.
        for (i in 0 until extraDaysInFirstWeek) {
            val dateItem = DateItem.create(previousMonthsTotalDays - i)
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem
            dateInfo.setIsExtra(true)
            dateInfoList!!.add(0, dateInfo)
        }
        // pad the grid to six full weeks with days of the next month
        val totalSlots = 42
        // For example, a 30-day month with 3 leading cells fills 33 slots, leaving 9 cells for
        // days 1 to 9 of the next month.
        val currentSlots = dateInfoList!!.size
        val diffSlots = totalSlots - currentSlots
        for (i in 1..diffSlots) {
            val dateItem = DateItem.create(i)
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem
            dateInfo.setIsExtra(true)
            dateInfoList!!.add(dateInfo)
            srcDates.add(DateItem.create(i))
        }
        invokeAdapter()
    }

    /**
     * A new adapter is created for every render, rather than the old one being updated.
     */
    private fun invokeAdapter() {
        calendarAdapter = CalendarAdapter(this, dateInfoList!!)
        gvCalendar!!.adapter = calendarAdapter
    }

    /**
     * Both month buttons and the title route to onClick. Because month and year start at 0, the
     * first renderCurrentMonth always renders.
     */
    private fun initCalendar() {
        dateUtils = DateUtils.getInstance()
        tvTodayDate = findViewById(R.id.tvTodayDate)
        tvMonthYear = findViewById(R.id.tvMonthYear)
        pbLoadingCalendar = findViewById(R.id.pbLoadingCalendar)
        gvCalendar = findViewById(R.id.gvCalendar)
        findViewById<View>(R.id.btnPrevious).setOnClickListener(this)
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        tvMonthYear.setOnClickListener(this)
        renderCurrentMonth()
    }

    private fun renderCurrentMonth() {
        val currentMonth = dateUtils!!.currentMonth
        val currentYear = dateUtils!!.currentYear
        // Returns early when already on the current month, so no redundant count request goes out.
        if (month == currentMonth && year == currentYear) return
        month = currentMonth
        year = currentYear
        renderAndFetch()
    }

    /**
     * Compares against the loaded day, not the tapped one, so the highlighted cell is the day
     * whose transactions are shown.
     */
    override fun isDateSelected(dateItem: DateItem): Boolean {
        val currentDate1 = DateUtils.getInstance().getDate("$currentDate 00:00:00", this)
        val Cal = Calendar.getInstance()
        Cal.time = currentDate1
        return dateItem.day == Cal[Calendar.DAY_OF_MONTH] && dateItem.month == Cal[Calendar.MONTH] && dateItem.year == Cal[Calendar.YEAR]
    }

    /**
     * Selected options show the tick and a semi-bold label; unselected ones hide the tick but keep
     * its space and use a light label.
     */
    private fun setFilterUI(isSelect: Boolean, imgTick: ImageView?, tvStatus: TextView?) {
        imgTick!!.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        tvStatus!!.setTextAppearance(this, if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
    }

    /**
     * Pass true only from pull-to-refresh. The list stays on screen, and the call is dropped while
     * a request is outstanding.
     */
    private fun loadTransaction(isSwipeRefresh: Boolean) {
        if (!isSwipeRefresh) {
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmerAnimation()
            llNoDataFound.visibility = View.GONE
            rvTransactionList.visibility = View.GONE
        }
        // A non-swipe load always issues a new request. The new id makes any reply still in flight
        // stale.
        if (!isSwipeRefresh || !isApiHitInProgress) {
            isApiHitInProgress = true
            // Example: if request 3 is still pending when request 4 starts, a late reply to 3
            // fails the id check and is ignored.
            val requestId = ++walletRequestId
            setDateText(currentDate)

            val bookingList = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", fleetInfo!!.fleet_id)
                .add("starting_date", currentDate)
                .add("ending_date", currentDate)
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("limit", 999999999)

            // Filter keys are added only when set, so an unfiltered request carries neither key.
            if (walletType != 0) {
                bookingList.add("wallet_type", walletType);
            }
            if (transactionType != 0) {
                bookingList.add("transaction_type", transactionType);
            }

            if (searchKeyword != null && searchKeyword!!.isNotEmpty()) {
                bookingList.add("reference_id", searchKeyword!!)
            }

            val bonApiInterface = RestClient.getApiInterface(this)
            bonApiInterface.getAgentWalletData(bookingList.build().map).enqueue(object : ResponseResolver<CommonResponse>(this@AgentWalletActivity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    // A stale reply returns before touching any state, leaving the newer request
                    // to finish the shimmer and the refresh spinner.
                    if (requestId != walletRequestId) return
                    val walletData = commonResponse.toResponseModel(WalletData::class.java) as WalletData
                    onWalletApiHitFinished()
                    setTransactionData((walletData))
                }
                // On failure the shimmer stops and the empty view appears, while the balances keep
                // their previous values.
                override fun failure(error: APIError<*>?) {
                    if (requestId != walletRequestId) return
                    onWalletApiHitFinished()
                    llNoDataFound.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Keeps the whole reply, then fills both the transaction list and the balance row from it.
     */
    private fun setTransactionData(walletData: WalletData) {
        this.walletData = walletData
        transactionList = walletData.transactionHistory
        walletList = walletData.walletBalance
        setTransactionAdapter(transactionList)
        setWalletAdapter(walletList)
    }

    /**
     * An empty or null list shows the empty view; otherwise a fresh adapter replaces the previous
     * one.
     */
    private fun setTransactionAdapter(transactionList: ArrayList<Transaction>?) {
        if (transactionList == null || transactionList.isEmpty()) {
            llNoDataFound.visibility = View.VISIBLE
            rvTransactionList.visibility = View.GONE
        } else {
            transactionAdapter = TransactionAdapter(this, transactionList)
            rvTransactionList.adapter = transactionAdapter
            llNoDataFound.visibility = View.GONE
            rvTransactionList.visibility = View.VISIBLE
        }
    }

    /**
     * Clears both loading indicators and the in-flight flag; it is called on success and on
     * failure alike.
     */
    private fun onWalletApiHitFinished() {
        srlRefreshTransaction.isRefreshing = false
        isApiHitInProgress = false
        shimmerFrameLayout.visibility = View.GONE
        shimmerFrameLayout.stopShimmerAnimation()
    }

    /**
     * Sets the filter icon, the empty-state image and the two messages from the applied fields, so
     * the empty view explains whether a filter caused it.
     */
    private fun toggleFilter() {
        val isFilterApplied: Boolean = isFilterApplied()
        imgFilterIcon.setImageResource(if(isFilterApplied) R.drawable.filter_applied_white else R.drawable.ic_combined_shape)
        imgSunFace.setBackgroundResource(if(isFilterApplied) R.drawable.ic_sad_face else R.drawable.ic_sun)
        tvNoTaskMessage.text =  Restring.getString(this, if(isFilterApplied) R.string.no_transaction_found_for_the_filter_applied else R.string.no_transaction_found_for_this_day)
        tvAllClear.text =       Restring.getString(this, if(isFilterApplied) R.string.no_result_found else R.string.all_clear)
    }

    private fun setWalletAdapter(walletList: ArrayList<Wallet>?) {
        // Values reset to "-" on each call, so a wallet type missing from the reply shows "-"
        // while its label keeps its previous text.
        tvWalletBalanceValue.text = "-"
        tvCreditBalanceValue.text = "-"
        hourlyEarningValue.text = "-"
        if (walletList != null && walletList.size > 0) {
            for (wallet in walletList) {
                // The same codes as walletType: 1 wallet, 2 credit, 4 hourly earning. Each label
                // takes the server's wallet name, and the balance is formatted to two decimals in
                // the app locale.
                when (wallet.walletType) {
                    1 -> {
                        tvWalletBalanceLabel.text = wallet.walletName

                        tvWalletBalanceValue.text = Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                    }
                    2 -> {
                        tvCreditBalanceLabel.text = wallet.walletName
                        tvCreditBalanceValue.text = Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                    }
                    4 -> {
                        hourlyEarningLabel.text = wallet.walletName
                        hourlyEarningValue.text = Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                    }
                }
            }
        } else {
            // With no balances, the labels fall back to uppercase default names in the app locale.
            tvWalletBalanceLabel.text = Restring.getString(this, R.string.wallet).uppercase(Dependencies.getLocale(this))
            tvCreditBalanceLabel.text = Restring.getString(this, R.string.credit).uppercase(Dependencies.getLocale(this))
            hourlyEarningLabel.text = Restring.getString(this, R.string.hourly_earning).uppercase(Dependencies.getLocale(this))
        }
    }

    private fun setStrings() {
        // The header is the fleet's own term followed by the word for wallet when fleetInfo is
        // set, and the generic agent-wallet title otherwise.
        val agentWallet: String = fleetInfo?.let { "${it.getCallFleetAs(this)} ${Restring.getString(this@AgentWalletActivity, R.string.wallet)}" } ?: Restring.getString(this, R.string.agent_wallet)
        findViewById<TextView>(R.id.tvWalletHeader).text = agentWallet
        findViewById<TextView>(R.id.tv_wallet_type).text = Restring.getString(this, R.string.wallet_type)
        findViewById<TextView>(R.id.tv_transaction_type).text = Restring.getString(this, R.string.transaction_type)
        findViewById<TextView>(R.id.tv_clear_transaction_type).text = Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_clear_wallet_type).text = Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_filter_wallet_credit).text = Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_wallet_wallet).text = Restring.getString(this, R.string.wallet)
        findViewById<TextView>(R.id.tv_filter_hourly).text = Restring.getString(this, R.string.hourly_earning)
        findViewById<TextView>(R.id.tv_filter_transaction_credit).text = Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_transaction_debit).text = Restring.getString(this, R.string.debit)
        tvTransactionLabel.text = Restring.getString(this, R.string.transactions)
        btnApplyFilter.text = Restring.getString(this, R.string.apply)
        etSearch.hint = Restring.getString(this, R.string.search)
        // Shows today's day of month, for example "05", on the calendar's today button.
        tvTodayDate.text = DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this))
    }

    /**
     * Only records the tapped day as yyyy-MM-dd. Loading waits for btnViewTasks.
     */
    override fun onDateSelected(date: String) {
        val date1: Date = DateUtils.getInstance().getDate(date, this@AgentWalletActivity)
        selectedDate = DateUtils.getInstance().getFormattedDate(date1, "yyyy-MM-dd")
    }

    /**
     * Left empty, so the per-day task data delivered through the listener has no effect on this
     * screen.
     */
    override fun updateCalender(dateTasks: DateTasks) {}
}
