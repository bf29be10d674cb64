/*
 * Keeps an offline copy of tasks and their pending edits in a Realm database and pushes those
 * edits to the server during a sync. Each task is stored as its serialized string in a RealmTask
 * row and parsed back with Gson, while custom-field media, table cells and status changes sit in
 * their own tables keyed by job id. syncPendingTask counts the expected requests, shows the
 * progress dialog and enqueues one request per pending task. sendCustomField uploads the queued
 * custom-field rows using the count syncPendingTask stored, and refreshTasksFragment ends the flow
 * on the calling screen. The dialog, failure flag and hit count are object-level state that every
 * sync step and callback shares.
 */
package com.obvalin.database

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.DataSyncingDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.CustomImageField
import com.obvalin.model.offlinedatabase.PendingActions
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.model.offlinedatabase.RealmTaskStatuses
import com.obvalin.model.subtask.RealmSubTasks
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so its three mutable fields are process-wide and shared by every caller and every
 * network callback, including overlapping syncs.
 */
object RealmOperations {

    internal val TAG = RealmOperations::class.java.name
    /**
     * sendCustomField dereferences it with !! in its no-rows branch, so it must be assigned before
     * that branch runs; dismissAlertDialog skips the dismiss entirely when it is null.
     */
    internal var dataSyncingDialog: DataSyncingDialog? = null
    /**
     * syncPendingTask resets it to false at the start of every sync, and refreshTasksFragment
     * recomputes it from isPending on HomeActivity. It is exposed to Java as a plain static field.
     */
    @JvmField
    var syncingFail = false
    /**
     * Expected number of server requests for one sync: every stored custom-field row plus every
     * pending task, as counted by getTotalHitCount. sendCustomField subtracts its own row count
     * from it to get the number of hits left.
     */
    internal var totalHitCounts = 0

    /**
     * Returns the default Realm. If getDefaultInstance throws because Realm.init has not run, the
     * catch initialises Realm, installs a default configuration and tries once more. Returns null
     * when that attempt also fails. Every caller has to null-check the result and close the
     * instance, because Realm instances are reference counted per thread.
     */
    @JvmStatic
    fun getRealmInstance(context: Context): Realm? {
        try {
            return Realm.getDefaultInstance()
        } catch (e: Exception) {
            try {
                Realm.init(context)
                // deleteRealmIfMigrationNeeded wipes the database when the schema changes, so all
                // offline tasks and queued edits are dropped instead of migrated.
                Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
                return Realm.getDefaultInstance()
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }

        }
    }

    /**
     * Upserts a task and marks it pending so getPendingTasks, and therefore syncPendingTask, will
     * include it. If a row with the same taskId exists, its stored string is overwritten.
     * Otherwise this instance is closed and insertTaskInDb opens its own to create the row, which
     * also sets pending.
     */
    @JvmStatic
    fun updateRealmDatabase(context: Context, currentTask: Task?) {
        val realm = getRealmInstance(context)
        var realmTask: RealmTask? = null
        if (null != realm) {
            realmTask = realm.where(RealmTask::class.java)?.equalTo("taskId", currentTask?.job_id)?.findFirst()
        }
        if (null != realmTask) {
            realm!!.beginTransaction()
            // The task is stored as its string form. getTaskViaId, getRelatedTask and
            // getPendingTasks parse that string as JSON, so Task's string form has to be a JSON
            // object.
            realmTask.task = "" + currentTask
            realmTask.pending = true
            realm.commitTransaction()
            realm.close()
        } else {
            realm?.close()
            insertTaskInDb(context, currentTask)
        }
    }

    /**
     * Overwrites the stored copy of a task that already has a row, without changing its pending
     * flag, and never inserts one. updateCustomFieldStatus uses it to persist cleared sync flags.
     * A failed write cancels the open transaction before the instance is closed.
     */
    @JvmStatic
    fun updateTaskIfExist(activity: Activity?, currentTask: Task?) {
        if (null == currentTask || null == activity) return
        val realm = getRealmInstance(activity)
        var realmTask: RealmTask? = null
        if (null != realm) {
            realmTask = realm.where(RealmTask::class.java).equalTo("taskId", currentTask.job_id).findFirst()
        }
        if (null != realmTask) {
            try {
                realm!!.beginTransaction()
                realmTask.task = "" + currentTask
                realm.commitTransaction()
            } catch (e: Exception) {
                e.printStackTrace()
                if (realm!!.isInTransaction) realm.cancelTransaction()
            }

        }
        realm?.close()
    }

    /**
     * Loads one task by job id and deserialises its stored string. The return expression is
     * evaluated before the finally block closes Realm, which matters because a managed RealmTask
     * cannot be read after close. Returns null when Realm is unavailable or no row matches.
     */
    @JvmStatic
    fun getTaskViaId(context: Context, jobId: String?): Task? {
        val realm = getRealmInstance(context)
        if (null != realm) {
            try {
                val realmTask = realm.where(RealmTask::class.java).equalTo("taskId", jobId).findFirst()
                if (null != realmTask) return Gson().fromJson(realmTask.task, Task::class.java)
            } finally {
                realm.close()
            }
        }
        return null
    }

