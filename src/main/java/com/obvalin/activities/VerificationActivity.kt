/*
 * Shows one status panel for the signed-in account's verification state. It can also build and
 * submit a form of signup template fields. onCreate reads the intent extras and FleetInfo, initId
 * binds the views, and render picks a panel from registration_status. A Start or Restart click,
 * with a team fetch first when teams are enabled, leads to showCustomFields, which builds one view
 * per field into llCustomFields. The upload button first validates through checkTaskForCompletion,
 * then submitTemplate posts the JSON and re-renders. fleetInfo and template_data mirror
 * AppManager's fleetInfo, which signupTemplate reads. Field views store their CustomField through
 * setCustomFieldPosition before they launch a camera, gallery, document or barcode action, so
 * onActivityResult can send the result back to that view.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.adapter.VerificationDocumentsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.customview.SignupFieldSignature
import com.obvalin.customview.SignupTemplateCheckbox
import com.obvalin.customview.SignupTemplateChecklist
import com.obvalin.customview.SignupTemplateConditionalView
import com.obvalin.customview.SignupTemplateDocumentView
import com.obvalin.customview.SignupTemplateDropDown
import com.obvalin.customview.SignupTemplateImageView
import com.obvalin.customview.SignupTemplateTextView
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.Utils.assign
import com.obvalin.utility.Utils.hasData

import java.io.IOException
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class VerificationActivity : BaseActivity(), View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The click ids are kept as vals so the when branches in onClick can match them; start and
     * restart share one branch.
     */
    private val iStartVerification = R.id.btnStartVerification
    private val iUploadDocuments = R.id.btnUploadDocuments
    private val iRestartVerification = R.id.btnRestartVerification
    private val iAcknowledgeVerification = R.id.btnContinue
    private val iRefresh = R.id.btnRefresh
    private lateinit var rvVerificationList: RecyclerView
    private lateinit var llCustomFields: LinearLayout
    internal lateinit var layoutEnterDetails: View
    private lateinit var layoutStartVerification: View
    internal lateinit var layoutVerificationPending: View
    internal lateinit var layoutReVerification: View
    private lateinit var layoutVerificationSuccessful: View
    private lateinit var layoutVerificationFailed: View
    internal lateinit var progressbar: ProgressBar
    internal lateinit var tvPendingMessage: TextView
    private lateinit var tvReVerificationReason: TextView
    private lateinit var tvFailReason: TextView
    private lateinit var llBack: LinearLayout
    private lateinit var tvSignInText: TextView
    internal lateinit var btnRefresh: Button
    /**
     * When non-null, its pending callbacks are cleared before the logout prompt and the refresh
     * spinner is swapped back for the button.
     */
    var handler: Handler? = null
    /**
     * True when the intent extra keyed by ProfileActivity's class name is set; the entered fields
     * then show in place of the status panels, and back navigation exits the screen.
     */
    internal var isProfile: Boolean = false
    /**
     * In profile mode this shows the upload button as Edit; on submit it picks templateName over
     * the fleet's signup_template_name and sends is_editable as 1.
     */
    private var isEditable: Boolean = false
    private var fleetInfo: FleetInfo? = null
    private var imageUtils: ImageUtils? = null
    /**
     * Stops a second settings dialog from stacking on the first; either dialog button clears it.
     */
    internal var isPermissionDialogShowing = false
    /**
     * Captured when the activity is constructed; its fleetInfo is the shared object that
     * signupTemplate reads and that submitTemplate writes back to.
     */
    private val appManagerInstance = appManager
    private var templateName: String? = null
    /**
     * The fields that showCustomFields renders and submitTemplate sends. It comes from the intent
     * in profile mode and from signupTemplate otherwise. It is replaced after a refresh login, and
     * one entry is replaced when a signature result arrives.
     */
    private var template_data: ArrayList<CustomField>? = null
    internal lateinit var btnUploadDocuments: Button
    private lateinit var rlEnterVerification: RelativeLayout
    private lateinit var layoutTeams: View
    private lateinit var tvLabel: TextView
    internal lateinit var tvDropDownValue: TextView
    private lateinit var spnCustomFieldValues: Spinner
    private lateinit var rlDropDownParent: RelativeLayout
    /**
     * Team names shown in the spinner; lastPosition is the index preselected as the fleet's saved
     * team.
     */
    private var dropdownList: ArrayList<String>? = null
    private var lastPosition: Int = 0
    private lateinit var ivTeams: ImageView
    /**
     * Set by a field before it scans; scanned text is passed on only when this equals
     * OPEN_SCANNER_CUSTOMFIELD_BARCODE.
     */
    private var barcodeRequestCode: Int = 0
    /**
     * Filled by getTeamandTagsDetails; when it holds a non-empty team list, showCustomFields shows
     * the team picker.
     */
    internal var teamAndTagPojo: UniversalPojo? = null
    private val TAG: String = VerificationActivity::class.java.name

    /**
     * Holds the CustomField whose view launched the latest external action; the getCustomField
     * helpers cast that field's view to get the view that receives a result.
     */
    private var signupTemplatePosition: CustomField? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        // With no extras, isProfile and isEditable stay false and templateName stays null.
        if (intent.extras != null) {
            isProfile = intent.extras!!.getBoolean(ProfileActivity::class.java.name)
            isEditable = intent.extras!!.getBoolean("is_editable")
            templateName = intent.extras!!.getString(SignupTemplateData::class.java.name)
        }
        // Must run before any lateinit view field is read below; it also wires most click
        // listeners.
        initId()
        // FleetInfo is looked up in saved state, then the intent extra, then AppManager. The
        // result is written back so signupTemplate sees the same object. A null extras bundle
        // throws at the !! and the catch falls back to AppManager's copy.
        try {
            fleetInfo = savedInstanceState?.getParcelable<FleetInfo>(FleetInfo::class.java.name)
                    ?: intent.extras!!.getParcelable<FleetInfo>(FleetInfo::class.java.name)
                    ?: appManagerInstance.fleetInfo
            appManagerInstance.fleetInfo = fleetInfo

        } catch (e: Exception) {
            fleetInfo = appManagerInstance.fleetInfo
        }
        // The top margin is set per mode below, 67dp in profile mode and 30dp otherwise, and
        // applied to layoutEnterDetails only after render.
        val layoutParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (isProfile) {
            // The template list from the intent replaces the fleet's signup_template_data, so when
            // fleetInfo is AppManager's object, signupTemplate returns this list as well.
            template_data = intent.extras!!.getParcelableArrayList(UniversalPojo::class.java.name)
            fleetInfo!!.signup_template_data = template_data
            tvSignInText.visibility = View.GONE
            rlEnterVerification.visibility = View.VISIBLE
            // The button's text doubles as its mode: onClick compares it with the edit string to
            // choose between unlocking the fields and submitting.
            btnUploadDocuments.visibility = if (isEditable) View.VISIBLE else View.GONE
            btnUploadDocuments.text = Restring.getString(this, if (isEditable) R.string.edit else R.string.continue_text)
            layoutParam.setMargins(0, Utils.dpToPx(this, 67f), 0, 0)
            // Builds the fields with shouldEnabled false; in profile mode nothing is animated
            // here, and render later slides the panel in through showTemplateDetails.
            showEnterDocumentsUI()
        } else {
            rlEnterVerification.visibility = View.GONE
            // signupTemplate reads AppManager's list through !!, so a null signup_template_data
            // throws here.
            template_data = signupTemplate
            layoutParam.setMargins(0, Utils.dpToPx(this, 30f), 0, 0)
        }
        rvVerificationList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvVerificationList.isNestedScrollingEnabled = false
        // The adapter only lists fields that are both shown and not read-only; of three fields
        // where one is hidden and one read-only, one row appears.
        val verificationList: ArrayList<CustomField> = ArrayList()
        for (signupTemplateField in signupTemplate) {
            if (signupTemplateField.isShow && !signupTemplateField.isReadOnly) {
                verificationList.add(signupTemplateField)
            }
        }
        val verificationDocumentsAdapter = VerificationDocumentsAdapter(this, verificationList)
        rvVerificationList.adapter = verificationDocumentsAdapter
        // Repeats the wiring done in initId and adds llBack, which initId leaves out.
        Utils.setOnClickListener(this, findViewById(iStartVerification),
                findViewById(iUploadDocuments),
                findViewById(iRestartVerification),
                findViewById(iAcknowledgeVerification),
                btnRefresh,
                llBack)
        // Runs after the adapter is set, so a status that leaves the screen at once still happens
        // after setup.
        render()
        layoutEnterDetails.layoutParams = layoutParam
        // In profile mode the team row shows the saved team and is locked, with its dropdown
        // parent disabled and a lock icon.
        if (isProfile) {
            layoutTeams.visibility = if (fleetInfo!!.isTeamEnabled) View.VISIBLE else View.GONE
            tvDropDownValue.text = fleetInfo!!.getSelectedTeam(this)
            rlDropDownParent.isEnabled = false
            ivTeams.setImageResource(R.drawable.ic_icon_lock_field)
        }
        // Runs last so the localized labels replace the layout text.
        setStrings()
    }

    /**
     * Pushes localized strings through Restring into every static label and button on all the
     * panels.
     */
    private fun setStrings() {
        (findViewById<View>(R.id.tvAdditionInfo) as TextView).text = Restring.getString(this, R.string.additional_info)
        (findViewById<View>(R.id.tvSignInText) as TextView).text = Restring.getString(this, R.string.enter_info)
        (findViewById<View>(R.id.tvReVerification) as TextView).text = Restring.getString(this, R.string.re_verification_required)
        (findViewById<View>(R.id.btnRestartVerification) as Button).text = Restring.getString(this, R.string.restart_verification)
        (findViewById<View>(R.id.tvNeedForVerification) as TextView).text = Restring.getString(this, R.string.need_for_verification)
        (findViewById<View>(R.id.btnRestartVerification) as Button).text = Restring.getString(this, R.string.restart_verification)
        (findViewById<View>(R.id.btnStartVerification) as Button).text = Restring.getString(this, R.string.continue_text)
        (findViewById<View>(R.id.tvLogoutStartVerification) as TextView).text = Restring.getString(this, R.string.logout)
        (findViewById<View>(R.id.tvLogoutLabel) as TextView).text = Restring.getString(this, R.string.logout)

        (findViewById<View>(R.id.tvEnterAdditionInfo) as TextView).text = Restring.getString(this, R.string.enter_info)
        (findViewById<View>(R.id.tvSuccessfull) as TextView).text = Restring.getString(this, R.string.sucessfull_verification)
        (findViewById<View>(R.id.tvSuccessfulAccount) as TextView).text = Restring.getString(this, R.string.tap_continue_new)
        (findViewById<View>(iAcknowledgeVerification) as TextView).text = Restring.getString(this, R.string.continue_text)
        (findViewById<View>(R.id.tvLogoutSuccessful) as TextView).text = Restring.getString(this, R.string.logout)

        (findViewById<View>(R.id.tvVerificationFailed) as TextView).text = Restring.getString(this, R.string.verification_failed)
        // render has already copied admin_action_message into tvFailReason, so the generic failure
        // text is only used when that message was empty.
        if (tvFailReason.text.isNullOrEmpty()) {
            (findViewById<View>(R.id.tvFailReason) as TextView).text = Restring.getString(this, R.string.verification_failed_message)
        }

        (findViewById<View>(R.id.tvAccountReview) as TextView).text = Restring.getString(this, R.string.pending_verification)
        (findViewById<View>(R.id.tvAccountReview) as TextView).text = Restring.getString(this, R.string.pending_verification)

        (findViewById<View>(R.id.tvPendingLogout) as TextView).text = Restring.getString(this, R.string.logout)
        (findViewById<View>(R.id.btnLogutSuccess) as Button).text = Restring.getString(this, R.string.logout)
        btnRefresh.text = Restring.getString(this, R.string.refresh)
    }

    /**
     * Binds every lateinit view and must run before any of them is touched. rlDropDownParent is
     * wired here so a tap on the row opens the spinner.
     */
    private fun initId() {
        rvVerificationList = findViewById(R.id.rvVerificationList)
        llCustomFields = findViewById(R.id.llCustomFields)
        layoutEnterDetails = findViewById(R.id.layoutEnterVerificationDetails)
        layoutStartVerification = findViewById(R.id.layoutStartVerification)
        layoutVerificationPending = findViewById(R.id.layoutVerificationPending)
        layoutReVerification = findViewById(R.id.layoutReVerification)
        layoutVerificationSuccessful = findViewById(R.id.layoutVerificationSuccessful)
        layoutVerificationFailed = findViewById(R.id.layoutVerificationFailed)
        progressbar = findViewById(R.id.progressBar)
        tvPendingMessage = findViewById(R.id.tvMessage)
        tvFailReason = findViewById(R.id.tvFailReason)
        llBack = findViewById(R.id.llBack)
        tvSignInText = findViewById(R.id.tvSignInText)
        btnRefresh = findViewById(iRefresh)
        progressbar = findViewById(R.id.progressBar)
        tvPendingMessage = findViewById(R.id.tvMessage)
        tvReVerificationReason = findViewById(R.id.tvReVerificationReason)
        tvFailReason = findViewById(R.id.tvFailReason)

        rlEnterVerification = findViewById(R.id.rlEnterVerification)
        layoutTeams = findViewById(R.id.layoutTeams)
        tvLabel = findViewById(R.id.tvLabel)
        tvDropDownValue = findViewById(R.id.tvDropDownValue)
        spnCustomFieldValues = findViewById(R.id.spnCustomFieldValues)
        rlDropDownParent = findViewById(R.id.rlDropDownParent)
        ivTeams = findViewById(R.id.vDownArrow)

        btnUploadDocuments = findViewById(iUploadDocuments)

        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments),
                findViewById(iRestartVerification), findViewById(iAcknowledgeVerification), btnRefresh, rlDropDownParent)
    }

    /**
     * Hides all six panels, then shows at most one for the registration status. In profile mode
     * the enter-details panel slides in instead.
     */
    private fun render() {
        // Falls back to the shared copy when onCreate could not get a FleetInfo.
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().fleetInfo
        }
        Utils.setVisibility(View.GONE, layoutEnterDetails,
                layoutStartVerification, layoutVerificationPending,
                layoutReVerification, layoutVerificationSuccessful,
                layoutVerificationFailed)
        if (!isProfile) {
            // OTP_VERIFIED, REJECTED and RESUBMIT_VERIFICATION each map straight to a panel; every
            // other status goes to the else branch.
            when (fleetInfo!!.registration_status) {
                Constants.RegistrationStatus.OTP_VERIFIED -> layoutStartVerification.visibility = View.VISIBLE
                Constants.RegistrationStatus.REJECTED -> layoutVerificationFailed.visibility = View.VISIBLE
                Constants.RegistrationStatus.RESUBMIT_VERIFICATION -> layoutReVerification.visibility = View.VISIBLE
                else -> {
                    // When both flags are set and template data is non-empty, fleetInfo goes to
                    // LoginDataParser.enBundleAndPassData and no panel is shown here.
                    if (fleetInfo!!.isCheckrEnable && fleetInfo!!.isCheckerAuthorizationPending
                            && fleetInfo!!.signup_template_data != null && fleetInfo!!.signup_template_data!!.isNotEmpty()) {
                        val loginDataParser = LoginDataParser(this)
                        loginDataParser.enBundleAndPassData(fleetInfo!!)
                    } else {
                        // VERIFIED leaves for home. A status not listed here leaves every panel
                        // hidden.
                        when (fleetInfo!!.registration_status) {
                            Constants.RegistrationStatus.VERIFIED -> goToHome()
                            Constants.RegistrationStatus.VERIFICATION_PENDING -> showPendingVerificationUI()
                            Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING -> layoutVerificationSuccessful.visibility = View.VISIBLE
                        }
                    }
                }
            }
            // These messages are refreshed on every render, so a status pushed through
            // updateRegistrationStatus also brings the new admin text.
            tvPendingMessage.text = fleetInfo!!.fleet_signup_info
            tvReVerificationReason.text = fleetInfo!!.admin_action_message
            tvFailReason.text = fleetInfo!!.admin_action_message
        } else {
            showTemplateDetails()
        }

    }

    /**
     * Saves the online state and passes fleetInfo to the next screen. StripeActivity comes first,
     * with button_type 0, when bank info is required, isStripeConnect is set and that step was not
     * skipped; otherwise HomeActivity opens.
     */
    private fun goToHome() {
        val bundle = Bundle()
        if (fleetInfo != null) {
            // Online only when is_available converts to exactly 1 through Utils.toInt.
            val isOnline = Utils.toInt(fleetInfo!!.is_available) == 1
            appManagerInstance.setFleetStatus(this, isOnline)
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
            if (fleetInfo!!.isBankInfoRequired) {
                if (fleetInfo!!.isStripeConnect) {
                    if (!Dependencies.isStripeConnectSkipped(this)) {
                        bundle.putInt("button_type", 0)
                        Transition.transit(this, StripeActivity::class.java, bundle)
                        return
                    }
                }
            }
            Transition.transit(this, HomeActivity::class.java, bundle)
        } else {
            Transition.transit(this, HomeActivity::class.java, bundle)
        }
    }

    /**
     * Rebuilds the field views from template_data on each call, choosing the view class by
     * data_type. shouldEnabled only matters in profile mode, where each field gets
     * setReadableFromProfile with its negation.
     */
    private fun showCustomFields(shouldEnabled: Boolean) {
        // Clearing first keeps repeated calls from Edit, Save or a re-render from stacking
        // duplicate views.
        llCustomFields.removeAllViews()
        for (customField in template_data!!) {
            Log.e(TAG, customField.toString())
            if (customField.isShow) {
                var view: View? = null
                if (isProfile) {
                    customField.setReadableFromProfile(!shouldEnabled)
                }
                // A field with no data_type, or a type not listed, gets setRequired("0") and no
                // view.
                if (customField.data_type == null) {
                    customField.setRequired("0")
                } else {
                    when (customField.data_type) {
                        "Text", "Number", "Telephone", "Email", "URL", "Date", "Date-Today", "Date-Past", "Date-Future", "Date-Time", "Datetime-Past", "Datetime-Future", "Barcode" -> view = SignupTemplateTextView(this).render(customField)

                        "Dropdown" -> view = SignupTemplateDropDown(this).render(customField)
                        "Checkbox" -> view = SignupTemplateCheckbox(this).render(customField)
                        "Conditional-Dropdown", "Conditional-Checkbox" -> view = SignupTemplateConditionalView(this).render(customField)
                        "Image" -> view = SignupTemplateImageView(this).render(customField)
                        "Signature" -> view = SignupFieldSignature(this).render(customField)
                        "Checklist" -> view = SignupTemplateChecklist(this).render(customField)
                        "Document", "DocumentWithExpiry" -> view = SignupTemplateDocumentView(this).render(customField)
                        "Table" -> {
                        }
                        else -> customField.setRequired("0")
                    }
                }
                // view stays null for Table, unknown and null types, so those fields add nothing
                // to the layout.
                if (view != null) {
                    llCustomFields.addView(view)
                }
            }
        }
        // The team picker appears only when teams are enabled and a fetched list holds at least
        // one team.
        if (fleetInfo!!.isTeamEnabled) {
            if (teamAndTagPojo != null) {
                if (teamAndTagPojo!!.teams != null && !teamAndTagPojo!!.teams!!.isEmpty()) {
                    setTeams(teamAndTagPojo!!)
                }
            }
        }
    }

    /**
     * The View parameter is unused; this only opens the logout prompt.
     */
    fun logout(v: View) {
        askUserToLogout()
    }

    /**
     * Stops pending handler work and restores the refresh button before the prompt, so no refresh
     * runs behind the dialog.
     */
    private fun askUserToLogout() {
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            progressbar.visibility = View.GONE
            btnRefresh.visibility = View.VISIBLE
        }
        // The negative choice only logs an analytics event; the positive choice calls the logout
        // endpoint.
        OptionsDialog.Builder(this).listener(object : OptionsDialog.Listener {
            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                appManagerInstance.logFirebaseEvent("task_list_action_icon_logout_no")
            }

            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                performLogoutAction(this@VerificationActivity)
            }
        }).build().show()
    }

    /**
     * Sends the access token to the logout endpoint. On success the session is invalidated; a
     * failure has no handling of its own here.
     */
    private fun performLogoutAction(activity: Activity) {
        val commonParams = CommonParams.Builder()
        commonParams.add("access_token", Dependencies.getAccessToken(activity))
        val call = RestClient.getApiInterface(activity).fleetLogout(commonParams.build().map)
        call.enqueue(object : ResponseResolver<CommonResponse>(this@VerificationActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                appManagerInstance.invalidateSession(activity, false)
            }

            override fun failure(error: APIError<*>) {

            }

        })
    }


    override fun onClick(view: View) {
        when (view.id) {
            // With teams enabled the form appears only after the team fetch succeeds; otherwise
            // the re-verification panel is hidden and the form shows at once. This branch reads
            // AppManager's fleetInfo, not the field.
            iStartVerification, iRestartVerification -> {
                val fleetInfo = appManagerInstance.fleetInfo
                if (fleetInfo.isTeamEnabled) {
                    getTeamandTagsDetails()
                } else {
                    layoutReVerification.visibility = View.GONE
                    showEnterDocumentsUI()
                }
            }
            // When the button reads Edit, the fields are rebuilt enabled and the button becomes
            // Save. Any other text validates, and the template is submitted only when validation
            // passes.
            iUploadDocuments -> {
                val btnText = btnUploadDocuments.text.toString()
                if (btnText == Restring.getString(this, R.string.edit)) {
                    showCustomFields(true)
                    btnUploadDocuments.text = Restring.getString(this, R.string.save)
                } else {
                    if (checkTaskForCompletion()) {
                        submitTemplate()
                    }
                }
            }
            iAcknowledgeVerification -> {
                acknowledgeVerification()
            }
            iRefresh -> {
                loginViaAccessToken()
            }
            // Back from the header only acts in profile mode.
            R.id.llBack -> {
                if (isProfile) {
                    goToProfile()
                }
            }
            R.id.rlDropDownParent -> {
                spnCustomFieldValues.performClick()
            }
        }
    }

    private fun goToProfile() {
        Transition.exit(this)
    }

    /**
     * Outside profile mode the back press is consumed with no effect; in profile mode
     * Transition.exit runs before the normal back handling.
     */
    override fun onBackPressed() {
        if (isProfile) {
            goToProfile()
            super.onBackPressed()
        }
    }

    /**
     * Posts the access token. The response is read as LoginData and saved, fleetInfo is reloaded
     * from Dependencies, and LoginDataParser.parseLoginData takes over from there.
     */
    private fun acknowledgeVerification() {
        val call = RestClient.getApiInterface(this)
                .acknowledgeSignupVerification(CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build().map)
        call.enqueue(object : ResponseResolver<CommonResponse>(this@VerificationActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val loginData = commonResponse.toResponseModel(LoginData::class.java)
                Dependencies.saveLoginData(this@VerificationActivity, loginData!!)
                fleetInfo = Dependencies.getFleetInfo(this@VerificationActivity)
                val loginDataParser = LoginDataParser(this@VerificationActivity)
                loginDataParser.parseLoginData(loginData)
            }

            override fun failure(error: APIError<*>) {

            }

        })
    }

    /**
     * Builds one JSON object per field with label and data. DocumentWithExpiry fields, matched
     * without regard to case, add expiry_date, and conditional types add child_items. A field
     * whose put throws is logged and left out of the array.
     */
    private fun submitTemplate() {
        val signupTemplateData = JSONArray()
        for (signupTemplateField in template_data!!) {
            val signupTemplate = JSONObject()
            try {
                signupTemplate.put("label", signupTemplateField.label)
                signupTemplate.put("data", assign(signupTemplateField.fleet_data, signupTemplateField.data))
                if (signupTemplateField.data_type.equals("DocumentWithExpiry", true)) {
                    signupTemplate.put("expiry_date", signupTemplateField.expiry_date)
                }
                if (signupTemplateField.data_type == "Conditional-Dropdown" || signupTemplateField.data_type == "Conditional-Checkbox") {
                    // Gson writes the child list to a string, then JSONArray parses it so it nests
                    // as an array and not as a quoted string.
                    signupTemplate.put("child_items", JSONArray(Gson().toJson(signupTemplateField.childItemList)))
                }
                signupTemplateData.put(signupTemplate)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        val jsonObject = JSONObject()
        jsonObject.put("access_token", Dependencies.getAccessToken(this@VerificationActivity))
        jsonObject.put("fields", signupTemplateData)
        // While the dropdown still shows the placeholder select text, the empty string is sent in
        // place of a team.
        jsonObject.put("team", if (tvDropDownValue.text.toString() == Restring.getString(this, R.string.select_text)) Restring.getString(this, R.string.empty) else tvDropDownValue.text)
        // Editable profile submits keep the template name passed in the intent; other submits use
        // the fleet's own signup_template_name.
        jsonObject.put("template_name", if (isEditable) templateName else assign(fleetInfo!!.signup_template_name))
        jsonObject.put("is_editable", if (isEditable) 1 else 0)
        // The finished org.json object is re-parsed into a Gson JsonObject because the API call
        // takes that type as its body.
        val jsonParser = JsonParser().parse(jsonObject.toString()) as JsonObject
        RestClient.getApiInterface(this@VerificationActivity).submitSignUpTemplate(jsonParser)
                .enqueue(object : ResponseResolver<CommonResponse>(this@VerificationActivity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        val model = commonResponse.toResponseModel(UniversalPojo::class.java)
                        // The status from the response, the chosen team and the template list are
                        // stored on fleetInfo and pushed to AppManager. Profile mode then relocks
                        // the fields under an Edit button; otherwise render shows the panel for
                        // the new status.
                        fleetInfo!!.registration_status = model!!.registrationStatus
                        fleetInfo!!.setSelectedTeam(tvDropDownValue.text.toString())
                        fleetInfo!!.signup_template_data = template_data
                        appManagerInstance.fleetInfo = fleetInfo
                        when {
                            isProfile -> {
                                btnUploadDocuments.text = Restring.getString(this@VerificationActivity, R.string.edit)
                                showCustomFields(false)
                            }
                            else -> {
                                render()
                            }
                        }
                    }

                    override fun failure(error: APIError<*>) {

                    }

                })
    }

    /**
     * Slides the pending panel up over 400 ms; the listener is a separate closure class built with
     * this activity.
     */
    private fun showPendingVerificationUI() {
        YoYo.with(Techniques.SlideInUp).duration(400).withListener(VerificationActivityShowPendingVerificationUIClosure(this) as Animator.AnimatorListener).playOn(layoutVerificationPending)
    }

    /**
     * Builds the fields with shouldEnabled false. Outside profile mode it also slides the
     * enter-details panel in, since render shows it only in profile mode.
     */
    private fun showEnterDocumentsUI() {
        showCustomFields(false)
        if (!isProfile) {
            showTemplateDetails()
        }
    }

    /**
     * The panel is made visible when the animation starts, so it is already on screen while it
     * slides up.
     */
    private fun showTemplateDetails() {
        YoYo.with(Techniques.SlideInUp).duration(400).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                layoutEnterDetails.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).playOn(layoutEnterDetails)
    }

    /**
     * Field views call this before they launch an external action, so the later result can be sent
     * back to the same field.
     */
    fun setCustomFieldPosition(customField: CustomField) {
        this.signupTemplatePosition = customField
    }

    /**
     * Only RESULT_OK results are handled; every cancelled result is ignored, including ones from
     * the scanner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult==$requestCode")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE -> {
                    // The field's own view compresses and saves the captured image.
                    val signupTemplateImageView = getCustomFieldImageView()
                    signupTemplateImageView?.compressAndSaveImageBitmap()
                }
                Codes.Request.OPEN_GALLERY_SIGNUP_FIELD_IMAGE -> {
                    val signupTemplateImageView = getCustomFieldImageView()
                    if (signupTemplateImageView != null) {
                        try {
                            // The picked Uri is copied into the view's image file before
                            // compressing. A read failure shows an error snackbar and leaves the
                            // field as it was.
                            signupTemplateImageView.imageUtils.copyFileFromUri(data!!.data)
                            signupTemplateImageView.compressAndSaveImageBitmap()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Utils.snackBar(this,
                                    (Restring.getString(this, R.string.could_not_read_from_source_text) + " , "
                                            + Restring.getString(this, R.string.please_try_again_later)), Codes.SnackBarType.ERROR)
                        }
                    }

                }
                // An expiry-type document whose Uri resolves as an image is handled as an image.
                // Any other pick is turned into a file path and its MIME type checked against the
                // allowed list, and anything else brings up the unsupported-document alert.
                Codes.Request.OPEN_DOCUMENT_PICKER -> {
                    val selectedFileUri = data!!.data
                    val signupTemplateDocumentView = getCustomFieldDocumentView()
                    if (signupTemplateDocumentView != null && signupTemplateDocumentView.isDocTypeExpiry() &&
                            Utils.checkImageUriExists(this, selectedFileUri) != null) {
                        try {
                            signupTemplateDocumentView.imageUtils.copyFileFromUri(data.data)
                            signupTemplateDocumentView.compressAndSaveImageBitmap()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Utils.snackBar(this,
                                    (Restring.getString(this, R.string.could_not_read_from_source_text) + " , "
                                            + Restring.getString(this, R.string.please_try_again_later)), Codes.SnackBarType.ERROR)
                        }

                    } else {
                        val selectedFilePath = DocumentUtils.getFilePath(this, selectedFileUri!!)
                        if (!Utils.isEmpty(selectedFilePath) && Utils.getMimeType(selectedFilePath!!) != null) {
                            // Allowed types are PDF, CSV under two MIME spellings, Word,
                            // PowerPoint and Excel in the old and the Open XML forms, and plain
                            // text. For example, a path whose type is image/png ends in the alert.
                            if (Utils.getMimeType(selectedFilePath) == "application/pdf" ||
                                Utils.getMimeType(selectedFilePath) == "text/csv" ||
                                Utils.getMimeType(selectedFilePath) == "text/comma-separated-values" ||
                                Utils.getMimeType(selectedFilePath) == "application/msword" ||
                                Utils.getMimeType(selectedFilePath) == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
                                Utils.getMimeType(selectedFilePath) == "application/vnd.ms-powerpoint" ||
                                Utils.getMimeType(selectedFilePath) == "application/vnd.openxmlformats-officedocument.presentationml.presentation" ||
                                Utils.getMimeType(selectedFilePath) == "application/vnd.ms-excel" ||
                                Utils.getMimeType(selectedFilePath) == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ||
                                Utils.getMimeType(selectedFilePath) == "text/plain") {

                                signupTemplateDocumentView?.uploadCustomFieldDocAndImage(selectedFilePath, true)
                            } else {
                                AlertDialog.Builder(this)
                                        .message(Restring.getString(this, R.string.unsupported_documented_added))
                                        .button(R.string.ok_text)
                                        .listener(VerificationActivityOnActivityResultClosure())
                                        .build().show()
                            }
                        } else {
                            AlertDialog.Builder(this)
                                    .message(Restring.getString(this, R.string.unsupported_documented_added))
                                    .button(R.string.ok_text)
                                    .listener(VerificationActivityOnActivityResultClosure2())
                                    .build().show()
                        }
                    }
                }
                // A document photo from the camera is compressed and saved by the current document
                // view.
                Codes.Request.OPEN_DOCUMENT_CAMERA_PICKER -> {
                    val signupTemplateDocumentViewChange = getCustomFieldDocumentView()
                    signupTemplateDocumentViewChange?.compressAndSaveImageBitmap()
                }
                // The returned field replaces the first template_data entry with the same label.
                // It keeps that entry's listener, and reflect is called so the on-screen view
                // shows the new value.
                Codes.Request.OPEN_CUSTOM_SIGNATURE_ACTIVITY -> {
                    val signupField = data!!.getParcelableExtra<CustomField>(CustomField::class.java.name)
                    if (signupField != null) {
                        Log.e(TAG, "SignupField Received: $signupField")
                        for (i in template_data!!.indices) {
                            val field = template_data!![i]
                            if (field.label == signupField.label) {
                                try {
                                    signupField.listener = field.listener
                                    signupField.listener.reflect(signupField)
                                    template_data!![i] = signupField
                                    Log.e(TAG, "SignupField Changed")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                break
                            }
                        }
                    }
                }
                else -> {
                    // Any other request code is tried as a zxing scan result; a result that is not
                    // a scan goes to the base class. Null contents mean the scan was cancelled and
                    // a toast says so.
                    val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                    if (result != null) {
                        if (result.contents == null) {
                            Toast.makeText(this, Restring.getString(this, R.string.canceled_text), Toast.LENGTH_LONG).show()
                        } else {
                            // Scanned text reaches the current text field only when that field
                            // asked for a barcode through setBarcodeRequestCode.
                            if (barcodeRequestCode == Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE) {
                                val signupTemplateBarcode = getCustomFieldBarcode()
                                signupTemplateBarcode?.addBarcode(result.contents)
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }

        }

    }

    /**
     * An empty permissions array, as with an interrupted request, is ignored. If all permissions
     * were granted, the action for the request code runs; otherwise the code checks whether any
     * denial is permanent.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode)
        if (permissions.isEmpty()) {
            return
        }
        // check to see if any permission was denied
        var isPermissionDenied = false
        // One denial is enough: grantResults of GRANTED and DENIED still set the flag.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isPermissionDenied = true
            }
        }

        if (isPermissionDenied) {
            var shouldShow = false
            var permission: String
            for (i in permissions.indices) {
                permission = permissions[i]

                // can request the permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.e("denied", permission)
                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission)
                    } else {
                        shouldShow = true
                        Log.e("set to never ask again", permission)
                    }
                }
            }
            if (shouldShow) {
                if (!isPermissionDialogShowing) {
                    val builder = android.app.AlertDialog.Builder(this)
                    builder.setTitle("Permissions Required").setMessage(
                        "You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them."
                    ).setPositiveButton("Settings", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            // Opens this app's details page in system settings, where the user can
                            // grant the permission by hand.
                            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(settingsIntent)
                            isPermissionDialogShowing = false
                        }
                    }
                    ).setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            isPermissionDialogShowing = false

                        }
                    }
                    ).setCancelable(false).create().show()
                    // Set after show and cleared by either button; the dialog can't be cancelled
                    // any other way, so the flag can't stay stuck.
                    isPermissionDialogShowing = true
                }

            }
        } else {
            // ImageUtils is created once and reused for the later camera and gallery requests.
            if (imageUtils == null) {
                imageUtils = ImageUtils(this)
            }
            when (requestCode) {
                // The camera result comes back under OPEN_CAMERA_CUSTOM_FIELD_IMAGE, which the
                // current image view then handles.
                Codes.Permission.CAMERA -> run {
                    imageUtils!!.setCameraRequestCode(Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE)
                    imageUtils!!.startCamera()
                }
                // Needs a current image field; the !! throws when no field has been set through
                // setCustomFieldPosition.
                Codes.Permission.READ_FILE, Codes.Permission.SAVE_BITMAP -> run {
                    val signupTemplateImageView = getCustomFieldImageView()
                    signupTemplateImageView!!.compressAndSaveImageBitmap()
                }
                // Gallery picks come back under OPEN_GALLERY_SIGNUP_FIELD_IMAGE.
                Codes.Permission.OPEN_GALLERY -> run {
                    imageUtils!!.setGalleryRequestCode(Codes.Request.OPEN_GALLERY_SIGNUP_FIELD_IMAGE)
                    imageUtils!!.openGallery()
                }
            }
        }
    }

    /**
     * Both delete methods pass the index to whichever field is current and do nothing when none is
     * set.
     */
    fun deleteCustomFieldImage(position: Int) {
        val signupTemplateImageView = getCustomFieldImageView()
        signupTemplateImageView?.deleteImage(position)
    }

    fun deleteCustomFieldDocument(position: Int) {
        val signupTemplateDocumentView = getCustomFieldDocumentView()
        signupTemplateDocumentView?.deleteImage(position)
    }

    /**
     * May be called off the main thread, so the status and message are copied and render runs on
     * the UI thread.
     */
    fun updateRegistrationStatus(appNotification: AppNotification) {
        runOnUiThread {
            fleetInfo!!.registration_status = appNotification.registration_status
            fleetInfo!!.admin_action_message = appNotification.admin_action_message
            render()
        }
    }

    /**
     * Swaps the refresh button for the spinner and builds the device and session parameters. The
     * advertising ID is added through a callback before the login call goes out.
     */
    private fun loginViaAccessToken() {
        progressbar.visibility = View.VISIBLE
        btnRefresh.visibility = View.GONE
        val commonParams = CommonParams.Builder()
        commonParams.add("device_type", Dependencies.getDeviceType(this).toString())
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE).add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                .add("apk_validation", 1)
        // The request is sent only inside onSuccess, with the builder the listener hands back.
        Dependencies.getAdvertisingIDWithParam(this, commonParams, object : AdvertisingIDListener {
            override fun onSuccess(commonParams: CommonParams.Builder?) {
                val call = RestClient.getApiInterface(this@VerificationActivity)
                        .fleetAccessTokenLogin(commonParams?.build()?.map)
                call.enqueue(getResponseResolver())
            }
        })
    }

    /**
     * On success it saves the login data, takes the first FleetInfo, replaces template_data and
     * re-renders. Both success and failure restore the refresh button.
     */
    private fun getResponseResolver(): ResponseResolver<CommonResponse> {

        Log.e(TAG, "getResponseResolver")

        return object : ResponseResolver<CommonResponse>(this, false, true) {

            public override fun success(commonResponse: CommonResponse) {
                val loginData = commonResponse.toResponseModel(LoginData::class.java)
                Dependencies.saveLoginData(this@VerificationActivity, loginData!!)
                fleetInfo = loginData.fleetInfo[0]
                template_data = fleetInfo!!.signup_template_data
                tvPendingMessage.text = fleetInfo!!.fleet_signup_info
                progressbar.visibility = View.GONE
                btnRefresh.visibility = View.VISIBLE
                render()
            }

            public override fun failure(error: APIError<*>) {
                progressbar.visibility = View.GONE
                btnRefresh.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Must be set before scanning; onActivityResult compares it with the barcode request code.
     */
    fun setBarcodeRequestCode(barcodeRequestCode: Int) {
        this.barcodeRequestCode = barcodeRequestCode
    }

    /**
     * Scan starts the zxing scanner, whose result arrives in onActivityResult's fallback branch.
     * Manually lets the current text field take typed input and opens the keyboard.
     */
    fun scanBarcodePopup(message: String) {
        val activity = this
        Utils.hideSoftKeyboard(activity)
        val toast = OptionsDialog.Builder(activity).message(message).positiveButton(R.string.scan).negativeButton(R.string.manually).listener(object : OptionsDialog.Listener {

            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                val integrator = IntentIntegrator(this@VerificationActivity)
                integrator.setOrientationLocked(false)
                integrator.initiateScan()
            }

            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                val signupTemplateBarcode = getCustomFieldBarcode()
                Log.i("cfBarcode", "==$signupTemplateBarcode")
                if (signupTemplateBarcode != null) {
                    signupTemplateBarcode.addBarcodeManually()
                    Utils.showSoftKeyboard(this@VerificationActivity)
                }
            }
        }).build()
        toast.show()
    }

    /**
     * Walks signupTemplate, which is AppManager's list, collecting labels of incomplete fields. On
     * any failure it shows them in a dialog and returns false so no submit happens.
     */
    private fun checkTaskForCompletion(): Boolean {
        val requiredCustomFields = ArrayList<String>()
        var isPassed = true
        val customFields = signupTemplate
        for (customField in customFields) {
            // The flag is threaded through and only ever cleared: fields that are ok, incomplete,
            // ok give true, false, false.
            isPassed = checkRequiredFields(customField!!, isPassed, requiredCustomFields)
            if (customField.data_type == "Conditional-Checkbox" || customField.data_type == "Conditional-Dropdown") {
                isPassed = checkConditionalFieldsRequired(isPassed, requiredCustomFields, customField)
            }
        }

        if (!isPassed) {
            val mandatoryFieldsDialog = TaskMandatoryFieldsDialog.Builder(this)
            mandatoryFieldsDialog.message(Restring.getString(this, R.string.fields_mandatory_text))
            if (!isPassed) {
                mandatoryFieldsDialog.add(Restring.getString(this, R.string.custom_fields_text), requiredCustomFields.toTypedArray(), VerificationActivityCheckTaskForCompletionClosure)
            }
            mandatoryFieldsDialog.itemBullet('*').subItemBullet('-').listener(VerificationActivityCheckTaskForCompletionClosure2()).build().show()
        }

        return isPassed
    }

    /**
     * Adds an entry and returns false for an incomplete field, appending the status message in
     * parentheses unless the status is NONE or SUCCESSFUL. An editable DocumentWithExpiry with no
     * expiry date also fails when it is mandatory or already holds data.
     */
    private fun checkRequiredFields(customField: CustomField, isPassed: Boolean, requiredCustomFields: ArrayList<String>): Boolean {
        var isActualPassed = isPassed
        if (customField.isInComplete) {
            var message = ""
            val status = customField.status
            if (status != null && status != Constants.ActionEvent.NONE && status != Constants.ActionEvent.SUCCESSFUL) {
                message = " (" + status.getMessage(this) + "...)"
            }
            requiredCustomFields.add(customField.getLabelName(this) + message)
            isActualPassed = false
        }
        if (customField.data_type.equals("DocumentWithExpiry", true) && !customField.isReadOnly && Utils.isEmpty(customField.expiry_date)) {
            if (customField.isMandatory || !Utils.isEmpty(customField.data) || !Utils.isEmpty(customField.fleet_data)) {
                val message = ": " + Restring.getString(this, R.string.expiry_date_text) + " " + Restring.getString(this, R.string.is_mandatory)
                requiredCustomFields.add(customField.getLabelName(this) + message)
                isActualPassed = false
            }
        }
        return isActualPassed
    }

    /**
     * Finds the child groups whose value matches the field's current value, ignoring case, and
     * checks each child in them. Nested conditional children recurse; a dropdown set to Yes only
     * checks the children listed under Yes.
     */
    private fun checkConditionalFieldsRequired(isPassed: Boolean, requiredCustomFields: ArrayList<String>, customField: CustomField): Boolean {
        var isActualPassed = isPassed
        if (hasData(assign(customField.fleet_data, customField.data))) {
            for (j in 0 until customField.childItemList.size) {
                val childItem = customField.childItemList[j]
                // Each group whose value matches adds its children; a blank value skips the whole
                // walk.
                if (childItem.value.equals(assign(customField.fleet_data, customField.data), ignoreCase = true)) {
                    val childItems = childItem.items!!
                    for (i in childItems.indices) {
                        val childCustomField = childItems[i]
                        isActualPassed = checkRequiredFields(childCustomField, isActualPassed, requiredCustomFields)
                        if (childCustomField.data_type == "Conditional-Checkbox" || childCustomField.data_type == "Conditional-Dropdown") {
                            isActualPassed = checkConditionalFieldsRequired(isActualPassed, requiredCustomFields, childCustomField)
                        }
                    }
                }
            }

        }
        return isActualPassed
    }

    /**
     * Opens the dialer with the support number from the localized string resources.
     */
    fun callSupport(v: View) {
        val call = Restring.getString(this, R.string.support_phone)
        Utils.openCallDialer(this, call)
    }

    /**
     * Throws when AppManager's fleetInfo has null signup_template_data.
     */
    val signupTemplate: ArrayList<CustomField>
        get() = appManagerInstance.fleetInfo.signup_template_data!!

    /**
     * Fetches the team list. On success it is stored, the re-verification panel is hidden and the
     * form is built, which shows the team picker. On failure nothing changes and no form appears.
     */
    private fun getTeamandTagsDetails() {
        RestClient.getApiInterface(this)
                .getTeamTagsOnSignup(CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@VerificationActivity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        teamAndTagPojo = commonResponse.toResponseModel(UniversalPojo::class.java)
                        layoutReVerification.visibility = View.GONE
                        showEnterDocumentsUI()

                    }

                    override fun failure(error: APIError<*>) {

                    }

                })
    }

    /**
     * Fills the spinner and preselects the saved team. The last matching index wins, and with no
     * match lastPosition keeps its previous value, 0 at first.
     */
    private fun setTeams(pojo: UniversalPojo) {
        layoutTeams.visibility = View.VISIBLE
        tvLabel.text = Restring.getString(this, R.string.select_your_team)
        dropdownList = pojo.teams
        val dataAdapter = ArrayAdapter(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList!!)
        spnCustomFieldValues.adapter = dataAdapter
        spnCustomFieldValues.onItemSelectedListener = this
        for (i in dropdownList!!.indices) {
            // Trims characters at or below a space from both sides and compares without regard to
            // case, so " Team A" matches "team a".
            if (fleetInfo!!.getSelectedTeam(this).trim { it <= ' ' }.equals(dropdownList!![i].trim { it <= ' ' }, ignoreCase = true)) {
                lastPosition = i
            }
        }
        spnCustomFieldValues.setSelection(lastPosition)
        // The team row can't be changed in profile mode.
        layoutTeams.isEnabled = !isProfile
    }

    /**
     * Copies the chosen team into tvDropDownValue, the text that submitTemplate sends.
     */
    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, l: Long) {
        tvDropDownValue.text = dropdownList!![position]
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {

    }

    /**
     * When an EditText is focused on an up or move event, focus moves to the content root and the
     * keyboard hides if the touch is outside that field. Any exception is logged and the method
     * returns false.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        var handled = false
        try {
            val v = currentFocus
            if (ev != null && v != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE)&& v is EditText) {
                val w: View = v
                val scrcoords = IntArray(2)
                w.getLocationOnScreen(scrcoords)
                // Converts raw screen coordinates into the field's parent coordinates: with the
                // field at screen x 100 and left 20, a raw touch at 90 gives 10, which is under
                // left and so outside.
                val x = ev.rawX + w.left - scrcoords[0]
                val y = ev.rawY + w.top - scrcoords[1]
                findViewById<View>(android.R.id.content).isFocusableInTouchMode = true
                findViewById<View>(android.R.id.content).clearFocus()
                if (x < w.left || x > w.right || y < w.top || y > w.bottom) {
                    Utils.hideSoftKeyboard(this)
                }
            }
            handled = super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return handled
    }

    /**
     * Each helper casts the current field's view to the type its caller expects, so that field
     * must own a view of that type; with no current field it returns null.
     */
    private fun getCustomFieldBarcode(): SignupTemplateTextView? {
        signupTemplatePosition?.let {
            return it.view as SignupTemplateTextView?
        }
        return null
    }

    private fun getCustomFieldImageView(): SignupTemplateImageView? {
        signupTemplatePosition?.let {
            return it.view as SignupTemplateImageView?
        }
        return null
    }

    private fun getCustomFieldDocumentView(): SignupTemplateDocumentView? {
        signupTemplatePosition?.let {
            return it.view as SignupTemplateDocumentView?
        }
        return null
    }

}
