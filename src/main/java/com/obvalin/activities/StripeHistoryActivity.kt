/*
 * Shows a paged list of transfer records from the readTransferHistoryFleet call and offers a back
 * button and, when opened from the side menu, a profile button. The first load runs in onCreate
 * with a shimmer placeholder. Later pages come from the adapter's load-more path, and
 * swipe-to-refresh resets the paging state to start again. offset, skip and totalCount are shared
 * by the scroll listener, the refresh handler and the response callbacks, and decide which page is
 * asked for next and whether any are left.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.R
import com.obvalin.adapter.StripeHistoryAdapter
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import kotlinx.android.synthetic.main.activity_stripe_history.*

class StripeHistoryActivity : BaseActivity(), View.OnClickListener, StripeHistoryAdapter.OnLoadMoreListener {

    // When the last fully visible row sits exactly this many rows before the end, the adapter is
    // told to show its loading row; with 20 items that is position 17.
    val RECYCLER_VISIBLE_THRESH_HOLD = 3
    // Page size sent as limit; offset grows by this much after every non-empty page.
    val dataLimit: Int = 20
    var offset = 0
    // Number of records held in transferList; 0 means the next response replaces the list instead
    // of appending to it.
    var skip = 0
    // -1 means the server total is not known yet, which lets the first request and any request
    // after a refresh pass the guard.
    var totalCount = -1
    lateinit var transferList: ArrayList<Transfer>
    lateinit var transferAdapter: StripeHistoryAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe_history)
        initView()
        setAdapter()
        setStrings()
        // Only this call passes true, so only the first load shows the shimmer; refresh and
        // load-more rely on the spinner or the adapter's loading row.
        apiGetTransactionData(true)
    }

    private fun setStrings() {
        tvNoTaskMessage.text = Restring.getString(this, R.string.no_transaction_found_for_this_day)
        tvTitle.text = Restring.getString(this,R.string.transaction_history)
    }

    private fun setAdapter() {
        transferList = ArrayList()
        val layoutManager = LinearLayoutManager(this)
        rvStripeHistory.layoutManager = layoutManager
        // This activity implements the adapter's OnLoadMoreListener and is handed to the adapter
        // here.
        transferAdapter = StripeHistoryAdapter(this, this, transferList)
        rvStripeHistory.adapter = transferAdapter
        tvNoTaskView.visibility = View.GONE
        rvStripeHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (layoutManager.findLastCompletelyVisibleItemPosition() == (transferAdapter.itemCount - RECYCLER_VISIBLE_THRESH_HOLD)) {
                    transferAdapter.showLoading()
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Clearing all three counters makes the next response replace the list and lets
                // the guard pass again.
                offset = 0
                skip = 0
                totalCount = -1
                apiGetTransactionData(false)
            }

        })
        // With no extras, or the flag false or missing, the profile button stays hidden.
        if (intent.extras != null && intent.extras!!.getBoolean("is_from_side_menu")) {
            llProfile.visibility = View.VISIBLE
        } else {
            llProfile.visibility = View.GONE
        }
    }

    override fun onLoadMore() {
        apiGetTransactionData(false)
    }

    private fun initView() {

        Utils.setOnClickListener(this, llBack, llProfile)
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.RescueMate.Driver.R.id.llBack -> {
                onBackPressed()
            }
            com.RescueMate.Driver.R.id.llProfile -> {
                openEditScreen()
            }
        }
    }

    private fun openEditScreen() {
        val intent = Bundle()
        intent.putParcelable(FleetInfo::class.java.name, appManager.fleetInfo)
        intent.putBoolean("is_from_side_menu", true)
        intent.putInt("button_type", 2)
        Transition.transitForResult(this, StripeActivity::class.java, Codes.Request.OPEN_KYC_ACTIVITY, intent) }

    override fun onBackPressed() {
        // RESULT_OK is set before leaving so the caller always receives it, even on a plain back
        // press.
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    private fun apiGetTransactionData(isFirstTime: Boolean) {
        // Fetch only while the server still has records beyond those already loaded
        if (totalCount == -1 || totalCount > skip) {
            if (isFirstTime) {
                shimmerFrameLayout.setAutoStart(false)
                shimmerFrameLayout.duration = 1000
                shimmerFrameLayout.repeatCount = ValueAnimator.INFINITE
                shimmerFrameLayout.repeatDelay = 0
                shimmerFrameLayout.repeatMode = ValueAnimator.RESTART
                shimmerFrameLayout.setBaseAlpha(0.1f)
                shimmerFrameLayout.visibility = View.VISIBLE
                shimmerFrameLayout.startShimmerAnimation()
            }

            val commonParams = CommonParams.Builder()
            commonParams.add("access_token", Dependencies.getAccessToken(this))
            commonParams.add("fleet_id", Dependencies.getFleetId(this))
            commonParams.add("offset", offset)
            commonParams.add("limit", dataLimit)

            RestClient.getApiInterface(this).readTransferHistoryFleet(commonParams.build().map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    val pojo = commonResponse.toResponseModel<UniversalPojo>(UniversalPojo::class.java)
                    swipeRefreshLayout.isRefreshing = false
                    shimmerFrameLayout.stopShimmerAnimation()
                    shimmerFrameLayout.visibility = View.GONE

                    if (pojo.stripeTransfers != null && !pojo.stripeTransfers!!.isEmpty()) {
                        rvStripeHistory.visibility = View.VISIBLE
                        tvNoTaskView.visibility = View.GONE
                        transferAdapter.setMore()
                        totalCount = pojo.totalCount
                        offset += dataLimit
                        // With skip still 0 this is the first page, or the first after a refresh,
                        // so the old list is dropped rather than extended.
                        if (skip == 0) {
                            transferList = pojo.stripeTransfers!!
                        } else {
                            transferAdapter.removeLoading()
                            transferList.addAll(pojo.stripeTransfers!!)
                        }
                        transferAdapter.updateHistory(transferList)
                        // For example, with totalCount 45 and pages of 20, skip goes 20, 40, 45;
                        // at 45 the guard fails and the else branch only removes the loading row.
                        skip = transferList.size
                    } else if (skip > 0) {
                        transferAdapter.removeLoading()
                    } else {
                        tvNoTaskView.visibility = View.VISIBLE
                        rvStripeHistory.visibility = View.GONE
                        // An empty first page shows the no-data view and rewinds offset so a
                        // refresh starts from the beginning.
                        offset = 0
                    }
                }

                // offset is not advanced on failure, so the next attempt asks for the same page
                // again.
                override fun failure(error: APIError<*>) {
                    swipeRefreshLayout.isRefreshing = false
                    shimmerFrameLayout.stopShimmerAnimation()
                    shimmerFrameLayout.visibility = View.GONE
                    if (skip > 0) {
                        transferAdapter.removeLoading()
                    } else {
                        tvNoTaskView.visibility = View.VISIBLE
                        rvStripeHistory.visibility = View.GONE
                    }
                }
            })
        } else {
            transferAdapter.removeLoading()
        }
    }

    // No reload happens here after StripeActivity returns; only the keyboard is hidden.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.hideSoftKeyboard(this)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
