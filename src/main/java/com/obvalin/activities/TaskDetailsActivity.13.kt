/*
 * Drives a task's status change from a driver's confirmation through optional failure reason
 * entry, location freshness handling, customer OTP verification and a distance-to-task check. A
 * confirmed action goes to performChangeTaskStatusAction, which asks for a reason when the next
 * negative status is a failure, then to sendLocationAndChangeTaskStatus, which either uploads
 * stored paths first or calls performChangeTaskStatus directly. performChangeTaskStatus shows an
 * OtpDialog when the fleet requires OTP at the target status, and checkOtp verifies it on the
 * server before the status change proceeds. Most methods dereference currentTask with !!, so it
 * must be set before any of them runs. fleetInfo is cached lazily from appManager.
 */
package com.obvalin.activities

import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ConfirmationDialog
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OtpListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils
import java.util.Locale

/**
 * Implements several listener interfaces so the activity itself receives map, click, signature,
 * seek bar, media, menu and location callbacks.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
    TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener,
    PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
    /**
     * Kept as a field so the checkOtp callbacks can hide the dialog on success or clear its input
     * on failure.
     */
    var otpDialog: OtpDialog? = null

    /**
     * Public flag that checkSuccessfulRadius clears when the driver is out of range, so another
     * attempt can be made.
     */
    var isStatusChangeInProgress = false

    /**
     * Set to true whenever a status change is sent, whether or not paths are uploaded first.
     */
    private var isTaskStatusChanged = false

    private var btnNegativeAction: Button? = null
    var currentTask: Task? = null
    private var progressBar: ProgressBar? = null
    private var rlPositiveAction: RelativeLayout? = null
    private var tvLoadingText: TextView? = null

    /**
     * Created on the first successful startLocationFetcher call and reconnected on later calls.
     */
    private var locationFetcher: LocationFetcher? = null
    /**
     * Read through getFleetInfo, which fills it from appManager the first time.
     */
    private var fleetInfo: FleetInfo? = null

    private fun askUserToChangeTaskStatus(isPositive: Boolean) {
        // Confirming runs the status change, and declining only resets the sliders, so nothing is
        // sent.
        ConfirmationDialog.Builder(this@TaskDetailsActivity)
            .listener(object : ConfirmationDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    performChangeTaskStatusAction(isPositive)
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    resetSliders()
                }
            })
            .build()
            .show()
    }

    private fun performChangeTaskStatusAction(isPositive: Boolean) {
        // Only negative moves can need a reason; positive moves always go straight on with a null
        // reason.
        if (!isPositive) {
            if (checkTaskForFailure()) {
                addReasonDialog()
                return
            }
        }
        sendLocationAndChangeTaskStatus(isPositive, null)
    }

    private fun addReasonDialog() {
        // Predefined cancel reasons get their own selection dialog
        if (getFleetInfo()!!.cancel_reasons != null && getFleetInfo()!!
                .cancel_reasons.isNotEmpty()
        ) {
            addReasonForUpdatingStatusDialog(currentTask!!.nextNegativeStatus.value, true)
            return
        }
        val context = this
        val alertDialog = android.app.AlertDialog.Builder(context)
        alertDialog.setTitle(
            Restring.getString(
                context,
                R.string.add_a_reason_text
            )
        )
        val dialogInflater = LayoutInflater.from(context)
        // Uses the decor view's root only for layout parameters; attachToRoot is false, so the
        // dialog owns the view.
        val view =
            dialogInflater.inflate(
                R.layout.text_inpu_password,
                window.decorView.rootView as ViewGroup, false
            )
        val input = view.findViewById<EditText>(R.id.input)

        input.hint =
            Restring.getString(context, R.string.add_a_reason_text)
        alertDialog.setView(view)
        // The positive button gets its own click listener once the dialog is shown
        alertDialog.setPositiveButton(
            Restring.getString(
                context,
                R.string.submit
            )
        ) { _, _ -> }
        alertDialog.setNegativeButton(
            Restring.getString(
                context,
                R.string.discard_text
            )
        ) { dialog, _ ->
            Utils.hideSoftKeyboard(
                this@TaskDetailsActivity,
                input
            )
            val bundle = Bundle()
            bundle.putString(
                "status", Restring.getString(
                    this@TaskDetailsActivity,
                    currentTask!!.nextNegativeStatus.passiveResourceId
                )
            )
            appManager.logFirebaseEvent("task_failed_reason_cancelled", bundle)
            dialog.cancel()
            resetSliders()
        }
        val dialog = alertDialog.create()
        dialog.show()
        // Both flags are set so the only ways out are Submit with text or Discard.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        input.requestFocus()
        // Installed after show() so it replaces the default handler that would dismiss the dialog,
        // which keeps it open when the input is blank.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener { _ ->
                val text = input.text.toString().trim { it <= ' ' }
                if (text.isEmpty()) {
                    input.error =
                        Restring.getString(
                            this@TaskDetailsActivity,
                            R.string.please_add_text_to_proceed_text
                        )
                } else {
                    Utils.hideSoftKeyboard(
                        this@TaskDetailsActivity,
                        input
                    )
                    val bundle = Bundle()
                    bundle.putString(
                        "status", Restring.getString(
                            this@TaskDetailsActivity,
                            currentTask!!.nextNegativeStatus.passiveResourceId
                        )
                    )
                    appManager.logFirebaseEvent("task_failed_reason_submitted", bundle)
                    // The typed reason travels with a negative status change through the same path
                    // as other changes.
                    sendLocationAndChangeTaskStatus(false, text)
                    dialog.dismiss()
                }
            }
    }

    private fun sendLocationAndChangeTaskStatus(isPositive: Boolean, reason: String?) {
        val context: Context = this
        // Timestamp in milliseconds of the last stored location update, compared against the
        // current time below.
        val updatedLongTime = PathUploadReceiver.getLastLocationUpdated(context)
        isTaskStatusChanged = true
        // Location older than 5 seconds: upload paths first, otherwise change the status directly
        if (System.currentTimeMillis() - updatedLongTime > 5000) {
            showLoading(true)
            Prefs.with(context)
                .save("hit_in_progress", false)
            PathUploadReceiver.retrievePaths(
                context,
                isPositive,
                reason
            )
        } else {
            performChangeTaskStatus(isPositive, reason, false)
        }
    }

    /**
     * While loading, both action controls are hidden and a progress indicator with text is shown;
     * hiding it lets manageActionButtonsVisibility decide which buttons return.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            rlPositiveAction!!.visibility = View.GONE
            btnNegativeAction!!.visibility = View.GONE
            tvLoadingText!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE
        } else {
            manageActionButtonsVisibility()
            tvLoadingText!!.visibility = View.GONE
            progressBar!!.visibility = View.GONE
        }
    }

    private fun checkTaskForFailure(): Boolean {
        // True only when the negative move targets CANCELED or FAILED; any other negative status
        // is sent without a reason.
        val value = currentTask!!.nextNegativeStatus.value
        return value == Constants.TaskStatus.CANCELED.value || value == Constants.TaskStatus.FAILED.value
    }

    /**
     * If appManager has no fleet info yet, the cache stays null and the next call tries again.
     */
    fun getFleetInfo(): FleetInfo? {
        if (fleetInfo == null) {
            fleetInfo = appManager.fleetInfo
        }
        return fleetInfo
    }

    fun performChangeTaskStatus(
        isPositive: Boolean,
        reason: String?,
        errorInLocationUpdate: Boolean,
        otpListener: OtpListener? = null
    ) {
        // The direction picks which of the task's two candidate next statuses is compared with the
        // fleet's OTP status.
        val nextTaskStatus =
            if (isPositive) currentTask!!.nextPositiveStatus.value else currentTask!!.nextNegativeStatus.value
        // Check for otp
        if (nextTaskStatus == fleetInfo!!.verify_otp_before_job_status && getFleetInfo() != null &&
            getFleetInfo()!!.isCustomerOtpEnabled && currentTask!!
                .isOtpNotVerified && currentTask!!.isAdminTask
        ) {
            // runOnUiThread lets the dialog be shown even when this public method is called from
            // another thread.
            runOnUiThread {
                // The entered OTP is passed to checkOtp together with the original arguments, so
                // the change can resume after verification.
                otpDialog = OtpDialog(this@TaskDetailsActivity) { otp ->
                    checkOtp(otp, isPositive, reason, errorInLocationUpdate, otpListener)
                }
                otpDialog!!.show()
            }
        } else {
            changeTaskStatus(isPositive, reason, errorInLocationUpdate)
        }
    }

    fun checkOtp(
        otp: String?,
        isPositive: Boolean,
        reason: String?,
        errorInLocationUpdate: Boolean,
        otpListener: OtpListener? = null
    ) {
        val context: Context = this
        // The request carries the access token, the task's job_id and the OTP exactly as entered.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(context))
            .add("job_id", currentTask!!.job_id)
            .add("otp", otp)
            .build()

        val apiInterface = RestClient.getApiInterface(context)
        val call = apiInterface.verifyTaskOtp(params.map)
        // The two false arguments are passed to ResponseResolver's constructor.
        call.enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                // The task's OTP state is updated locally before the status change continues.
                currentTask!!.setOtpVerified(0)
                if (otpDialog != null) {
                    otpDialog!!.hide()
                }
                // Without a listener the status change continues here; with one, the caller
                // receives the task and decides what follows.
                if (otpListener == null) {
                    changeTaskStatus(isPositive, reason, errorInLocationUpdate)
                } else {
                    otpListener.onOtpSuccess(currentTask)
                }
            }

            override fun failure(error: APIError<*>) {
                // On failure the dialog stays open with its input cleared so the driver can try
                // another code.
                if (otpDialog != null) {
                    otpDialog!!.clearOtp()
                }
                otpListener?.onOtpFailure()
            }
        })
    }

    private fun startLocationFetcher() {
        // Without location permissions no fetcher is created or reconnected.
        if (!checkLocationPermissions()) {
            return
        }
        if (locationFetcher == null) {
            // This activity is both the context and the location change listener.
            locationFetcher = LocationFetcher(
                this,
                1000,
                2,
                this
            )
        } else {
            locationFetcher!!.connect()
        }
    }

    private fun checkSuccessfulRadius(): Boolean {
        val successFulRadius = currentTask!!.successFulRadius
        // A radius of zero or less disables the range check, and the method returns true.
        if (successFulRadius > 0) {
            val taskLatLng = currentTask!!.latLng
            val context: Context = this
            val currentLatLng = LocationUtils.getLastLatLng(context)
            val goodLastLatLng = LocationUtils.getLastGoodLatLng(context)
            val meters = MapUtils.distanceInMeters(taskLatLng, currentLatLng)
            val metersGoodLatLng = MapUtils.distanceInMeters(taskLatLng, goodLastLatLng)
            var isSuccessful: Boolean
            // Foreground mode trusts only the last location; other modes first accept the last
            // good location.
            if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
                isSuccessful = meters < successFulRadius
            } else {
                // Example: radius 100, good location 150 m away and last location 80 m away, so
                // the update service is restarted and the check still fails.
                if (metersGoodLatLng < successFulRadius) {
                    isSuccessful = true
                } else if (meters < successFulRadius) {
                    // Last location is in range but the last good one is not, so restart the location update service
                    AppManager.getInstance()
                        .restartLocationUpdateService(applicationContext)
                    isSuccessful = false
                } else {
                    isSuccessful = false
                }
            }
            if (!isSuccessful) {
                runOnUiThread {
                    // Builds the range message from the radius, with "m" in English or the
                    // localized meters word otherwise, and replaces the lowercased task_en text
                    // with the lowercased name from callTaskas.
                    val message = (Restring.getString(
                        this@TaskDetailsActivity,
                        R.string.you_should_be_in_range_of
                    ) + " "
                            + successFulRadius
                            + (if (appManager.isEnglishLanguage(this@TaskDetailsActivity)) "m" else " " + Restring.getString(
                        this@TaskDetailsActivity,
                        R.string.meters
                    )) + " "
                            + Restring.getString(
                        this@TaskDetailsActivity,
                        R.string.to_complete_this_task
                    ).replace(
                        getString(R.string.task_en).lowercase(Locale.ENGLISH),
                        appManager.callTaskas(this@TaskDetailsActivity)
                            .lowercase(Locale.ENGLISH)
                    ))
                    Utils.snackBar(
                        this@TaskDetailsActivity,
                        message,
                        0
                    )
                    // Clearing the flag and resetting the sliders lets the driver try again once
                    // in range.
                    isStatusChangeInProgress = false
                    resetSliders()
                    // In foreground mode the fetcher is started or reconnected so a fresh location
                    // can be checked on the next attempt.
                    if (AppManager.getInstance()
                            .getLocationMode(this@TaskDetailsActivity) === Constants.LocationMode.FOREGROUND_MODE
                    ) {
                        startLocationFetcher()
                    }
                }
                return false
            }
        }
        return true
    }
}
