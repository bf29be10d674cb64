/*
 * Handles the reply to replacing an existing signature. Both paths first lower the pending-request
 * count for this request's unique ID. Success stores the new inserted ID, updates the signature
 * with it, publishes the task and writes it to Realm if it is already stored there. Failure may
 * cache the update, and always re-enables the signature area and hides its progress and image
 * views.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class TaskDetailsActivityApiUpdateSignatureOptionalFieldClosure internal constructor(
    private val activity: TaskDetailsActivity, private val uniqueId: String,
    context: Activity,
    showLoader: Boolean?,
    cancellable: Boolean?
) : ResponseResolver<CommonResponse>(context, showLoader, cancellable) {

    override fun success(commonResponse: CommonResponse) {
        // Done first on both paths, so the count for this ID drops on every reply.
        activity.decreaseHitCount(uniqueId)
        val pojo= commonResponse.toResponseModel(UniversalPojo::class.java)
        activity.signatureInsertedId = pojo.insertedID
        // Uses the ID just assigned above, so the assignment must come first.
        activity.updateSignature(activity.signatureInsertedId)

        activity.itemAdded("signature_image_updated")
        activity.appManager.currentTask = activity.currentTask
        /**
         * if the update signature has been performed, then we need to
         * update the task now
         */
        RealmOperations.updateTaskIfExist(activity, activity.currentTask)
    }

    public override fun failure(error: APIError<*>) {
        activity.decreaseHitCount(uniqueId)
        if (activity.appManager.isCachingRequiredForTask(activity, error.getStatusCode())) {
            // Unlike the new-signature upload, the views below are reset whether or not the update
            // was cached.
            activity.cacheUpdateSignatureOptionalField()
        }
        // Reached on every failure: the signature area is enabled again and both views are hidden.
        activity.rlSignatureImage!!.setEnabled(true)
        activity.rlSignatureProgress!!.setVisibility(View.GONE)
        activity.rlSignatureImage!!.setVisibility(View.GONE)
    }
}
