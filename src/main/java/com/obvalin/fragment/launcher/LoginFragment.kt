package com.obvalin.fragment.launcher

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.activities.SignUpActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Config
import com.obvalin.appdata.Config.AppMode
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Log
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

/**
 * Sign-in form that also serves as click, editor-action and OptionsDialog callback target, so one
 * object receives every event from its views.
 */
class LoginFragment : BaseFragmentX(), View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {

    /**
     * Set in onAttach; a host that is not a LauncherActivity makes that cast throw
     * ClassCastException.
     */
    private lateinit var activity: LauncherActivity
    private val TAG = LoginFragment::class.java.simpleName

    private lateinit var etEmail: MaterialEditText
    private lateinit var etPassword: MaterialEditText
    private lateinit var tvSignUp: TextView
    private lateinit var tvForgotPassword: TextView
    private lateinit var btnSignIn: Button
    private lateinit var tvServer: TextView

    /**
     * Ids are held in fields so onClick can match v.id against them in one when expression.
     */
    private val iSignIn = R.id.btnSignIn
    private val iServer = R.id.tvServerName
    private val iForgotPassword = R.id.tvForgotPassword
    private val iSignUp = R.id.tvSignUp

    /**
     * Starts false, so the first tap on the password field reveals the text.
     */
    private var isPasswordShowing: Boolean = false
    /**
     * Kept so the single-choice callback can dismiss the dialog it belongs to; null until the
     * chooser is first opened.
     */
    private var changeServerDialog: AlertDialog? = null

