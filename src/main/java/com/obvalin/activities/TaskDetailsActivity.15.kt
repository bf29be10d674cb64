/*
 * Runs the status flow of the task-details screen. updateTask records a state-change history entry
 * and saves the task, then picks the next unfinished task from parentTasksList. That task is
 * started directly or passed to checkNextOption, which opens the earnings screen, an invoice or
 * the next job, or else exits or re-renders. The reload, delete and status flags gathered in
 * fields are packed by performBackAction into the result Intent, unless a status change, upload or
 * open signature view blocks leaving. onResume registers and onPause unregisters the
 * download-complete receiver that hands finished files to openDocument.
 */
package com.obvalin.activities

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.NestedScrollView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.ArrayList
import java.util.Date
import java.util.stream.Collectors
import org.json.JSONObject

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    private lateinit var fabCurrentLocation: FloatingActionButton
    /**
     * Reset to false by openNextJob so the map location is placed again for the newly shown task.
     */
    private var isSetTaskLocation: Boolean = false
    private var googleMap: GoogleMap? = null
    private var vScrollTaskDetails: NestedScrollView? = null
    private var vSignatureView: View? = null
    private var fleetInfo: FleetInfo? = null
    private var reloadTasksList = false    // used to identify whether reload task flag set in intent or not.
    private var reloadRelatedTask = false    // used to identify whether reload related rides flag set in intent or not.
    private var taskDeleted = false    // used to identify whether delete current flag set in intent or not.
    /**
     * When true, updateTask skips the search for a next task, so completing a task never moves on
     * to a sibling.
     */
    private var isFilterAvailable: Boolean = false
    /**
     * Returned to the caller under the result key "is_task_status_changed".
     */
    private var isTaskStatusChanged: Boolean = false
    /**
     * While true, isRestrictBackScreen refuses to leave the screen and shows a please-wait
     * snackbar.
     */
    var isStatusChangeInProgress: Boolean = false
    @JvmField
    var currentTask: Task? = null  // task in details page
    @JvmField
    var parentTasksList: ArrayList<Task>? = null
    @JvmField
    var otpDialog: OtpDialog? = null
    @JvmField
    var jobEarningsReport: JobEarningsReport? = null
    /**
     * Returned to the caller under the result key "should_api_hit".
     */
    @JvmField
    var shouldAPiHit: Boolean = false

    /**
     * <p>This function checks whether next task available or not if available then change current task status to next status</p>
     *
     * @param intendedStatus status to set on the current task
     * @param isPositive     result of dialogue
     */
    internal fun updateTask(intendedStatus: Int, isPositive: Boolean) {
        dismissSnackbar()
        var mNextTask: Task? = null
        // The status is stored as a string, so intended status 2 becomes "2". It is set before the
        // history entry below is built.
        currentTask!!.job_status = "" + intendedStatus
        val mTaskHistory = TaskHistory()
        mTaskHistory.type = "state_changed"
        mTaskHistory.description = "${Restring.getString(this, currentTask!!.getTaskStatusDescription())} ${Restring.getString(this, R.string.at_text)}"
        // The date is formatted with a literal 'Z' in the pattern, then passed through
        // convertToUTC before being stored on the history entry.
        val datetime = DateUtils.getInstance().getFormattedDate(Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        mTaskHistory.creation_datetime = DateUtils.getInstance().convertToUTC(datetime)
        getAppManager().updateTaskStatus(LocationUtils.getLastLatLng(this))    // update task processing status
        currentTask!!.task_history.add(mTaskHistory)
        // update current task
        updateCurrentTask()
        getAppManager().currentTask = currentTask
        // The search runs only on unfinished siblings. A routed task takes the first unfinished
        // routed task with the same route_id, compared case-insensitively. Any other task takes
        // the first unfinished task with a different job_id. For example, with A done and B and C
        // pending, completing a non-routed A yields B.
        if (!isFilterAvailable && currentTask!!.isCompleted && parentTasksList != null && !parentTasksList!!.isEmpty()) {
            val onGoingTask = parentTasksList!!.stream().filter { p -> !p.isCompleted }.collect(Collectors.toList())
            loop@ for (task in onGoingTask) {
                if (currentTask!!.isRoutedTask) {
                    if (currentTask!!.route_id.equals(task.route_id, true) && task.isRoutedTask) {
                        mNextTask = task
                        break@loop
                    }
                } else if (task.job_id != currentTask!!.job_id) {
                    mNextTask = task
                    break@loop
                }
            }
        }
        // A negative result makes the caller receive "update_all_data" as true when the screen
        // closes.
        if (!isPositive) {
            taskDeleted = true
        }
        // A pickup with a linked delivery, or a delivery with a linked pickup, affects the other
        // leg, so the caller must reload its list.
        if (currentTask!!.taskType == Constants.TaskType.PICK_UP && currentTask!!.hasDelivery()) {
            reloadTasksList = true
        } else if (currentTask!!.taskType == Constants.TaskType.DELIVERY && currentTask!!.hasPickup()) {
            reloadTasksList = true
        }
        if (isPositive) {
            // If there is any more task to be performed then perform that otherwise exit
            if (mNextTask != null) {
                // start the next on-demand task directly when no OTP check and no pre-start step is required
                if (fleetInfo!!.verify_otp_before_job_status != Constants.TaskStatus.STARTED.value && !mNextTask.isTaxiTask &&
                        getFleetInfo()!!.isOnDemand &&
                        mNextTask.isNextStatusIsStart && !isBeforeStartEnable(mNextTask)) {
                    changeTaskStatus(mNextTask)
                } else {
                    checkNextOption(mNextTask)

                }
                // The app-wide current task points at the next task in both branches, even when an
                // earnings or invoice screen is shown first.
                getAppManager().currentTask = mNextTask
            } else {
                checkNextOption(null)
            }
        } else {
            performBackAction(true)
        }
    }

    /**
     * First if user is moving pickup from delivery than user should completed pickup task first.
     */
    private fun isPickupAvailable(): Boolean {
        // Only a non-routed delivery is checked. The first incomplete pickup in the list triggers
        // the dialog on the UI thread, and the true result tells the caller to stop.
        if (!currentTask!!.isRoutedTask && parentTasksList != null && !parentTasksList!!.isEmpty() && currentTask!!.taskType == Constants.TaskType.DELIVERY) {
            for (task in parentTasksList!!) {
                if (task.taskType == Constants.TaskType.PICK_UP && !task.isCompleted) {
                    runOnUiThread {
                        askUserToGoToPickup(task)
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * The checks are in priority order: earnings screen, then invoice, then next job, then leaving
     * if completed, else re-rendering the same task.
     */
    internal fun checkNextOption(nextTask: Task?) {
        if (isOpenEarningScreen()) {
            openEarningsActivity(true, nextTask)
        } else if (isInvoiceAvailable()) {
            showInvoice(false, nextTask)
        } else if (nextTask != null) {
            openNextJob(nextTask)
        } else if (currentTask!!.isCompleted) {
            performBackAction(true)
        } else {
            render()
        }
    }

    /**
     * Whether an invoice can be shown for the current task.
     */
    private fun isInvoiceAvailable(): Boolean {
        // Requires a successful task, an invoice for it and a network connection.
        return currentTask!!.isSuccessful && currentTask!!.hasInvoice(this) && NetworkUtils.isDeviceOnline(this)
    }

    /**
     * This method is used to open earning screen or not.
     */
    private fun isOpenEarningScreen(): Boolean {
        // When the earnings report has formula fields, the report's total_fields replaces the
        // driver total, but only if the task already has one. Without formula fields, the screen
        // opens only for an admin task with rating and comment enabled while online.
        if (currentTask!!.isSuccessful) {
            if (jobEarningsReport != null && (jobEarningsReport!!.hasFormulaFields() || jobEarningsReport!!.hasCustomerFormulaFields())) {
                if (currentTask!!.getDriverJobTotal() != null) {
                    currentTask!!.setDriver_job_total(jobEarningsReport!!.total_fields)
                }
                return true
            }
            return currentTask!!.isRatingAndCommentEnable && currentTask!!.isAdminTask && NetworkUtils.isDeviceOnline(this)
        }
        return false
    }

    /**
     * Shows the given task on this screen.
     */
    private fun openNextJob(nextTask: Task?) {
        // Scrolls to the top before swapping tasks, so the new task is shown from its beginning.
        vScrollTaskDetails!!.scrollTo(0, 0)
        currentTask = nextTask
        isSetTaskLocation = false
        if (googleMap != null && fabCurrentLocation.visibility == View.VISIBLE && NetworkUtils.isDeviceOnline(this)) {
            setTaskLocation()
        }
        render()
    }

    /**
     * Get pickup task using task id
     */
    private fun getPickupTask(pickupJobId: String?): Task? {
        // Reads the cached RealmTask by taskId and parses its stored JSON string into a Task with
        // Gson. Returns null when there is no Realm instance, no match or a parse error.
        val realmInstance = RealmOperations.getRealmInstance(this)
        if (realmInstance != null) {
            val results = realmInstance.where(RealmTask::class.java).equalTo("taskId", pickupJobId).findAll()
            if (results != null) {
                try {
                    if (results.size > 0) {
                        val task = results[0] as RealmTask
                        // Wrapping the string in JSONObject means malformed JSON throws here and
                        // is caught below, instead of reaching Gson.
                        val jsonObject = JSONObject(task.task)
                        return Gson().fromJson<Task>(jsonObject.toString(), object : TypeToken<Task>() {}.type)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * This method ask user to perform other task
     *
     * @param pickupTask ask user to perform pickup or delivery task
     */
    private fun askUserToGoToPickup(pickupTask: Task?) {
        val message: String = Restring.getString(this, R.string.pickup_not_completed) + " " + Restring.getString(this, R.string.first_text)
        // The positive button switches the screen to the pickup task. Cancel hides the loader and
        // resets the sliders so the user can slide again.
        OptionsDialog.Builder(this).message(message).positiveButton(R.string.go_to_pickup_text).negativeButton(R.string.cancel_text).listener(object : OptionsDialog.Listener {
            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                currentTask = pickupTask
                render()
            }

            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                showLoading(false)
                resetSliders()
            }
        }).build().show()
    }

    private fun isRestrictBackScreen(): Boolean {
        if (currentTask != null) {
            // The order matters. A running status change blocks first, then any pending upload or
            // progress error, and finally an open signature view, which is hidden and uses up this
            // back press.
            return when {
                isStatusChangeInProgress -> {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text))
                    true
                }
                // These checks short-circuit, so only the first blocking condition is evaluated.
                showHitsProgressError() || isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading() || isCustomFieldImageUploading() -> {
                    true
                }
                else -> {
                    if (vSignatureView == null || vSignatureView!!.visibility != View.VISIBLE) {
                        false
                    } else {
                        hideSignatureView()
                        true
                    }
                }
            }
        }
        return false
    }

    /**
     * This method performs back action
     *
     * @param isShowTransition end with transition or not
     */
    fun performBackAction(isShowTransition: Boolean, message: String = "", isJobStatusChanged: Boolean = false) {
        try {
            // The task is saved before the restriction check, so it is persisted even when leaving
            // is refused.
            RealmOperations.updateTaskIfExist(this, currentTask)
            dismissSnackbar()
            if (isRestrictBackScreen()) {
                return
            }
            Utils.hideSoftKeyboard(this)
            val bundle = Bundle()
            // The caller reads these flags to decide what to reload. "job_status_changed" is added
            // only when the caller asks for it.
            bundle.putBoolean("reload_tasks_list", reloadTasksList)
            bundle.putBoolean("update_all_data", taskDeleted)
            bundle.putBoolean("is_task_status_changed", isTaskStatusChanged)
            bundle.putString("delete_message", message)
            bundle.putBoolean("should_api_hit", shouldAPiHit)
            if (isJobStatusChanged)
                bundle.putString("job_status_changed", message)
            val output = Intent()
            output.putExtras(bundle)
            setResult(RESULT_OK, output)
            // In active-task mode, a finished or missing task leaves through Transition.exit.
            // Otherwise the screen finishes with or without the shared-element transition.
            if (getFleetInfo() != null && getFleetInfo()!!.isActiveTask && (currentTask == null || currentTask!!.isCompleted)) {
                Transition.exit(this)
            } else if (isShowTransition) {
                supportFinishAfterTransition()
            } else {
                finish()
            }
        } catch (e: Exception) {
            // Any failure still closes the screen, so the user is never stuck on it.
            supportFinishAfterTransition()
            e.printStackTrace()
        }
    }

    override fun onTaskDeleted(message: String) {
        taskDeleted = true
        performBackAction(true, message)
    }

    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        // tasks list has been updated due to status change so reload the task list
        reloadTasksList = true
        if (backpack == null) {
            return
        }
        val appNotification = backpack.getParcelable<AppNotification>(AppNotification::class.java.name)
        // The notification's numeric job_id is compared with the current task's string id
        // converted by Utils.toInt.
        if (appNotification != null && appNotification.job_id == Utils.toInt(currentTask!!.job_id)) {
            // Open checklist or table-item screens over this one are closed first.
            if (getAppManager().getActivity() is TableItemsActivity) {
                (getAppManager().getActivity() as TableItemsActivity).performBackAction()
            } else if (getAppManager().getActivity() is CheckListActivity) {
                (getAppManager().getActivity() as CheckListActivity).performBackAction()
            }
            // The current task has been deleted
            if (appNotification.flag == 4) {
                taskDeleted = true
                Utils.snackBar(this, Restring.getString(this, R.string.this_job_has_been_deleted), 0)
                // Waits 3 seconds so the deleted-job snackbar stays readable, ignoring the ticks,
                // then dismisses the notification dialog and leaves.
                object : CountDownTimer(3000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        getAppManager().dismissNotificationDialog()
                        performBackAction(true)
                    }
                }.start()
                return
            }
            // otherwise refresh the task from the server
            getTaskFromServer(currentTask!!.job_id)
        } else {
            // A notification for another job only marks related tasks for reload.
            reloadRelatedTask = true
        }

    }

    override fun onPause() {
        super.onPause()
        // Stops audio playback and unregisters the receiver registered in onResume. A failure to
        // unregister is caught and only logged.
        stopPlayer()
            try {
                unregisterReceiver(mFileDownloadReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        // Cancels an open OTP dialog so it does not stay active while the screen is paused.
        if (otpDialog != null)
            otpDialog!!.onDialogCancel()

    }

    override fun onResume() {
        super.onResume()
        // Re-checks the background location permission and re-applies the stored fleet status each
        // time the screen returns.
        AppManager.getInstance().checkBackgroundLocationGranted(this)
        AppManager.getInstance().setFleetStatus(this, AppManager.getInstance().getFleetStatus(this))
        // Location updates start only when the device is online.
        if (NetworkUtils.isDeviceOnline(this)) {
            startLocationFetcher()
        }
        try {
            registerReceiver(mFileDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reacts only to download-complete broadcasts. It looks the download up by id and passes the
     * local file path to openDocument on success, or reports failure otherwise.
     */
    private val mFileDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                    // The default of -1 is used when the broadcast carries no download id.
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val cursor = manager.query(query)
                    if (cursor != null) {
                        // An empty cursor calls neither completion callback.
                        if (cursor.moveToFirst()) {
                            if (cursor.count > 0) {
                                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                    // COLUMN_LOCAL_URI holds a URI string, so it is parsed and
                                    // only its path is passed on.
                                    val uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                                    openDocument!!.onDownloadComplete(uri.path)
                                } else {
                                    openDocument!!.onDownloadFailed()
                                }
                            }
                        }
                    } else {
                        openDocument!!.onDownloadFailed()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
