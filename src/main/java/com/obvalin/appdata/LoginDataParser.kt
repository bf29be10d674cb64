/*
 * Runs after a successful login response. It takes the first fleet record, saves its id, token and
 * feature flags through Dependencies and AppManager, then picks the screen the user lands on.
 * Control goes from parseLoginData to an optional update dialog (analyseUpdate), then to
 * enBundleAndPassData. That routing step may first show a terms-and-conditions dialog and send a
 * consent request, or fetch today's tasks, before calling Transition.transit. Errors before
 * routing clear the logged-in flag and are reported to the activity if it implements
 * OnLoginFailedListener.
 */
package com.obvalin.appdata

import android.app.Activity
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.BackgroundCheckActivity
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.StripeActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TermsConditionDialog
import com.obvalin.listener.OnLoginFailedListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.LoginData
import com.obvalin.model.Popup
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The activity given here is used for storage, dialogs, network callbacks and navigation, so every
 * path ends by starting another screen from it.
 */
class LoginDataParser(private val activity: Activity) {
    private val TAG = this::class.java.simpleName

    /**
     * The user is marked logged in before any check, and each error path calls throwLoginError to
     * undo that. Routing happens here directly only when there is no popup; otherwise it waits on
     * the update dialog.
     */
    fun parseLoginData(loginData: LoginData) {
        AppManager.getInstance().setLoggedIn(activity, true)
        try {
            // Only the first fleet record is used. An empty list throws an index error, which the
            // catch below reports as a JSON_PARSING failure.
            val fleetInfo = loginData.fleetInfo[0]
            // A popup without a title is treated as no popup
            val popup = loginData.popup.takeIf { it.title != null }
            if (fleetInfo == null) {
                throwLoginError(Codes.Error.NO_FLEET_INFO, "FleetInfo = null.")
                return
            }
            if (fleetInfo.access_token == null) {
                throwLoginError(Codes.Error.NO_ACCESS_TOKEN, "Access token not found in FleetInfo")
                return
            }
            // The fleet id and access token are saved before routing because the later consent and
            // task requests read the token back through Dependencies.getAccessToken.
            Dependencies.saveFleetId(activity, fleetInfo.fleet_id)
            Dependencies.saveAccessToken(activity, fleetInfo.access_token)
            AppManager.getInstance().fleetInfo = fleetInfo
            Dependencies.saveFleetInfo(activity, fleetInfo)
            Dependencies.saveUserProfileImage(null)
            AppManager.getInstance().setLocationMode(activity, fleetInfo.locationModeType)
            // The server sends these switches as numbers, and only 1 turns them on, so 0, 2 or any
            // other value means off.
            AppManager.getInstance().setRouting(activity, fleetInfo.routingStatus == 1)
            AppManager.getInstance().setInvoicingModule(activity, fleetInfo.invoicingModuleStatus == 1)
            AppManager.getInstance().setCaching(activity, fleetInfo.app_caching == 1)
            AppManager.getInstance().setUdpMode(activity, fleetInfo.isUdpEnable)
            // With a forced update, enBundleAndPassData is never reached from here. Only the
            // cancel button of the optional dialog continues the login.
            if (popup != null) {
                analyseUpdate(popup, fleetInfo)
            } else
                enBundleAndPassData(fleetInfo)

        } catch (e: Exception) {
            e.printStackTrace()
            // This catches more than parsing: an exception from any of the save or AppManager
            // calls above is reported with the same code and message.
            throwLoginError(Codes.Error.JSON_PARSING, Restring.getString(activity, R.string.failed_to_extract_login_data))
        }

        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY")

    }