    companion object {
        /**
         * Lazily built shared instance; setInstance(null) clears it, so the next getInstance call
         * creates a fresh fragment.
         */
        private var loginFragment: LoginFragment? = null

        fun getInstance(): LoginFragment? {
            if (loginFragment == null) {
                loginFragment = LoginFragment()
            }
            return loginFragment
        }

        fun setInstance(instance: LoginFragment?) {
            loginFragment = instance
        }

        /**
         * colorId must be a resolved color int, not a resource id (see the ContextCompat.getColor
         * calls in init); the span covers the whole string.
         */
        private fun getColoredString(mString: String, colorId: Int): Spannable {
            val spannable: Spannable = SpannableString(mString)
            spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as LauncherActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defines the xml file for the fragment
        val parentView = inflater.inflate(R.layout.fragment_login, container, false)
        // Component Initialization
        init(parentView)
        return parentView
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    /**
     * Wires views, listeners and localized labels; called once per onCreateView with a freshly
     * inflated layout.
     */
    private fun init(parentView: View) {
        etEmail = parentView.findViewById(R.id.etEmail)
        etPassword = parentView.findViewById(R.id.etPassword)
        btnSignIn = parentView.findViewById(iSignIn)
        tvServer = parentView.findViewById(iServer)
        tvSignUp = parentView.findViewById(iSignUp)
        tvForgotPassword = parentView.findViewById(iForgotPassword)

        etPassword.setOnEditorActionListener(this)
        Utils.bindFocusChangeListener(etEmail, etPassword)
        AppManager.getInstance().loadCredentials(activity, etEmail)

        val tvAppVersionName: TextView = parentView.findViewById(R.id.tvAppVersionName)
        // The version label and the server picker below use opposite release checks, so exactly
        // one of them is visible.
        tvAppVersionName.visibility = if (Config.isRelease()) View.VISIBLE else View.GONE

        tvServer.text = Config.getCurrentAppModeName(activity)
        tvServer.setOnClickListener(this)
        tvServer.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE

        Utils.setOnClickListener(this, btnSignIn, tvForgotPassword, tvSignUp)

        setPasswordListener()

        try {
            // Labels are applied only while attached; an exception here is printed, the remaining
            // labels are skipped, and the access-token reset below still runs.
            if (this.isAdded) {
                // append adds to the layout's existing text; a new inflation per view keeps this
                // from doubling.
                tvSignUp.append(getColoredString(Restring.getString(activity, R.string.new_user), ContextCompat.getColor(activity, R.color.black_30)))
                tvSignUp.append(getColoredString(" " + Restring.getString(activity, R.string.sign_up), ContextCompat.getColor(activity, R.color.accent)))
                tvAppVersionName.text = Restring.getString(activity, R.string.version_text) + " " + Dependencies.getAppVersionName(activity)

                parentView.findViewById<TextView>(R.id.tvSignInText).text = Restring.getString(activity, R.string.sign_in)

                if (Config.isWhiteLabel) {
                    etEmail.hint = Restring.getString(activity, R.string.username_text)
                } else {
                    etEmail.hint = Restring.getString(activity, R.string.username)
                }

                etPassword.hint = Restring.getString(activity, R.string.password_hint)
                tvForgotPassword.text = Restring.getString(activity, R.string.forgot_password)
                btnSignIn.text = Restring.getString(activity, R.string.sign_in)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The token flag is cleared every time the view is built; only Done in the manual dialog
        // with a non-empty token sets it back to true.
        Dependencies.saveAccessTokenEnabled(activity, false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            iSignIn -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in")
                attemptLogin()
            }
            iServer -> {
                openChangeServerDialog()
            }
            iForgotPassword -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password")
                gotoForgotPasswordScreen()
            }
            // Sign-up opens a separate activity and is not logged as an event, unlike the other
            // two actions.
            iSignUp -> { Transition.startActivity(activity, SignUpActivity::class.java) }
        }
    }

    /**
     * Prefills host and port from the current server URL and keeps a live URL preview; Done stores
     * everything and switches the mode to MANUAL.
     */
    private fun openManualServerDialog() {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_manual_server, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)

        val etScheme: EditText = view.findViewById(R.id.etScheme)
        val etHost: EditText = view.findViewById(R.id.etHost)
        val etPort: EditText = view.findViewById(R.id.etPort)
        val etDeviceType: EditText = view.findViewById(R.id.etDeviceType)
        val etAccessToken: EditText = view.findViewById(R.id.etAccessToken)
        val tvAccessToken: TextView = view.findViewById(R.id.tvAccessToken)
        val cbSignup: CheckBox = view.findViewById(R.id.cbSignup)
        val cbLogs: CheckBox = view.findViewById(R.id.cbLogs)
        val btnDone: Button = view.findViewById(R.id.btnDone)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)
        val tvManualUrl: TextView = view.findViewById(R.id.tvManualUrl)
        val tvUrlError: TextView = view.findViewById(R.id.tvUrlError)

        tvUrlError.visibility = View.GONE
        etDeviceType.setText(Dependencies.getDeviceType(activity).toString())
        cbSignup.isChecked = Dependencies.isSignupEnabled(activity)
        cbLogs.isChecked = Dependencies.isApiPrintEnabled()
        builder.setCancelable(false)

        // The long-press handler receives the token label and field.
        tvManualUrl.setOnLongClickListener(LoginFragmentOpenManualServerDialogClosure(tvAccessToken, etAccessToken))

        if (!Utils.isEmpty(etScheme)) tvManualUrl.text = etScheme.text

        val serverSplit: List<String>
        if (Config.getCurrentAppModeName(activity).equals("APP", true)) {
            val s1 = AppMode.APP.serverUrl.split("://")
            serverSplit = s1[1].split("/")
        } else {
            val s1 = Config.getServerUrl(activity).split("://")
            serverSplit = s1[1].split(":")
        }

        etHost.setText(serverSplit[0])
        if (serverSplit.size > 1) {
            // Continuing the example, "8080/" yields port "8080". A bare "/" after the host gives
            // an empty port.
            val port = if (serverSplit[1].equals("/", true)) "" else serverSplit[1].split("/")[0]
            etPort.setText(port)
        }

        val scheme = etScheme.text.toString()
        val host = etHost.text.toString()
        tvManualUrl.text = "$scheme://$host:${etPort.text}/"

        // Built before the button listeners so both closures can dismiss it.
        val alertDialog = builder.create()
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
            // The chooser already wrote MANUAL into tvServer, so Cancel restores the label to the
            // mode actually saved.
            tvServer.text = Config.getCurrentAppModeName(activity)
        }

        btnDone.setOnClickListener {
            val scheme1 = etScheme.text.toString()
            val host1 = etHost.text.toString()
            val appMode1 = scheme1 + "://" + host1 + ":" + etPort.text + "/"
            Prefs.with(activity).save("obvalin_app_manual_mode", appMode1)
            Config.setAppMode(activity, Config.AppMode.MANUAL.name)

            // An empty device type falls back to 3402, the same value the chooser saves for
            // non-manual modes.
            val deviceType = if (Utils.isEmpty(etDeviceType)) 3402 else Integer.parseInt(Utils.get(etDeviceType))
            Dependencies.saveDeviceType(activity, deviceType)
            Dependencies.setSignupEnable(activity, cbSignup.isChecked)
            Dependencies.saveApiPrintEnabled(cbLogs.isChecked)
            tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE

            // A non-empty token is saved and enabled, every activity in the task is finished, and
            // LauncherActivity is started again so it picks up the token.
            if (!Utils.isEmpty(etAccessToken.text.toString())) {
                Dependencies.saveAccessToken(activity, etAccessToken.text.toString())
                Dependencies.saveAccessTokenEnabled(activity, true)
                activity.finishAffinity()
                val intent = Intent(activity, LauncherActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            }

            Log.e("app mode: ", appMode1)
            alertDialog.dismiss()
        }
        // Each of the three fields gets its own watcher holding the same five views, so editing
        // any of them refreshes the preview and error label.
        etScheme.addTextChangedListener(LoginFragmentOpenManualServerDialogClosure4(tvUrlError, tvManualUrl, etScheme, etHost, etPort))
        etHost.addTextChangedListener(LoginFragmentOpenManualServerDialogClosure5(tvUrlError, tvManualUrl, etScheme, etHost, etPort))
        etPort.addTextChangedListener(LoginFragmentOpenManualServerDialogClosure6(tvUrlError, tvManualUrl, etScheme, etHost, etPort))
        alertDialog.show()
        Utils.showSoftKeyboard(activity, etHost)
    }