    /**
     * Returns the unfinished tasks that belong with currentTask, ordered and tagged for drawing
     * link lines. Every row is parsed into Task objects, filtered by getParentTaskList and grouped
     * by getLinkTaskStatus. Returns null for an empty table or when Realm is unavailable. A
     * failure part-way is only logged, and the method then returns whatever list the last finished
     * step assigned.
     */
    @JvmStatic
    fun getRelatedTask(context: Context, currentTask: Task): ArrayList<Task>? {
        val realm = getRealmInstance(context)

        var timeSortTaskList: ArrayList<Task>? = null
        if (null != realm) {
            val appManager = AppManager.getInstance()
            val fleetInfo = appManager.fleetInfo
            val tasks = realm.where(RealmTask::class.java).findAll()
            if (Utils.isEmpty(tasks)) {
                realm.close()
                return null
            }
            try {
                // Wrapping all rows in one data array lets Gson read them in a single call as
                // ArrayList<Task> through the anonymous TypeToken.
                val jsonObject = JSONObject()
                val jsonArray = JSONArray()

                for (realmTask in tasks) {
                    jsonArray.put(JSONObject(realmTask.task))
                    Log.i("realm task", "==" + realmTask.task)
                }
                jsonObject.put("data", jsonArray)
                timeSortTaskList = Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                        object : TypeToken<ArrayList<Task>>() {

                        }.type)
                timeSortTaskList = getParentTaskList(timeSortTaskList, currentTask)
                timeSortTaskList = getLinkTaskStatus(context, fleetInfo, timeSortTaskList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            realm.close()

        }
        return timeSortTaskList
    }

    /**
     * Keeps the uncompleted tasks in currentTask's group. For a routed task, the group is every
     * routed task. For any other task, it is the tasks whose pickupDeliveryRelationship equals
     * currentTask's, ignoring case. currentTask itself stays in the result when it is not
     * completed. Null or empty input gives an empty list, never null.
     */
    private fun getParentTaskList(timeSortedTasksList: ArrayList<Task>?, currentTask: Task): ArrayList<Task> {
        val list = ArrayList<Task>()
        if (null != timeSortedTasksList && !timeSortedTasksList.isEmpty()) {
            if (currentTask.isRoutedTask) {
                for (aTimeSortedTasksList in timeSortedTasksList) {
                    if (aTimeSortedTasksList.isRoutedTask && !aTimeSortedTasksList.isCompleted) {
                        list.add(aTimeSortedTasksList)
                    }
                }
            } else {
                val pickupDeliveryRelationship = currentTask.pickupDeliveryRelationship
                for (aTimeSortedTasksList in timeSortedTasksList) {
                    if (pickupDeliveryRelationship.equals(aTimeSortedTasksList.pickupDeliveryRelationship, ignoreCase = true) && !aTimeSortedTasksList.isCompleted) {
                        list.add(aTimeSortedTasksList)
                    }
                }
            }
        }
        return list
    }

    // Groups the tasks into linked chains (routed tasks first) and marks each task's position in its chain
    private fun getLinkTaskStatus(context: Context, fleetInfo: FleetInfo?, allTaskList: ArrayList<Task>?): ArrayList<Task>? {
        if (null != allTaskList && allTaskList.isNotEmpty()) {
            // When the fleet flags active tasks, completed tasks are dropped first. This mutates
            // the list the caller passed in.
            if (fleetInfo != null && fleetInfo.isActiveTask) {
                val completeTaskList = ArrayList<Task>()
                for (task in allTaskList) {
                    if (task.isCompleted) {
                        completeTaskList.add(task)
                    }
                }
                if (completeTaskList.isNotEmpty())
                    allTaskList.removeAll(completeTaskList)
            }
            // Routed tasks are moved into a chain of their own and removed from allTaskList by
            // job_id, so the grouping loop below only sees non-routed tasks. Each removal breaks
            // after the first match, so the index shift from removeAt never skips an element.
            val routedTaskList = ArrayList<Task>()
            val totalLink = ArrayList<List<Task>>()
            val totalTask = ArrayList<Task>()
            for (task in allTaskList) {
                if (task.isRoutedTask) routedTaskList.add(task)
            }
            if (Utils.hasData(routedTaskList)) {
                for (task in routedTaskList) {
                    for (i in 0 until allTaskList.size) {
                        if (task.job_id == allTaskList[i].job_id) {
                            allTaskList.removeAt(i)
                            break
                        }
                    }
                }
            }
            // Each pass takes the first remaining task's relationship, collects every task with
            // the same relationship ignoring case, and removes them from allTaskList. The first
            // task always matches itself, so every pass removes at least one task and the loop
            // ends. Example: relationships A, B, a, B become the chains [A, a] and [B, B].
            while (allTaskList.isNotEmpty()) {
                val pickupDeliveryRelationship = allTaskList[0].pickupDeliveryRelationship
                val linkedTasks = ArrayList<Task>()
                for (task in allTaskList) {
                    if (task.pickupDeliveryRelationship.equals(pickupDeliveryRelationship, ignoreCase = true)) linkedTasks.add(task)

                }
                if (!linkedTasks.isEmpty()) {
                    totalLink.add(linkedTasks)
                    if (!linkedTasks.isEmpty()) {
                        for (task in linkedTasks) {
                            for (i in 0 until allTaskList.size) {
                                if (task.job_id == allTaskList[i].job_id) {
                                    allTaskList.removeAt(i)
                                    break
                                }
                            }
                        }
                    }
                }
            }
            val appManager = AppManager.getInstance()
            val fleetInfo1 = appManager.fleetInfo
            // With sequential tasks enabled, each non-routed chain is replaced by its
            // getTimeSortedJobList order. The routed chain keeps its stored order because it is
            // inserted only afterwards, at index 0.
            if (null != fleetInfo1) {
                if (fleetInfo1.isSequentialTask) {
                    for (i in totalLink.indices) {
                        val tasks = totalLink[i]
                        totalLink[i] = getTimeSortedJobList(context, tasks)
                    }
                }
            }
            if (!routedTaskList.isEmpty()) totalLink.add(0, routedTaskList)
            // Each task gets a position status within its chain. A lone task gets ONLY_TASK.
            // Otherwise the first task gets FIRST_TASK, the last gets LAST_TASK and any middle
            // task gets NONE, so a chain of three reads FIRST, NONE, LAST. The chains are then
            // flattened in order into one list.
            for (tasks in totalLink) {
                for (i in tasks.indices) {
                    val task = tasks[i]
                    if (tasks.size == 1) {
                        task.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                    } else if (i == 0) {
                        task.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                    } else if (i == tasks.size - 1) {
                        task.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                    } else task.linkedLineStatus = Constants.TASK_LINKING_STATUS.NONE.status
                    totalTask.add(task)
                }
            }
            return totalTask
        }

        // Null or empty input is returned unchanged.
        return allTaskList
    }

    /**
     * Reorders one chain so that every task whose type is not DELIVERY comes first and deliveries
     * come after. Each part is sorted with its own comparator, built from a formatter using the
     * app's date-and-time pattern. Empty parts are skipped, so a chain of only deliveries keeps
     * just the delivery part.
     */
    private fun getTimeSortedJobList(context: Context, taskList: List<Task>): ArrayList<Task> {
        val timeSortedList = ArrayList<Task>()
        val pickUpList = ArrayList<Task>()
        val reroutedList = ArrayList<Task>()
        for (task in taskList) {
            if (task.taskType == Constants.TaskType.DELIVERY) {
                reroutedList.add(task)
            } else {
                pickUpList.add(task)
            }
        }
        // Locale.ENGLISH keeps month and am/pm names in the pattern independent of the device
        // language.
        val sdf = SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH)
        if (!pickUpList.isEmpty()) {
            pickUpList.sortWith(RealmOperationsGetTimeSortedJobListClosure(sdf, context))
            timeSortedList.addAll(pickUpList)
        }

        if (!reroutedList.isEmpty()) {
            reroutedList.sortWith(RealmOperationsGetTimeSortedJobListClosure2(sdf, context))
            timeSortedList.addAll(reroutedList)
        }

        return timeSortedList
    }