    /**
     * Chooses between a blocking update dialog and an optional one. Both offer a button that opens
     * popup.app_url.
     */
    private fun analyseUpdate(popup: Popup, fleetInfo: FleetInfo) {
        val title = popup.title
        val message = popup.text
        val appUrl = popup.app_url

        // Only the exact string "1" forces the update. For example "0", "true" or null all fall to
        // the optional dialog.
        if ("1" == popup.is_force) {
            AlertDialog.Builder(activity)
                .purpose(Codes.Purpose.FORCE_UPDATE)
                .title(title)
                .message(message)
                .button(R.string.update_text)
                .listener(object : AlertDialog.Listener {
                    // The forced dialog has a single button, and it only opens the store URL, so
                    // the user cannot get past the login from here.
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        Utils.redirectUserToUrl(activity, appUrl)
                    }
                })
                .build()
                .show()

        } else {
            OptionsDialog.Builder(activity)
                .purpose(Codes.Purpose.ASK_UPDATE)
                .title(title)
                .message(message)
                .positiveButton(R.string.update_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        Utils.redirectUserToUrl(activity, appUrl)
                    }

                    // Declining the optional update continues into normal routing with the already
                    // saved fleet info.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        enBundleAndPassData(fleetInfo)
                    }
                })
                .build()
                .show()
        }
    }


    /**
     * If the activity does not implement OnLoginFailedListener, the error only clears the
     * logged-in flag and nothing is shown.
     */
    private fun throwLoginError(error: Int, message: String) {
        AppManager.getInstance().setLoggedIn(activity, false)
        if (activity is OnLoginFailedListener)
            activity.onLoginFailed(error, message)
    }


    /**
     * Routes the user by consent, registration status, background-check state, taxi tasks and
     * Stripe settings, in that order. updateFleetConsent also calls it again after consent
     * succeeds.
     */
    fun enBundleAndPassData(fleetInfo: FleetInfo) {
        // The Crashlytics user id is set only in release builds, and it is set again each time
        // this method runs.
        if (Config.isRelease())
            sendDataToFirebase(fleetInfo)

        // Both flags must be true for the dialog. The user only moves on after the consent request
        // succeeds and this method runs again.
        if (fleetInfo.showTermsAndConditions() && fleetInfo.isTNCEnabled) {
            showTermsAndCondition(fleetInfo)
        } else {
            when (fleetInfo.registration_status) {
                Constants.RegistrationStatus.VERIFIED -> {
                    // A background check takes priority over every other verified path. It
                    // requires Checkr enabled, authorization pending and non-empty signup template
                    // data.
                    if (fleetInfo.isCheckrEnable && fleetInfo.isCheckerAuthorizationPending && fleetInfo.signup_template_data != null && fleetInfo.signup_template_data?.isNotEmpty() == true) {
                        Transition.transit(activity, BackgroundCheckActivity::class.java)
                        return
                    }

                    // Only a value that converts to 1 counts as available. It is saved first
                    // because the taxi check below reads it back from AppManager.
                    val isAvailable = Utils.toInt(fleetInfo.is_available) == 1
                    AppManager.getInstance().setFleetStatus(activity, isAvailable)
                    // All three must hold: the fleet is a taxi fleet, a task is STARTED or
                    // ARRIVED, and the driver is available. The task placed in the bundle comes
                    // from FleetInfo.getTaxiTask(), not from the local helper used in the check.
                    if (fleetInfo.isTaxiTask && getTaxiTask(fleetInfo) != null && AppManager.getInstance().getFleetStatus(activity)) {
                        val bundle = Bundle()
                        bundle.putBoolean("is_from_notification", true)
                        bundle.putParcelable(Task::class.java.name, fleetInfo.getTaxiTask())
                        Transition.transit(activity, TaxiActivity::class.java, bundle)
                    } else if (fleetInfo.taxiTaskList != null && fleetInfo.taxiTaskList.isNotEmpty()) {
                        getTaskDetails(fleetInfo)
                    } else {
                        // button_type 0 and is_first_time_home_open are the same keys that
                        // getTaskDetails uses for its home and Stripe screens.
                        val bundle = Bundle()
                        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        bundle.putInt("button_type", 0)
                        bundle.putBoolean("is_first_time_home_open", true)
                        // When Stripe Connect needs bank info, the Stripe screen is shown unless a
                        // stored skip flag says the user already skipped it.
                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired) {
                            if (!Dependencies.isStripeConnectSkipped(activity))
                                Transition.transit(activity, StripeActivity::class.java, bundle)
                            else
                                Transition.transit(activity, HomeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }
                    }
                }
                Constants.RegistrationStatus.OTP_PENDING -> {
                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    Transition.transit(activity, OTPActivity::class.java, bundle)
                }

                else -> {
                    // Any status other than VERIFIED or OTP_PENDING lands here. Only
                    // acknowledgment-pending and verification-pending users can be sent to the
                    // background check; the rest go to verification.
                    if ((fleetInfo.registration_status == Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING || fleetInfo.registration_status == Constants.RegistrationStatus.VERIFICATION_PENDING) && fleetInfo.isCheckrEnable && fleetInfo.isCheckerAuthorizationPending && fleetInfo.signup_template_data != null && fleetInfo.signup_template_data?.isNotEmpty() == true) {
                        Transition.transit(activity, BackgroundCheckActivity::class.java)
                        return
                    }

                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    Transition.transit(activity, VerificationActivity::class.java, bundle)
                }
            }
        }
    }

    /**
     * Returns the first task in list order whose status is STARTED or ARRIVED, or null if there is
     * none. For example, statuses [ASSIGNED, ARRIVED, STARTED] return the second task.
     */
    private fun getTaxiTask(fleetInfo: FleetInfo): Task? {
        for (task in fleetInfo.taxiTaskList) {
            if (task.taskStatus == Constants.TaskStatus.STARTED || task.taskStatus == Constants.TaskStatus.ARRIVED) {
                return task
            }
        }
        return null
    }


    /**
     * The dialog has only an agree button, and its listener is the only way forward, through the
     * consent request.
     */
    private fun showTermsAndCondition(fleetInfo: FleetInfo) {
        TermsConditionDialog.Builder(activity)
            .button(R.string.agree_text)
            .termUrl(fleetInfo.getTNCUrl())
            .listener(object : TermsConditionDialog.Listener {
                override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                    updateFleetConsent(fleetInfo)
                }
            })
            .build()
            .show()
    }


    /**
     * Sends the stored token with terms_and_conditions set to 1. On success it updates and saves
     * the local fleet copy, then runs routing again.
     */
    private fun updateFleetConsent(fleetInfo: FleetInfo) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("terms_and_conditions", 1)
            .build()
        RestClient.getApiInterface(activity)
            .updateFleetConsent(params.map)
            .enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
                override fun success(commonResponse: CommonResponse) {
                    fleetInfo.setTermsAndCondition(1)
                    Dependencies.saveFleetInfo(activity, fleetInfo)
                    enBundleAndPassData(fleetInfo)
                }

                override fun failure(error: APIError<*>) {
                }
            })
    }


    /**
     * Any Crashlytics error is swallowed so that a reporting problem never stops the login
     * routing.
     */
    private fun sendDataToFirebase(fleetInfo: FleetInfo) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(Utils.assign(fleetInfo.fleet_id))
        } catch (e: Exception) {
            /* no-op */
        }
    }

    /**
     * Fetches today's tasks to see whether a single in-progress taxi task should open directly.
     * Every outcome, including failure, ends on a screen.
     */
    private fun getTaskDetails(fleetInfo: FleetInfo) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .add("user_id", fleetInfo.user_id)
            .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))
            .add("date", DateUtils.instance.todaysDate.split(" ".toRegex()).toTypedArray()[0])
            .add("version", "v2")
            .build()

        RestClient.getApiInterface(activity)
            .viewTaskForDate(params.map)
            .enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
                override fun success(commonResponse: CommonResponse) {

                    ProgressDialog.dismiss()

                    try {
                        // A null model fails the !! and throws, which lands in the catch below and
                        // falls back to the home or Stripe routing.
                        val dataObject = commonResponse.toResponseModel(FullDayTaskData::class.java)!!
                        // Routed groups are flattened first, then unrouted ones. For example,
                        // routed [[a, b]] and data [[c]] give tList [a, b, c], three tasks, so the
                        // taxi shortcut is skipped.
                        val taskList = ArrayList<List<Task>>()
                        val tList = ArrayList<Task>()
                        if (dataObject.routed_tasks != null && !dataObject.routed_tasks.isEmpty()) {
                            taskList.addAll(dataObject.routed_tasks)
                        }
                        if (dataObject.data != null && !dataObject.data.isEmpty()) {
                            taskList.addAll(dataObject.data)
                        }
                        for (tasks in taskList) {
                            tList.addAll(tasks)
                        }
                        // The taxi screen opens only when the day holds exactly one task and it is
                        // an in-progress taxi task. Any other count goes home.
                        if (tList.size == 1 && tList[0].isTaxiTask && tList[0].isInProgress) {
                            val bundle = Bundle()
                            bundle.putBoolean("is_from_notification", true)
                            bundle.putParcelable(Task::class.java.name, tList[0])
                            Transition.transit(activity, TaxiActivity::class.java, bundle)
                            return
                        }

                        val bundle = Bundle()
                        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        bundle.putInt("button_type", 0)
                        bundle.putBoolean("is_first_time_home_open", true)
                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired) {
                            if (!Dependencies.isStripeConnectSkipped(activity))
                                Transition.transit(activity, StripeActivity::class.java, bundle)
                            else
                                Transition.transit(activity, HomeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }

                    } catch (e: Exception) {
                        // A response that cannot be read still routes the user the same way as a
                        // normal response with no single taxi task.
                        val bundle = Bundle()
                        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        bundle.putInt("button_type", 0)
                        bundle.putBoolean("is_first_time_home_open", true)
                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired) {
                            if (!Dependencies.isStripeConnectSkipped(activity))
                                Transition.transit(activity, StripeActivity::class.java, bundle)
                            else
                                Transition.transit(activity, HomeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }
                    }

                }

                // An API or network failure also sends the user on to home or Stripe, so a failed
                // task fetch does not leave login unfinished.
                override fun failure(error: APIError<*>) {
                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    bundle.putInt("button_type", 0)
                    bundle.putBoolean("is_first_time_home_open", true)
                    if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired) {
                        if (!Dependencies.isStripeConnectSkipped(activity))
                            Transition.transit(activity, StripeActivity::class.java, bundle)
                        else
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                    } else {
                        Transition.transit(activity, HomeActivity::class.java, bundle)
                    }
                }
            })


    }
}