    /**
     * Lists every AppMode name and preselects the current mode; selectedIndex stays 0 if no name
     * matches.
     */
    private fun openChangeServerDialog() {
        val builder = AlertDialog.Builder(activity)
        val appMode = Config.AppMode.values()
        val appModeName = Array(appMode.size) { "" }

        var selectedIndex = 0
        val current = Config.getCurrentAppModeName(activity)

        for (i in appModeName.indices) {
            appModeName[i] = appMode[i].name
            if (current == appModeName[i]) {
                selectedIndex = i
            }
        }

        builder.setSingleChoiceItems(appModeName, selectedIndex) { _, which ->
            val mode = appModeName[which]
            tvServer.text = mode

            // MANUAL defers setAppMode until Done in the manual dialog. Any other mode is saved at
            // once, with device type 3402 and sign-up enabled.
            if (mode.equals("MANUAL", true)) {
                changeServerDialog?.dismiss()
                openManualServerDialog()
            } else {
                Dependencies.saveDeviceType(activity, 3402)
                Dependencies.setSignupEnable(activity, true)
                tvSignUp.visibility = if (Dependencies.isSignupEnabled(activity)) View.VISIBLE else View.GONE
                Config.setAppMode(activity, mode)
            }
            // The chooser closes on every selection, so it behaves as a one-tap picker.
            changeServerDialog?.dismiss()
        }
        changeServerDialog = builder.create()
        changeServerDialog?.show()
    }

    private fun gotoForgotPasswordScreen() {
        // Debounced through a flag on the activity, so rapid taps open the screen only once.
        if (!activity.forgotPasswordClickable) return
        activity.delayClickable()
        val bundle = Bundle()
        // The typed email travels under the key "email" to the forgot-password fragment.
        bundle.putString("email", Utils.get(etEmail))
        activity.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(bundle))
    }

    /**
     * Checks run in order, so only the first empty field is reported; any exception is printed
     * rather than surfaced.
     */
    private fun attemptLogin() {
        try {
            if (Utils.get(etEmail).isEmpty()) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_username_text))
            } else if (Utils.get(etPassword).isEmpty()) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_password_text))
            } else {
                loginViaEmail()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Locks the form before calling the activity, which keeps sign-in from being pressed twice
     * during a request.
     */
    private fun loginViaEmail() {
        Utils.hideSoftKeyboard(activity)
        manageVisibilityAccess(true)
        val email: String = Utils.get(etEmail)
        activity.loginViaEmailPassword(email, Utils.get(etPassword))
    }

    /**
     * Public so the host can unlock the form; true hides forgot-password, disables sign-in and
     * sign-up, and swaps the button text to the signing-in label.
     */
    fun manageVisibilityAccess(isLocked: Boolean) {
        try {
            Utils.setVisibility(if (isLocked) View.INVISIBLE else View.VISIBLE, tvForgotPassword)
            btnSignIn.isClickable = !isLocked
            tvSignUp.isEnabled = !isLocked
            btnSignIn.text = if (isLocked) Restring.getString(activity, R.string.signing_in_text) else Restring.getString(activity, R.string.sign_in)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*** Implemented method from OptionsDialog.Listener interface */
    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

    }

    /**
     * A CHECK_PASSWORD confirmation retries the login with the current fields and skips the
     * empty-field checks in attemptLogin.
     */
    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        if (purpose == Codes.Purpose.CHECK_PASSWORD) {
            loginViaEmail()
        }
    }

    /**
     * DONE on the password keyboard acts like tapping sign-in. Returning false lets the keyboard
     * also run its default handling.
     */
    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> btnSignIn.performClick()
        }
        return false
    }

    private fun setPasswordListener() {
        etPassword.setOnClickListener {
            try {
                if (isPasswordShowing) {
                    isPasswordShowing = false
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, etPassword)
                    // The two flags are disjoint bits, so adding them equals OR-ing them and
                    // yields a masked text field.
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    isPasswordShowing = true
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, etPassword)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT
                }
                // Changing inputType resets the cursor, so it is moved back to the end. A null
                // text makes !! throw, which the catch prints.
                etPassword.setSelection(etPassword.text!!.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