    /**
     * Creates a new pending row, copying the job id, relationship and date string into their own
     * columns beside the serialized task so they can be queried. A failed copy cancels the
     * transaction. A null task writes nothing.
     */
    private fun insertTaskInDb(context: Context, task: Task?) {
        if (null == task) return
        val realm = getRealmInstance(context)
        if (null != realm) {
            try {
                val realmTask = RealmTask()
                realmTask.task = "" + task
                realmTask.pending = true
                realmTask.pickupDeliveryRelationship = task.pickupDeliveryRelationship
                realmTask.taskId = task.job_id
                realmTask.date = task.dateAsString
                realm.beginTransaction()
                realm.copyToRealm(realmTask)
                realm.commitTransaction()
            } catch (e: Exception) {
                e.printStackTrace()
                if (realm.isInTransaction) realm.cancelTransaction()
            }
            realm.close()
        }
    }

    /**
     * Queues one media change for sendCustomField, whose upload route depends on the type string.
     * Each row gets a fresh random insertId, which sendCustomField later sends as app_id. Labels
     * and conditional ancestry are copied only when a customField is given; updateSignature passes
     * null. Nothing is written when Realm cannot be opened.
     */
    fun insertImage(context: Context, customField: CustomField?, type: String?, jobId: String?, data: String?,
                           serverInsertId: String?, caption: String?) {
        val realmCustomField = RealmCustomFields()
        realmCustomField.jobId = Utils.assign(jobId)
        realmCustomField.type = type
        realmCustomField.data = data
        realmCustomField.insertId = UUID.randomUUID().toString()
        realmCustomField.serverInsertId = serverInsertId
        realmCustomField.caption = caption
        if (customField != null) {
            realmCustomField.label = customField.label
            realmCustomField.parentLabel = customField.parentLabel
            realmCustomField.childLabel = customField.childLabel
            // addConditionalLevel stamps the parent descriptor with this row's insertId, so it has
            // to run after insertId is assigned.
            addConditionalLevel(customField, realmCustomField, realmCustomField.insertId)
            realmCustomField.conditionalLevel = customField.conditionalLevel
            realmCustomField.data_type = customField.data_type
        }
        val realm = getRealmInstance(context)
        if (null != realm) {
            realm.beginTransaction()
            realm.copyToRealm(realmCustomField)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Toggles a queued image. If a row with the same data path is still queued, that row is
     * removed, so an image added and then deleted offline never reaches the server. Otherwise a
     * new row is queued with the given type and serverInsertId. The match uses data alone, so the
     * first row with that path is removed whatever its job or type.
     */
    fun deleteImage(context: Context, data: String?, customField: CustomField?, type: String?, jobId: String?,
                           serverInsertId: String?) {

        val realm = getRealmInstance(context)
        if (null != realm) {
            val realmCustomField = realm.where<RealmCustomFields>(RealmCustomFields::class.java).equalTo("data", data).findFirst()
            if (null != realmCustomField) {
                realm.beginTransaction()
                realmCustomField.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
            } else {
                realm.close()
                insertImage(context, customField, type, jobId, data, serverInsertId, "")
            }
        } else
            insertImage(context, customField, type, jobId, data, serverInsertId, "")
    }

    /**
     * Queues an audio row the same way insertImage does, but without a caption.
     */
    fun insertAudio(context: Context, customField: CustomField?, type: String?, jobId: String?, data: String?,
                           serverInsertId: String?) {
        val realmCustomField = RealmCustomFields()
        realmCustomField.jobId = Utils.assign(jobId)
        realmCustomField.type = type
        realmCustomField.data = data
        realmCustomField.insertId = UUID.randomUUID().toString()
        realmCustomField.serverInsertId = serverInsertId
        if (customField != null) {
            realmCustomField.label = customField.label
            realmCustomField.parentLabel = customField.parentLabel
            realmCustomField.childLabel = customField.childLabel
            addConditionalLevel(customField, realmCustomField, realmCustomField.insertId)
            realmCustomField.conditionalLevel = customField.conditionalLevel
            realmCustomField.data_type = customField.data_type
        }
        val realm = getRealmInstance(context)
        if (null != realm) {
            realm.beginTransaction()
            realm.copyToRealm(realmCustomField)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Toggles queued audio the same way deleteImage toggles images. Unlike deleteImage, it does
     * nothing when Realm cannot be opened.
     */
    fun deleteAudio(context: Context, data: String?, customField: CustomField?, type: String?, jobId: String?,
                           serverInsertId: String?) {

        val realm = getRealmInstance(context)
        if (null != realm) {
            val realmCustomField = realm.where<RealmCustomFields>(RealmCustomFields::class.java).equalTo("data", data).findFirst()
            if (null != realmCustomField) {
                realm.beginTransaction()
                realmCustomField.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
            } else {
                realm.close()
                insertAudio(context, customField, type, jobId, data, serverInsertId)
            }
        }
    }

    /**
     * Replaces the first queued row with this job id and type, then queues the new data through
     * insertImage with no custom field and an empty caption. The insert runs even when this Realm
     * could not be opened, because insertImage opens its own.
     */
    fun updateSignature(context: Context, type: String?, jobId: String?, data: String?, serverInsertId: String?) {
        val realm = getRealmInstance(context)
        if (null != realm) {
            val realmCustomField = realm.where<RealmCustomFields>(RealmCustomFields::class.java).equalTo("jobId", jobId).equalTo("type", type).findFirst()
            if (null != realmCustomField) {
                realm.beginTransaction()
                realmCustomField.deleteFromRealm()
                realm.commitTransaction()
            }
            realm.close()
        }
        insertImage(context, null, type, jobId, data, serverInsertId, "")
    }

    /**
     * Replaces the stored value of one table cell, identified by job id, label, row and col. The
     * first existing row for that cell is removed and a fresh row is inserted with a new
     * timestamp, so edits made through here keep one row per cell for getTableData to send.
     */
    fun updateSubTask(context: Context, label: String?, jobId: String?, data: String, row: String?, col: String?) {
        val realm = getRealmInstance(context)
        if (null != realm) {
            val realmSubTask = realm.where<RealmSubTasks>(RealmSubTasks::class.java).equalTo("jobId", jobId).equalTo("label", label).equalTo("row", row).equalTo("col", col).findFirst()
            if (null != realmSubTask) {
                realm.beginTransaction()
                realmSubTask.deleteFromRealm()
                realm.commitTransaction()
            }
            realm.close()
        }
        insertSubTask(context, label, jobId, data, row, col)
    }

    private fun insertSubTask(context: Context, label: String?, jobId: String?, data: String, row: String?, col: String?) {
        val subTask = RealmSubTasks()
        subTask.jobId = Utils.assign(jobId)
        subTask.label = label
        subTask.value = data
        subTask.row = row
        subTask.col = col
        // The UTC timestamp uses the same millisecond ISO-8601 pattern that insertPendingAction
        // uses.
        subTask.timestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val realm = getRealmInstance(context)
        if (null != realm) {
            realm.beginTransaction()
            realm.copyToRealm(subTask)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Queues a signature row the same way insertImage does, but without serverInsertId or caption.
     */
    fun insertSignature(context: Context, customField: CustomField?, type: String?, jobId: String?, data: String?) {
        val realmCustomField = RealmCustomFields()
        realmCustomField.jobId = Utils.assign(jobId)
        realmCustomField.type = type
        realmCustomField.data = data
        realmCustomField.insertId = UUID.randomUUID().toString()
        if (customField != null) {
            realmCustomField.label = customField.label
            realmCustomField.parentLabel = customField.parentLabel
            realmCustomField.childLabel = customField.childLabel
            addConditionalLevel(customField, realmCustomField, realmCustomField.insertId)
            realmCustomField.conditionalLevel = customField.conditionalLevel
            realmCustomField.data_type = customField.data_type
        }
        val realm = getRealmInstance(context)
        if (null != realm) {
            realm.beginTransaction()
            realm.copyToRealm(realmCustomField)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Uploads every queued custom-field row that has a jobId and reports each outcome through one
     * shared response resolver. The row type picks the route. Deletions and server-side image
     * deletions call their endpoints directly. Images, signatures, audio and documents first go
     * through AppManager.updateImage, with a closure that handles the result. Custom-field images
     * are grouped and sent after the loop. With no rows, it sets the dialog to 100 and finishes
     * the sync.
     */
    internal fun sendCustomField(activity: Activity, isPositive: Boolean, reason: String?) {
        val realm = getRealmInstance(activity)
        val realmResults = realm?.where<RealmCustomFields>(RealmCustomFields::class.java)
                ?.isNotNull("jobId")?.findAll()
        if (null != realmResults && realmResults.size > 0) {
            // One-element arrays, so every callback shares and updates the same counters in place.
            val total = intArrayOf(realmResults.size)
            val done = intArrayOf(0)
            Log.i(TAG, "Total Custom Fields :: " + total[0])
            // Example: with totalHitCounts at 8 and 5 queued rows, hitsLeft is 3, which is the
            // number of pending-task requests that syncPendingTask counted.
            val hitsLeft = totalHitCounts - total[0]
            val updateRealm = RealmOperationsSendCustomFieldUpdateRealm(activity, done, hitsLeft, total, isPositive, reason)
            val customFieldResponseResolver = RealmOperationsSendCustomFieldResponseResolverClosure(updateRealm, activity, activity)

            val map = HashMap<String, CustomImageField>()
            val savedImageHashmap = HashMap<String, ArrayList<CustomImageField.SavedImageField>>()
            for (realmCustomField in realmResults) {
                val data = realmCustomField.data
                val jobId = realmCustomField.jobId
                val label = Utils.assign(realmCustomField.parentLabel, realmCustomField.label)
                val type = realmCustomField.type
                val caption = realmCustomField.caption
                val childLabel = realmCustomField.childLabel
                val itemLabel = realmCustomField.label
                Log.e(TAG, type + " Api Inserted ID :: " + realmCustomField.insertId)
                val multipartParams = arrayOfNulls<MultipartParams>(1)

                // Every branch except else ends in continue, so the multipart request after the
                // when is built only for types that reach the else branch.
                when (type) {
                    "delete" -> {
                        val deleteParams = realmCustomField.getParamsAccordingToLevel(CommonParamJson.Builder(), data)
                        // The row's type, which is always "delete" in this branch, is sent as
                        // status, and insertId travels as app_id.
                        deleteParams.add("access_token", Dependencies.getAccessToken(activity))
                                .add("job_id", jobId)
                                .add("status", type)
                                .add("app_id", realmCustomField.insertId)
                                .add("lat", LocationUtils.getLATITUDE(activity))
                                .add("lng", LocationUtils.getLONGITUDE(activity))
                                .build()
                        RestClient.getApiInterface(activity).updateCustomFields(deleteParams.build().map).enqueue(customFieldResponseResolver)
                        continue
                    }
                    "signature_image_added", "image_added" -> {
                        // Both signature and plain image additions upload into
                        // acknowledgement_images. The closure receives the row, the caption and
                        // the shared resolver to send the result.
                        AppManager.getInstance().updateImage(activity, data, "acknowledgement_images", RealmOperationsSendCustomFieldClosure(multipartParams, activity, type, jobId, caption, realmCustomField, customFieldResponseResolver, updateRealm))
                        continue
                    }
                    "signature_image_updated" -> {
                        AppManager.getInstance().updateImage(activity, data, "acknowledgement_images", RealmOperationsSendCustomFieldClosure3(multipartParams, activity, type, jobId, realmCustomField, customFieldResponseResolver, updateRealm))
                        continue
                    }
                    "custom_field_image_added" -> {
                        // Images for the same job and conditional level share one key, for example
                        // "J1_2" for job J1 at level 2. Each image is appended to that key's saved
                        // list, and only the first image of a group creates the CustomImageField
                        // and adds the shared params.
                        var savedImageFieldArrayList: ArrayList<CustomImageField.SavedImageField>? = savedImageHashmap.get("" + jobId + "_" + realmCustomField.conditionalLevel)
                        if (null == savedImageFieldArrayList) savedImageFieldArrayList = ArrayList()
                        savedImageFieldArrayList.add(CustomImageField.SavedImageField(data, caption, realmCustomField.insertId, realmCustomField.serverInsertId))
                        savedImageHashmap.put("" + jobId + "_" + realmCustomField.conditionalLevel, savedImageFieldArrayList)
                        var customImageField: CustomImageField? = map.get("" + jobId + "_" + realmCustomField.conditionalLevel)
                        if (null == customImageField) {
                            val commonParamJson = CommonParamJson.Builder()
                            customImageField = CustomImageField(commonParamJson)
                            val params = realmCustomField.getParamsAccordingToLevel(commonParamJson, "")
                            params.add("access_token", Dependencies.getAccessToken(activity))
                                    .add("job_id", jobId)
                                    .add("lat", LocationUtils.getLATITUDE(activity))
                                    .add("lng", LocationUtils.getLONGITUDE(activity))
                        }
                        map.put("" + jobId + "_" + realmCustomField.conditionalLevel, customImageField)
                        continue
                    }
                    "image_deleted" -> {
                        // A server-side image deletion is addressed by serverInsertId, not by the
                        // local data path.
                        val imageParams = CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(activity))
                                .add("type", type)
                                .add("job_id", jobId)
                                .add("id", realmCustomField.serverInsertId)
                                .add("lat", LocationUtils.getLATITUDE(activity))
                                .add("lng", LocationUtils.getLONGITUDE(activity))
                                .build()
                        RestClient.getApiInterface(activity).deleteTaskDetail(imageParams.map).enqueue(customFieldResponseResolver)
                        continue
                    }
                    "audio_added" -> {
                        // Audio is uploaded into task_audios, while documents use task_docs and
                        // custom-field signatures use acknowledgement_images. Each result is
                        // handled by its own closure together with the shared resolver.
                        AppManager.getInstance().updateImage(activity, data, "task_audios", RealmOperationsSendCustomFieldClosure2(realmCustomField, activity, jobId, type, customFieldResponseResolver, updateRealm))
                        continue
                    }
                    "custom_field_doc_added" -> {
                        AppManager.getInstance().updateImage(activity, data, "task_docs", RealmOperationsSendCustomFieldClosure4(realmCustomField, activity, jobId, caption, customFieldResponseResolver, updateRealm))
                        continue
                    }
                    "custom_field_signature_added" -> {
                        AppManager.getInstance().updateImage(activity, data, "acknowledgement_images", RealmOperationsSendCustomFieldClosure5(realmCustomField, activity, jobId, customFieldResponseResolver, updateRealm))
                        continue
                    }
                    else -> Log.e(TAG, "Realm conditional level default case >>>>>: " + realmCustomField.conditionalLevel)
                }
                val multipartParam = MultipartParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("custom_field_label", label)
                        .add("job_id", jobId)
                        .addFile("custom_image", File(data))
                        .add("captions", caption)
                        .add("app_id", realmCustomField.insertId)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .add("child_label", childLabel)
                        .add("item_label", itemLabel)
                        .build()
                RestClient.getApiInterface(activity).updateCustomFieldForFile(multipartParam.map).enqueue(customFieldResponseResolver)

            }
            // One runnable is posted per job-and-level group, reading that group's saved images
            // and shared params. Handler() binds to the calling thread's Looper, so the calling
            // thread must have one.
            for (key in map.keys) {
                val runnable = RealmOperationsSendCustomFieldClosure6(activity, savedImageHashmap, key, map, customFieldResponseResolver, updateRealm)
                val mHandler = Handler()
                mHandler.post(runnable)
            }
        } else {
            // Only reached when no row has a jobId. dataSyncingDialog must already be set at this
            // point.
            dataSyncingDialog!!.setProgress(100)
            refreshTasksFragment(activity, isPositive, reason)
        }
    }

    /**
     * Uses runOnUiThread, so the dialog is shown at once when already on the UI thread and posted
     * there otherwise.
     */
    private fun showSyncDialog(message: String, activity: Activity) {
        val runnable = RealmOperationsShowSyncDialogClosure(activity, message)
        activity.runOnUiThread(runnable)

    }

    /**
     * Dismisses the dialog 300 ms later through a Handler on the calling thread's Looper. The
     * check only covers whether a dialog exists at call time.
     */
    private fun dismissAlertDialog() {
        if (dataSyncingDialog != null) {
            val runnable = RealmOperationsDismissAlertDialogClosure
            val mHandler = Handler()
            mHandler.postDelayed(runnable, 300)
        }
    }

    /**
     * Starts an offline sync. It resets syncingFail, stores the expected request count and shows
     * the progress dialog, then enqueues one updateOfflineData request per pending task. Each body
     * bundles the task's queued statuses, changed custom fields, offline notes, barcodes and table
     * cells with the access token, fleet id and job id. A task whose body fails to build is logged
     * and skipped. With no pending tasks, the sync ends at once through refreshTasksFragment.
     */
    @JvmStatic
    fun syncPendingTask(activity: Activity, isPositive: Boolean, reason: String?) {
        val pendingTasks = getPendingTasks(activity)
        syncingFail = false
        val failedStateTasks = ArrayList<String>()
        // Counted before any request is sent, so sendCustomField can later derive hitsLeft from
        // it.
        totalHitCounts = getTotalHitCount(activity)
        if (Utils.hasData(pendingTasks)) {
            val message = Restring.getString(activity, R.string.syncing_in_progress_please_wait_for_while)
            showSyncDialog(message, activity)
            val total = intArrayOf(pendingTasks!!.size)
            val done = intArrayOf(0)
            for (task in pendingTasks) {
                try {
                    val syncObject = JSONObject()
                    val jobId = task.job_id
                    // Building the body changes the in-memory task as well.
                    // getUpdatableCustomFields copies each sent value into fleet_data, and
                    // getUpdatableConditionalFields clears needsUpdate on every child it sends.
                    syncObject.put("statuses", getChangedStatusesArray(activity, jobId))
                    syncObject.put("custom_field", getUpdatableCustomFields(task))
                    syncObject.put("notes", getNotes(task))
                    syncObject.put("barcode", getBarcodes(task))
                    syncObject.put("tb_custom_field", getTableData(activity, task))

                    val requestObject = JSONObject()
                    requestObject.put("access_token", Dependencies.getAccessToken(activity))
                    requestObject.put("fleet_id", Dependencies.getFleetId(activity))
                    requestObject.put("job_id", task.job_id)
                    requestObject.put("data", syncObject)
                    // updateOfflineData takes a Gson JsonObject, so the org.json request is
                    // reparsed from its string form.
                    val jsonElement = JsonParser().parse(requestObject.toString())
                    val body = jsonElement as JsonObject
                    Utils.logRequestBody(body)

                    // Every task's callback shares failedStateTasks, done and total, so the
                    // callbacks can tell together when all task requests have answered.
                    val syncTaskCallBacks = RealmOperationsSyncPendingTaskClosure(activity, task, failedStateTasks, done, total, isPositive, reason, activity)
                    val apiInterface = RestClient.getApiInterface(activity)
                    apiInterface.updateOfflineData(body).enqueue(syncTaskCallBacks)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else {
            refreshTasksFragment(activity, isPositive, reason)
        }
    }

    /**
     * Clears the needs-sync and needs-update flags on every custom field, and recursively on the
     * children of conditional fields. It then writes the task back when a stored copy exists. A
     * task without custom fields is left as is. A null task throws.
     */
    internal fun updateCustomFieldStatus(activity: Activity?, task: Task?) {
        if (task!!.hasCustomFields()) {
            for (customField in task.fields.custom_field) {
                customField.isNeedsSync = false
                customField.setNeedsUpdate(false)
                if (customField.data_type == "Conditional-Dropdown"
                        || customField.data_type == "Conditional-Checkbox") {
                    updateConditionalStatus(customField)
                }
            }
            updateTaskIfExist(activity, task)
        }
    }

    /**
     * Walks childItemList depth-first, clearing both flags on each item and descending into nested
     * conditional items. The recursion stops at fields that have no children.
     */
    private fun updateConditionalStatus(customField: CustomField) {
        if (Utils.hasData(customField.childItemList)) {
            val size = customField.childItemList.size
            for (i in 0 until size) {
                val mainTaskHistory = customField.childItemList[i]
                for (field in mainTaskHistory.items) {
                    field.setNeedsUpdate(false)
                    field.isNeedsSync = false
                    if (field.data_type == "Conditional-Dropdown"
                            || field.data_type == "Conditional-Checkbox") {
                        updateConditionalStatus(field)
                    }
                }
            }
        }
    }

    /**
     * Reads every task row flagged pending and parses them into Task objects by wrapping the rows
     * in a data array, as getRelatedTask does. Returns null when nothing is pending, when Realm
     * cannot be opened, or on a parse error, since any exception is caught. The finally block
     * closes the instance in every case.
     */
    private fun getPendingTasks(activity: Activity): ArrayList<Task>? {
        val realm = getRealmInstance(activity)
        try {
            val tasks = realm!!.where(RealmTask::class.java).equalTo("isPending", true).findAll()
            if (null != tasks && tasks.size > 0) {
                val jsonObject = JSONObject()
                val jsonArray = JSONArray()
                for (task in tasks) {
                    jsonArray.put(JSONObject(task.task))
                }
                jsonObject.put("data", jsonArray)
                return Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                        RealmOperationsGetPendingTasksClosure().type)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm?.close()
        }

        return null
    }

    /**
     * Turns one job's queued status changes into JSON, skipping actions whose intended status is
     * NONE. Each entry carries the status, coordinates, UTC time and reason recorded by
     * insertPendingAction. A failure on one action is logged and the remaining actions are still
     * added.
     */
    private fun getChangedStatusesArray(context: Context, taskId: String): JSONArray {
        val jsonArray = JSONArray()
        val realm = getRealmInstance(context)
        val pendingActions = realm!!.where<PendingActions>(PendingActions::class.java).equalTo("jobId", taskId).findAll()
        if (null != pendingActions && pendingActions.size > 0) {
            for (i in pendingActions.indices) {
                try {
                    val action = pendingActions[i]
                    if (action!!.intendedStatus != Constants.TaskStatus.NONE.value) {
                        val jsonObject = JSONObject()
                        jsonObject.put("job_status", action.intendedStatus)
                        jsonObject.put("latitude", action.latitude)
                        jsonObject.put("longitude", action.longitude)
                        jsonObject.put("utc_timestamp", action.timeStamp)
                        jsonObject.put("reason", action.reason)

                        jsonArray.put(jsonObject)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        realm.close()
        return jsonArray
    }

    /**
     * Builds the custom_field array. Audio, image and document fields are skipped entirely,
     * together with any conditional children, because their data goes through sendCustomField. A
     * visible field is sent when it needs sync, or when the task is completed and the field needs
     * an update, since && binds tighter than ||. The value chosen from updatedValue, fleet_data
     * and data is written back to fleet_data. Conditional fields are recursed into whether or not
     * they were sent themselves.
     */
    private fun getUpdatableCustomFields(task: Task?): JSONArray {
        val customFieldArray = JSONArray()
        try {
            if (task!!.hasCustomFields()) {
                for (customField in task.fields.custom_field) {
                    Log.i("need Sync", "" + customField.isNeedsSync)
                    if (!Utils.isOrEqualTo(customField.data_type, "Audio",
                                    "Image", "Document",
                                    "DocumentWithExpiry")) {
                        if (customField.isShow && (customField.isNeedsSync || task.isCompleted && customField.needsUpdate())) {
                            val data = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))
                            val jsonObject = JSONObject()
                            jsonObject.put("custom_field_label", Utils.assign(customField.parentLabel, customField.label))
                            jsonObject.put("data", data)
                            jsonObject.put("utc_timestamp", customField.updatedTimestamp)
                            customField.fleet_data = data
                            customFieldArray.put(jsonObject)
                        }

                        if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                            getUpdatableConditionalFields(customField, task, customFieldArray)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return customFieldArray
    }

    /**
     * Adds the changed children of a conditional field, recursing through nested conditional
     * children. Nothing is added unless the parent has fleet_data. Boolean-like values are
     * normalised, so "TRUE" becomes "true" and "False" becomes "false", before
     * getParamsAccordingToLevel fills the JSON object for the child's level.
     */
    private fun getUpdatableConditionalFields(customField: CustomField, task: Task?, customFieldArray: JSONArray) {
        if (Utils.hasData(customField.fleet_data)) {
            val size = customField.childItemList.size
            for (i in 0 until size) {
                val itemList = customField.childItemList[i]
                for (field in itemList.items) {
                    if (!Utils.isOrEqualTo(field.data_type, "Audio", "Image",
                                    "Document", "DocumentWithExpiry")) {
                        val needsUpdate: Boolean
                        needsUpdate = (field.isShow
                                && (field.isNeedsSync
                                || task!!.isCompleted && field.needsUpdate()))
                        if (needsUpdate) {
                            val jsonObject = JSONObject()
                            Utils.assign(field.parentLabel, field.label)
                            var conditionalValue = Utils.assign(field.updatedValue, Utils.assign(field.fleet_data, field.data))
                            if (!Utils.isEmpty(conditionalValue)) {
                                if (conditionalValue.equals("true", ignoreCase = true)) {
                                    conditionalValue = "true"
                                } else if (conditionalValue.equals("false", ignoreCase = true)) {
                                    conditionalValue = "false"
                                }
                            }
                            field.getParamsAccordingToLevel(jsonObject, conditionalValue)
                            try {
                                jsonObject.put("utc_timestamp", field.updatedTimestamp)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // The child's own timestamp has already gone into the JSON. Only after
                            // that is it replaced by the parent's timestamp, and the sent value
                            // and a cleared needsUpdate are recorded.
                            field.updatedTimestamp = customField.updatedTimestamp
                            field.fleet_data = conditionalValue
                            field.setNeedsUpdate(false)
                            customFieldArray.put(jsonObject)
                        }

                        if (field.data_type == "Conditional-Dropdown" || field.data_type == "Conditional-Checkbox") {
                            getUpdatableConditionalFields(field, task, customFieldArray)
                        }
                    }
                }
            }
        }

    }

    /**
     * Ends a sync by dismissing the dialog and notifying the calling screen. On HomeActivity,
     * syncingFail is recomputed from isPending. A logout proceeds only when nothing is still
     * pending, and any other reason refreshes home data. A null reason counts as not logout.
     * TaxiActivity and TaskDetailsActivity get their own runnables on the UI thread, and other
     * activities only get the dismiss.
     */
    internal fun refreshTasksFragment(activity: Activity, isPositive: Boolean, reason: String?) {
        dismissAlertDialog()
        if (activity is HomeActivity) {
            syncingFail = isPending(activity)
            if (reason.equals("logout", ignoreCase = true)) {
                if (syncingFail) {
                    return
                } else {
                    performLogoutAction(activity)
                }
            } else {
                AppManager.getInstance().refreshHomeData(activity, "home_refresh_realm_sync", 0)
            }
        } else if (activity is TaxiActivity) {
            val runnable = RealmOperationsRefreshTasksFragmentClosure(activity, isPositive, reason)
            activity.runOnUiThread(runnable)
        } else if (activity is TaskDetailsActivity) {
            val runnable = RealmOperationsRefreshTasksFragmentClosure2(activity, isPositive, reason)
            activity.runOnUiThread(runnable)
        }
    }

    /**
     * Sends only the access token to the logout endpoint. What follows is left to the callback.
     */
    private fun performLogoutAction(activity: Activity) {
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build()
        RestClient.getApiInterface(activity).fleetLogout(commonParams.map).enqueue(RealmOperationsPerformLogoutActionClosure(activity, activity, true, true))
    }

    /**
     * Returns true when any task row is still flagged pending. It also returns true when Realm
     * cannot be opened or the query throws, so an unknown state counts as unsynced work and
     * refreshTasksFragment holds back a logout.
     */
    @JvmStatic
    fun isPending(context: Context): Boolean {
        try {
            val realm = getRealmInstance(context)
            if (null != realm) {
                val realmTask = realm.where(RealmTask::class.java).equalTo("isPending", true).findFirst()
                Log.i("Pending", "==" + realmTask)
                return null != realmTask
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
        return true
    }

    /**
     * Removes a task together with its table cells, pending actions and status rows in one
     * transaction. Queued custom-field rows are kept. If an error occurs part-way, it is logged
     * and the finally block still commits, so the deletions made before the error stay.
     */
    internal fun deleteTaskFromRealm(context: Context, taskId: String?) {
        val realm = getRealmInstance(context)
        if (null != realm) {
            try {
                realm.beginTransaction()
                realm.where(RealmTask::class.java).equalTo("taskId", taskId).findFirst()
                        ?.deleteFromRealm()

                realm.where<RealmSubTasks>(RealmSubTasks::class.java).equalTo("jobId", taskId).findAll().deleteAllFromRealm()

                realm.where(PendingActions::class.java).equalTo("jobId", taskId).findAll().deleteAllFromRealm()

                realm.where(RealmTaskStatuses::class.java).equalTo("taskId", taskId).findAll().deleteAllFromRealm()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                realm.commitTransaction()
                realm.close()
            }
        }
    }

    /**
     * Collects note history entries created offline, recognised by "offline" in their id. Added
     * notes get a null id, and org.json drops a key put with null, so they carry no id. Updated
     * and deleted notes send the id with every "offline" removed, for example "offline42" becomes
     * "42".
     */
    private fun getNotes(task: Task?): JSONArray {
        val jsonArray = JSONArray()
        try {
            if (task!!.hasNotes()) {
                val taskHistories = task.task_history
                val size = taskHistories.size
                for (i in 0 until size) {
                    val taskHistory = taskHistories[i]
                    if (taskHistory.type == "text_added" || taskHistory.type == "text_updated" || taskHistory.type == "text_deleted") {
                        if (taskHistory.id.contains("offline")) {
                            var id: String? = null
                            if (taskHistory.type != "text_added") {
                                id = Regex("offline").replace(taskHistory.id, "")
                            }
                            val noteJsonObject = JSONObject()
                            noteJsonObject.put("latitude", taskHistory.latitude)
                            noteJsonObject.put("longitude", taskHistory.longitude)
                            noteJsonObject.put("utc_timestamp", taskHistory.creation_datetime)
                            noteJsonObject.put("data", taskHistory.description)
                            noteJsonObject.put("type", taskHistory.type)
                            noteJsonObject.put("id", id)
                            jsonArray.put(noteJsonObject)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonArray
    }

    /**
     * Uses the same selection and id handling as getNotes, applied to barcode history entries.
     */
    private fun getBarcodes(task: Task?): JSONArray {
        val jsonArray = JSONArray()
        try {
            if (task!!.hasBarcode()) {
                val taskHistories = task.task_history
                val size = taskHistories.size
                for (i in 0 until size) {
                    val taskHistory = taskHistories[i]
                    if (taskHistory.type == "barcode_added" || taskHistory.type == "barcode_updated" || taskHistory.type == "barcode_deleted") {
                        if (taskHistory.id.contains("offline")) {
                            var id: String? = null
                            if (taskHistory.type != "barcode_added") {
                                id = Regex("offline").replace(taskHistory.id, "")
                            }
                            val barcodeJsonObject = JSONObject()
                            barcodeJsonObject.put("latitude", taskHistory.latitude)
                            barcodeJsonObject.put("longitude", taskHistory.longitude)
                            barcodeJsonObject.put("utc_timestamp", taskHistory.creation_datetime)
                            barcodeJsonObject.put("data", taskHistory.description)
                            barcodeJsonObject.put("type", taskHistory.type)
                            barcodeJsonObject.put("id", id)
                            jsonArray.put(barcodeJsonObject)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonArray
    }

    /**
     * Sends every stored cell of each visible Table field for this task, looking cells up by job
     * id and field label. A Realm instance is opened and closed per table field. A cell with an
     * empty col gets flag 1. If Realm cannot be opened, the cells gathered so far are returned.
     */
    private fun getTableData(context: Context, task: Task?): JSONArray {
        val jsonArray = JSONArray()
        try {
            if (task!!.hasCustomFields()) {
                for (customField in task.fields.custom_field) {
                    if (customField.isShow && customField.data_type.equals("Table", ignoreCase = true)) {
                        val realm = getRealmInstance(context)
                        if (null != realm) {
                            val subTasks = realm.where(RealmSubTasks::class.java).equalTo("jobId", task.job_id).equalTo("label", customField.label).findAll()
                            if (null != subTasks) {
                                for (subTask in subTasks) {
                                    val tableJsonObject = JSONObject()
                                    tableJsonObject.put("row", subTask.row)
                                    tableJsonObject.put("col", subTask.col)
                                    tableJsonObject.put("custom_field_label", subTask.label)
                                    tableJsonObject.put("data", subTask.value)
                                    tableJsonObject.put("utc_timestamp", subTask.timestamp)
                                    if (subTask.col.equals("", ignoreCase = true))
                                        tableJsonObject.put("flag", 1)
                                    jsonArray.put(tableJsonObject)
                                }
                            }
                            realm.close()
                        }
                        else {
                            return jsonArray
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonArray
    }

    /**
     * Queues a status change for getChangedStatusesArray, stamped with the current UTC time and
     * the last coordinates held in LocationUtils. Nothing is written when Realm cannot be opened.
     */
    @JvmStatic
    fun insertPendingAction(context: Context, jobId: String?, intendedStatus: Int, reason: String?) {
        val action = PendingActions()
        action.jobId = Utils.assign(jobId)
        action.intendedStatus = intendedStatus
        action.reason = reason
        action.timeStamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        action.latitude = LocationUtils.LATITUDE.toString()
        action.longitude = LocationUtils.LONGITUDE.toString()
        val realm = getRealmInstance(context)
        if (null != realm) {
            realm.beginTransaction()
            realm.copyToRealm(action)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Replaces the whole task table. Every existing row is deleted in one committed transaction,
     * including rows still flagged pending, so their unsynced edits are lost. Each task is then
     * inserted in its own transaction without setting pending, and every row gets the same date. A
     * null list leaves the table empty, and nothing happens when Realm cannot be opened.
     */
    @JvmStatic
    fun saveTaskInDb(context: Context, timeSortedTasksList: ArrayList<Task>?, date: String?) {
        val realm = getRealmInstance(context)
        if (null != realm) {
            try {
                realm.beginTransaction()
                realm.where(RealmTask::class.java).findAll().deleteAllFromRealm()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                realm.commitTransaction()
                realm.close()
            }

            if (timeSortedTasksList == null) return
        } else {
            return
        }

        // A second instance is opened for the inserts, after the first has already been closed by
        // the finally block.
        val _realm = getRealmInstance(context)

        if (null != _realm) {
            for (i in timeSortedTasksList.indices) {
                val task = timeSortedTasksList[i]
                val realmTask = RealmTask()
                realmTask.task = "" + task
                realmTask.taskId = task.job_id
                realmTask.date = date
                realmTask.pickupDeliveryRelationship = task.pickupDeliveryRelationship
                try {
                    _realm.beginTransaction()
                    _realm.copyToRealm(realmTask)
                    _realm.commitTransaction()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            _realm.close()
        }
    }

    /**
     * Empties the task, table-cell, pending-action and status tables in one transaction committed
     * in finally. Queued custom-field rows are kept.
     */
    @JvmStatic
    fun clearOfflineData(context: Context) {
        val realm = getRealmInstance(context)
        if (null != realm) {
            try {
                realm.beginTransaction()
                realm.where(RealmTask::class.java).findAll().deleteAllFromRealm()
                realm.where(RealmSubTasks::class.java).findAll().deleteAllFromRealm()
                realm.where(PendingActions::class.java).findAll().deleteAllFromRealm()
                realm.where(RealmTaskStatuses::class.java).findAll().deleteAllFromRealm()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                realm.commitTransaction()
                realm.close()
            }
        }
    }

    /**
     * Adds the count of all custom-field rows, with or without a jobId, to the number of pending
     * tasks. Returns 0 when Realm cannot be opened.
     */
    private fun getTotalHitCount(activity: Activity): Int {
        val realm = getRealmInstance(activity)
        if (null != realm) {
            val customFieldCount = realm.where<RealmCustomFields>(RealmCustomFields::class.java)
                    .findAll()?.size ?: 0
            var pendingSize = 0
            if (null != getPendingTasks(activity))
                pendingSize = getPendingTasks(activity)!!.size
            return customFieldCount + pendingSize
        } else return 0
    }

    /**
     * Attaches a parent descriptor that records where a conditional field sits. For a conditional
     * checkbox or dropdown with a positive level, the level is reduced by one first. Level 1
     * copies the field's own labels and level, level 2 copies its parentCustomField's, and any
     * other level attaches nothing. Example: a Conditional-Dropdown at level 2 is treated as 1, so
     * it copies its own labels.
     */
    private fun addConditionalLevel(customField: CustomField, realmCustomFields: RealmCustomFields, insertID: String) {
        val conditionalLevel: Int
        if (customField.conditionalLevel > 0 && (customField.data_type
                        .equals("Conditional-Checkbox", ignoreCase = true)
                        || customField.data_type.equals("Conditional-Dropdown", ignoreCase = true))) {
            conditionalLevel = customField.conditionalLevel - 1
        } else {
            conditionalLevel = customField.conditionalLevel
        }

        when (conditionalLevel) {
            1 -> {
                val firstLevelCustomField = RealmCustomFields()
                firstLevelCustomField.parentLabel = customField.parentLabel
                firstLevelCustomField.childLabel = customField.childLabel
                firstLevelCustomField.label = customField.label
                firstLevelCustomField.conditionalLevel = customField.conditionalLevel
                firstLevelCustomField.insertId = insertID
                realmCustomFields.parentCustomField = firstLevelCustomField
            }
            2 -> {
                val secondLevelCustomField = RealmCustomFields()
                secondLevelCustomField.parentLabel = customField.parentCustomField.parentLabel
                secondLevelCustomField.childLabel = customField.parentCustomField.childLabel
                secondLevelCustomField.label = customField.parentCustomField.label
                secondLevelCustomField.conditionalLevel = customField.parentCustomField.conditionalLevel
                secondLevelCustomField.insertId = insertID
                realmCustomFields.parentCustomField = secondLevelCustomField

            }
        }
    }

    /**
     * Uploads the image at position into task_images. The closure receives the whole list, the
     * position and the callback to act on the result. position must be a valid index into
     * savedImageFields.
     */
    internal fun uploadMultipleImagesOnAws(activity: Activity,
                                         savedImageFields: ArrayList<CustomImageField.SavedImageField>, position: Int,
                                         multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<CustomImageField.SavedImageField>) {
        val savedImageField = savedImageFields[position]
        AppManager.getInstance().updateImage(activity, savedImageField.imagePath, "task_images",
                RealmOperationsUploadMultipleImagesOnAwsClosure(multiImageUploadCallback, savedImageField,
                        position, savedImageFields, activity))
    }
}
