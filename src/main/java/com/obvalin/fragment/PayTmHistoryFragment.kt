/*
 * Shows PayTm transactions for a seven-day window in a paged list, with arrow buttons that move
 * the window back or forward. onCreateView binds the views, sets the window to end today, wires
 * the list and its scroll listener, then fetches the first page. Later pages come through
 * onLoadMore, and the week arrows reset the paging state before fetching again. Every request goes
 * through apiGetTransactionData, which uses the shared offset, skip and totalCount fields to
 * decide whether another page exists and whether a response replaces the list or is appended to
 * it.
 */
package com.obvalin.fragment

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.PayoutHistoryAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.payoutModel.Data
import com.obvalin.model.payoutModel.TransactionHistoryItem
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as its own click listener for both week arrows and as the adapter's load-more listener, so
 * navigation and paging both end in apiGetTransactionData.
 */
class PayTmHistoryFragment : BaseFragmentX(), View.OnClickListener, PayoutHistoryAdapter.OnLoadMoreListener {

    lateinit var transferList: ArrayList<TransactionHistoryItem>
    lateinit var transferAdapter: PayoutHistoryAdapter
    lateinit var tv_frag_PaytmCurrentWeek: TextView
    lateinit var tv_frag_PaytmPreWeek: ImageView
    lateinit var tv_frag_PaytmNextWeek: ImageView
    lateinit var frag_shimmerFrameLayout: ShimmerFrameLayout
    lateinit var tv_frag_PaytmNoTaskView: RelativeLayout
    lateinit var tv_frag_Paytm_NoTaskMessage: TextView
    lateinit var rv_frag_PaytmHistory: RecyclerView
    /**
     * These are the window bounds sent as starting_datetime and ending_datetime. getSelectedDate
     * reads and writes them in the yyyy-MM-dd hh:mm aa pattern, and the header label takes
     * characters 8 to 10 as the day of month.
     */
    lateinit var startDate: String
    lateinit var endDate: String
    private lateinit var mContext: Context
    /**
     * -1 means no non-empty page has arrived for this window yet, so the check that stops paging
     * at the start of apiGetTransactionData is skipped.
     */
    var totalCount = -1
    val dataLimit = 20
    /**
     * This is the server-side start index. It grows by dataLimit after each non-empty page and is
     * set back to 0 when the week changes.
     */
    var offset = 0
    /**
     * Set before each request and cleared in both callbacks. While it is set, the week arrows show
     * a wait message instead of changing the window.
     */
    var isHitInProgress = false
    val RECYCLER_VISIBLE_THRESH_HOLD = 3
    var loading = true
    /**
     * This is the number of rows the list holds after the last successful page. A value of 0 makes
     * the next non-empty response replace the list instead of being appended to it.
     */
    var skip = 0
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_paytm_history, container, false)
        initView(view)
        setAdapter()
        setStrings()
        apiGetTransactionData(true)
        return view
    }


    private fun setStrings() {
        tv_frag_Paytm_NoTaskMessage.text = Restring.getString(activity, R.string.no_transaction_found_for_this_day)
    }

    private fun setAdapter() {
        transferList = ArrayList()
        val layoutManager = LinearLayoutManager(activity)
        rv_frag_PaytmHistory.layoutManager = layoutManager

        transferAdapter = PayoutHistoryAdapter(this, activity, transferList)
        rv_frag_PaytmHistory.adapter = transferAdapter
        tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
        // The check uses exact equality, so it fires only when that one position is the last fully
        // visible row. With 20 rows, this happens at position 17.
        rv_frag_PaytmHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Show the loading row once the list is scrolled close to its end
                if (layoutManager.findLastCompletelyVisibleItemPosition() == transferAdapter.itemCount - RECYCLER_VISIBLE_THRESH_HOLD) {
                    transferAdapter.showLoading()
                }
            }
        })
    }

    private fun apiGetTransactionData(isFirstTime: Boolean) {
        // Example: totalCount is 45 and pages hold 20 rows. After three pages, skip is 45, so a
        // fourth call only removes the loading row and returns without sending a request.
        if (totalCount != -1 && totalCount <= skip) {
            transferAdapter.removeLoading()
            return
        }
        isHitInProgress = true
        // Only the first page of a window uses the shimmer placeholder. Load-more calls rely on
        // the adapter's loading row instead.
        if (isFirstTime) {
            frag_shimmerFrameLayout.setAutoStart(false)
            frag_shimmerFrameLayout.setDuration(1000)
            frag_shimmerFrameLayout.setRepeatCount(-1)
            frag_shimmerFrameLayout.setRepeatDelay(0)
            frag_shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
            frag_shimmerFrameLayout.setBaseAlpha(0.1f)
            frag_shimmerFrameLayout.visibility = View.VISIBLE
            frag_shimmerFrameLayout.startShimmerAnimation()
        }
        // offset and limit select the page, and the two datetimes limit results to the current
        // window.
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(activity))
        builder.add("offset", offset)
        builder.add("limit", dataLimit)
        builder.add("starting_datetime", startDate)
        builder.add("ending_datetime", endDate)
        val apiInterface = RestClient.getApiInterface(activity)
        apiInterface.getPaytmTransactions(builder.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        val data = commonResponse.toResponseModel(Data::class.java)
                        frag_shimmerFrameLayout.stopShimmerAnimation()
                        frag_shimmerFrameLayout.visibility = View.GONE
                        isHitInProgress = false
                        // An empty page after earlier pages only ends paging. An empty first page
                        // hides the list and shows the no-transactions view.
                        if (data.transactionHistory == null || data.transactionHistory.isEmpty()) {
                            if (offset > 0) {
                                transferAdapter.removeLoading()
                            } else {
                                tv_frag_PaytmNoTaskView.visibility = View.VISIBLE
                                tv_frag_Paytm_NoTaskMessage.visibility = View.VISIBLE
                                rv_frag_PaytmHistory.visibility = View.GONE
                                tv_frag_Paytm_NoTaskMessage.text = Restring.getString(activity, R.string.no_transaction_found_for_this_day)
                                offset = 0
                            }
                        } else {
                            rv_frag_PaytmHistory.visibility = View.VISIBLE
                            tv_frag_PaytmNoTaskView.visibility = View.GONE
                            tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
                            transferAdapter.setMore()
                            // totalCount is refreshed from each non-empty response. offset
                            // advances by the fixed limit even when the page holds fewer rows.
                            totalCount = data.totalCount
                            offset += dataLimit
                            // On a first page, the field is reassigned to the response's own list.
                            // Later appends and the clear on a week change then act on that list.
                            transferList = if (skip == 0) {
                                data.transactionHistory
                            } else {
                                transferAdapter.removeLoading()
                                transferList.addAll(data.transactionHistory)
                                transferList
                            }
                            transferAdapter.updateHistory(transferList)
                            // skip is set to the list size, not to offset, so the exhausted check
                            // compares against the real row count.
                            skip = transferList.size
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        isHitInProgress = false
                        frag_shimmerFrameLayout.stopShimmerAnimation()
                        frag_shimmerFrameLayout.visibility = View.GONE
                        // A failed later page only drops the loading row. A failed first page
                        // hides the list and shows the empty view.
                        if (offset > 0) {
                            transferAdapter.removeLoading()
                        } else {
                            tv_frag_PaytmNoTaskView.visibility = View.VISIBLE
                            rv_frag_PaytmHistory.visibility = View.GONE
                        }
                    }
                })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_frag_PaytmPreWeek -> {
                // Changing the window during a request would reset offset and the list while the
                // old response can still arrive and write into them.
                if (isHitInProgress) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text))
                } else {
                    offset = 0
                    totalCount = -1
                    loading = true
                    transferList!!.clear()
                    rv_frag_PaytmHistory.visibility = View.GONE
                    tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
                    tv_frag_PaytmNoTaskView.visibility = View.GONE
                    // The new window ends on the old start day, so neighbouring windows share one
                    // day. For example, the 10th to 16th becomes the 4th to 10th.
                    endDate = startDate
                    startDate = getSelectedDate(startDate, -6)
                    // The label shows the two day-of-month digits of each bound, followed by a
                    // month and year that DateUtils derives from endDate.
                    tv_frag_PaytmCurrentWeek!!.text = "${startDate.substring(8, 10)}-${endDate.substring(8, 10)} ${DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(endDate))} ${DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(endDate))}"
                    apiGetTransactionData(true)
                }
            }
            R.id.tv_frag_PaytmNextWeek -> {
                if (isHitInProgress) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text))
                } else {
                    offset = 0
                    totalCount = -1
                    loading = true
                    transferList!!.clear()
                    rv_frag_PaytmHistory!!.visibility = View.GONE
                    tv_frag_PaytmNoTaskView!!.visibility = View.GONE
                    tv_frag_Paytm_NoTaskMessage!!.visibility = View.GONE
                    // This mirrors the previous-week case. The 10th to 16th becomes the 16th to
                    // 22nd.
                    startDate = endDate
                    endDate = getSelectedDate(endDate, 6)
                    tv_frag_PaytmCurrentWeek!!.text = "${startDate.substring(8, 10)}-${endDate.substring(8, 10)} ${DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(endDate))} ${DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(endDate))}"
                    apiGetTransactionData(true)
                }
            }
        }
    }

    private fun initView(viewGroup: View) {
        tv_frag_PaytmCurrentWeek = viewGroup.findViewById(R.id.tv_frag_PaytmCurrentWeek)
        tv_frag_PaytmPreWeek = viewGroup.findViewById(R.id.tv_frag_PaytmPreWeek)
        tv_frag_PaytmNextWeek = viewGroup.findViewById(R.id.tv_frag_PaytmNextWeek)
        frag_shimmerFrameLayout = viewGroup.findViewById(R.id.frag_shimmerFrameLayout)
        tv_frag_PaytmNoTaskView = viewGroup.findViewById(R.id.tv_frag_PaytmNoTaskView)
        tv_frag_Paytm_NoTaskMessage = viewGroup.findViewById(R.id.tv_frag_Paytm_NoTaskMessage)
        rv_frag_PaytmHistory = viewGroup.findViewById(R.id.rv_frag_PaytmHistory)
        // The first window covers today and the six days before it, seven calendar days in all.
        endDate = DateUtils.getInstance().todaysDate
        startDate = getSelectedDate(endDate, -6)
        tv_frag_PaytmCurrentWeek!!.text = "${startDate.substring(8, 10)}-${endDate.substring(8, 10)} ${DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(endDate))} ${DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(endDate))}"
        // Both arrows send their clicks to onClick, which tells them apart by view id.
        Utils.setOnClickListener(this, tv_frag_PaytmPreWeek, tv_frag_PaytmNextWeek)
    }

    /**
     * This passes false, so no shimmer is shown and any loaded rows stay in place.
     */
    override fun onLoadMore() {
        apiGetTransactionData(false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): PayTmHistoryFragment {
            return PayTmHistoryFragment()
        }
    }

    // Shifts the given date by the given number of days; falls back to today's date if parsing fails
    private fun getSelectedDate(date: String, value: Int): String {
        // If parsing fails, today's date is returned unchanged, so a bad input makes the window
        // snap back to today instead of shifting.
        var endDate: String = DateUtils.getInstance().todaysDate
        val inputFormat = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
        val outputFormat = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
        try {
            val currentDate = inputFormat.parse(date)
            val calendar = Calendar.getInstance()
            calendar.time = currentDate
            // Calendar.add carries over into the month and year. For example, six days before the
            // 3rd lands in the last days of the previous month.
            calendar.add(Calendar.DAY_OF_MONTH, value)
            endDate = outputFormat.format(calendar.time)
        } catch (e1: ParseException) {
            e1.printStackTrace()
        }

        return endDate
    }
}
