/*
 * Shows hourly earnings in a RecyclerView whose adapter holds this fragment's own list, so updates
 * change that list in place. refreshData switches to a loading state: it shows the shimmer,
 * empties the list and hides the empty-state text. notifyData leaves that state by hiding the
 * shimmer, copying in the new rows and showing the empty-state text only when no rows arrived.
 */
package com.obvalin.fragment.earning

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.adapter.HourlyEarningAdapter
import com.obvalin.model.earnings.HourlyEarningData

class HourlyEarningFragment : Fragment() {

    private lateinit var tvNoFound: TextView
    private lateinit var recyclerView: RecyclerView
    private var hourlyEarningAdapter: HourlyEarningAdapter? = null
    /**
     * The adapter receives this exact instance, so it must be changed with clear and addAll and
     * never replaced.
     */
    private val hourlyEarningList = ArrayList<HourlyEarningData>()
    private var shimmerFrameLayoutRecycle: ShimmerFrameLayout? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_hourly_earning, container, false)
        tvNoFound = rootView.findViewById(R.id.tvNoFound)
        recyclerView = rootView.findViewById(R.id.recyclerview)
        val mLayoutManager = LinearLayoutManager(activity).apply {
            isAutoMeasureEnabled = true
        }
        recyclerView.layoutManager = mLayoutManager
        hourlyEarningAdapter =
            HourlyEarningAdapter(activity as EarningsActivity, hourlyEarningList)
        recyclerView.adapter = hourlyEarningAdapter

        shimmerFrameLayoutRecycle = rootView.findViewById(R.id.shimmer_view_container_recycler)
        // The shimmer starts at once and repeats one-second cycles with no delay until notifyData
        // hides it.
        shimmerFrameLayoutRecycle!!.run {
            this.setAutoStart(false)
            this.setDuration(1000)
            this.setRepeatCount(ValueAnimator.INFINITE)
            this.setRepeatDelay(0)
            this.setRepeatMode(ValueAnimator.RESTART)
            this.setBaseAlpha(0.1f)
            this.startShimmerAnimation()
        }

        // The list can already hold rows when notifyData ran before this view was created, so the
        // empty state is checked here too.
        if (hourlyEarningList.size == 0)
            tvNoFound.visibility = View.VISIBLE
        else
            tvNoFound.visibility = View.GONE
        return rootView
    }

    fun refreshData() {
        // Before onCreateView the shimmer is null, so this call does nothing.
        shimmerFrameLayoutRecycle?.run {
            tvNoFound.visibility = View.GONE
            this.visibility = View.VISIBLE
            hourlyEarningList.clear()
            hourlyEarningAdapter!!.notifyDataSetChanged()
        }
    }

    fun notifyData(hourlyEarningList: ArrayList<HourlyEarningData>) {
        shimmerFrameLayoutRecycle?.run {
            this.visibility = View.GONE
            // Drops cached row views so old rows are not reused for the new data.
            recyclerView.recycledViewPool.clear()
        }
        this.hourlyEarningList.clear()
        this.hourlyEarningList.addAll(hourlyEarningList)
        // Before the view exists the adapter is null: the rows are kept, and onCreateView shows
        // them later.
        hourlyEarningAdapter?.run {
            notifyDataSetChanged()
            if (this@HourlyEarningFragment.hourlyEarningList.size == 0)
                tvNoFound.visibility = View.VISIBLE
            else
                tvNoFound.visibility = View.GONE
        }
    }
}
