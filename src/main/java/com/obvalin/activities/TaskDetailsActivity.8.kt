/*
 * Drives the task details screen's option menu and the navigation and network actions it starts.
 * It builds a popup whose items depend on access rights and the current task's state, exports the
 * task as a PDF for download, hands off to the earnings screen, switches between related tasks,
 * and asks the server for a masked call. Nearly every method force-unwraps currentTask, so it must
 * be set before any of them runs. parentTasksList, isTaskEditable and currentTask are shared state
 * that the related-task paths rewrite before calling render(), and appManager.currentTask is kept
 * in step on most of those paths.
 */
package com.obvalin.activities

import android.Manifest
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.services.DownloadService
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.File
import java.util.Arrays
import java.util.Locale

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * Holds at most one visible dialog, because showAlert dismisses the previous one before
     * building a new one.
     */
    private var alertdialog: AlertDialog? = null
    private var fleetInfo: FleetInfo? = null

    /**
     * The task shown on screen; openEarningsActivity can replace it with a null next task.
     */
    private var currentTask: Task? = null
    private var jobEarningsReport: JobEarningsReport? = null
    /**
     * Keeps the task that was on screen before openEarningsActivity replaced currentTask with the
     * next task.
     */
    private var lastTask: Task? = null
    /**
     * When false and the group has exactly two tasks, renderRelatedTask switches between them
     * locally; when true it always refetches, and the flag is also passed on to
     * RelatedTaskActivity.
     */
    private var reloadRelatedTask: Boolean = false
    /**
     * The group of related tasks, which renderRelatedTask force-unwraps; its entries are
     * overwritten in place with fresher copies.
     */
    private var parentTasksList: ArrayList<Task>? = null
    /**
     * Recomputed only when the fleet uses sequential tasks; otherwise it keeps its previous value.
     */
    private var isTaskEditable: Boolean = false

    /**
     * Anchors the popup to a hidden view at END gravity and changes item visibility and titles
     * after show(), on the menu that is already displayed.
     */
    private fun openTaskOptions() {
        val view = findViewById<View>(R.id.vHiddenView)
        val popupMenu = PopupMenu(this, view, Gravity.END, 0, R.style.appPopupMenu)
        popupMenu.menuInflater.inflate(R.menu.menu_task, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
        val menuRelatedTask = popupMenu.menu.findItem(R.id.menu_related_task)
        // The related-task entry appears for every related_job_type except SINGLE.
        menuRelatedTask.isVisible = currentTask!!.related_job_type != Constants.RelatedTaskType.SINGLE.value
        val menuExportTask = popupMenu.menu.findItem(R.id.menu_export_task)
        // Replaces the English word for "task" with the account's own term; the word is used as a
        // regex pattern.
        menuExportTask.title = Restring.getString(this, R.string.export_task).replace(getString(R.string.task_en).toRegex(), getAppManager().callTaskas(this))

        if (AccessControl.isUpdateTask(this)) {
            // Editing stays open unless the task was completed without failing or being canceled
            if (currentTask!!.taskStatus.value != Constants.TaskStatus.FAILED.value && currentTask!!.taskStatus.value != Constants.TaskStatus.CANCELED.value && currentTask!!.isCompleted) {
                popupMenu.menu.findItem(R.id.menu_edit_task).isVisible = false
            } else {
                popupMenu.menu.findItem(R.id.menu_edit_task).isVisible = true
                popupMenu.menu.findItem(R.id.menu_edit_task).title = Restring.getString(this, R.string.edit_task_menu).replace(getString(R.string.task_en).toRegex(), getAppManager().callTaskas(this))
            }
        } else {
            popupMenu.menu.findItem(R.id.menu_edit_task).isVisible = false
        }

        val menuChangeStatus = popupMenu.menu.findItem(R.id.menu_change_status)
        // Uses the same completed-successfully test as the Edit item, and also needs the
        // change-status permission.
        menuChangeStatus.isVisible = AccessControl.isChangeJobStatus(this) && !(currentTask!!.taskStatus.value != Constants.TaskStatus.FAILED.value && currentTask!!.taskStatus.value != Constants.TaskStatus.CANCELED.value && currentTask!!.isCompleted)

        val title: String
        // For related_job_type 3 in English, the title joins go_to_related, the custom task term
        // lowercased with the current language's locale, and s_word; every other case uses the
        // task's relatedTaskText resource.
        if (currentTask!!.related_job_type == 3 && getAppManager().isEnglishLanguage(this)) {
            title = Restring.getString(this, R.string.go_to_related) + " " + getAppManager().callTaskas(this)
                    .lowercase(Locale(getAppManager().getLanguage(this))) + Restring.getString(this, R.string.s_word)
        } else {
            title = Restring.getString(this, currentTask!!.relatedTaskText)
        }

        popupMenu.menu.findItem(R.id.menu_related_task).title = title
    }

    private fun apiExportJob() {
        // Returns without exporting if storage permission isn't granted yet; the request uses code
        // 10, and the export has to be started again afterwards.
        if (!appManager.askUserToGrantPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Restring.getString(this, R.string.please_grant_permission_to_storage), 10)) {
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.exportJobPdf(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    Utils.snackBar(this@TaskDetailsActivity, getString(R.string.file_downloading), Toast.LENGTH_LONG)
                    // The response data is the file location, passed to DownloadService with the
                    // relative documents path and the job id.
                    startService(DownloadService.getDownloadService(this@TaskDetailsActivity, commonResponse.data, getDirectoryPath(), currentTask!!.job_id))
                } catch (e: Exception) {
                    // Fall back to opening the file URL directly
                    Utils.redirectUserToUrl(this@TaskDetailsActivity, commonResponse.data)
                    e.printStackTrace()
                }

            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    private fun getDirectoryPath(): String {
        // Builds a relative path that starts with a separator, of the form "/<app name>/<documents
        // directory>".
        return File.separator + getString(R.string.app_name) + File.separator + Constants.FileType.DOCUMENTS.directory
    }

    /**
     * Bundles the current task's earnings, rating and admin flags, then moves on to nextTask
     * before starting the earnings screen with request code 535.
     */
    private fun openEarningsActivity(changeRating: Boolean, nextTask: Task?) {
        stopPlayer()
        val bundle = Bundle()
        bundle.putString("show_details", "earning")
        bundle.putBoolean("change_rating", changeRating)
        bundle.putParcelable(FleetInfo::class.java.name, getFleetInfo())
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("job_id", currentTask!!.job_id)
        bundle.putBoolean("is_rating_and_comment_enable", currentTask!!.isRatingAndCommentEnable)

        // customer_rating is force-unwrapped, so a task without a rating throws here.
        bundle.putFloat("customer_rating", currentTask!!.customer_rating!!)
        bundle.putBoolean("is_next_task_available", nextTask != null)
        bundle.putBoolean("is_admin_task", currentTask!!.isAdminTask)
        // Saved before currentTask is replaced, because the bundle above describes the old task
        // while currentTask now points at the next one.
        lastTask = currentTask
        currentTask = nextTask
        getAppManager().currentTask = currentTask
        Transition.transitForResult(this, TaskEarningDetailsActivity::class.java, 535, bundle)

    }

    /**
     * For sequential work, a task is editable only if it is the first incomplete task of its own
     * kind in list order, with deliveries and non-deliveries counted separately. Example: in
     * [pickup A done, pickup B open, delivery C open], B and C are editable and A is not. Routed
     * tasks and a null or empty list are always editable.
     */
    fun isTaskEditable(currentJob: Task?, jobList: ArrayList<Task>?): Boolean {
        if (currentJob!!.isRoutedTask || jobList == null || jobList.isEmpty()) {
            return true
        } else if (currentJob.taskType == Constants.TaskType.DELIVERY) {
            for (task in jobList) {
                if (task.taskType == Constants.TaskType.DELIVERY && !task.isCompleted) {
                    return task.job_id.equals(currentJob.job_id, ignoreCase = true)
                }
            }
        } else {
            for (task in jobList) {
                if (task.taskType != Constants.TaskType.DELIVERY && !task.isCompleted) {
                    return task.job_id.equals(currentJob.job_id, ignoreCase = true)
                }
            }
        }
        // Reached when no incomplete task of the same kind exists in the list.
        return false
    }

    private fun renderRelatedTask() {

        // With more than two related jobs, the fresh currentTask is written back into the list and
        // selection moves to RelatedTaskActivity, request code 531.
        if (currentTask!!.related_job_count > 2) {
            for (task in parentTasksList!!) {
                if (task.job_id.equals(currentTask!!.job_id, ignoreCase = true)) {
                    // Replaces the first match only, at the index found by indexOf; set does not
                    // change the list's size, so the loop stays valid until the break.
                    parentTasksList!![parentTasksList!!.indexOf(task)] = currentTask!!
                    break
                }
            }
            val bundle = Bundle()
            bundle.putBoolean("reload_related_task", reloadRelatedTask)
            bundle.putString("job_id", currentTask!!.job_id)
            appManager.currentTask = currentTask
            Transition.transitForResult(this, RelatedTaskActivity::class.java, 531, bundle)
        } else {
            // With an exact pair and no reload asked for, the other task is shown from the local
            // list without a network call; every other case fetches from the server.
            if (!reloadRelatedTask && parentTasksList!!.size == 2) {
                // Switch to the other task of the pair
                for (task in parentTasksList!!) {
                    if (!task.job_id.equals(currentTask!!.job_id, ignoreCase = true)) {
                        if (getFleetInfo()!!.isSequentialTask) {
                            isTaskEditable = isTaskEditable(task, parentTasksList)
                        }
                        currentTask = task
                        appManager.currentTask = currentTask
                        render()
                        break
                    }
                }
            } else {
                getRelatedTask()
            }
        }


        // After 300 ms it expands the bottom sheet, whichever branch ran, including the one that
        // starts another activity; the ticks do nothing.
        object : CountDownTimer(300, 100) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }.start()
    }

    /**
     * Asks the server for the tasks related to the current one and makes the first returned task
     * with a different job id the current task. If every returned task has the current id, nothing
     * changes.
     */
    private fun getRelatedTask() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", if (currentTask == null) null else currentTask!!.pickupDeliveryRelationship)
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getRelatedTask(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    val task = commonResponse.toResponseModel(Array<Task>::class.java)
                    // The loop breaks after the first task that differs, so any later tasks in the
                    // response are ignored.
                    for (mTask in ArrayList(Arrays.asList(*task))) {
                        if (currentTask!!.job_id != mTask.job_id) {
                            if (parentTasksList != null && !parentTasksList!!.isEmpty()) {
                                for (i in parentTasksList!!.indices) {
                                    if (parentTasksList!![i].job_id.equals(mTask.job_id, ignoreCase = true)) {
                                        // Overwrites every list entry whose id matches, ignoring
                                        // case, so the list holds the server's copy before
                                        // render().
                                        parentTasksList!![i] = mTask
                                    }
                                }
                            }
                            if (getFleetInfo()!!.isSequentialTask) {
                                isTaskEditable = isTaskEditable(mTask, parentTasksList)
                            }
                            currentTask = mTask

                            render()
                            break
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception while parsing or rendering is reported in a short snackbar
                    // anchored to the content view.
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_parse_response), this@TaskDetailsActivity.window.decorView.findViewById(android.R.id.content), Toast.LENGTH_SHORT)
                }

            }

            override fun failure(error: APIError<*>) {


            }
        })
    }

    private fun callMe() {
        // The message appears at once, before the request is sent; the request's success and
        // failure callbacks are empty.
        showAlert(Restring.getString(this, R.string.mask_call_message))
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.makeMaskCall(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {

            }

            override fun failure(error: APIError<*>) {


            }
        })
    }

    private fun showAlert(message: String) {
        // Dismissing first keeps two alerts from stacking when this is called again.
        if (alertdialog != null)
            alertdialog!!.dismiss()
        alertdialog = AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(object : AlertDialog.Listener {

                })
                .build()
        alertdialog!!.show()
    }

    companion object
}
