/*
 * Handles the server reply to deleting one image from an image custom field. Success and cacheable
 * failures apply the same local change: rebuild or blank the field data, then remove the image
 * from Realm. Only the save call differs: updateTaskIfExist after success, updateRealmDatabase
 * when the failure is cached. The required marker is refreshed in every case.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View

import com.obvalin.appdata.AppManager
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class CustomFieldImageViewDeleteImageClosure(private val view: CustomFieldImageView,
                          private val finalServerUrl: String,
                          mActivity: Activity?,
                          isToCache: Boolean?,
                          needToHandleResponseAfterCaching: Boolean?)
    : ResponseResolver<CommonResponse>(mActivity, isToCache, needToHandleResponseAfterCaching) {

    override fun success(pojo: CommonResponse) {
        // An empty list means the last image is gone, so both fleet_data and data are set to an
        // empty string instead of being rebuilt from the list.
        if(view.imagesList!!.size > 0) {
            view.updateCustomField()
        } else {
            view.customField!!.fleet_data = ""
            view.customField!!.data = ""
        }
        // finalServerUrl is passed twice because the image is identified by its server URL. The
        // job id is passed through Utils.assign.
        RealmOperations.deleteImage(view.activity!!, finalServerUrl, view.customField, "delete",
                Utils.assign(view.task!!.job_id), finalServerUrl)
        RealmOperations.updateTaskIfExist(view.activity!!, view.task)
        view.tvRequired.visibility = if (view.task.isShowRequired(view.customField, view.isEditTask)) View.VISIBLE else View.GONE
    }

    override fun failure(error: APIError<*>) {
        // Only a failure the app manager marks as cacheable is applied locally, so the field then
        // matches the user's deletion while offline. Any other failure leaves the stored field and
        // task unchanged.
        if (AppManager.getInstance().isCachingRequiredForTask(view.activity, error.statusCode)) {
            if(view.imagesList!!.size > 0) {
                view.updateCustomField()
            } else {
                view.customField!!.fleet_data = ""
                view.customField!!.data = ""
            }
            RealmOperations.deleteImage(view.activity!!, finalServerUrl, view.customField, "delete",
                    Utils.assign(view.task!!.job_id), finalServerUrl)
            RealmOperations.updateRealmDatabase(view.activity!!, view.task)
        }

        // A parsed error body that reports isJobRemoved forwards the error message to the listener
        // as a task deletion.
        val model = error.toResponseModel(UniversalPojo::class.java)
        if (model!=null && view.activity != null) {
            if (model.isJobRemoved)
                view.customViewListener.onTaskDeleted(error.getMessage())
        }
        view.tvRequired.visibility = if (view.task!!.isShowRequired(view.customField, view.isEditTask)) View.VISIBLE else View.GONE
    }
}
