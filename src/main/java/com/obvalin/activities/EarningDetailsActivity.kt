/*
 * Shows a per-task list of earnings or pricing rows, and picks where the data comes from by how
 * the screen was launched. When started for a result from EarningsActivity, it reads a WeekTask
 * from the extras, fills the header views and asks the server for the report through
 * fetchJobReport. Any other launch hides the bottom panel and uses a JobEarningsReport already in
 * the extras. Either path ends with the shimmer placeholder hidden and either the adapter or the
 * empty-state text showing. The back button and the system back press share one exit path with a
 * slide-out animation.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.RescueMate.Driver.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.adapter.JobEarningReportAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.earnings.WeekTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

class EarningDetailsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds a view id, not a view. onCreate looks up the back button with it, and onClick compares
     * v.id against it. It comes from com.RescueMate.Driver.R, while most other ids here come from
     * com.obvalin.R.
     */
    private val iBack = R.id.llBack
    private lateinit var tvNoTaskDetails: TextView
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until a report is shown, and a new instance replaces it each time rows are
     * loaded.
     */
    private var jobEarningReportAdapter: JobEarningReportAdapter? = null
    /**
     * Filled from the WeekTask's job_id or from the "task_id" extra. fetchJobReport sends it as
     * job_id, so it must be set before that call.
     */
    private var taskId: String? = null

    /* ===== wraps the whole string in a span of the given color ===== */

    private fun getColoredString(mString: String?, colorId: Int): Spannable? {
        // The span runs from 0 to the full length and is exclusive at both ends, so text appended
        // after the result does not pick up the color. colorId must already be a resolved color
        // int, which is why the caller passes it through ContextCompat.getColor.
        val spannable: Spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this@EarningDetailsActivity
        setContentView(com.obvalin.R.layout.activity_earning_details)
        val tvTaskId = findViewById<TextView>(com.obvalin.R.id.tvTaskId)
        val tvDetails = findViewById<TextView>(com.obvalin.R.id.tvDetails)
        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container)
        // Auto start is turned off so the animation can be set up first and then started by hand
        // below. With INFINITE repeats and no delay it loops until the container is hidden.
        shimmerFrameLayout.setAutoStart(false)
        tvNoTaskDetails = findViewById(com.obvalin.R.id.tvNoTaskDetails)
        tvNoTaskDetails.visibility=View.GONE
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)
        shimmerFrameLayout.startShimmerAnimation()
        recyclerView = findViewById(com.obvalin.R.id.recyclerview)
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.setAutoMeasureEnabled(true)
        recyclerView.setLayoutManager(mLayoutManager)
        when {
            // callingActivity is only non-null when this screen was started for a result. The
            // class name is then compared without regard to case.
            callingActivity != null && callingActivity?.className.equals(EarningsActivity::class.java.name, ignoreCase = true) -> {
                val bundle = intent.extras
                var task: WeekTask? = null
                if (bundle != null) {
                    task = bundle.getParcelable(WeekTask::class.java.name)
                }
                val tvTimeAndType = findViewById<TextView>(R.id.tvTimeAndType)
                val tvShowTaskId = findViewById<TextView>(com.obvalin.R.id.tvShowTaskId)
                val tvShowOrderId = findViewById<TextView>(com.obvalin.R.id.tvShowOrderId)
                val tvtaskDistanceTime = findViewById<TextView>(com.obvalin.R.id.tvtaskDistanceTime)
                val tvMoneyEarned = findViewById<TextView>(com.obvalin.R.id.tvMoneyEarned)
                if (task != null) {
                    val completionTime = task.time
                    val jobType = task.job_type
                    val taskStatusTextValue = task.taskStatusDescription
                    // For example, time "10:30" and job_type "Delivery" give "10:30 - Delivery",
                    // followed by two spaces and the status text in its status color.
                    tvTimeAndType.text = completionTime + " - " + jobType
                    tvTimeAndType.append("  ")
                    tvTimeAndType.append(getColoredString(Restring.getString(context, taskStatusTextValue),
                            ContextCompat.getColor(context, task.taskStatus.colorResourceId)))
                    tvMoneyEarned.text = task.total
                    tvtaskDistanceTime.text = task.distance + " - " + task.duration
                    taskId = "" + task.job_id
                    tvShowTaskId.text = Restring.getString(context, com.obvalin.R.string.id) + " " + taskId
                    // The order id line is shown only when task.order_id is not empty, and it is
                    // hidden otherwise.
                    if (!Utils.isEmpty(task.order_id)) {
                        tvShowOrderId.visibility = View.VISIBLE
                        tvShowOrderId.text = Restring.getString(context, com.obvalin.R.string.order_ID) + ": " + task.order_id
                    } else {
                        tvShowOrderId.visibility = View.GONE
                    }
                }
                tvTaskId.text = "" + taskId
                tvDetails.text = Restring.getString(context, com.obvalin.R.string.earning_details)
                fetchJobReport()
                tvTaskId.text = taskId
                Utils.setOnClickListener(this, findViewById(iBack))
            }
            else -> {
                val llBottom = findViewById<LinearLayout>(com.obvalin.R.id.llBottom)
                llBottom.visibility = View.GONE
                val report = intent.extras?.getParcelable<JobEarningsReport>(JobEarningsReport::class.java.name)
                // With the !! operator, this path needs intent extras to be present, or it throws.
                taskId = intent.extras!!.getString("task_id")
                val reportType = intent.extras!!.getString("show_details")
                // Only the exact value "pricing" selects the customer formula fields. A null or
                // any other value falls through to the earning details branch.
                if (null != reportType && reportType == "pricing") {
                    // Both branches stop the shimmer. They differ only in the list source, the
                    // title and the empty-state message.
                    if (report != null &&report.hasCustomerFormulaFields()) {
                        jobEarningReportAdapter = JobEarningReportAdapter(this@EarningDetailsActivity, report.customer_formula_fields)
                        recyclerView.setAdapter(jobEarningReportAdapter)
                        shimmerFrameLayout.visibility = View.GONE
                        tvNoTaskDetails.visibility = View.GONE
                        tvDetails.text = Restring.getString(context, com.obvalin.R.string.pricing_details)
                    } else {
                        tvNoTaskDetails.text = Restring.getString(context, com.obvalin.R.string.no_pricing_details_found)
                        tvDetails.text = Restring.getString(context, com.obvalin.R.string.pricing_details)
                        shimmerFrameLayout.visibility = View.GONE
                        tvNoTaskDetails.visibility = View.VISIBLE
                    }
                } else {
                    if (report != null &&report.hasFormulaFields()) {
                        jobEarningReportAdapter = JobEarningReportAdapter(this@EarningDetailsActivity, report.formula_fields)
                        recyclerView.setAdapter(jobEarningReportAdapter)
                        shimmerFrameLayout.visibility = View.GONE
                        tvNoTaskDetails.visibility = View.GONE
                        tvDetails.text = Restring.getString(context, com.obvalin.R.string.earning_details)
                    } else {
                        tvNoTaskDetails.text = Restring.getString(context, com.obvalin.R.string.no_earning_details_found)
                        shimmerFrameLayout.visibility = View.GONE
                        tvNoTaskDetails.visibility = View.VISIBLE
                        tvDetails.text = Restring.getString(context, com.obvalin.R.string.earning_details)
                    }
                }
                tvTaskId.text = taskId
                Utils.setOnClickListener(this, findViewById(iBack))
            }
        }

    }


    private fun fetchJobReport() {
        val activity = this@EarningDetailsActivity
        val hashMap = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", taskId)
                .build().map
        // The request carries the access token and the current taskId. The callbacks update the
        // views that onCreate already set up.
        RestClient.getApiInterface(activity).fetchJobReport(hashMap).enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {

            override fun success(commonResponse: CommonResponse) {

                // The generic response is turned into a JobEarningsReport and cast to it.
                val report: JobEarningsReport = commonResponse.toResponseModel(JobEarningsReport::class.java) as JobEarningsReport

                // The adapter is attached even when there are no formula fields. In that case the
                // empty-state text is shown with whatever text the layout gives it, since this
                // path never sets it.
                jobEarningReportAdapter = JobEarningReportAdapter(this@EarningDetailsActivity, report.formula_fields)
                recyclerView.setAdapter(jobEarningReportAdapter)
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskDetails.visibility = if (report.hasFormulaFields()) View.GONE else View.VISIBLE
            }

            // On failure the list itself is hidden as well, leaving only the empty-state text.
            override fun failure(error: APIError<*>) {
                shimmerFrameLayout.visibility = View.GONE
                recyclerView.visibility = View.GONE
                tvNoTaskDetails.visibility = View.VISIBLE
            }

        })
    }

    /**
     * Sends the system back press through the same exit as the on-screen back button, so both play
     * the same animation.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        // Plays any return transition before finishing, then sets the left_in/right_out animation
        // for leaving the screen.
        supportFinishAfterTransition()
        overridePendingTransition(com.obvalin.R.anim.left_in, com.obvalin.R.anim.right_out)
    }

    /**
     * Only the back view is registered with this listener, and any other id is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            iBack -> performBackAction()
        }
    }
}
