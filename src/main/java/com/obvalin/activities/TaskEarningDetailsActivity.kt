/*
 * Shows the summary screen after a task is finished: distance, duration, optional links to earning
 * and pricing breakdowns, and an optional customer rating bar. onCreate reads the report, fleet
 * info and flags from the launching intent's extras, or falls back to the fleet info in AppManager
 * when there are none. It then either fills the fields from a report it was given or fetches the
 * report from the server. Clicks go through onClick, and the back and continue paths end in
 * performBackAction, which returns the rating and a next-task flag as the activity result. The
 * jobEarningsReport field is shared by onCreate, the fetch callback and the two detail screens it
 * is passed to.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView

import com.obvalin.R
import com.obvalin.HomeActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.util.Locale

/**
 * A single onClick serves the four views registered in onCreate, telling them apart by the id
 * fields below.
 */
class TaskEarningDetailsActivity : BaseActivity(), View.OnClickListener {
    private var jobEarningsReport: JobEarningsReport? = null
    private val iBack = com.RescueMate.Driver.R.id.llBack
    private val iContinue = R.id.btnContinue
    private val iShowEarningDetails = R.id.tvShowEarningDetails
    private val iShowPricingDetails = R.id.tvShowPricingDetails
    private var rbUserRating: RatingBar? = null
    private var tvTotalDistance: TextView? = null
    private var tvTotalDuration: TextView? = null
    private var tvRateCustomer: TextView? = null
    private var btnContinue: Button? = null
    private var jobId: String? = null

