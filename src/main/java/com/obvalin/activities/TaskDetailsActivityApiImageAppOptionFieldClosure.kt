/*
 * Handles the server reply to uploading one task image, keyed to a single task-history entry. On
 * success it stores the returned inserted ID on the matching image item, marks the item uploaded,
 * rewrites the history entry from that item and publishes the task. On failure it either hands the
 * image to the activity's cache routine or undoes the optimistic add by removing the image item
 * and its history entry. The image and history indices are looked up from the captured entry at
 * each use, not stored. Both failure paths then check whether the error says the job was removed.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class TaskDetailsActivityApiImageAppOptionFieldClosure internal constructor(
    private val activity: TaskDetailsActivity,
    historyPosition: Int,
    private val path: String?,
    private val caption: String?,
    context: Activity,
    showLoader: Boolean?,
    cancellable: Boolean?
) : ResponseResolver<CommonResponse>(context, showLoader, cancellable) {
    // The history entry itself is kept: an earlier upload that fails removes its own, which moves this one
    private val historyEntry = activity.currentTask!!.task_history[historyPosition]
    /**
     * Recomputed on every read from the captured entry, so each use below sees the entry's current
     * place in the image list.
     */
    private val position: Int get() = activity.imagePosition(historyEntry)
    /**
     * indexOf compares with equals and returns -1 once the entry is no longer in the list.
     */
    private val historyPosition: Int get() = activity.currentTask!!.task_history.indexOf(historyEntry)

    override fun success(commonResponse: CommonResponse) {
        val pojo = commonResponse.toResponseModel(UniversalPojo::class.java)
        activity.addImageItems[position].id = pojo.insertedID
        activity.addImageItems[position].event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        // Replaces the history entry with one rebuilt from the updated image item, so the stored
        // task carries the server ID and the uploaded event.
        activity.currentTask!!.task_history[historyPosition] = activity.addImageItems[position].toTaskHistory()
        activity.addImagesAdapter!!.notifyDataSetChanged()
        activity.itemAdded("image_added")
        activity.reloadRelatedTask = true
        activity.appManager.currentTask = activity.currentTask
    }

    public override fun failure(error: APIError<*>) {
        try {
            // The caching decision uses the error's status code; when it applies, the image item
            // and history entry stay in place and are passed to the cache routine with path and
            // caption.
            if (activity.appManager.isCachingRequiredForTask(activity, error.getStatusCode())) {
                activity.cacheImageAppOptionalField(position, historyPosition, path, caption)
            } else {
                Utils.snackBar(
                    activity,
                    Restring.getString(activity, R.string.failed_to_upload_image),
                    activity.window.decorView.findViewById(android.R.id.content),
                    Codes.SnackBarType.MESSAGE
                )
                // Undoes the optimistic insert: drops the image row, refreshes the list, reports
                // the deletion, then drops the matching history entry.
                activity.addImageItems.removeAt(position)
                activity.addImagesAdapter!!.notifyDataSetChanged()
                activity.itemAdded("image_deleted")
                activity.currentTask!!.task_history.removeAt(historyPosition)
            }
        } catch (e: Exception) {
            // Any exception in the block above is only logged, so the job-removed check below
            // still runs.
            e.printStackTrace()
        }
        try {
            val errorModel= error.toResponseModel(UniversalPojo::class.java)
            // A job-removed flag in the error body sends the activity to its task-deleted
            // handling, whether or not the upload was cached.
            if (errorModel!=null && errorModel.isJobRemoved) //Task deleted
                activity.onTaskDeleted(error.getMessage())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
