/*
 * Lets the user ask for a password-reset email. The view is inflated and wired in init, and
 * onStart fills the email field from the "email" argument only when that value passes validation.
 * A submit tap, or the keyboard's Done action, checks the address and then calls the fleet
 * forgot-password endpoint. While the request is pending, lockVisibilityAccess disables the button
 * and shows a wait label. Failure unlocks the button, while success shows the server message in an
 * alert whose dismissal returns to sign-in. The companion keeps one shared instance and merges new
 * arguments into it.
 */
package com.obvalin.fragment.launcher

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.LauncherActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class ForgotPasswordFragment : BaseFragmentX(), View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {

  /**
   * Set in onAttach by casting the host context, and null before that, which is why
   * performBackAction checks it.
   */
  var launcherActivity: LauncherActivity? = null
  lateinit var btnSubmit: Button

  /**
   * This id is used both to find the button in init and to match clicks in onClick, so both paths
   * depend on it being the button's id in the inflated layout.
   */
  private val iSubmit = com.RescueMate.Driver.R.id.btnSubmit
  private lateinit var etEmail: EditText

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast throws if the fragment is attached to any other activity type.
    launcherActivity = context as LauncherActivity
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_forgot_password, container, false)
  }

  override fun onViewCreated(parentView: View, savedInstanceState: Bundle?) {
    // This must run before onStart and any click, because etEmail and btnSubmit are lateinit and
    // are first assigned in init.
    init(parentView)
  }

  private fun init(parentView: View) {
    Log.e(TAG, "init")
    etEmail = parentView.findViewById(R.id.etEmail)
    etEmail.setOnEditorActionListener(this)
    btnSubmit = parentView.findViewById(iSubmit)
    btnSubmit.setOnClickListener(this)
    // Runs after btnSubmit is assigned, because setStrings writes the button's text.
    setStrings(parentView)
  }

  private fun setStrings(parentView: View) {
    // Any failed lookup is only printed, so the texts that are not yet set keep their layout
    // defaults.
    try {
      val tvInformationText = parentView.findViewById<TextView>(R.id.tvInformationText)!!
      tvInformationText.text = Restring.getString(launcherActivity, R.string.enter_your_forgot_password_information)
      val tvForgotPasswordText = parentView.findViewById<TextView>(R.id.tvForgotPasswordText)!!
      tvForgotPasswordText.text = Restring.getString(launcherActivity, R.string.forgot_password)
      btnSubmit.text = Restring.getString(launcherActivity, R.string.submit)
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  override fun onStart() {
    super.onStart()
    try {
      // If no arguments were set, arguments!! throws and the catch skips both the prefill and the
      // hint. An invalid value such as "abc" becomes "", so only a well-formed address is shown.
      var Email = arguments!!.getString("email", "")
      Email = if (Utils.isEmailValid(Email)) Email else ""
      etEmail.setText(Utils.assign(Email))
      etEmail.hint = Restring.getString(launcherActivity, R.string.email)
      Utils.adjustCursor(etEmail)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onClick(v: View) {
    when (v.id) {
      iSubmit -> {
        AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit")
        sendRequestToResetPassword()
      }
    }
  }

  private fun sendRequestToResetPassword() {

    // Invalid input puts an error on the field and sends no request.
    if (Utils.isEmailValid(Utils.get(etEmail))) {
      performResetPasswordAction()
    } else {
      try {
        Utils.setErrorOn(etEmail, Restring.getString(launcherActivity, R.string.please_enter_valid_email_text))
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }
  }

  private fun performResetPasswordAction() {
    // The button is locked before the request so repeated taps cannot send it again while it is
    // pending.
    lockVisibilityAccess(true)

    val params = CommonParams.Builder()
        .add("email", Utils.get(etEmail))
        .build()

    val apiInterface = RestClient.getApiInterface(launcherActivity)
    apiInterface.fleetForgotPassword(params.map).enqueue(object : ResponseResolver<CommonResponse>(launcherActivity, false, true) {
      override fun success(commonResponse: CommonResponse) {
        AlertDialog.Builder(launcherActivity)
            .message(commonResponse.message)
            .listener(object : AlertDialog.Listener {
              override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                performBackAction()
              }

            })
            .build().show()
        // No unlock happens on success, so the button stays unclickable and shows the done text.
        try {
          btnSubmit.text = Restring.getString(launcherActivity, R.string.done_capital_text)
        } catch (e: Exception) {
          e.printStackTrace()
        }

      }

      override fun failure(error: APIError<*>) {
        // Only the failure path restores the clickable submit button.
        lockVisibilityAccess(false)
      }
    })
  }

  fun lockVisibilityAccess(lock: Boolean) {
    btnSubmit.isClickable = !lock
    try {
      btnSubmit.text = Restring.getString(launcherActivity, if (lock) R.string.please_wait_text else R.string.submit)
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  fun performBackAction() {
    // Does nothing before the fragment is attached, since launcherActivity is null until onAttach.
    if (launcherActivity != null) {
      launcherActivity!!.showSignInScreen(this, false)
    }
  }

  /**
   * Re-sends the reset request straight away, without validating the field again.
   */
  override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
    if (purpose == Codes.Purpose.ASK_USER_CHECK_EMAIL) {
      performResetPasswordAction()
    }
  }

  override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

  }

  override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
    when (actionId) {
      EditorInfo.IME_ACTION_DONE -> {
        // Goes through performClick, so Done follows the same path as a tap, including the
        // analytics event.
        btnSubmit.performClick()
      }
    }
    // Returning false marks the action as not consumed by this listener.
    return false
  }

  companion object {

    private val TAG = "ForgotPasswordFragment"

    /**
     * A strong static reference, so the same fragment object is returned by every getInstance
     * call.
     */
    private var forgotPasswordFragment: ForgotPasswordFragment? = null


    fun getInstance(args: Bundle?): ForgotPasswordFragment {
      if (forgotPasswordFragment == null) {
        forgotPasswordFragment = ForgotPasswordFragment()
      }
      // Null args leave the current arguments untouched. Otherwise keys in args overwrite matching
      // ones and other keys are kept, e.g. existing {email=a} plus {email=b} gives email=b.
      if (args != null) {
        val current = forgotPasswordFragment!!.arguments
        if (current == null) {
          forgotPasswordFragment!!.arguments = args
        } else {
          current.putAll(args)
        }
      }
      return forgotPasswordFragment!!
    }

    fun setInstance(instance: Fragment) {
      // The cast throws if any other fragment type is passed.
      forgotPasswordFragment = instance as ForgotPasswordFragment
    }
  }


}
