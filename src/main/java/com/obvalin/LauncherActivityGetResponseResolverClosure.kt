/*
 * Handles the response to the LauncherActivity login request and reads and changes the launcher's
 * fields throughout. On success it saves credentials (credentials mode only) and the parsed
 * LoginData, then asks the launcher to load the translation. It then maps the first fleet's
 * actions by action type and saves that map. On failure it marks the login failed and branches on
 * the status code: a network error falls back to cached login data when caching is enabled, and an
 * expired billing plan with cached data offers retry or logout. Every other case dismisses the
 * snackbar and reports the failure.
 */
package com.obvalin

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.LoginData
import com.obvalin.model.userdata.RuleDefinationLocal
import com.obvalin.model.userdata.RuleDefinition
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class LauncherActivityGetResponseResolverClosure : ResponseResolver<CommonResponse> {
    private var launcher: LauncherActivity
    private var isLoginViaAccessToken: Boolean

    constructor(
        launcher: LauncherActivity,
        isLoginViaAccessToken: Boolean,
        context: Activity?,
        showLoader: Boolean?,
        showError: Boolean?
    ) : super(context, showLoader, showError) {
        this.launcher = launcher
        // The flag is only forwarded to launcher.setTranslation on success.
        this.isLoginViaAccessToken = isLoginViaAccessToken
    }

    /**
     * This is the success handler for the login call. It saves the login data and the
     * fleet's action types, and loads the translation.
     */
    override fun success(commonResponse: CommonResponse) {
        if (launcher.loginMode == Constants.LoginMode.CREDENTIALS) {
            // In credentials mode launcher.email must be non-null or the !! throws; it is
            // lowercased before it is saved.
            launcher.appManager.saveCredentials(launcher, launcher.email!!.lowercase())
        }
        val userData = commonResponse.toResponseModel(LoginData::class.java) as LoginData
        Dependencies.saveLoginData(launcher, userData)
        // The translation is requested before the fleet actions are mapped, using the stored
        // locale and the parsed login data.
        launcher.setTranslation(isLoginViaAccessToken, Dependencies.getStringLocale(launcher), userData)
        val fleetInfo = userData.fleetInfo
        // fleetInfo must have at least one entry or this indexing throws; only the first fleet's
        // actions are read.
        val fleet_actions = fleetInfo[0].fleet_actions
        val mapActionType: MutableMap<Int, RuleDefinition> = HashMap()
        val localRuleDefination = RuleDefinationLocal()

        if (fleet_actions != null) {
            val size = fleet_actions.size
            for (i in 0 until size) {
                val integer = fleet_actions[i].actionType
                // A repeated action type overwrites the earlier entry, so action types 3, 5, 3
                // give two keys, and key 3 holds the third action.
                mapActionType[integer] = fleet_actions[i]
            }
            // The map is assigned only when fleet_actions is non-null; otherwise the field keeps
            // its initial value.
            localRuleDefination.mapActionType = mapActionType
        }
        // The definition is saved in both branches, whether or not the map has entries.
        if (localRuleDefination.mapActionType != null && localRuleDefination.mapActionType!!.size > 0) {
            Dependencies.saveActionType(launcher, localRuleDefination)
        } else {
            Dependencies.saveActionType(launcher, localRuleDefination)
        }
    }

    /**
     * This is the failure handler for the retrofit call. Error string is being passed
     * `error` --> error in case the call is being failed
     */
    override fun failure(error: APIError<*>) {
        // FAILED is set first and is replaced by NO_INTERNET only for a network error.
        launcher.loginStatus = Constants.LoginStatus.FAILED
        // The raw HTTP status code is turned into a Codes.StatusCode value so the when can branch
        // on it.
        val code = Codes.StatusCode.get(error.statusCode)
        when (code) {
            Codes.StatusCode.NETWORK_ERROR -> {
                launcher.loginStatus = Constants.LoginStatus.NO_INTERNET
                if (launcher.appManager.isCachingEnable(launcher)) {
                    val loginData = Dependencies.getLoginData(launcher)
                    if (loginData != null) {
                        // Cached login data is parsed as if the login had succeeded, so
                        // onLoginFailed is not called on this path.
                        LoginDataParser(launcher).parseLoginData(loginData)
                    } else {
                        // With no cached data, the retry dialog is shown, the status is displayed
                        // and the failure is reported, in that order.
                        launcher.showRetryDialog()
                        launcher.displayStatus()
                        launcher.onLoginFailed(error.statusCode)
                    }
                } else {
                    launcher.showRetryDialog()
                    launcher.displayStatus()
                    launcher.onLoginFailed(error.statusCode)
                }
            }
            Codes.StatusCode.BILLING_PLAN_EXPIRED -> {
                // The retry or logout dialog appears only when login data is cached; the refresh
                // button and the no-internet image are hidden first.
                if (Dependencies.getLoginData(launcher) != null) {
                    launcher.btnRefresh.visibility = View.GONE
                    launcher.imgNoInternet.visibility = View.GONE
                    OptionsDialog.Builder(launcher)
                        .message(error.message)
                        .positiveButton(Restring.getString(launcher, R.string.retry_text))
                        .negativeButton(Restring.getString(launcher, R.string.logout))
                        .listener(object : OptionsDialog.Listener {
                            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                // Retry runs the whole login again.
                                launcher.performLoginAction()
                            }

                            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                                launcher.performLogoutAction(launcher)
                            }
                        })
                        .build()
                        .show()
                } else {
                    // The snackbar is dismissed only when it exists and is showing.
                    if (launcher.snackbar != null && launcher.snackbar!!.isShown) {
                        launcher.snackbar!!.dismiss()
                    }
                    launcher.onLoginFailed(error.statusCode)
                }
            }
            else -> {
                if (launcher.snackbar != null && launcher.snackbar!!.isShown) {
                    launcher.snackbar!!.dismiss()
                }
                launcher.onLoginFailed(error.statusCode)
            }
        }
    }
}
