/*
 * Handles the server's reply to a request to delete one custom field's audio. On success it
 * updates the stored task and removes the local recording. On failure the status code decides
 * between applying the delete offline and queuing it, or restoring the old value and the player.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.obvalin.appdata.AppManager
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils
import java.io.File

class CustomFieldAudioViewDeleteAudioClosure(private val audioView: CustomFieldAudioView, private val fleetData: String, activity: Activity
                          , showLoader: Boolean?, showError: Boolean?) : ResponseResolver<CommonResponse>(activity, showLoader, showError) {

    override fun success(commonResponse: CommonResponse) {
        RealmOperations.updateTaskIfExist(audioView.mActivity, audioView.mCurrentTask)
        // The recording is removed from storage only after the server has confirmed the delete.
        Utils.deleteFile(File(audioView.getAudioFilePath()))
    }

    override fun failure(error: APIError<*>) {
        // In the cached case the field is emptied and the task is saved locally. A pending
        // "delete" entry, keyed by job id and fleetData, is then recorded for later.
        if (AppManager.getInstance().isCachingRequiredForTask(audioView.mActivity as Context, error.statusCode)) {
            audioView.updateCustomField("")
            RealmOperations.updateRealmDatabase(audioView.mActivity as Context, audioView.mCurrentTask)
            Log.e(audioView.TAG, "Delete" + fleetData + " " + audioView.mInstance!!.label + " " + audioView.mCurrentTask!!.job_id)
            RealmOperations.deleteAudio(audioView.mActivity as Context, fleetData, audioView.mInstance, "delete",
                    Utils.assign(audioView.mCurrentTask.job_id), fleetData)
        } else {
            // Otherwise the delete is undone on screen: the field gets fleetData back and the
            // player reappears.
            audioView.updateCustomField(fleetData)
            audioView.tvRequired.visibility = if (audioView.mCurrentTask!!.isShowRequired(audioView.mInstance, audioView.isEditTask)) View.VISIBLE else View.GONE
            audioView.showPlayer()
            // Handling ends here if the error body cannot be parsed. Otherwise a removed job is
            // reported to the listener.
            val response = error.toResponseModel(UniversalPojo::class.java) ?: return
            if (response.isJobRemoved) {
                audioView.customViewListener.onTaskDeleted(error.message!!)
            }
        }
    }
}
