/*
 * Handles the server's reply to saving one table cell, at row itemPosition and column
 * headPosition. On success it writes the new value into the activity's subTasks and stores the
 * whole table as JSON on the current custom field. On failure it either keeps the value locally in
 * the adapter and Realm, or puts the cell back to currentState. Both paths lower the adapter's
 * hitCount.
 */
package com.obvalin.adapter

import android.app.Activity
import com.google.gson.Gson
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.database.RealmOperations
import com.obvalin.model.BodyList
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log

class SaveActionResolver(private val adapter: TableItemsAdapter, private val itemPosition: Int,
                         private val headPosition: Int, private val value: String, private val currentState: String,
                         activity: Activity, progressDialogDisplayCondition: Boolean?, cancelable: Boolean?)
    : ResponseResolver<CommonResponse>(activity, progressDialogDisplayCondition, cancelable) {

    override fun success(commonResponse: CommonResponse) {
        adapter.event = Constants.ActionEvent.SUCCESSFUL
        try {
            val body = adapter.activity.getSubTasks()
            (body.body[itemPosition] as BodyList)[headPosition].`val` = value
            // Serialising the whole table keeps fleet_data in step with the edited cell. A wrong
            // index, a failed cast or a null custom field ends in the catch and is only printed,
            // so hitCount is still decremented.
            adapter.activity.currentTaskCustomField!!.fleet_data = Gson().toJson(body)
            Log.e(adapter.TAG, "performSaveAction: $body")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        adapter.hitCount--
    }

    override fun failure(error: APIError<*>) {
        if (AppManager.getInstance().isCachingRequiredForTask(adapter.activity, error.statusCode)) {
            // When the status code calls for caching, the edit is kept in the adapter and in
            // Realm. Realm keys it by field label, job id and the two positions as strings, and
            // event is left unchanged.
            adapter.updateDatabase(value, itemPosition, headPosition)
            RealmOperations.updateSubTask(adapter.activity, adapter.activity.currentTaskCustomField!!.label,
                    adapter.activity.currentTask!!.job_id, value, "$itemPosition", "$headPosition")
        } else {
            adapter.event = Constants.ActionEvent.FAILED
            (adapter.bodyList[itemPosition] as BodyList)[headPosition].`val` = currentState
            adapter.notifyDataSetChanged()
        }
        adapter.hitCount--
    }
}
