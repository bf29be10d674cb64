/*
 * Applies the server's reply to a conditional dropdown save to its CustomFieldConditionalView.
 * Success commits the selected data, remembers its position and rebuilds the child adapter.
 * Failure either keeps the selection locally, for statuses that require caching, or restores the
 * previously shown value. Both paths re-enable the dropdown and report a removed job.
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
 * <p>
 * custom field conditional dropdown save resolver
</p> *
 */

class CustomFieldConditionalViewPerformSaveActionForDropDownClosure internal constructor(private val view: CustomFieldConditionalView, private val data: String,
                                                              private val position: Int, activity: Activity?, showProgressDialog: Boolean?,
                                                              showDialog: Boolean?) :
        ResponseResolver<CommonResponse>(activity, showProgressDialog, showDialog) {

    override fun success(commonResponse: CommonResponse) {
        view.event = Constants.ActionEvent.SUCCESSFUL
        view.customField!!.fleet_data = data
        view.customField!!.data = data
        view.customField!!.updatedValue = data
        // An empty selection stays flagged as needing an update, while any other value clears the
        // flag.
        view.customField!!.setNeedsUpdate(data.isEmpty())
        view.vConditionalDropDownProgress.visibility = View.GONE
        view.vDownArrow.visibility = View.VISIBLE
        view.rlDropDownParent.isEnabled = true
        // A later failed save restores the shown value from lastPosition.
        view.lastPosition = position
        RealmOperations.updateTaskIfExist(view.activity!!, view.task)
        view.tvConditionalDropdownRequired.visibility = if (view.task!!.isShowRequired(view.customField, view.isEditTask))
            View.VISIBLE
        else
            View.GONE
        view.tvConditionalCheckboxRequired.visibility = if (view.task.isShowRequired(view.customField, view.isEditTask))
            View.VISIBLE
        else
            View.GONE
        view.setDropDownChildAdapter(data)
    }

    override fun failure(error: APIError<*>) {
        view.event = Constants.ActionEvent.FAILED
        // event is set to FAILED first and is overwritten with SUCCESSFUL only after the cached
        // update has been applied.
        if (AppManager.getInstance().isCachingRequiredForTask(view.activity, error.statusCode)) {
            view.updateCfAndDb(data)
            view.event = Constants.ActionEvent.SUCCESSFUL
        } else {
            // restore the previously selected value
            if (view.lastPosition != 0)
                // lastPosition is read one above the dropdown index, so 3 shows dropdown[2];
                // positions 0 and 1 both show dropdown[0], and an empty dropdown list would throw
                // here.
                view.tvDropDownValue.text = view.customField!!.dropdown[view.lastPosition - 1].value
            else
                view.tvDropDownValue.text = view.customField!!.dropdown[0].value
        }
        view.vConditionalDropDownProgress.visibility = View.GONE
        view.vDownArrow.visibility = View.VISIBLE
        view.rlDropDownParent.isEnabled = true
        // A removed job is reported whichever branch ran above.
        val pojo = error.toResponseModel(UniversalPojo::class.java)
        if (pojo != null && view.activity != null) {
            if (pojo.isJobRemoved) {
                view.customViewListener.onTaskDeleted(error.message)
            }
        }
    }
}
