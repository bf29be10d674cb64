package com.obvalin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.snackbar.Snackbar
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperationsPerformLogoutActionClosure
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.listener.OnLoginFailedListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.LoginData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Utils

/**
 * The app's start. It shows the splash screen while the stored access token logs in, otherwise the
 * sign-in screen (and from it the forgot-password screen). Before a login it checks the device
 * (Play services, mock locations, the push token); the server's answer goes through
 * LauncherActivityGetResponseResolverClosure, the translations through
 * LauncherActivitySetTranslationClosure, and then LoginDataParser opens the agent's screen.
 */
class LauncherActivity : BaseActivity(), OnLoginFailedListener, FCMTokenInterface, OptionsDialog.Listener {

    var loginMode = Constants.LoginMode.NONE
    var loginStatus = Constants.LoginStatus.IN_PROGRESS
    var email: String? = null
    private var password: String? = null
    var snackbar: Snackbar? = null
    lateinit var btnRefresh: View
    lateinit var imgNoInternet: View
    var forgotPasswordClickable = true
    private var launchScreen = Constants.LaunchScreen.SPLASH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        btnRefresh = findViewById(R.id.btnRefresh)
        (btnRefresh as Button).text = Restring.getString(this, R.string.refresh)
        btnRefresh.setOnClickListener { performLoginAction() }
        imgNoInternet = findViewById(R.id.imgNoInternet)
        ProviderInstaller.installIfNeededAsync(this, LauncherActivityInstallProviderClosure())
        // a form of its own: the last launcher's may still be attached to it, and keeps what was typed in
        LoginFragment.setInstance(LoginFragment())

