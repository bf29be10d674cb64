/*
 * Runs the sign-up screen. It collects name, username, email, phone with a dial code, a password
 * typed twice and an optional camera profile photo. Clicks go to onClick; the sign-up path runs
 * attemptSignUp for local checks, then registerUserOnServer, which calls evaluateLoginStatus to
 * check network, Play Services and a stored device token before posting the form. When the token
 * is missing, the activity registers itself as the token callback, and onTokenReceived resumes
 * registration based on the saved registrationStatus. On success the access token is stored, the
 * user is marked logged in, fleet info goes to LoginDataParser and the task's activities are
 * finished; on failure the button is restored.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.LoginStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

import java.io.IOException

/**
 * One instance acts as click listener, country picker listener, editor action listener and device
 * token callback, so every one of these events lands on the methods below.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener, CountryPickerListener,
        TextView.OnEditorActionListener, FCMTokenInterface {
    /**
     * These view ids are kept in fields so that findViewById calls and the when branches in
     * onClick use the same constants.
     */
    private val iSignIn = R.id.tvSignIn
    private val iProfile = R.id.profileRl
    private val iSignUP = R.id.btnSignUp
    private val iCountryCode = R.id.rlCountryCode
    private var metUserName: MaterialEditText? = null
    private var metFirstName: MaterialEditText? = null
    private var metLastName: MaterialEditText? = null
    private var metEmail: MaterialEditText? = null
    private var metPhone: MaterialEditText? = null
    private var metPassword: MaterialEditText? = null
    private var metConfirmPassword: MaterialEditText? = null
    private var tvSignIn: TextView? = null
    private var tvCountryCode: TextView? = null
    private var btnSignUp: Button? = null
    private var profileImg: ImageView? = null
    private var imageUtils: ImageUtils? = null
    /**
     * Each flag records whether its field currently shows plain text; every tap on that field
     * flips it.
     */
    private var isPasswordShowing: Boolean = false
    private var isConfirmPasswordShowing: Boolean = false
    private val TAG: String = SignUpActivity::class.java.name
    /**
     * Holds the result of the last evaluateLoginStatus call; onTokenReceived reads it to decide
     * whether to restart registration.
     */
    private var registrationStatus: LoginStatus? = null
    /**
     * Created in onCreate; onClick rebuilds it with the same list and listener if it is null.
     */
    private var countryPicker: CountryPicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        // E D I T E X T
        metEmail = findViewById(R.id.metEmail)
        // I M A G E   V I E W
        profileImg = findViewById(R.id.profileImg)
        // T E X T   V I E W
        tvCountryCode = findViewById(R.id.tvCountryCode)
        // C O U N T R Y   P I C K E R
        countryPicker = CountryPicker.newInstance(
            getString(R.string.select_country)
        )
        countryPicker?.setCountriesList(Utils.getCountryList())
        countryPicker?.setListener(this)
        //Get Phone Country code if available.
        val countryCode = Country.getCountryFromSIM(this)
        // Falls back to "+1" when the SIM yields no country; the user can change it through the
        // picker.
        tvCountryCode?.text = if (countryCode != null) countryCode.dialCode else "+1"
        // E D I T E X T
        metPhone = findViewById(R.id.metPhone)
        metPassword = findViewById(R.id.metPassword)
        // This layout's id is iProfile, so tapping it reaches the camera branch of onClick.
        val rlProfile: RelativeLayout = findViewById(iProfile)
        metConfirmPassword = findViewById(R.id.metConfirmPassword)
        // E D I T E X T
        metFirstName = findViewById(R.id.metFirstName)
        metLastName = findViewById(R.id.metLastName)
        metUserName = findViewById(R.id.metUserName)
        imageUtils = ImageUtils(this)
        // Pressing Done on the confirm field clicks the sign-up button through onEditorAction.
        metConfirmPassword?.setOnEditorActionListener(this)
        // T E X T   V I E W
        val tvTAndC: TextView = findViewById(R.id.tvTAndC)
        // The terms line is built from two colored spans, grey then accent, with a plain space
        // between them; the whole view is one click target that opens the terms URL.
        tvTAndC?.append(
            getColoredString(
                Restring.getString(this, R.string.read_and_accept),
                ContextCompat.getColor(this, R.color.black_30)
            )
        )
        tvTAndC?.append(" ")
        tvTAndC?.append(
            getColoredString(
                Restring.getString(this, R.string.t_and_c),
                ContextCompat.getColor(this, R.color.accent)
            )
        )
        // T E X T   V I E W
        tvSignIn = findViewById(iSignIn)
        tvSignIn?.append(
            (
                    getColoredString(
                        Restring.getString(this, R.string.have_an_account),
                        ContextCompat.getColor(this,
                            R.color.black_30
                        )
                    ))
        )
        // The leading space lives inside this span, so it takes the accent color along with the
        // sign-in word.
        tvSignIn?.append(
            (
                    getColoredString(
                        " ${Restring.getString(this, R.string.sign_in)}",
                        ContextCompat.getColor(this,
                            R.color.accent
                        )
                    ))
        )
        // B U T T O N
        btnSignUp = findViewById(iSignUP)
        // The extra top padding applies only on API 21 and 22.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            (findViewById<View>(iCountryCode) as LinearLayout).setPadding(0, 8, 0, 0)
        }
        // All five views share this activity as their listener; onClick tells them apart by id.
        Utils.setOnClickListener(
            this,
            tvSignIn!!, btnSignUp!!, tvTAndC, findViewById<View>(iCountryCode), rlProfile
        )
        setPasswordListener()
        setConfirmPasswordListener()
        // Runs after every field is bound, so the Restring texts replace any hints or labels set
        // in the layout.
        setStrings()
    }

    /**
     * Each field gets the same string as both its hint and its floating label.
     */
    private fun setStrings() {
        val tvSignUP: TextView = findViewById(R.id.tvSignInText)
        tvSignUP?.text = Restring.getString(this, R.string.sign_up_heading)
        metFirstName?.hint = (Restring.getString(this, R.string.first_name))
        metLastName?.hint = (Restring.getString(this, R.string.last_name))
        metUserName?.hint = (Restring.getString(this, R.string.username_text))
        metEmail?.hint = (Restring.getString(this, R.string.your_email))
        metPhone?.hint = (Restring.getString(this, R.string.your_phone))
        metPassword?.hint = (Restring.getString(this, R.string.password_hint))
        metConfirmPassword?.hint = (Restring.getString(this, R.string.confirm_password_text))
        metFirstName?.setFloatingLabelText(Restring.getString(this, R.string.first_name))
        metLastName?.setFloatingLabelText(Restring.getString(this, R.string.last_name))
        metUserName?.setFloatingLabelText(Restring.getString(this, R.string.username_text))
        metEmail?.setFloatingLabelText(Restring.getString(this, R.string.your_email))
        metPhone?.setFloatingLabelText(Restring.getString(this, R.string.your_phone))
        metPassword?.setFloatingLabelText(Restring.getString(this, R.string.password_hint))
        metConfirmPassword?.setFloatingLabelText(Restring.getString(this, R.string.confirm_password_text))
        btnSignUp?.text = (Restring.getString(this, R.string.sign_up))
    }

    private fun setPasswordListener() {
        // The toggle responds to a tap anywhere on the field, not only on the end drawable.
        metPassword?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isPasswordShowing) {
                    isPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword!!)
                    // TYPE_TEXT_VARIATION_PASSWORD masks the characters; TYPE_CLASS_TEXT alone, in
                    // the other branch, shows them.
                    metPassword?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                } else {
                    isPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword!!)
                    metPassword?.setInputType(InputType.TYPE_CLASS_TEXT)
                }
                // Puts the cursor after the last character once the input type changes, e.g. at 8
                // for an 8-character password, so typing continues at the end.
                metPassword?.setSelection(metPassword?.text?.length!!)
            }
        })
    }

    private fun setConfirmPasswordListener() {
        metConfirmPassword?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metConfirmPassword!!)
                    metConfirmPassword?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                } else {
                    isConfirmPasswordShowing = true
                    ViewUtils.setCompoundDrawables(
                        0, 0,
                        R.drawable.ic_password_hide,
                        0,
                        metConfirmPassword!!
                    )
                    metConfirmPassword?.setInputType(InputType.TYPE_CLASS_TEXT)
                }
                // Same cursor placement as the password field, applied to the confirm field after
                // its toggle.
                metConfirmPassword?.setSelection(metConfirmPassword?.text?.length!!)
            }
        })
    }

    /**
     * compressImage returns a file path or null; on null the error snackbar appears and the
     * current profile image stays as it was.
     */
    private fun compressAndSaveImageBitmap() {
        val path = imageUtils!!.compressImage()
        if (path == null) {
            Utils.snackBar(
                this, Restring.getString(this, R.string.could_not_read_from_source_text),
                findViewById(R.id.rlParent), Codes.SnackBarType.ERROR
            )
            return
        }
        PicassoUtils.loadCircularImage(path, profileImg!!, R.mipmap.profile_placeholder)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled camera, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Codes.ImageSelection.CAPTURE_FROM_CAMERA -> {
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_camera")
                }
                // The picked URI is first copied into ImageUtils' file, then it goes through the
                // same compression as a camera shot; an IOException from the copy shows the same
                // error snackbar.
                Codes.ImageSelection.PICK_FROM_GALLERY -> try {
                    imageUtils!!.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_gallery")
                } catch (e: IOException) {
                    e.printStackTrace()
                    Utils.snackBar(
                        this, Restring.getString(this, R.string.could_not_read_from_source_text),
                        findViewById(R.id.rlParent), Codes.SnackBarType.ERROR
                    )
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            iProfile -> {
                Utils.hideSoftKeyboard(this)
                // The request code is set before startCamera so that the result matches the
                // CAPTURE_FROM_CAMERA branch in onActivityResult.
                imageUtils!!.cameraRequestCode = Codes.ImageSelection.CAPTURE_FROM_CAMERA
                imageUtils!!.startCamera()
            }
            iSignIn    -> performBackAction()
            iSignUP    -> attemptSignUp()
            R.id.tvTAndC -> Utils.redirectUserToUrl(this, Restring.getString(this, R.string.t_and_c_url))
            iCountryCode -> {
                Utils.hideSoftKeyboard(this, tvCountryCode!!)
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance(
                        getString(R.string.select_country)
                    )
                    countryPicker?.setCountriesList(Utils.getCountryList())
                    countryPicker?.setListener(this)
                }
                // The picker is shown as a fragment under the "COUNTRY_PICKER" tag;
                // onSelectCountry handles the choice.
                countryPicker?.show(supportFragmentManager, "COUNTRY_PICKER")
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure, putting the error on that field only.
     * For example, a 3-character password that matches its confirmation stops at the length check
     * and never reaches the match check.
     */
    private fun attemptSignUp() {
        // Check for empty fields.
        if (Utils.areEmpty(
                metUserName!!, metFirstName!!,
                metLastName!!, metEmail!!, metPhone!!,
                metPassword!!, metConfirmPassword!!
            )
        ) {
            return
        }
        if (!Utils.isValidUserName(metUserName!!.text.toString())) {
            Utils.setErrorOn(metUserName!!, Restring.getString(this, R.string.username_vaildation))
            return
        }
        // Check for valid email
        if (!Utils.isEmailValid(Utils.get(metEmail!!))) {
            Utils.setErrorOn(metEmail!!, Restring.getString(this, R.string.please_enter_valid_email_text))
            return
        }
        // Check for valid phone number.
        if (!Utils.isValidPhoneNumber(metPhone!!.text.toString())) {
            Utils.setErrorOn(metPhone!!, Restring.getString(this, R.string.invalid_phone_number))
            return
        }
        // The length is compared against Constants.MINIMUM_PASSWORD_LENGTH; the text from both
        // fields is compared only after it passes.
        if (Utils.get(metPassword!!).length < Constants.MINIMUM_PASSWORD_LENGTH) {
            Utils.setErrorOn(metPassword!!, Restring.getString(this, R.string.password_too_short))
            return
        }
        if (Utils.get(metPassword!!) != Utils.get(metConfirmPassword!!)) {
            Utils.setErrorOn(metConfirmPassword!!, Restring.getString(this, R.string.password_not_match))
            return
        }
        registerUserOnServer()
    }

    private fun performBackAction() {
        // The back key and the sign-in link both leave through Transition.exit.
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }


    /**
     * Perform Registration on server using details provided.
     */
    private fun registerUserOnServer() {
        // Called from attemptSignUp, from the no-internet dialog's Retry, and from
        // onTokenReceived; each call re-checks the preconditions before sending anything.
        Utils.hideSoftKeyboard(this)
        // The status is stored before the early return so that a later token callback knows
        // whether it should resume.
        registrationStatus = evaluateLoginStatus()
        if (registrationStatus != LoginStatus.SUCCESS) {
            return
        }
        // The button and sign-in link are disabled while the request is in flight so a second tap
        // can't send it again; failure re-enables both.
        btnSignUp!!.text = Restring.getString(this, R.string.signing_up)
        btnSignUp!!.isClickable = false
        tvSignIn!!.isEnabled = false
        // ENQUE REQUEST
        val params = CommonParams.Builder()
                .add("name", "${Utils.get(metFirstName!!)} ${Utils.get(metLastName!!)}")
                .add("first_name", Utils.get(metFirstName!!))
                .add("last_name", Utils.get(metLastName!!))
                .add("login_id", Utils.get(metUserName!!))
                .add("phone", Utils.get(metPhone!!))
                .add("email", Utils.get(metEmail!!))
                .add("device_type", Dependencies.getDeviceType(this))
                .add("country_code", Utils.get(tvCountryCode!!))
                .add("password", Utils.get(metPassword!!))
                .add(
                        "device_token",
                        Dependencies.getDeviceToken(this)
                ).build()

        // The "name" value joins first and last name with a space, e.g. "Ana" and "Lee" give "Ana
        // Lee"; country_code is the dial code text shown, e.g. "+1".
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.fleetSignUp(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@SignUpActivity, false,
                        true) {
                    override fun success(commonResponse: CommonResponse) {
                        val signUpResponse = commonResponse.toResponseModel(
                                UniversalPojo::class.java
                        ) as UniversalPojo

                        // The access token is saved before the logged-in flag is set and before
                        // the fleet data is handed on.
                        Dependencies.saveAccessToken(
                                this@SignUpActivity,
                            signUpResponse.accessToken
                        )
                        appManager.setLoggedIn(this@SignUpActivity, true)
                        appManager.logFirebaseEvent("signup_completed")
                        val fleetInfo = signUpResponse.fleetInfo
                        // The top-level registration status is copied onto fleetInfo so that
                        // LoginDataParser receives it with the rest of the fleet data.
                        fleetInfo!!.registration_status = signUpResponse.registrationStatus
                        val bundle = Bundle()
                        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                        LoginDataParser(this@SignUpActivity).enBundleAndPassData(fleetInfo)
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back cannot return to sign-up.
                        finishAffinity()
                    }

                    // On failure only the controls disabled before the request are restored, with
                    // the button text set back to the sign-up label.
                    override fun failure(error: APIError<*>?) {
                        btnSignUp!!.text = Restring.getString(this@SignUpActivity, R.string.sign_up)
                        btnSignUp!!.isClickable = true
                        tvSignIn!!.isEnabled = true
                    }
                })
    }

    override fun onSelectCountry(
            name: String,
            code: String,
            dialCode: String,
            flagDrawableResID: Int
    ) {
        // Shows the chosen dial code, e.g. "+44", which registerUserOnServer later sends as
        // country_code.
        tvCountryCode?.text = (dialCode)
        Utils.hideSoftKeyboard(this, tvCountryCode!!)
        countryPicker?.dismiss()
    }

    /**
     * Checks network, then Play Services, then the device token, returning the status of the first
     * that fails. For no internet it also shows a dialog whose Retry calls registerUserOnServer
     * again; Cancel does nothing.
     */
    private fun evaluateLoginStatus(): LoginStatus {
        Log.e(TAG, "evaluateLoginStatus")
        if (!NetworkUtils.isDeviceOnline(this)) {
            OptionsDialog.Builder(this).message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            registerUserOnServer()
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                    }).build().show()
            return LoginStatus.NO_INTERNET
        }

        // checkPlayServices shows its own dialog or snackbar before this returns.
        if (!checkPlayServices()) {
            return LoginStatus.PLAY_SERVICES_UNAVAILABLE
        }

        // With no stored token, this activity is registered for the token result; registration
        // continues in onTokenReceived.
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            MyFirebaseInstanceId.setCallback(this, this)
            return LoginStatus.NO_DEVICE_TOKEN
        }
        return LoginStatus.SUCCESS
    }


    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        when (actionId) {
            // Only IME_ACTION_DONE triggers sign-up; returning false leaves the default editor
            // handling in place.
            EditorInfo.IME_ACTION_DONE -> btnSignUp?.performClick()
        }
        return false
    }

    override fun onTokenReceived(token: String) {
        Log.e(TAG, "onDeviceTokenReceived")
        // The token is saved first so that the re-run of evaluateLoginStatus finds it and passes.
        Dependencies.saveDeviceToken(this, token)
        // Registration restarts only when the last attempt stopped for a missing token; otherwise
        // the token is just stored.
        if (registrationStatus == LoginStatus.NO_DEVICE_TOKEN) {
            registerUserOnServer()
        }
    }

    override fun onFailure() {
        // Once the activity is finishing, no new callback is registered.
        if (isFinishing) {
            return
        }
        // Re-registers this activity as the token callback on the UI thread, so a later token
        // result can still reach onTokenReceived.
        runOnUiThread { MyFirebaseInstanceId.setCallback(this, this) }
    }

    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // Any result other than SUCCESS returns false. A user-resolvable error shows Google's
        // dialog with REQ_CODE_PLAY_SERVICES_RESOLUTION; any other shows a snackbar.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, Codes.Request.REQ_CODE_PLAY_SERVICES_RESOLUTION).show()
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.error_device_not_supported), Codes.SnackBarType.ERROR)
            }
            return false
        }
        return true
    }

    companion object {
        /**
         * colorId is a resolved color value from ContextCompat.getColor, not a resource id. The
         * span covers the whole string, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either
         * edge from taking its color.
         */
        private fun getColoredString(mString: String, colorId: Int): Spannable {
            val spannable = SpannableString(mString) as Spannable
            spannable.setSpan(
                ForegroundColorSpan(colorId), 0,
                spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }
    }

}
