/*
 * Applies the server's reply to deleting a document from a CustomFieldDocumentView. On success,
 * and on failures whose status requires caching, the field's data is rebuilt from the remaining
 * images or cleared. In those cases the image record is also removed from Realm and the task is
 * saved. Other failures leave the local state unchanged, and the required label is recomputed in
 * every case.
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

/**
 * <p>
 * custom field document view delete request resolver
</p> *
 */

class CustomFieldDocumentViewDeleteDocumentClosure internal constructor(private val view: CustomFieldDocumentView, private val serverUrl : String,
                                            activity: Activity?, showProgressDialog: Boolean?, showDialog: Boolean?) :
        ResponseResolver<CommonResponse>(activity, showProgressDialog, showDialog) {

    override fun success(commonResponse: CommonResponse) {
        // With images still left, the field is rebuilt from them; with none left, both data values
        // become empty strings.
        if (view.imagesList!!.size > 0) {
            view.updateCustomField()
        } else {
            view.customField!!.fleet_data = ""
            view.customField!!.data = ""
        }
        // serverUrl is passed in two positions, and the job id is converted by Utils.assign.
        RealmOperations.deleteImage(view.activity!!, serverUrl, view.customField, "delete",
                Utils.assign(view.task!!.job_id), serverUrl)
        RealmOperations.updateTaskIfExist(view.activity!!, view.task)
        view.tvRequired.visibility = if (view.task.isShowRequired(view.customField, view.isEditTask))
            View.VISIBLE
        else
            View.GONE
    }

    override fun failure(error: APIError<*>) {
        if (AppManager.getInstance().isCachingRequiredForTask(view.activity, error.statusCode)) {
            if (view.imagesList!!.size > 0) {
                view.updateCustomField()
            } else {
                view.customField!!.fleet_data = ""
                view.customField!!.data = ""
            }
            RealmOperations.deleteImage(view.activity!!, serverUrl,view.customField, "delete",
                    Utils.assign(view.task!!.job_id), serverUrl)
            // The cached path saves through updateRealmDatabase, unlike success, which uses
            // updateTaskIfExist.
            RealmOperations.updateRealmDatabase(view.activity!!, view.task)
        }
        val pojo = error.toResponseModel(UniversalPojo::class.java)
        if (pojo != null && view.activity != null) {
            if (pojo.isJobRemoved) {
                view.customViewListener.onTaskDeleted(error.message)
            }
        }
        // Runs after the job-removed check, for both caching and plain failures.
        view.tvRequired.visibility = if (view.task!!.isShowRequired(view.customField, view.isEditTask))
            View.VISIBLE
        else
            View.GONE
    }
}
