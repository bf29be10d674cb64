/*
 * Handles the server reply to a custom-field update by passing ids to updateRealm, which deletes
 * matching stored records and advances sync progress. On success, each entry in appId is used. On
 * failure, the error's single appId is used, and a snackbar shows the message when the job was
 * removed. Exceptions are printed and swallowed, so a malformed reply does not propagate.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * activity is used for the snackbar, while activity1 is passed to the ResponseResolver base.
 */
class RealmOperationsSendCustomFieldResponseResolverClosure(
    private val updateRealm: RealmOperationsSendCustomFieldUpdateRealm,
    private val activity: Activity?,
    activity1: Activity?
) :
    ResponseResolver<CommonResponse>(activity1) {


    override fun success(commonResponse: CommonResponse) {
        try {
            for (id in commonResponse.appId) {
                var appId: String? = id
                // An empty entry falls back to the response itself: string data is taken as the
                // id, and otherwise the parsed insertedID is used.
                if (Utils.isEmpty(appId)) {
                    if (commonResponse.dataObject is String) {
                        appId = commonResponse.data
                    } else {
                        appId = commonResponse.toResponseModel(UniversalPojo::class.java).insertedID
                    }
                }
                Log.e(RealmOperations.TAG, "Api Success Insert ID :: $appId")
                updateRealm.updateRealmCustomField(appId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun failure(error: APIError<*>) {
        try {
            val universalPojo = error.toResponseModel(UniversalPojo::class.java)
            val appId = error.appId
            Log.e(RealmOperations.TAG, "Api Failure Insert ID :: $appId")
            updateRealm.updateRealmCustomField(appId)

            // The Realm cleanup runs before this check, so the record is removed even when only
            // the snackbar depends on isJobRemoved.
            if (universalPojo != null && universalPojo.isJobRemoved) {
                Utils.snackBar(activity, error.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
