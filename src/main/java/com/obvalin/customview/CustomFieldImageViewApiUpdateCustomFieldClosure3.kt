/*
 * Handles the server reply to an upload of custom-field images for a CustomFieldImageView. On
 * success the images are marked uploaded and the adapter, field data, stored task and required
 * marker are refreshed. On failure the images are either passed to the view's caching path or
 * removed from the list.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.View

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.database.RealmOperations
import com.obvalin.model.ImageListItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class CustomFieldImageViewApiUpdateCustomFieldClosure3(private val view: CustomFieldImageView,
                                private val customFieldImages: ArrayList<ImageListItem>,
                                activity: Activity?,
                                isToCache: Boolean?,
                                needToHandleResponseAfterCaching: Boolean?)
    : ResponseResolver<CommonResponse>(activity, isToCache, needToHandleResponseAfterCaching) {

    /**
     * Each image is written back at its own position, found with indexOf, so the items passed in
     * must be the ones already held in view.imagesList.
     */
    override fun success(pojo: CommonResponse) {
        customFieldImages.forEach {
            it.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
            it.serverUrl = it.serverUrl
            view.imagesList!![view.imagesList!!.indexOf(it)] = it
        }
        // Cleared before updateCustomField and the Realm save, so the stored task no longer marks
        // this field as pending.
        view.customField!!.needsUpdate = false
        view.customFieldImageAdapter!!.notifyDataSetChanged()
        view.updateCustomField()
        RealmOperations.updateTaskIfExist(view.activity!!, view.task)
        view.tvRequired.visibility = if (view.task!!.isShowRequired(view.customField, view.isEditTask)) View.VISIBLE else View.GONE
    }

    override fun failure(error: APIError<*>) {
        // The status code picks the path: when the task needs caching, the images are kept and
        // handed to cacheUpdateCustomField; otherwise they are removed and the field is rebuilt
        // without them.
        if(AppManager.getInstance().isCachingRequiredForTask(view.activity, error.statusCode)) {
            view.cacheUpdateCustomField(customFieldImages)
        } else {
            view.imagesList!!.removeAll(customFieldImages)
            view.customFieldImageAdapter!!.notifyDataSetChanged()
            view.updateCustomField()
            view.tvRequired.visibility = if (view.task!!.isShowRequired(view.customField, view.isEditTask)) View.VISIBLE else View.GONE
        }
        // Runs after either branch; if the error body parses and reports isJobRemoved, the
        // listener is told the task was deleted, along with the error message.
        val model = error.toResponseModel(UniversalPojo::class.java)
        if (model!=null && view.activity != null) {
            if (model.isJobRemoved)
                view.customViewListener.onTaskDeleted(error.getMessage())
        }
    }
}
