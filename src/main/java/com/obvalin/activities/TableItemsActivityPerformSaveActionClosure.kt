/*
 * Response callback for a save of a table item value. A success marks the activity's event
 * SUCCESSFUL. A failure either caches the value locally, when the app manager says the status code
 * calls for caching, or marks the event FAILED and re-enables editing.
 */
package com.obvalin.activities

import android.app.Activity

import com.obvalin.appdata.Constants
import com.obvalin.database.RealmOperations
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class TableItemsActivityPerformSaveActionClosure(private val tableActivity: TableItemsActivity, private val value: String, activity: Activity, showProgress: Boolean, showError: Boolean) : ResponseResolver<CommonResponse>(activity, showProgress, showError) {

    override fun success(commonResponse: CommonResponse) {
        tableActivity.event = Constants.ActionEvent.SUCCESSFUL
    }


    public override fun failure(error: APIError<*>) {
        if (tableActivity.appManager.isCachingRequiredForTask(tableActivity, error.statusCode)) {
            tableActivity.updateDatabase()
            // Uses !! on both currentTaskCustomField and currentTask, so either one being null
            // throws here.
            RealmOperations.updateSubTask(tableActivity, tableActivity.currentTaskCustomField!!.getLabel(), tableActivity.currentTask!!.getJob_id(), value, "", "")
        } else {
            // Turning edit mode and the view back on lets the user change the value and try the
            // save again.
            tableActivity.event = Constants.ActionEvent.FAILED
            tableActivity.toggleEditMode(true)
            tableActivity.toggleView(true)
        }

    }
}
