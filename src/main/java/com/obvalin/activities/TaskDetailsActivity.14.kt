/*
 * Handles status changes and loading for the task shown on this screen. changeTaskStatus uses
 * isStatusChangeInProgress to block a second request while one is running. It then runs a chain of
 * checks: a failed location update, pending pickups, a barcode scan, the success radius and
 * offline caching. After those it posts the new status and any custom field values to the server.
 * When caching applies, isCachingRequired writes the status to Realm and queues it as a pending
 * action instead. getTaskById and getTaskFromServer fill currentTask and call render, and
 * updateCurrentTask copies currentTask back into parentTasksList.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import io.realm.RealmResults
import org.json.JSONArray
import org.json.JSONObject

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    val TAG = this::class.java.simpleName

    //widgets
    private var rlPositiveAction: RelativeLayout? = null  // Slider

    // variables
    var isAnyTaskInProgress: Boolean = false

    /**
     * Tasks listed alongside this one; isCachingRequired dereferences it with !! when the intended
     * status is ACCEPTED or DECLINED, and updateCurrentTask writes into it.
     */
    var parentTasksList: ArrayList<Task>? = null
    private var layoutSlider: View? = null

    /**
     * Task being displayed; nearly every method here dereferences it with !!, so it must be set
     * before a status change or field build runs.
     */
    var currentTask: Task? = null
    /**
     * Guard against overlapping status changes; set on entry to changeTaskStatus and cleared in
     * both network callbacks and on the dialog, barcode and caching exits.
     */
    var isStatusChangeInProgress: Boolean = false
    private var fleetInfo: FleetInfo? = null
    /**
     * Set to true when the intended status is ACCEPTED and when getTaskById loads a task from the
     * server.
     */
    var taskDeleted = false
    /**
     * Holds the reason given when the change pauses for a barcode scan started with request code
     * 555.
     */
    private var barcodeReason: String? = null


    /**
     * A true isFallFrom_updateLocation means the location update failed, so the user gets a
     * choice: Proceed calls this method again with the flag false, and Retry calls
     * sendLocationAndChangeTaskStatus.
     */
    private fun changeTaskStatus(isPositive: Boolean, reason: String, isFallFrom_updateLocation: Boolean) {
        if (isStatusChangeInProgress) {
            return
        }

        isStatusChangeInProgress = true

        // The guard is cleared before the dialog opens because both dialog buttons call back into
        // status-changing code, which would otherwise return at the guard.
        if (isFallFrom_updateLocation) {
            isStatusChangeInProgress = false
            val context = this@TaskDetailsActivity
            val message = Restring.getString(context, R.string.task_without_location).replace(getString(R.string.task_en), appManager.callTaskas(context), false)
            OptionsDialog.Builder(this).message(message).positiveButton(Restring.getString(context, R.string.proceed)).negativeButton(Restring.getString(context, R.string.retry_text)).listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(dialogId: Int, bundle: Bundle) {
                    changeTaskStatus(isPositive, reason, false)
                }

                override fun performNegativeAction(dialogId: Int, bundle: Bundle) {
                    sendLocationAndChangeTaskStatus(isPositive, reason)
                }
            }).build().show()
            // Records the failed location call as an api_failure analytics event.
            val logParam = Bundle()
            logParam.putString("api", "update_fleet_location")
            appManager.logFirebaseEvent("api_failure", logParam)
            return
        }

        // The slider direction picks the target, e.g. a positive swipe on a task whose
        // nextPositiveStatus is STARTED sends STARTED.
        val intendedStatus: Int = if (isPositive) {
            currentTask!!.nextPositiveStatus.value
        } else {
            currentTask!!.nextNegativeStatus.value
        }

        // Every target except ACCEPTED first consults isPickupAvailable; a true result ends the
        // change here.
        if (intendedStatus != TaskStatus.ACCEPTED.value)
            if (isPickupAvailable()) {
                isStatusChangeInProgress = false
                return
            }

        // -1 means there is no next status, so the sliders are hidden; the method does not return
        // here.
        if (intendedStatus == -1) {
            showLoading(false)
            resetSliders()
            isStatusChangeInProgress = false
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider)
        }

        if (intendedStatus == TaskStatus.ACCEPTED.value) {
            taskDeleted = true
        }

        if (showHitsProgressError()) {
            return
        }

        // for barcode verification
        if (!Utils.isEmpty(currentTask!!.barcode) && !currentTask!!.isBarcodeVerified && isPositive && currentTask!!.nextPositiveStatus.value == TaskStatus.SUCCESSFUL.value && getFleetInfo()!!.automatic_barcode && currentTask!!.fields.verify_barcode_at_delivery) {
            barcodeReason = reason
            isStatusChangeInProgress = false
            IntentIntegrator(this).setRequestCode(555).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity::class.java).initiateScan()
            return
        }

        // SUCCESSFUL only goes ahead when checkSuccessfulRadius passes.
        if (intendedStatus == TaskStatus.SUCCESSFUL.value && !checkSuccessfulRadius()) return

        // For admin tasks a locally handled change ends here. For other tasks, execution continues
        // to the network request below.
        if (isCachingRequired(intendedStatus, isPositive, reason)) {
            if (currentTask!!.isAdminTask) {
                // Goes straight to performChangeTaskStatus only for on-demand fleets whose OTP
                // step is not tied to STARTED, with no other task in progress and a next status of
                // start.
                if (getFleetInfo() != null && getFleetInfo()!!.isOnDemand && fleetInfo!!.verify_otp_before_job_status != TaskStatus.STARTED.value && !isAnyTaskInProgress && currentTask!!.isNextStatusIsStart) {
                    performChangeTaskStatus(true, "", false)
                } else {
                    isStatusChangeInProgress = false
                }
                return
            }
        }

        // Sends the current coordinates from LocationUtils; custom_fields is null when
        // getUpdatableCustomFields finds nothing to send.
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_status", intendedStatus).add("job_id", currentTask!!.job_id).add("reason", reason).add("custom_fields", getUpdatableCustomFields(intendedStatus)).add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity)).add("version", "v2").add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity)).build()

        // Both callbacks clear the guard. Success applies the status locally through updateTask,
        // and failure only resets the sliders, so currentTask stays unchanged.
        RestClient.getApiInterface(this).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity) {
            override fun success(commonResponse: CommonResponse) {
                isStatusChangeInProgress = false
                updateTask(intendedStatus, isPositive)
            }

            override fun failure(error: APIError<*>) {
                isStatusChangeInProgress = false
                resetSliders()
            }
        })
    }

    /**
     * Returns true when the change was handled without a direct request. That happens when a
     * pickup prompt is shown, when the status is stored offline, or when pending actions are
     * synced first. It returns false when caching is disabled.
     */
    private fun isCachingRequired(intendedStatus: Int, isPositive: Boolean, reason: String): Boolean {

        if (appManager.isCachingEnable(this@TaskDetailsActivity)) {
            if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {

                isStatusChangeInProgress = false

                // A delivery cannot start while its linked pickup is incomplete; the screen
                // re-renders and the user is directed to the pickup.
                if (currentTask!!.hasPickup() && intendedStatus == TaskStatus.STARTED.value) {
                    val pickupTask = getPickupTask(currentTask!!.pickupJobId)
                    if ((pickupTask != null) && !pickupTask.isCompleted) {
                        render()
                        askUserToGoToPickup(pickupTask)
                        return true
                    }
                }
                // check for routed task
                if (intendedStatus == TaskStatus.ACCEPTED.value || intendedStatus == TaskStatus.DECLINED.value) {
                    for (task1 in parentTasksList!!) {
                        if (currentTask!!.isRoutedTask) {
                            if (task1.isRoutedTask && task1.route_id.equals(currentTask!!.route_id, true)) {
                                task1.job_status = "" + intendedStatus
                                RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, task1)
                            }
                        } else {
                            task1.job_status = "" + intendedStatus
                            RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, task1)
                        }
                    }
                }

                // The status is stored as a string on the task. The pending action keeps the job
                // id, status and reason so it can be sent later.
                currentTask!!.job_status = intendedStatus.toString() + ""
                RealmOperations.updateRealmDatabase(this@TaskDetailsActivity, currentTask!!)
                RealmOperations.insertPendingAction(this@TaskDetailsActivity, currentTask!!.job_id, intendedStatus, reason)

                updateTask(intendedStatus, isPositive)

                return true
            } else {
                // Caching is on but not required for this task, so existing pending actions are
                // synced and this request stops.
                if (RealmOperations.isPending(this@TaskDetailsActivity)) {
                    isStatusChangeInProgress = false
                    RealmOperations.syncPendingTask(this@TaskDetailsActivity, isPositive, reason)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds the custom_fields payload only for SUCCESSFUL or STARTED; any other status, or no
     * field needing an update, returns null rather than an empty array.
     */
    private fun getUpdatableCustomFields(newJobStatus: Int): JSONArray? {
        Log.e(TAG, "getUpdatableCustomFields")

        val customFieldArray = JSONArray()
        if (newJobStatus == TaskStatus.SUCCESSFUL.value || newJobStatus == TaskStatus.STARTED.value) {
            if (currentTask!!.hasCustomFields()) {
                for (customField in currentTask!!.fields.custom_field) {
                    if (customField.needsUpdate()) {
                        // before-start fields are sent when the task starts, the others on success
                        val isUpdatable = if (newJobStatus == TaskStatus.SUCCESSFUL.value) {
                            !customField.isBeforeStart
                        } else {
                            customField.isBeforeStart && newJobStatus == TaskStatus.STARTED.value
                        }

                        if (isUpdatable) {
                            Utils.assign(customField.parentLabel, customField.label)
                            // The chosen value is written back to fleet_data below, so later
                            // renders and conditional lookups see what was sent.
                            val valueToUpdate = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))

                            val fieldItem = JSONObject()
                            customField.getParamsAccordingToLevel(fieldItem, valueToUpdate)

                            customField.fleet_data = valueToUpdate
                            // Clearing the flag keeps a field from being sent again on a later
                            // status change, e.g. once at STARTED and again at SUCCESSFUL.
                            customField.setNeedsUpdate(false)
                            customFieldArray.put(fieldItem)
                        }
                    }

                    // Conditional fields are walked even when they need no update, because their
                    // selected branch may hold children that do.
                    if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                        addFieldsToArray(newJobStatus, customFieldArray, customField)
                    }
                }
            }
        }

        return if (customFieldArray.length() == 0) null else customFieldArray
    }

    /**
     * Looks up the child branch whose value matches the parent's fleet_data, ignoring case, and
     * adds that branch's fields under the same before-start rule. It calls itself on nested
     * conditional fields, so any depth is covered. Only getUpdatableCustomFields and this method
     * call it, so newJobStatus here is always SUCCESSFUL or STARTED.
     */
    private fun addFieldsToArray(newJobStatus: Int, customFieldArray: JSONArray, customField: CustomField) {
        if (Utils.hasData(customField.fleet_data)) {
            var j = 0
            val size = customField.getChildItemList().size
            while (j <size) {
                val childItem = customField.childItemList[j]
                // Every branch with a matching value is processed, not just the first one.
                if ((childItem.value.equals(customField.fleet_data, ignoreCase = true))) {
                    for (accordingToChild in childItem.items) {
                        if (accordingToChild.needsUpdate()) {
                            // before-start fields are sent when the task starts, the others on success
                            val isUpdatable = if (newJobStatus == TaskStatus.SUCCESSFUL.value) {
                                !accordingToChild.isBeforeStart
                            } else {
                                accordingToChild.isBeforeStart
                            }

                            if (isUpdatable) {
                                Utils.assign(accordingToChild.parentLabel, accordingToChild.label)
                                val dataToUpdate =
                                        Utils.assign(accordingToChild.updatedValue, Utils.assign(accordingToChild.fleet_data, accordingToChild.data))

                                val fieldItem = JSONObject()
                                accordingToChild.getParamsAccordingToLevel(fieldItem, dataToUpdate)

                                accordingToChild.fleet_data = dataToUpdate
                                accordingToChild.setNeedsUpdate(false)
                                customFieldArray.put(fieldItem)
                            }
                        }

                        if (accordingToChild.data_type == "Conditional-Dropdown" || accordingToChild.data_type == "Conditional-Checkbox") {
                            addFieldsToArray(newJobStatus, customFieldArray, accordingToChild)
                        }
                    }

                }

                j++;

            }
        }
    }

    /**
     * When caching is required the task is read from Realm by taskId, taking the first match and
     * parsing its stored JSON into a Task with Gson. Any parse error is swallowed, and no match
     * shows a not-connected snackbar. Otherwise the task is fetched from the server.
     */
    fun getTaskById(jobId: String) {
        Log.e(TAG, "getTaskById: " + jobId)
        if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
            var taskArray: RealmResults<*>? = null
            val realm1 = RealmOperations.getRealmInstance(this)
            if (realm1 != null) {
                val query1 = realm1.where(RealmTask::class.java)
                if (query1 != null) {
                    taskArray = query1.equalTo("taskId", jobId)?.findAll()
                }
            }
            if (taskArray != null && taskArray.size > 0) {
                try {
                    val completedJsonObject = JSONObject((taskArray[0] as RealmTask?)!!.task)
                    Log.i("realm task", "==" + (taskArray[0] as RealmTask?)!!.task)
                    currentTask = Gson().fromJson<Any>(completedJsonObject.toString(), object : TypeToken<Task>() {}.type) as Task
                    render()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.not_connected_to_internet_text), 0)
            }
        } else {
            val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_id", jobId).build()
            // render runs even when the response holds no task, leaving currentTask unchanged;
            // failures are ignored.
            RestClient.getApiInterface(this).viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    val `object` = commonResponse.toResponseModel(Array<Task>::class.java)
                    if (`object` != null && `object`.isNotEmpty()) {
                        currentTask = `object`[0]
                        RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                        taskDeleted = true
                    }
                    render()
                }

                override fun failure(error: APIError<*>) {

                }

            })

        }
    }

    /**
     * Always fetches from the server. When the fleet has an active task and this task is already
     * completed, the screen closes through performBackAction(false) without rendering. An empty
     * response does nothing.
     */
    private fun getTaskFromServer(jobId: String) {
        Log.e(TAG, "getTaskFromServer: " + jobId)

        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_id", jobId).build()
        RestClient.getApiInterface(this).viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val tasksList = commonResponse.toResponseModel(Array<Task>::class.java)
                if (tasksList.isNotEmpty()) {
                    currentTask = tasksList[0]
                    RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                    if (appManager.fleetInfo != null && appManager.fleetInfo.isActiveTask) {
                        if (currentTask!!.isCompleted) {
                            performBackAction(false)
                            return
                        }
                    }
                    render()
                }
            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    /**
     * Replaces the first entry whose job_id matches currentTask so the list holds the current
     * object. An empty or missing list is left alone.
     */
    private fun updateCurrentTask() {
        if (Utils.hasData(parentTasksList)) {
            for (i in parentTasksList!!.indices) {
                if (parentTasksList!![i].job_id == currentTask!!.job_id) {
                    parentTasksList!![i] = currentTask!!
                    break
                }
            }
        }
    }
}
