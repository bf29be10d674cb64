/*
 * Handles the server reply to a translation request from the settings screen. On success it parses
 * the body into a Translation and stores it for the chosen language code through AppManager. It
 * then shows the language name, closes the language panel and tells the user the change applies
 * after a restart. Failures do nothing here.
 */
package com.obvalin

import android.app.Activity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.model.Translation
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class SettingsActivityGetTranslationClosure(
    private val settingsActivity: SettingsActivity,
    private val languageCode: String,
    private val languageName: String,
    activity: Activity, showLoader: Boolean?, showError: Boolean?
) : ResponseResolver<CommonResponse?>(activity, showLoader, showError) {

    override fun success(commonResponse: CommonResponse?) {
        val translation = commonResponse?.toResponseModel(Translation::class.java) as Translation
        AppManager.getInstance().setLanguageStrings(settingsActivity, translation, languageCode)
        settingsActivity.tvChangeLanguage.text = languageName
        settingsActivity.closeLayoutWithAnimation(settingsActivity.layoutLanguageSetting)
        Utils.snackBar(settingsActivity, Restring.getString(settingsActivity, R.string.language_affects_after_restart_text))
    }

    public override fun failure(error: APIError<*>?) {

    }
}
