/*
 * Upload listener that, once the file is stored, sends its URL as image to updateTaskDetail with
 * the access token, type, an empty text, job id, location and the field's serverInsertId as id.
 * The built params are kept in paramArray[0]. Unlike the insertId-based listeners, it uses
 * serverInsertId both in the request and when reporting a failed upload to updateRealm.
 */
package com.obvalin.database

import android.app.Activity

import com.obvalin.appdata.Dependencies
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log

class RealmOperationsSendCustomFieldClosure3 internal constructor(private val paramArray: Array<MultipartParams?>, private val activity: Activity,
                                        private val type: String, private val jobId: String, private val savedCustomField: RealmCustomFields,
                                        private val responseResolver: ResponseResolver<CommonResponse>,
                                        private val updateRealm: RealmOperationsSendCustomFieldUpdateRealm) : AWSUploadListener {

    override fun onUploaded(url: String) {
        val builder = MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity)).add("type", type).add("text", "").add("job_id", jobId)
        // id is the server-side insert id, so this call targets a record the server already knows.
        paramArray[0] = builder.add("id", savedCustomField.serverInsertId).add("image", url)
                .add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity)).build()
        // The request is queued asynchronously, and responseResolver receives its outcome.
        RestClient.getApiInterface(activity).updateTaskDetail(paramArray[0]!!.map).enqueue(responseResolver)
    }

    override fun onError(error: String) {
        Log.e(RealmOperations.TAG, "On Upload Error ::$error")
        // serverInsertId, not insertId, is the key passed here.
        updateRealm.updateRealmCustomField(savedCustomField.serverInsertId)
    }

}
