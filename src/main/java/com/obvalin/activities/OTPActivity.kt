/*
 * Drives a four-box one-time-code screen: it reads an optional FleetInfo from saved state or the
 * launch intent, binds the digit fields and buttons, and moves focus between the boxes as digits
 * are typed or deleted. Filling the fourth box triggers the verify click, which checks every box,
 * joins the digits and posts them with the stored access token. A successful check either hands
 * the updated FleetInfo to LoginDataParser or, when no fleet name is known, runs a fresh
 * access-token login whose response is saved and parsed. Resend and a confirmed logout are
 * separate server calls that share the same access token.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Utils

class OTPActivity : BaseActivity(), View.OnClickListener, Constants {
    private val TAG = OTPActivity::class.java.name

    // Global Declaration.
    var fleetInfo: FleetInfo? = null
    private lateinit var etOTP1: EditText
    private lateinit var etOTP2: EditText
    private lateinit var etOTP3: EditText
    private lateinit var etOTP4: EditText
    private lateinit var btnVerify: Button
    private lateinit var tvResendOTP: TextView
    private lateinit var tvLogout: TextView


    /**
     * Kept as fields so the same ids serve both findViewById in initData and the branch matching
     * in onClick.
     */
    private val iVerify = R.id.btnVerify
    private val iResendOTP = R.id.tvResendOTP


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        try {
            // Saved state wins over the intent, so a recreated screen reuses the FleetInfo it had
            // rather than rereading the original extras.
            var inState = savedInstanceState
            if (inState == null)
                inState = intent.extras
            if (inState != null) {
                fleetInfo = inState.getParcelable(FleetInfo::class.java.name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Must run before setFilters and setStrings, since both touch the lateinit views and would
        // throw UninitializedPropertyAccessException if the fields were still unassigned.
        initData()
        setFilters()
        setStrings()

    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvVerifyMobileTitle).text = Restring.getString(this, R.string.verify_mobile_number)
        findViewById<TextView>(R.id.tvEnterOtpLabel).text = Restring.getString(this, R.string.otp_message)
        tvResendOTP.text = Restring.getString(this, R.string.resend_otp)
        btnVerify.text = Restring.getString(this, R.string.verify)
        tvLogout.text = Restring.getString(this, R.string.logout)
    }

    /**
     * Initialize data.
     */
    private fun initData() {
        // Initialize views.
        etOTP1 = findViewById(R.id.etOTP1)
        etOTP2 = findViewById(R.id.etOTP2)
        etOTP3 = findViewById(R.id.etOTP3)
        etOTP4 = findViewById(R.id.etOTP4)
        btnVerify = findViewById(iVerify)
        tvResendOTP = findViewById(iResendOTP)
        tvLogout = findViewById(com.RescueMate.Driver.R.id.tvLogout)
        Log.i("message", "==" + fleetInfo?.fleet_signup_otp_message)
        // Only the verify button and the resend label route to onClick; the logout label is not
        // registered here.
        Utils.setOnClickListener(this, btnVerify, tvResendOTP)
    }

    /**
     * Attach text and key listeners to the OTP fields.
     */
    private fun setFilters() {
        etOTP1.addTextChangedListener(GenericTextWatcher(etOTP1))
        etOTP2.addTextChangedListener(GenericTextWatcher(etOTP2))
        etOTP3.addTextChangedListener(GenericTextWatcher(etOTP3))
        etOTP4.addTextChangedListener(GenericTextWatcher(etOTP4))
        etOTP1.setOnKeyListener(GenericKeyListener(etOTP1))
        etOTP2.setOnKeyListener(GenericKeyListener(etOTP2))
        etOTP3.setOnKeyListener(GenericKeyListener(etOTP3))
        etOTP4.setOnKeyListener(GenericKeyListener(etOTP4))
    }

    override fun onClick(v: View) {
        when (v.id) {
            iVerify -> {
                validate()
            }
            iResendOTP -> {
                resendOTP()
            }
        }
    }

    /**
     * Checks that every OTP field is filled; focuses the first empty one otherwise.
     */
    private fun validate() {
        var focus: View? = null
        var cancel = false
        // Fields are checked from last to first, so the final assignment leaves focus on the
        // lowest-numbered empty box; with boxes 2 and 4 empty, focus ends on etOTP2. Each empty
        // box also shows its own error snackbar.
        if (TextUtils.isEmpty(etOTP4.text.toString())) {
            cancel = true
            focus = etOTP4
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
        }
        if (TextUtils.isEmpty(etOTP3.text.toString())) {
            cancel = true
            focus = etOTP3
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
        }
        if (TextUtils.isEmpty(etOTP2.text.toString())) {
            cancel = true
            focus = etOTP2
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
        }
        if (TextUtils.isEmpty(etOTP1.text.toString())) {
            cancel = true
            focus = etOTP1
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
        }
        if (cancel) {
            // Safe to force-unwrap because cancel is only set together with focus.
            focus!!.requestFocus()
            return
        }
        verifyOTP()
    }

    /**
     * Sends the entered OTP for verification.
     */
    private fun verifyOTP() {
        // Verify, resend and logout are disabled for the length of the request so no second call
        // starts; only the failure callback turns them back on.
        btnVerify.isClickable = false
        btnVerify.text = Restring.getString(this, R.string.verifying)
        tvResendOTP.isClickable = false
        tvLogout.isClickable = false

        // The digits are joined in box order, so entries 1, 2, 3 and 4 give "1234".
        val otpStr = (etOTP1.text.toString().plus(etOTP2.text.toString()) +
                etOTP3.text.toString() + etOTP4.text.toString())

        val params = CommonParams.Builder()
                .add("otp", otpStr)
                .add("access_token", Dependencies.getAccessToken(this@OTPActivity))
        RestClient.getApiInterface(this).verifyOTP(params.build().map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {
                // A missing FleetInfo or a null name means the screen has nothing to forward, so
                // the session is rebuilt through the access-token login instead.
                if (fleetInfo == null || fleetInfo!!.name == null) {
                    loginViaAccessToken()
                } else {
                    // The registration status returned by the verify call is copied onto the
                    // FleetInfo before LoginDataParser receives it.
                    fleetInfo!!.registration_status = (commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo).registrationStatus
                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    LoginDataParser(this@OTPActivity).enBundleAndPassData(fleetInfo!!)
                }
            }

            override fun failure(error: APIError<*>?) {
                btnVerify.isClickable = true
                btnVerify.text = Restring.getString(this@OTPActivity, R.string.verify)
                tvResendOTP.isClickable = true
                tvLogout.isClickable = true
            }
        })
    }

    private fun resendOTP() {
        RestClient.getApiInterface(this).resendOTP(CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@OTPActivity)).build().map).enqueue(object : ResponseResolver<CommonResponse>(this@OTPActivity, true, true) {
            override fun success(userData: CommonResponse) {
                Utils.snackBar(this@OTPActivity, userData.message, Codes.SnackBarType.SUCCESS)
            }

            override fun failure(error: APIError<*>?) {}
        })
    }

    fun logout(v: View) {
        askUserToLogout()
    }

    /**
     * Asks the user to confirm logout.
     */
    private fun askUserToLogout() {
        // Logged on every attempt, before the offline check can stop it.
        appManager.logFirebaseEvent("task_list_action_icon_logout")
        // When caching is enabled, logout needs a connection, so an offline device gets an error
        // snackbar and no dialog.
        if (appManager.isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR)
            return
        }
        OptionsDialog.Builder(this)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLogoutAction(this@OTPActivity)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        // Declining only records the event; the session stays as it is.
                        appManager.logFirebaseEvent("task_list_action_icon_logout_no")
                    }
                }).build().show()
    }

    private fun performLogoutAction(activity: Activity) {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build()
        RestClient.getApiInterface(activity).fleetLogout(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@OTPActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The local session is invalidated only after the server confirms the logout; a
                // failed call leaves the user logged in.
                appManager.invalidateSession(activity, false)
            }

            override fun failure(error: APIError<*>?) {}
        })
    }

    /**
     * Logs in again with the stored access token.
     */
    fun loginViaAccessToken() {
        Log.e(TAG, "loginViaAccessToken")
        val builder = CommonParams.Builder()
                .add("device_type", Dependencies.getDeviceType(this@OTPActivity).toString())
                .add("access_token", Dependencies.getAccessToken(this@OTPActivity))
                .add("device_token", Dependencies.getDeviceToken(this@OTPActivity)).add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this@OTPActivity))
                .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                .add("imei_number", Dependencies.getDeviceId(this@OTPActivity))
                .add("store_version", Dependencies.getAppVersionName(this@OTPActivity))
                .add("bat_lvl", Utils.getBatteryLevel(this@OTPActivity))
                .add("version", "v2")
                .add("apk_validation", 1)
        // The request is sent only from this callback, after the advertising-ID helper has been
        // given the built parameters; if onSuccess never fires, no login request is made.
        Dependencies.getAdvertisingIDWithParam(this@OTPActivity, builder, object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder?) {
                val call = RestClient.getApiInterface(this@OTPActivity).fleetAccessTokenLogin(builder?.build()?.map)
                call.enqueue(responseResolver)
            }
        })
    }

    private val responseResolver: ResponseResolver<CommonResponse>
        get() {
            Log.e(TAG, "getResponseResolver")
            return object : ResponseResolver<CommonResponse>(this@OTPActivity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    val loginData = commonResponse.toResponseModel(LoginData::class.java) as LoginData
                    // Login data is saved before it is parsed, so whatever LoginDataParser
                    // triggers can already read the stored copy.
                    Dependencies.saveLoginData(this@OTPActivity, loginData)
                    LoginDataParser(this@OTPActivity).parseLoginData(loginData)
                }

                override fun failure(error: APIError<*>?) {}
            }
        }

    fun updateRegistrationStatus(notification: AppNotification) {
        // Switches to the UI thread before starting the login, so the notification can arrive on
        // any thread.
        runOnUiThread {
            loginViaAccessToken()
        }
    }

    /**
     * The body is empty and super is not called, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    private inner class GenericTextWatcher(private val editText: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            // Only the text length is checked: any non-empty box advances focus, and an empty one
            // steps back.
            val text = s.length
            if (text > 0) {
                when (editText.id) {
                    R.id.etOTP1 -> etOTP2.requestFocus()
                    R.id.etOTP2 -> etOTP3.requestFocus()
                    R.id.etOTP3 -> etOTP4.requestFocus()
                    // The last box clears its focus, hides the keyboard and clicks verify, so
                    // filling it runs the same validate path as a manual tap.
                    R.id.etOTP4 -> {
                        etOTP4.clearFocus()
                        Utils.hideSoftKeyboard(this@OTPActivity)
                        btnVerify.performClick()
                    }
                }
            } else if (s.isEmpty()) {
                // Clearing a box moves focus to the one before it; the first box has no earlier
                // box, so it is left out.
                when (editText.id) {
                    R.id.etOTP2 -> etOTP1.requestFocus()
                    R.id.etOTP3 -> etOTP2.requestFocus()
                    R.id.etOTP4 -> etOTP3.requestFocus()
                }
            }
        }

        override fun afterTextChanged(s: Editable) {}

    }

    private inner class GenericKeyListener(private val editText: EditText) : View.OnKeyListener {
        /**
         * Handles backspace in a box that is already empty, where no text change fires and the
         * watcher cannot move focus back.
         */
        override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
            when (editText.id) {
                R.id.etOTP2 -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // The trim removes every character at or below a space, so a box holding
                        // only whitespace counts as empty and also sends focus back.
                        if (etOTP2.text.toString().trim { it <= ' ' }.isEmpty()) {
                            etOTP1.requestFocus()
                        }
                    }
                }
                R.id.etOTP3 -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP3.text.toString().trim { it <= ' ' }.isEmpty()) {
                            etOTP2.requestFocus()
                        }
                    }
                }
                R.id.etOTP4 -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP4.text.toString().trim { it <= ' ' }.isEmpty()) {
                            etOTP3.requestFocus()
                        }
                    }
                }
            }
            // Returning false leaves the key event unconsumed, so the field's normal delete
            // handling still runs.
            return false
        }
    }
}