        supportFragmentManager.beginTransaction()
            .replace(R.id.flContainer, SplashFragment.getInstance(), Constants.LaunchScreen.SPLASH.name)
            .commitAllowingStateLoss()
        if (Utils.isEmpty(Dependencies.getAccessToken(this))) {
            loginStatus = Constants.LoginStatus.NO_ACCESS_TOKEN
            showSignInScreen(SplashFragment.getInstance(), true)
        } else {
            loginMode = Constants.LoginMode.ACCESS_TOKEN
            performLoginAction()
        }
    }

    /** The sign-in form's login: the e-mail and password go to fleetLogin. */
    fun loginViaEmailPassword(email: String, password: String) {
        this.email = email
        this.password = password
        loginMode = Constants.LoginMode.CREDENTIALS
        performLoginAction()
    }

    /**
     * Logs in the current way (the stored access token or the form's credentials) once the
     * device is ready; otherwise shows what it waits for.
     */
    fun performLoginAction() {
        btnRefresh.visibility = View.GONE
        imgNoInternet.visibility = View.GONE
        snackbar?.dismiss()
        loginStatus = evaluateLoginStatus()
        if (loginStatus != Constants.LoginStatus.SUCCESS) {
            displayStatus()
            if (loginMode == Constants.LoginMode.CREDENTIALS) LoginFragment.getInstance()!!.manageVisibilityAccess(false)
            return
        }
        loginStatus = Constants.LoginStatus.IN_PROGRESS
        val isLoginViaAccessToken = loginMode == Constants.LoginMode.ACCESS_TOKEN
        val builder = CommonParams.Builder()
        if (isLoginViaAccessToken) {
            builder.add("access_token", Dependencies.getAccessToken(this))
        } else {
            builder.add("email", email).add("password", password)
        }
        builder.add("device_type", Dependencies.getDeviceType(this).toString())
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("latitude", LocationUtils.LATITUDE)
            .add("longitude", LocationUtils.LONGITUDE)
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
            .add("imei_number", Dependencies.getDeviceId(this))
            .add("store_version", Dependencies.getAppVersionName(this))
            .add("bat_lvl", Utils.getBatteryLevel(this))
            .add("version", "v2")
            .add("apk_validation", 1)
        Dependencies.getAdvertisingIDWithParam(this, builder, object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder?) {
                val apiInterface = RestClient.getApiInterface(this@LauncherActivity)
                val params = builder!!.build().map
                val call = if (isLoginViaAccessToken) apiInterface.fleetAccessTokenLogin(params) else apiInterface.fleetLogin(params)
                call.enqueue(LauncherActivityGetResponseResolverClosure(this@LauncherActivity, isLoginViaAccessToken, this@LauncherActivity, false, true))
            }
        })
    }

    private fun evaluateLoginStatus(): Constants.LoginStatus {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, Codes.Request.REQ_CODE_PLAY_SERVICES_RESOLUTION)?.show()
            }
            return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE
        }
        if (LocationUtils.isMockLocation(this, null)) {
            AlertDialog.Builder(this)
                .message(Constants.LoginStatus.MOCK_LOCATIONS_ENABLED.getMessage(this))
                .listener(LauncherActivityAskUserToDisableSettingsClosure(this))
                .build()
                .show()
            return Constants.LoginStatus.MOCK_LOCATIONS_ENABLED
        }
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            MyFirebaseInstanceId.setCallback(this, this)
            return Constants.LoginStatus.NO_DEVICE_TOKEN
        }
        return Constants.LoginStatus.SUCCESS
    }

    /** The login status as a lasting message, with the Refresh button (and the offline image). */
    fun displayStatus() {
        imgNoInternet.visibility = if (loginStatus == Constants.LoginStatus.NO_INTERNET) View.VISIBLE else View.GONE
        btnRefresh.visibility = View.VISIBLE
        snackbar = Snackbar.make(findViewById(R.id.flContainer), loginStatus.getMessage(this), Snackbar.LENGTH_INDEFINITE)
        snackbar!!.show()
    }

    /** Offers to log in again; the sign-in form retries with what it holds (purpose 605). */
    fun showRetryDialog() {
        OptionsDialog.Builder(this)
            .purpose(Codes.Purpose.CHECK_PASSWORD)
            .message(loginStatus.getMessage(this))
            .positiveButton(R.string.retry_text)
            .negativeButton(R.string.cancel_text)
            .listener(if (loginMode == Constants.LoginMode.CREDENTIALS) LoginFragment.getInstance() else this)
            .build()
            .show()
    }

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        performLoginAction()
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
        // Cancel leaves the status and its Refresh button for a later try
    }

    /** A refused login: the sign-in form is usable again; a refused stored token leads to it. */
    fun onLoginFailed(statusCode: Int) {
        if (loginMode == Constants.LoginMode.CREDENTIALS) {
            LoginFragment.getInstance()!!.manageVisibilityAccess(false)
        } else if (loginMode == Constants.LoginMode.ACCESS_TOKEN && statusCode != Codes.StatusCode.NETWORK_ERROR.statusCode) {
            loginMode = Constants.LoginMode.NONE
            showSignInScreen(SplashFragment.getInstance(), true)
        }
    }

    /** LoginDataParser could not use the login data. */
    override fun onLoginFailed(error: Int, message: String) {
        Utils.snackBar(this, message)
        onLoginFailed(error)
    }

    /** Fetches the strings in the agent's language (getTranslations), then the login data is parsed. */
    fun setTranslation(isLoginViaAccessToken: Boolean, languageCode: String, loginData: LoginData) {
        val params = CommonParams.Builder()
            .add("app_type", 0)
            .add("offering", 1)
            .add("lang", languageCode)
            .build()
        RestClient.getApiInterface(this).getTranslations(params.map)
            .enqueue(LauncherActivitySetTranslationClosure(this, languageCode, loginData, this, !isLoginViaAccessToken, false))
    }

    /** Logs out on the server (fleetLogout), which ends the session here. */
    fun performLogoutAction(activity: Activity) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(activity))
            .build()
        RestClient.getApiInterface(activity).fleetLogout(params.map)
            .enqueue(RealmOperationsPerformLogoutActionClosure(activity, activity, true, true))
    }

    /** Keeps a second tap from opening the forgot-password screen twice. */
    fun delayClickable() {
        forgotPasswordClickable = false
        Handler(Looper.getMainLooper()).postDelayed({ forgotPasswordClickable = true }, 1000)
    }

    /** Shows the sign-in screen in place of the given one (forward from splash, back from forgot password). */
    fun showSignInScreen(fragment: Fragment, isForward: Boolean) {
        switchScreen(fragment, LoginFragment.getInstance()!!, Constants.LaunchScreen.LOGIN, isForward)
    }

    fun showForgotPasswordScreen(fragment: ForgotPasswordFragment) {
        switchScreen(LoginFragment.getInstance()!!, fragment, Constants.LaunchScreen.FORGOT_PASSWORD, true)
    }

    private fun switchScreen(from: Fragment, to: Fragment, screen: Constants.LaunchScreen, isForward: Boolean) {
        Utils.hideSoftKeyboard(this)
        launchScreen = screen
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(if (isForward) R.anim.right_in else R.anim.left_in, if (isForward) R.anim.left_out else R.anim.right_out)
            .remove(from)
            .add(R.id.flContainer, to, screen.name)
            .commitAllowingStateLoss()
    }

    /** Back from the developer settings that the mock-location dialog opened: checks again. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Codes.Request.OPEN_DEVELOPER_SETTINGS) performLoginAction()
    }

    override fun onBackPressed() {
        if (launchScreen == Constants.LaunchScreen.FORGOT_PASSWORD) {
            ForgotPasswordFragment.getInstance(null).performBackAction()
        } else {
            super.onBackPressed()
        }
    }

    override fun onTokenReceived(token: String) {
        if (loginStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) performLoginAction()
    }

    override fun onFailure() {
        if (isFinishing) return
        runOnUiThread { MyFirebaseInstanceId.setCallback(this, this) }
    }
}
