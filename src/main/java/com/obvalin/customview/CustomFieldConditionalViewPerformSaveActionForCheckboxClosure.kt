/*
 * Applies the server's reply to a conditional checkbox save to its CustomFieldConditionalView.
 * Success commits data to the custom field, persists the task and rebuilds the child adapter.
 * Failure either keeps the change locally, for statuses that require caching, or reverts the
 * checkbox. Both paths restore the controls and report a removed job.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * <p>
 * custom field conditional checkbox save request resolver
</p> *
 */

class CustomFieldConditionalViewPerformSaveActionForCheckboxClosure internal constructor(private val view: CustomFieldConditionalView, private val data: String,
                                                     private val isChecked: Boolean, activity: Activity?, showProgressDialog: Boolean?,
                                                     showDialog: Boolean?) :
        ResponseResolver<CommonResponse>(activity, showProgressDialog, showDialog) {

    override fun success(commonResponse: CommonResponse) {
        view.event = Constants.ActionEvent.SUCCESSFUL
        view.customField!!.fleet_data = data
        view.customField!!.data = data
        view.customField!!.updatedValue = data
        // The value now matches the server, so the field is no longer flagged for a pending
        // update.
        view.customField!!.setNeedsUpdate(false)
        view.vConditionalCheckboxProgress.visibility = View.GONE
        view.ivConditionalCheckbox.visibility = View.VISIBLE
        // lastData must be set before setCheckBoxChildAdapter at the end, which is passed this
        // value.
        view.lastData = data
        view.enableControls(true)
        view.tvConditionalCheckboxRequired.visibility = if (view.task!!.isShowRequired(view.customField, view.isEditTask))
            View.VISIBLE
        else
            View.GONE
        // Persists the task after the field values above have been written to it.
        RealmOperations.updateTaskIfExist(view.activity!!, view.task)
        view.setCheckBoxChildAdapter(view.lastData!!)
    }

    /**
     * @see ResponseResolver.failure
     */
    override fun failure(error: APIError<*>) {
        view.enableControls(true)
        // A status that requires caching counts as success: the change is kept locally with the
        // requested state instead of being reverted.
        if (AppManager.getInstance().isCachingRequiredForTask(view.activity, error.statusCode)) {
            view.event = Constants.ActionEvent.SUCCESSFUL
            view.updateCustomFieldAndUpdateDb(isChecked)
        } else {
            view.event = Constants.ActionEvent.FAILED
            // revert the checkbox to its state before the failed request
            if (view.ivConditionalCheckbox.tag == R.drawable.custom_field_check_icon) {
                view.ivConditionalCheckbox.tag = R.drawable.custom_field_uncheck_icon
                view.ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
            } else {
                view.ivConditionalCheckbox.tag = R.drawable.custom_field_check_icon
                view.ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon)
            }
            // Stores the opposite of the requested state; for example, isChecked true gives the
            // string false.
            view.customField!!.updatedValue = java.lang.Boolean.toString(!isChecked)
        }
        view.vConditionalCheckboxProgress.visibility = View.GONE
        view.ivConditionalCheckbox.visibility = View.VISIBLE
        // Parsed after either branch, so a removed job is reported even when the change was
        // cached.
        val pojo = error.toResponseModel(UniversalPojo::class.java)
        if (pojo != null && view.activity != null) {
            if (pojo.isJobRemoved) {
                view.customViewListener.onTaskDeleted(error.message)
            }
        }
    }
}
