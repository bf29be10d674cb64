/*
 * Shows each checklist option of one custom field as a checkbox and saves the whole checklist
 * every time a box is tapped. A tap updates the item in the shared list, raises hitCount and calls
 * performSaveAction. That method serialises the full list to JSON and does one of three things:
 * keeps it on the activity's current custom field while a task is being edited, writes it to the
 * local database through updateDatabase when caching is required, or sends it to the server. The
 * activity must be a CheckListActivity with currentTask and currentTaskCustomField set, because
 * the adapter reads and writes both.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.CheckListActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log

/**
 * The list passed in is the same object that is changed on tap and serialised for saving, so the
 * caller sees every change.
 */
class CheckListAdapter(
    activity: Activity,
    private val checkListItems: ArrayList<CustomFieldCheckListItem>,
    private val isEditTask: Boolean,
    private val customField: CustomField
) : RecyclerView.Adapter<CheckListAdapter.ViewHolder>() {
    private val TAG = CheckListAdapter::class.java.simpleName
    /**
     * The cast runs at construction, so passing any other Activity type throws ClassCastException
     * here.
     */
    internal val activity: CheckListActivity = activity as CheckListActivity
    /**
     * Last save state: UPDATING while a request is in flight, and SUCCESSFUL once the data is
     * stored locally or accepted by the server.
     */
    internal var event: Constants.ActionEvent? = null
    /**
     * Counts taps whose save has not settled; it rises on each tap, falls when a save finishes and
     * is reset to 0 in the edit-task branch.
     */
    internal var hitCount = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_checklist_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val checkListItem = checkListItems[position]
        viewHolder.cbCheckListItem.text = checkListItem.value
        viewHolder.cbCheckListItem.isChecked = checkListItem.getCheck()
        Log.i("getCheck", "==$position ${checkListItem.getCheck()}")
        // A box is disabled when the current task reports that this field cannot be edited in the
        // current mode.
        viewHolder.cbCheckListItem.isEnabled = activity.currentTask!!.isEditable(customField, isEditTask)
        viewHolder.cbCheckListItem.setOnClickListener {
            Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked)
            hitCount++
            checkListItem.setCheck("" + viewHolder.cbCheckListItem.isChecked)
            performSaveAction(it, viewHolder.pbCheckList, viewHolder.cbCheckListItem, checkListItem)
        }
    }

    override fun getItemCount(): Int {
        return checkListItems.size
    }

    private fun performSaveAction(
        view: View,
        progressBar: ProgressBar,
        cbCheckListItem: AppCompatCheckBox,
        checkListItem: CustomFieldCheckListItem
    ) {
        // The whole list is serialised, not only the tapped item, so each save carries every
        // option's state.
        val data = Gson().toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.type)
        Log.e(TAG, "performSaveAction: $data")
        // While a task is being edited nothing is sent or written to the database; the JSON stays
        // on the activity's current field and the pending count is cleared.
        if (isEditTask) {
            event = Constants.ActionEvent.SUCCESSFUL
            activity.currentTaskCustomField!!.apply {
                fleet_data = data
                updatedValue = data
                needsUpdate = false
            }
            hitCount = 0
            return
        }
        // The caching branch returns from the function, so apiManager only ever holds the builder
        // from the else branch.
        val apiManager = if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateDatabase(data)
            return
        } else {
            event = Constants.ActionEvent.UPDATING
            progressBar.visibility = View.VISIBLE
            // The tapped box stays disabled until the request answers, which blocks a second tap
            // on it in the meantime.
            view.isEnabled = false
            customField.getParamsAccordingToLevel(CommonParamJson.Builder(), data).apply {
                add("access_token", Dependencies.getAccessToken(activity))
                    .add("job_id", activity.currentTask!!.job_id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
            }
        }

        val apiInterface = RestClient.getApiInterface(activity)
        val json = apiManager.build()
        apiInterface.updateCustomFields(json.map)
            .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL
                    activity.currentTaskCustomField!!.apply {
                        fleet_data = data
                        updatedValue = data
                        needsUpdate = false
                    }
                    hitCount--
                    progressBar.visibility = View.GONE
                    view.isEnabled = true
                    // After the server accepts the change, the task is persisted so the local copy
                    // matches.
                    RealmOperations.updateTaskIfExist(activity, activity.currentTask)
                }

                override fun failure(error: APIError<*>) {
                    progressBar.visibility = View.GONE
                    view.isEnabled = true
                    hitCount--
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)
                        && Codes.StatusCode.get(error.statusCode) == Codes.StatusCode.NETWORK_ERROR
                    ) {
                        // A network error on a task that needs caching falls back to a local save
                        // flagged for sync instead of undoing the tap.
                        updateDatabase(data)
                    } else {
                        // Revert the check state since the update was not saved
                        checkListItem.setCheck("" + !cbCheckListItem.isChecked)
                        // The box still shows the tapped state, so negating it undoes the tap: a
                        // tap to checked that stored "true" is rolled back to "false" and the box
                        // is unchecked.
                        cbCheckListItem.isChecked = !cbCheckListItem.isChecked
                    }
                }
            })
    }

    /**
     * True while at least one tap's save is unfinished; for example, after two quick taps with one
     * answered, hitCount is 1.
     */
    fun getStatus() : Boolean{
        return (hitCount>0)
    }

    /**
     * Stores the JSON on the current field and flags it for sync with a UTC timestamp. It then
     * copies the field into the task's list at the first entry with the same label (no match
     * leaves the list as is) and writes the task to Realm.
     */
    internal fun updateDatabase(data: String) {
        event = Constants.ActionEvent.SUCCESSFUL
        activity.currentTaskCustomField!!.apply {
            fleet_data = data
            updatedValue = data
            needsUpdate = false
            needsSync = true
            updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }
        hitCount--
        val customFieldArrayList = activity.currentTask!!.fields.custom_field
        for (i in 0 until customFieldArrayList.size) {
            if (customFieldArrayList[i].label == activity.currentTaskCustomField!!.label) {
                customFieldArrayList[i] = activity.currentTaskCustomField!!
                Log.e(TAG, "CustomField Changed")
                break
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.currentTask)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cbCheckListItem: AppCompatCheckBox = itemView.findViewById(R.id.cbCheckListItem)
        val pbCheckList: ProgressBar = itemView.findViewById(R.id.pbCheckList)
    }
}
