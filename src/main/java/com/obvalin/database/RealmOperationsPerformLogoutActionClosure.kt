/*
 * Handles the logout API response: on success it invalidates the session for the given activity,
 * and on failure it does nothing.
 */
package com.obvalin.database

import android.app.Activity

import com.obvalin.appdata.AppManager
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * activity is the one whose session is invalidated, while resolverActivity, showLoading and
 * showError are passed to ResponseResolver.
 */
class RealmOperationsPerformLogoutActionClosure internal constructor(private val activity: Activity, resolverActivity: Activity, showLoading: Boolean?, showError: Boolean?) :
    ResponseResolver<CommonResponse>(resolverActivity, showLoading, showError) {
    override fun success(commonResponse: CommonResponse) {
        AppManager.getInstance().invalidateSession(activity, false)
    }

    /**
     * Left empty, so a failed logout request leaves the session as it is.
     */
    override fun failure(error: APIError<*>) {

    }
}
