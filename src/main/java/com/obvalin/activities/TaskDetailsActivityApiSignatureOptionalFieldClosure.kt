/*
 * Handles the server reply to uploading a new signature. Both paths first lower the activity's
 * pending-request count for this request's unique ID. Success stores the returned inserted ID on
 * the activity, adds the signature with it, marks the related task for reload and hides the
 * progress view. Failure either caches the signature or hides the progress and signature views and
 * makes the signature area clickable again, then checks whether the job was removed.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log

class TaskDetailsActivityApiSignatureOptionalFieldClosure internal constructor(private val activity: TaskDetailsActivity, private val uniqueId: String, context: Activity, showLoader: Boolean?, cancellable: Boolean?) : ResponseResolver<CommonResponse>(context, showLoader, cancellable) {
    override fun success(commonResponse: CommonResponse) {
        // Done first on both paths, so the count for this ID drops whether the call succeeds or
        // fails.
        activity.decreaseHitCount(uniqueId)
        val pojo= commonResponse.toResponseModel(UniversalPojo::class.java)
        activity.signatureInsertedId = pojo.insertedID
        Log.e("Signature Inserted Id", activity.signatureInsertedId.toString() + "")
        // Reads the ID just assigned above, so the assignment must come first.
        activity.addSignature(activity.signatureInsertedId)
        activity.itemAdded("signature_image_added")
        activity.appManager.currentTask = activity.currentTask
        activity.reloadRelatedTask = true
        activity.rlSignatureProgress!!.setVisibility(View.GONE)
    }

    public override fun failure(error: APIError<*>) {
        activity.decreaseHitCount(uniqueId)
        // When caching applies, the progress and signature views are left untouched here.
        if (activity.appManager.isCachingRequiredForTask(activity, error.getStatusCode())) {
            activity.cacheSignatureOptionalField()
        } else {
            activity.rlSignatureProgress!!.setVisibility(View.GONE)
            activity.rlSignatureImage!!.setVisibility(View.GONE)
            activity.rlSignatureImage!!.setClickable(true)
        }
        val errorModel= error.toResponseModel(UniversalPojo::class.java)
        if (errorModel!=null && errorModel.isJobRemoved) //Task deleted
            // A job-removed flag in the error body routes to the task-deleted handling on either
            // branch.
            activity.onTaskDeleted(error.getMessage())
    }
}
