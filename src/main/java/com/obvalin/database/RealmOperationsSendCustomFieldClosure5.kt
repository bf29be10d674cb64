/*
 * Handles a finished signature upload for a custom field. On success the URL goes as
 * custom_signature with an empty data value, the access token, job id, local insertId and
 * location. These are added to the field's own params and queued to updateCustomFields. On error
 * the message is logged and the insertId goes to updateRealm.updateRealmCustomField.
 */
package com.obvalin.database

import android.app.Activity

import com.obvalin.appdata.Dependencies
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log

class RealmOperationsSendCustomFieldClosure5 internal constructor(private val savedCustomField: RealmCustomFields, private val activity: Activity,
                                                  private val jobId: String, private val responseResolver: ResponseResolver<CommonResponse>,
                                                  private val updateRealm: RealmOperationsSendCustomFieldUpdateRealm) : AWSUploadListener {

    override fun onUploaded(url: String) {
        val paramsAccordingToLevel = savedCustomField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
        // data is sent empty because the signature itself travels as the uploaded file's URL.
        paramsAccordingToLevel.add("access_token", Dependencies.getAccessToken(activity)).add("job_id", jobId).add("data", "")
                .add("custom_signature", url)
                .add("app_id", savedCustomField.insertId).add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE
                (activity)).build()
        // The map is built from the same builder, so it includes everything added above, and
        // responseResolver gets the reply.
        RestClient.getApiInterface(activity).updateCustomFields(paramsAccordingToLevel.build().map).enqueue(responseResolver)
    }

    /**
     * On upload failure only the local record is updated through updateRealm.
     */
    override fun onError(error: String) {
        Log.e(RealmOperations.TAG, "On Upload Error ::$error")
        updateRealm.updateRealmCustomField(savedCustomField.insertId)
    }

}
