package com.obvalin

import android.app.Activity

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.model.LoginData
import com.obvalin.model.Translation
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class LauncherActivitySetTranslationClosure(
    private val launcher: LauncherActivity,
    private val languageCode: String,
    private val loginData: LoginData,
    context: Activity?,
    showLoader: Boolean?,
    showError: Boolean?
) : ResponseResolver<CommonResponse>(context, showLoader, showError) {

    /**
     * This is the success handler for the translation call. It stores the language strings
     * and then parses the login data.
     */
    override fun success(commonResponse: CommonResponse) {
        val translation = commonResponse.toResponseModel(Translation::class.java) as Translation

        AppManager.getInstance().setLanguageStrings(launcher, translation, languageCode)

        LoginDataParser(launcher).parseLoginData(loginData)

        Dependencies.setLastLanguageUpdateTime(launcher, System.currentTimeMillis())
    }

    /**
     * This is the failure handler for the retrofit call. The login data is parsed anyway.
     * `error` --> error in case the call is being failed
     */
    override fun failure(error: APIError<*>?) {
        LoginDataParser(launcher).parseLoginData(loginData)
    }
}
