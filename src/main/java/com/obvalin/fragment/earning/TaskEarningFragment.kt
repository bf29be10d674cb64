/*
 * Shows a list of WeekTask entries in a RecyclerView, with a shimmer placeholder and a progress
 * bar while data loads and a no-results message. The host calls refreshData to enter the loading
 * state and empty the list, then notifyData to hide the loaders and copy in the new entries. The
 * list field and the add-on flag are kept on the fragment, so data delivered before onCreateView
 * is still shown once the view and adapter are built. Scroll events and the layout manager are
 * handed to the host activity.
 */
package com.obvalin.fragment.earning

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.adapter.EarningAdapter
import com.obvalin.model.earnings.WeekTask

class TaskEarningFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvNoFound: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Kept as a field so its contents outlive the view; notifyData replaces its contents in place
     * rather than swapping the reference the adapter was built with.
     */
    private val weekTaskList = ArrayList<WeekTask>()
    private var earningAdapter: EarningAdapter? = null
    private var shimmerFrameLayoutRecycle: ShimmerFrameLayout? = null
    /**
     * Set by notifyData; the no-results text shows only when the list is empty and this is true,
     * so an empty list with the flag false shows nothing.
     */
    private var isAgentHourlyEarningAddonEnabled = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_task_earning, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        tvNoFound = view.findViewById(R.id.tvNoFound)
        recyclerView = view.findViewById(R.id.recyclerview)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.isAutoMeasureEnabled = true
        recyclerView.layoutManager = layoutManager
        // Requires the host to be an EarningsActivity; any other host fails here with a
        // ClassCastException, as do the later casts of activity.
        earningAdapter = EarningAdapter(activity as EarningsActivity, weekTaskList)
        recyclerView.adapter = earningAdapter

        shimmerFrameLayoutRecycle =
            view.findViewById(R.id.shimmer_view_container_recycler)
        // Auto-start is off and the shimmer is started explicitly once configured, looping with no
        // delay; notifyData only hides it.
        shimmerFrameLayoutRecycle!!.setAutoStart(false)
        shimmerFrameLayoutRecycle!!.setDuration(1000)
        shimmerFrameLayoutRecycle!!.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayoutRecycle!!.setRepeatDelay(0)
        shimmerFrameLayoutRecycle!!.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayoutRecycle!!.setBaseAlpha(0.1f)
        shimmerFrameLayoutRecycle!!.startShimmerAnimation()

        (activity as EarningsActivity).setLinearLayoutManager(layoutManager)
        // Every scroll delta is forwarded to the activity, which was given this same layout
        // manager just before.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (activity as EarningsActivity).onScrolled(recyclerView, dx, dy)
            }
        })
        // Applies the flag and data that a notifyData call may have stored before this view
        // existed.
        if (weekTaskList.size == 0 && isAgentHourlyEarningAddonEnabled) {
            tvNoFound.visibility = View.VISIBLE
        } else {
            tvNoFound.visibility = View.GONE

        }
        return view
    }

    fun refreshData() {
        // A non-null shimmer means onCreateView has run and tvNoFound and progressBar are set;
        // before that the call does nothing.
        if (shimmerFrameLayoutRecycle != null) {
            tvNoFound.visibility = View.GONE
            shimmerFrameLayoutRecycle!!.setVisibility(View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE)
            weekTaskList.clear()
            earningAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The flag is stored first, so onCreateView can use it if the view is not built yet.
     */
    fun notifyData(weekTaskList: ArrayList<WeekTask>, isAgentHourlyEarningAddonEnabled: Boolean) {
        this.isAgentHourlyEarningAddonEnabled = isAgentHourlyEarningAddonEnabled
        if (shimmerFrameLayoutRecycle != null) {
            shimmerFrameLayoutRecycle!!.setVisibility(View.GONE)
            progressBar.setVisibility(View.GONE)
            // Clearing the pool means rows for the new data are created anew rather than taken
            // from pooled views.
            recyclerView.getRecycledViewPool().clear()
        }
        // The contents are updated even without a view, so an adapter created later in
        // onCreateView starts from them.
        this.weekTaskList.clear()
        this.weekTaskList.addAll(weekTaskList)
        // earningAdapter is null until onCreateView, in which case the view-side update is left to
        // onCreateView.
        if (earningAdapter != null) {
            earningAdapter!!.notifyDataSetChanged()
            if (this.weekTaskList.size == 0 && isAgentHourlyEarningAddonEnabled) {
                tvNoFound.visibility = View.VISIBLE
            } else {
                tvNoFound.visibility = View.GONE
            }
        }
    }
}
