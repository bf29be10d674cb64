/*
 * Handles the server reply to saving one text custom field, and keeps the exact value that was
 * sent. On success the field and its view are marked saved and the task is written to local
 * storage. On failure the view is marked failed unless the app says the request must be cached;
 * then the value is stored locally and counted as saved. A reply that flags the job as removed
 * also tells the listener that the task was deleted.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * data is the value sent with the request, and both callbacks apply this copy rather than reading
 * the view again.
 */
internal class CustomFieldTextViewPerformSaveActionClosure(private val customFieldTextView: CustomFieldTextView,
                                                           private val data: String, activity: Activity?,
                                                           showProgress: Boolean?, showError: Boolean?
) :
    ResponseResolver<CommonResponse>(activity, showProgress, showError) {

    override fun success(commonResponse: CommonResponse) {
        customFieldTextView.event = Constants.ActionEvent.SUCCESSFUL
        customFieldTextView.lastData = data
        // Both fleet_data and data take the sent value, and clearing needsUpdate and needsSync
        // marks the field as matching the server.
        customFieldTextView.customField!!.fleet_data = data
        customFieldTextView.customField!!.data = data
        customFieldTextView.customField!!.needsUpdate = false
        customFieldTextView.customField!!.needsSync = false
        customFieldTextView.tvRequired.visibility = if (customFieldTextView.task!!.isShowRequired(customFieldTextView.customField, customFieldTextView.isEditTask)) View.VISIBLE else View.GONE
        customFieldTextView.enableControls(false)
        RealmOperations.updateTaskIfExist(customFieldTextView.activity!!, customFieldTextView.task)
    }

    override fun failure(error: APIError<*>) {
        customFieldTextView.event = Constants.ActionEvent.FAILED
        customFieldTextView.enableControls(false)
        // The error's status code decides caching: when isCachingRequiredForTask returns true,
        // event ends as SUCCESSFUL instead of FAILED and the value is saved through
        // updateCustomFieldAndDb.
        if (AppManager.getInstance().isCachingRequiredForTask(customFieldTextView.activity, error.statusCode)) { // cache it
            customFieldTextView.event = Constants.ActionEvent.SUCCESSFUL
            customFieldTextView.updateCustomFieldAndDb(data)
        }
        // This check runs even after caching, so a job-removed body still reports deletion, but
        // only while the view has an activity.
        error.toResponseModel(UniversalPojo::class.java)?.let {
            if (customFieldTextView.activity != null && it.isJobRemoved)
                customFieldTextView.customViewListener.onTaskDeleted(error.message)
        }
    }
}