    private var tvShowEarningDetails: TextView? = null
    private var tvShowPricingDetails: TextView? = null
    /**
     * Read from the intent extras; Bundle.getBoolean yields false when a key is absent, so each
     * flag stays off unless the caller set it.
     */
    private var isRatingAndCommentEnable: Boolean = false
    private var isAdminTask: Boolean = false
    /**
     * The rating previously given, placed on the bar when it is shown; 0 when the extra is
     * missing.
     */
    private var customerRating: Float = 0f
    /**
     * Set before a rating upload and cleared on a zero-rating rejection and in both network
     * callbacks, so a second Continue tap during an upload only shows a wait message.
     */
    private var isRefreshing: Boolean = false
    /**
     * Sends the user to HomeActivity instead of simply exiting when leaving this screen.
     */
    private var isTaxiTask = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_earnigs_details)
        val fleetInfo: FleetInfo?
        if (intent.extras != null) {

            val bundle = intent.extras
            // The non-null assertion holds because the if above checked intent.extras; both
            // parcelables are keyed by their class names.
            jobEarningsReport = bundle!!.getParcelable(JobEarningsReport::class.java.name)
            fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)

            isTaxiTask = bundle.getBoolean("is_taxi_task")
            jobId = bundle.getString("job_id")
            isRatingAndCommentEnable = bundle.getBoolean("is_rating_and_comment_enable")
            isAdminTask = bundle.getBoolean("is_admin_task")
            customerRating = bundle.getFloat("customer_rating")
        } else {
            fleetInfo = AppManager.getInstance().fleetInfo
        }
        findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
        btnContinue = findViewById(iContinue)
        rbUserRating = findViewById(R.id.rbUserRating)
        tvTotalDistance = findViewById(R.id.tvTotalDistance)
        tvTotalDuration = findViewById(R.id.tvTotalDuration)
        tvShowEarningDetails = findViewById(iShowEarningDetails)
        tvShowPricingDetails = findViewById(iShowPricingDetails)
        tvRateCustomer = findViewById(R.id.tvRateCustomer)
        val tvTaskId = findViewById<TextView>(R.id.tvTaskId)

        val tvTasksCompleted = findViewById<TextView>(R.id.tvTasksCompleted)
        tvTasksCompleted.text = if (appManager.isEnglishLanguage(this))
            (appManager.callTaskas(this)
                    + " " + Restring.getString(this, R.string.completed))
        else
            Restring.getString(this, R.string.task_completed)

        // A report passed in means no network call. Without one, the report is fetched only if the
        // fleet has earnings enabled; otherwise checkMoneyDetails runs with a null report and
        // reveals neither detail link.
        if (jobEarningsReport != null) {
            tvTotalDistance!!.text = jobEarningsReport!!.total_distance
            tvTotalDuration!!.text = jobEarningsReport!!.total_duration
            checkMoneyDetails()
        } else {
            if (fleetInfo != null && fleetInfo.isEarningsEnable) {
                fetchJobReport()
            } else {
                checkMoneyDetails()
            }
        }
        Utils.setOnClickListener(this, findViewById(iBack), btnContinue!!,
                tvShowEarningDetails!!, tvShowPricingDetails!!)


        tvTaskId.text = if (appManager.isEnglishLanguage(this))
            (Restring.getString(this, R.string.you_have_completed)
                    + " "
                    + appManager.callTaskas(this).lowercase(Locale(AppManager.getInstance().getLanguage(this))))
        else
            Restring.getString(this, R.string.you_have_completed_task)


        // The label ends up as the completed text plus the job id; in English the task term from
        // callTaskas sits between them.
        tvTaskId.text = if (appManager.isEnglishLanguage(this))
            (Restring.getString(this, R.string.you_have_completed)
                    + " "
                    + appManager.callTaskas(this)
                    + " "
                    + jobId)
        else
            (Restring.getString(this, R.string.you_have_completed_task)
                    + " "
                    + jobId)
        // The bar appears only for admin tasks with rating and comments enabled, pre-filled with
        // the earlier rating.
        if (isRatingAndCommentEnable && isAdminTask) {
            rbUserRating!!.visibility = View.VISIBLE
            rbUserRating!!.rating = customerRating
            tvRateCustomer!!.visibility = View.VISIBLE
        }
        // Only a true change_rating extra makes the bar editable; in every other case it is
        // read-only and the rate prompt is hidden, even if the block above showed it.
        if (intent.extras?.getBoolean("change_rating") == true) {
            rbUserRating!!.setIsIndicator(false)
        } else {
            rbUserRating!!.setIsIndicator(true)
            tvRateCustomer!!.visibility = View.GONE
        }
        setStrings()


    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvDistanceLabel).text = Restring.getString(this, R.string.distance_text)
        findViewById<TextView>(R.id.tvDurationLabel).text = Restring.getString(this, R.string.duration)
        findViewById<TextView>(R.id.tvDistanceLabel).text = Restring.getString(this, R.string.distance_text)
        tvRateCustomer!!.text = Restring.getString(this, R.string.rate_the_customer)
        btnContinue!!.text = Restring.getString(this, R.string.continue_text)
        tvShowEarningDetails!!.text = Restring.getString(this, R.string.earning_details)
        tvShowPricingDetails!!.text = Restring.getString(this, R.string.pricing_details)
    }

    /**
     * Each link is revealed independently by its own formula check, and only ever set to VISIBLE,
     * so calling this again after a fetch cannot hide a link already shown.
     */
    private fun checkMoneyDetails() {
        if (null != jobEarningsReport) {
            if (jobEarningsReport!!.hasFormulaFields())
                tvShowEarningDetails!!.visibility = View.VISIBLE
            if (jobEarningsReport!!.hasCustomerFormulaFields())
                tvShowPricingDetails!!.visibility = View.VISIBLE
        }
    }


    override fun onBackPressed() {
        performBackAction(false)
    }

    /**
     * The result is set before leaving so the caller receives it. Example: with
     * is_next_task_available true, pressing back gives openNextTask false, while Continue gives
     * true; if the extra is false, both give false.
     */
    private fun performBackAction(isContinueBtnClicked: Boolean) {
        val bundle = Bundle()
        val intent = Intent()
        val isNextTaskAvailable = if (getIntent().extras != null) getIntent().extras!!.getBoolean("is_next_task_available") else false
        bundle.putFloat("customer_rating", rbUserRating!!.rating)
        val openNextTask = isNextTaskAvailable && isContinueBtnClicked
        bundle.putBoolean("is_next_task_available", openNextTask)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)

        // Taxi tasks always go to HomeActivity and ignore openNextTask; other tasks exit, passing
        // the inverse of openNextTask.
        if (isTaxiTask) {
            Transition.transit(this, HomeActivity::class.java, true)
        } else {
            Transition.exit(this, !openNextTask)
        }

    }

    private fun uploadUserRating() {
        // A zero rating is refused, and isRefreshing is cleared so the user can rate and tap
        // Continue again.
        if (rbUserRating!!.rating.toDouble() == 0.0) {
            Utils.snackBar(this, R.string.please_rate_to_continue)
            this.isRefreshing = false
            return
        }
        // While the upload runs, the button shows a wait text and the bar is locked; the failure
        // callback restores both.
        btnContinue!!.text = Restring.getString(this, R.string.please_wait_text)
        rbUserRating!!.setIsIndicator(true)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("rating", rbUserRating!!.rating)
                .add("comment", "")
                .add("job_id", jobId)
                .build()

        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.uploadUserRating(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        Log.e("user rating", "success: ")

                        // Success leaves as if Continue were pressed, so the next task may open.
                        performBackAction(true)
                        isRefreshing = false
                    }

                    override fun failure(error: APIError<*>) {
                        isRefreshing = false
                        btnContinue!!.text = Restring.getString(this@TaskEarningDetailsActivity, R.string.continue_text)
                        rbUserRating!!.setIsIndicator(false)
                    }
                })
    }

    override fun onClick(v: View) {

        val id = v.id
        if (id == iContinue) {
            onContinueBtnClicked()
        } else if (id == iBack) {
            performBackAction(false)
        } else if (id == iShowEarningDetails) {
            openEarningDetails()
        } else if (id == iShowPricingDetails) {
            openPricingDetails()
        }
    }

    private fun onContinueBtnClicked() {
        // The upload path needs the same flags that made the bar visible and editable; in every
        // other case the home data is refreshed and the screen closes at once.
        if (isRatingAndCommentEnable && intent.extras != null &&
                intent.extras!!.getBoolean("change_rating") && isAdminTask) {
            if (!isRefreshing) {
                isRefreshing = true
                uploadUserRating()
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text),
                        btnContinue!!, Codes.SnackBarType.ERROR)
            }
        } else {
            appManager.refreshHomeData(this, "home_refresh_task_earning_btn_continue", 0)
            performBackAction(true)
        }
    }

    /**
     * Shares EarningDetailsActivity with openEarningDetails; only the show_details value and the
     * request code differ. The report may still be null here if the fetch failed.
     */
    private fun openPricingDetails() {
        val bundle = Bundle()
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("task_id", jobId)
        bundle.putString("show_details", "pricing")
        Transition.transitForResult(this, EarningDetailsActivity::class.java,
                Codes.Request.OPEN_PRICING_DETAILS_ACTIVITY, bundle)
    }

    private fun openEarningDetails() {
        val bundle = Bundle()
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("task_id", jobId)
        bundle.putString("show_details", "earning")
        Transition.transitForResult(this, EarningDetailsActivity::class.java,
                Codes.Request.OPEN_EARNINGS_DETAILS_ACTIVITY, bundle)
    }

    private fun fetchJobReport() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.fetchJobReport(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {
                    override fun success(response: CommonResponse) {
                        // The fetched report is stored in the field, so the detail screens opened
                        // later receive it.
                        jobEarningsReport = response.toResponseModel(JobEarningsReport::class.java) as JobEarningsReport

                        // Safe calls are used because the report and views are filled from this
                        // asynchronous callback.
                        tvTotalDistance?.text = jobEarningsReport?.total_distance
                        tvTotalDuration?.text = jobEarningsReport?.total_duration
                        checkMoneyDetails()
                    }

                    override fun failure(error: APIError<*>) {
                        // On failure the report stays as it was, null when onCreate chose to
                        // fetch, so checkMoneyDetails reveals no detail links.
                        checkMoneyDetails()
                    }
                })
    }

}
