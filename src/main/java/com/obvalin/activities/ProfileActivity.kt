/*
 * Shows a fleet profile and lets the user edit it: name, phone, password, team and profile image,
 * plus read-only email, subscription plan details and a link to signup details. init looks up the
 * views, registers listeners and fills in localized labels. render then fills the fields from a
 * FleetInfo taken from saved state, the launch intent or AppManager, and may fetch the team list.
 * performEditAction and performCancelAction switch between view and edit modes, and updateProfile
 * validates the edits and sends them to the server. A camera or gallery image comes back through
 * onActivityResult and is compressed and uploaded. The shared isProfileUpdating flag stops the
 * user from leaving while a request runs, and fleetInfo is handed back to the caller on exit.
 */
package com.obvalin.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.obvalin.R
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.SubscriptionPlan
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Registers itself as the click listener for the views passed in init and as the editor-action
 * listener for the retype field. Every view field below stays null until initView runs, so any
 * method that uses them with !! must be called after init.
 */
class ProfileActivity : BaseActivity(), View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * View ids for the back and logout controls, kept as fields because onClick compares against
     * them and init and initView look the views up by them.
     */
    private val iBack: Int = com.RescueMate.Driver.R.id.llBack
    private val iLogout: Int = com.RescueMate.Driver.R.id.tvLogout
    private var imgUserImage: ImageView? = null
    private var imageUtils: ImageUtils? = null
    private var tvCancel: TextView? = null
    private var profileRl: RelativeLayout? = null
    /**
     * Shown while the profile image upload is running and hidden by both of its callbacks.
     */
    internal var loadingSpinner: ProgressBar? = null
    private var tvLogout: TextView? = null
    private var tvContactAdmin: TextView? = null
    private var rlProfileEdit: RelativeLayout? = null
    private var tvAccountDetails: TextView? = null
    private var metName: MaterialEditText? = null
    private var metEmail: MaterialEditText? = null
    private var metPassword: MaterialEditText? = null
    private var metNewPassword: MaterialEditText? = null
    private var metRetypePassword: MaterialEditText? = null
    private var metPhone: MaterialEditText? = null
    private var llNewPassword: LinearLayout? = null
    private var llRetypePassword: LinearLayout? = null
    private var btnDoneEditing: Button? = null
    private var llEdit: LinearLayout? = null
    private var imgRightLockName: ImageView? = null
    private var imgRightLockPassword: ImageView? = null
    private var imgRightLockPhone: ImageView? = null
    private var llTeams: LinearLayout? = null
    private var metTeam: MaterialEditText? = null
    private var spnTeams: Spinner? = null
    private var rlSignupDetails: RelativeLayout? = null
    private var imgLeftPassword: ImageView? = null
    private var imgLeftPhone: ImageView? = null
    private var imgLeftUser: ImageView? = null
    private var imgLeftTeam: ImageView? = null
    private var imgRightLockTeam: ImageView? = null
    private var scrollProfile: ScrollView? = null
    /**
     * Whether each password field currently shows plain text. The click listeners flip these
     * flags, and performEditAction resets all three so that the eye icons match masked input.
     */
    private var isPasswordShowing: Boolean = false
    private var isNewPasswordShowing: Boolean = false
    private var isConfirmPasswordShowing: Boolean = false
    /**
     * Set to true just before the image upload or profile edit request is sent, and cleared in
     * both callbacks. While it is true, performBackAction shows a wait message instead of leaving.
     */
    internal var isProfileUpdating: Boolean = false
    /**
     * Stops a second "Permissions Required" dialog from stacking on one that is already open.
     * Either dialog button clears it.
     */
    private var isPermissionDialogShowing = false
    /**
     * The profile shown on screen. render, a successful edit response and a result from
     * OPEN_SETTINGS_ACTIVITY can each replace it. It is saved in onSaveInstanceState and returned
     * to the caller on back.
     */
    internal var fleetInfo: FleetInfo? = null

    /**
     * Always inflates activity_profile, whatever layout id is passed in. initView must run first
     * because every later step dereferences view fields with !!.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_profile)
        appManager.logFirebaseEvent("hamburger_profile")
        initView()
        // performCancelAction relies on this when it scrolls back to the top with smoothScrollTo.
        scrollProfile!!.isSmoothScrollingEnabled = true
        // Pressing the keyboard's Done action on the last password field goes through
        // onEditorAction, which clicks Save.
        metRetypePassword!!.setOnEditorActionListener(this)
        // Points each of these views at this activity's onClick, which tells them apart by view
        // id.
        Utils.setOnClickListener(
            this, findViewById<View>(iBack), tvLogout!!, btnDoneEditing!!,
                profileRl!!, tvCancel!!, rlSignupDetails!!, metTeam!!, llEdit!!
        )
        setPasswordListener()
        setNewPasswordListener()
        setConfirmPasswordListener()
        setFloatingLabelText()
        setStrings()
        // Runs after the click listeners are registered. setOnClickListener makes a view clickable
        // again, so the isClickable = false set in setAccessControl has to come after it to last.
        setAccessControl()
        setSubscriptionDetails()
    }

    /**
     * Fills the subscription section only when fleetInfo has a plan and its fleetType equals 2.
     * Within that section, each row (validity, task count, name, description) is made visible only
     * when its own data is present. Otherwise the rows keep the visibility set in the layout.
     */
    private fun setSubscriptionDetails() {
        var subscriptionPlan: SubscriptionPlan? = null
        if (appManager.fleetInfo != null)
            subscriptionPlan = appManager.fleetInfo.subscriptionPlan
        if (subscriptionPlan != null && appManager.fleetInfo.fleetType == 2) {
            val tvSubscriptionLabel = findViewById<View>(R.id.tvSubscriptionLabel) as TextView
            tvSubscriptionLabel.visibility = View.VISIBLE
            tvSubscriptionLabel.text = Restring.getString(this, R.string.subscription_details)
            val timeZone = Dependencies.getTimeZoneInMinutes()
            val dateFormat = Dependencies.getDateFormat(this)
            val locale = Dependencies.getLocale(this)
            if (!Utils.isEmpty(subscriptionPlan.startDate) && !Utils.isEmpty(subscriptionPlan.endDate)) {
                val etPlanValidity = findViewById<View>(R.id.etPlanValidity) as MaterialEditText
                val llPlanValidity = findViewById<View>(R.id.llPlanValidity)
                llPlanValidity.visibility = View.VISIBLE
                etPlanValidity.floatingLabelText = Restring.getString(this, R.string.plan_validity)
                // When the raw start and end strings are identical, the value is shown as-is with
                // no timezone conversion. Otherwise both are converted to the device timezone and
                // formatted. If the formatted results are equal, one date is shown; if they
                // differ, for example A and B, the text reads "A - B".
                if (subscriptionPlan.startDate == subscriptionPlan.endDate)
                    etPlanValidity.setText(subscriptionPlan.startDate)
                else {
                    val fromServerStartDate = DateUtils.getInstance().convertTimeIntoTimezone(subscriptionPlan.startDate, timeZone, this)
                    val fromServerEndDate = DateUtils.getInstance().convertTimeIntoTimezone(subscriptionPlan.endDate, timeZone, this)
                    val visibleStartDate = DateUtils.getInstance().getFormattedDate(fromServerStartDate, dateFormat, locale)
                    val visibleEndDate = DateUtils.getInstance().getFormattedDate(fromServerEndDate, dateFormat, locale)
                    if (visibleStartDate == visibleEndDate) etPlanValidity.setText(visibleStartDate) else {
                        val planValidityText = String.format("%s - %s", visibleStartDate, visibleEndDate)
                        etPlanValidity.setText(planValidityText)
                    }
                }
            }
            if (subscriptionPlan.tasksCount != null) {
                val etTaskCount = findViewById<View>(R.id.etTaskCount) as MaterialEditText
                val llTaskCount = findViewById<View>(R.id.llTaskCount)
                // A tasksCount of -1 shows the localized "unlimited" label. Any other value is
                // shown as its number, so 50 shows as "50".
                if (subscriptionPlan.tasksCount != null && subscriptionPlan.tasksCount == -1)
                    etTaskCount.setText(Restring.getString(this, R.string.unlimited))
                else
                    etTaskCount.setText(subscriptionPlan.tasksCount.toString())
                var floatingText = Restring.getString(this, R.string.max_number_of_tasks)
                // Only for English: the task word in the label is replaced with the app's
                // configured name for a task, and the s_word string is appended.
                if (appManager.isEnglishLanguage(this)) {
                    floatingText = floatingText.replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this)) +
                            getString(R.string.s_word)
                }
                etTaskCount.floatingLabelText = floatingText
                llTaskCount.visibility = View.VISIBLE

            }
            if (!Utils.isEmpty(subscriptionPlan!!.planName)) {
                val etPlanName = findViewById<View>(R.id.etPlanName) as MaterialEditText
                etPlanName.setText(subscriptionPlan.planName)
                etPlanName.floatingLabelText = Restring.getString(this, R.string.plan_name)
                val llPlanName = findViewById<View>(R.id.llPlanName)
                llPlanName.visibility = View.VISIBLE
            }
            if (!Utils.isEmpty(subscriptionPlan.planDescrption)) {
                val etPlanDescription = findViewById<View>(R.id.etPlanDescription) as MaterialEditText
                etPlanDescription.setText(subscriptionPlan!!.planDescrption)
                etPlanDescription.floatingLabelText = Restring.getString(this, R.string.description)
                val llPlanDescription = findViewById<View>(R.id.llPlanDescription)
                llPlanDescription.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Looks up every view used by this screen once. If an id is missing from the layout, the field
     * stays null and the first later !! on it throws.
     */
    private fun initView() {
        imageUtils = ImageUtils(this)
        tvCancel = findViewById(R.id.tvCancel)
        rlProfileEdit = findViewById(R.id.rlProfileEdit)
        imgUserImage = findViewById(R.id.profileImg)
        loadingSpinner = findViewById(R.id.loading_spinner)
        tvContactAdmin = findViewById(R.id.tvContactAdmin)
        tvAccountDetails = findViewById(R.id.tvAccountDetails)
        llNewPassword = findViewById(R.id.llNewPassword)
        llRetypePassword = findViewById(R.id.llRetypePassword)
        metName = findViewById(R.id.metName)
        metEmail = findViewById(R.id.metEmail)
        metPassword = findViewById(R.id.metPassword)
        metPhone = findViewById(R.id.metPhone)
        metNewPassword = findViewById(R.id.metNewPassword)
        metRetypePassword = findViewById(R.id.metRetypePassword)
        btnDoneEditing = findViewById(R.id.btnDoneEditing)
        llEdit = findViewById(R.id.llEdit)
        imgRightLockName = findViewById(R.id.imgRightLockUser)
        imgRightLockPassword = findViewById(R.id.imgRightLockPassword)
        imgRightLockPhone = findViewById(R.id.imgRightLockPhone)
        imgLeftPassword = findViewById(R.id.imgLeftPassword)
        imgLeftPhone = findViewById(R.id.imgLeftPhone)
        imgLeftUser = findViewById(R.id.imgLeftUser)
        scrollProfile = findViewById(R.id.scrollProfile)
        rlSignupDetails = findViewById(R.id.rlSignupdetails)
        tvCancel = findViewById(R.id.tvCancel)
        loadingSpinner = findViewById(R.id.loading_spinner)
        profileRl = findViewById(R.id.profileRl)
        tvLogout = findViewById(iLogout)
        tvAccountDetails = findViewById(R.id.tvAccountDetails)
        llNewPassword = findViewById(R.id.llNewPassword)
        llRetypePassword = findViewById(R.id.llRetypePassword)
        llTeams = findViewById(R.id.llTeams)
        metTeam = findViewById(R.id.metTeam)
        spnTeams = findViewById(R.id.spnTeams)
        imgRightLockTeam = findViewById(R.id.imgRightLockTeam)
        imgLeftTeam = findViewById(R.id.imgLeftTeam)
    }

    /**
     * Applies access rules only when agent rules exist; otherwise the picture tap and the Edit
     * link keep their layout defaults. If picture updates are not allowed, the image area stops
     * responding and its edit badge is hidden. If data updates are not allowed, the Edit link is
     * removed, so edit mode can't be entered.
     */
    private fun setAccessControl() {
        val agentpojo = AccessControl.getAgentRules(this)
        if (agentpojo != null) {
            val showHidePic = AccessControl.isUpdateProfilePic(this)
            if (!showHidePic) {
                profileRl!!.isClickable = false
                rlProfileEdit!!.visibility = View.GONE
            }
            val showEdit = AccessControl.isUpdateProfileData(this)
            llEdit!!.visibility = if (showEdit) View.VISIBLE else View.GONE
        }
    }

    /**
     * Gives each field a localized floating label and hint. performEditAction later changes the
     * password hint to "current password", and performCancelAction changes it back.
     */
    private fun setFloatingLabelText() {
        metName!!.floatingLabelText = Restring.getString(this, R.string.name)
        metPhone!!.floatingLabelText = Restring.getString(this, R.string.phone)
        metEmail!!.floatingLabelText = Restring.getString(this, R.string.email)
        metPassword!!.floatingLabelText = Restring.getString(this, R.string.password_hint)
        metNewPassword!!.floatingLabelText = Restring.getString(this, R.string.new_password)
        metRetypePassword!!.floatingLabelText = Restring.getString(this, R.string.retype_new_password)
        metName!!.hint = Restring.getString(this, R.string.name)
        metPhone!!.hint = Restring.getString(this, R.string.phone)
        metEmail!!.hint = Restring.getString(this, R.string.email)
        metPassword!!.hint = Restring.getString(this, R.string.password_hint)
        metNewPassword!!.hint = Restring.getString(this, R.string.new_password)
        metRetypePassword!!.hint = Restring.getString(this, R.string.retype_new_password)
        btnDoneEditing!!.text = Restring.getString(this, R.string.save)
    }

    /**
     * Fills the fixed labels with localized text. The account-details title is changed again when
     * edit mode starts and ends.
     */
    private fun setStrings() {
        (findViewById<View>(R.id.tvProfileTitle) as TextView).text = Restring.getString(this, R.string.my_profile)
        (findViewById<View>(R.id.tvEditLabel) as TextView).text = Restring.getString(this, R.string.edit)
        tvLogout!!.text = Restring.getString(this, R.string.logout)
        tvContactAdmin!!.text = Restring.getString(this, R.string.please_contact_system_administrator_to_update_your_profile_picture)
        tvCancel!!.text = Restring.getString(this, R.string.cancel)
        (findViewById<View>(R.id.tvAdditionalInfo) as TextView).text = Restring.getString(this, R.string.additional_info)
        tvAccountDetails!!.text = Restring.getString(this, R.string.account_details)
    }

    /**
     * Starts with no eye icon, because the password field is read-only in view mode. Each tap
     * switches between masked and plain text and swaps the icon to match. The cursor is then moved
     * to the end, since changing the input type can move it.
     */
    private fun setPasswordListener() {
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword!!)
        metPassword!!.setOnClickListener {
            if (isPasswordShowing) {
                isPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword!!)
                metPassword!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword!!)
                metPassword!!.inputType = InputType.TYPE_CLASS_TEXT
            }
            metPassword!!.setSelection(metPassword!!.text!!.length)
        }
    }

    /**
     * Same toggle as the current-password field, for the new password. Its icon is first set by
     * performEditAction, not here.
     */
    private fun setNewPasswordListener() {
        metNewPassword!!.setOnClickListener {
            if (isNewPasswordShowing) {
                isNewPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metNewPassword!!)
                metNewPassword!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isNewPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metNewPassword!!)
                metNewPassword!!.inputType = InputType.TYPE_CLASS_TEXT
            }
            metNewPassword!!.setSelection(metNewPassword!!.text!!.length)
        }
    }

    /**
     * Same toggle again, for the retype field.
     */
    private fun setConfirmPasswordListener() {
        metRetypePassword!!.setOnClickListener {
            if (isConfirmPasswordShowing) {
                isConfirmPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metRetypePassword!!)
                metRetypePassword!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isConfirmPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metRetypePassword!!)
                metRetypePassword!!.inputType = InputType.TYPE_CLASS_TEXT
            }
            metRetypePassword!!.setSelection(metRetypePassword!!.text!!.length)
        }
    }

    /**
     * Reads the saved state first and the launch intent second. It falls back to AppManager only
     * when neither bundle exists. If a bundle exists but has no FleetInfo under the class-name
     * key, fleetInfo becomes null and the fields are left empty.
     */
    override fun render(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras
        fleetInfo = if (bundle != null)
            bundle.getParcelable<FleetInfo>(FleetInfo::class.java.name)
        else
            AppManager.getInstance().fleetInfo
        if (fleetInfo == null)
            return
        metName!!.setText(Utils.assign(fleetInfo!!.name))
        metPhone!!.setText(Utils.assign(fleetInfo!!.phone))
        val email = Utils.assign(fleetInfo!!.email)
        // When there is no email, the localized word for "email" is shown as the field text.
        metEmail!!.setText(if (email.isEmpty())
            Restring.getString(this, R.string.email)
        else
            email)
        val profilePic = Utils.assign(fleetInfo!!.fleet_image)
        // The signup-details row appears only when fleet_Signup equals 1 and signup is enabled in
        // the app settings.
        if (fleetInfo!!.fleet_Signup == 1 && Dependencies.isSignupEnabled(this)) {
            rlSignupDetails!!.visibility = View.VISIBLE
        }
        if (profilePic != null && !profilePic.isEmpty()) {
            PicassoUtils.loadCircularImage(profilePic, imgUserImage!!, R.mipmap.profile_placeholder)
        }
        // The team row and the team-list request below both depend on showTeam().
        llTeams!!.visibility = if (fleetInfo!!.showTeam())
            View.VISIBLE
        else
            View.GONE
        // The team field stays disabled in view mode. performEditAction enables it, and tapping it
        // then opens the spinner.
        metTeam!!.isEnabled = false
        metTeam!!.setText(fleetInfo!!.getSelectedTeam(this))

        if (fleetInfo != null) {
            if (fleetInfo!!.showTeam())
                getTeamAndTagsDetails()
        }
    }

    /**
     * Dispatches taps by view id. The ids match the views registered in init.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.profileRl) {
            // When face authentication is on and a face profile image already exists, a "contact
            // administrator" message is shown and no image chooser opens.
            if (fleetInfo!!.isFaceAuthenticationEnabled) {
                if (fleetInfo!!.isFaceProfileImageAvailable) {
                    tvContactAdmin!!.visibility = View.VISIBLE
                    return
                }
            }
            appManager.logFirebaseEvent("open_profile_image_choser_dialog")
            Utils.hideSoftKeyboard(this)
            // Face authentication accepts only a camera capture. The request code is set first so
            // that onActivityResult takes the camera branch. Without face authentication, the
            // gallery picker is used.
            if (fleetInfo!!.isFaceAuthenticationEnabled) {
                // request code handled in onActivityResult as a camera capture
                imageUtils?.cameraRequestCode = Codes.ImageSelection.CAPTURE_FROM_CAMERA
                imageUtils?.startCamera()
            } else {
                imageUtils?.pickImage()
            }

        } else if (id == iLogout) {
            appManager.askUserToLogout(this)
        } else if (id == iBack) {
            performBackAction()
        } else if (id == R.id.llEdit) {
            appManager.logFirebaseEvent("hamburger_profile_edit")
            performEditAction()
        } else if (id == R.id.btnDoneEditing) {
            updateProfile()
        } else if (id == R.id.tvCancel) {
            performCancelAction()
        } else if (id == R.id.rlSignupdetails) {
            signupData()
        } else if (id == R.id.metTeam) {
            // metTeam only displays the team. The spinner's selection listener writes the chosen
            // name back into it.
            spnTeams?.performClick()
        }
    }

    override fun onPause() {
        Utils.hideSoftKeyboard(this)
        super.onPause()
    }

    /**
     * Switches to edit mode. It hides the lock icons and the Edit link, and shows the new-password
     * rows and Save. Name, phone and current password become editable; email is not in the list.
     * It forces all three password fields to masked input with show icons and resets their flags
     * to match. It clears the placeholder password, so updateProfile sees empty password fields
     * unless the user types one.
     */
    private fun performEditAction() {
        tvCancel!!.visibility = View.VISIBLE
        ViewUtils.hide(imgRightLockPhone!!, imgRightLockPassword!!, imgRightLockName!!, imgRightLockTeam!!, llEdit!!)
        ViewUtils.show(llNewPassword!!, llRetypePassword!!, btnDoneEditing!!)
        ViewUtils.setFocusableInTouchMode(true, metName!!, metPhone!!, metPassword!!)
        ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword!!, metNewPassword!!, metRetypePassword!!)
        ViewUtils.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, metPassword!!, metNewPassword!!, metRetypePassword!!)
        isPasswordShowing = false
        isConfirmPasswordShowing = false
        isNewPasswordShowing = false
        metName!!.requestFocus()
        metPassword!!.hint = Restring.getString(this, R.string.current_password)
        metPassword!!.setText("")
        metNewPassword!!.setText("")
        metRetypePassword!!.setText("")
        metTeam!!.isEnabled = true
        metTeam!!.floatingLabelText = Restring.getString(this, R.string.select_your_team)
        tvAccountDetails!!.text = Restring.getString(this, R.string.edit)
        tvAccountDetails!!.text = Restring.getString(this, R.string.edit_account_details)
        metName!!.requestFocus()
        Utils.showSoftKeyboard(this, metName!!)
        setEditIcons()
    }

    /**
     * Returns to view mode and undoes what performEditAction set. Unsaved name and phone edits are
     * thrown away by reloading them from fleetInfo. updateProfile also calls this after a
     * successful save and when nothing changed.
     */
    internal fun performCancelAction() {
        ViewUtils.show(llEdit!!, imgRightLockPhone!!, imgRightLockPassword!!, imgRightLockName!!, imgRightLockTeam!!)
        ViewUtils.hide(tvCancel!!, llNewPassword!!, llRetypePassword!!, btnDoneEditing!!)
        ViewUtils.setFocusableInTouchMode(false, metName!!, metPhone!!, metPassword!!)
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword!!)
        metPassword!!.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
        tvAccountDetails!!.text = Restring.getString(this, R.string.account_details)
        Utils.hideSoftKeyboard(this)
        setNormalIcons()
        metPassword!!.hint = Restring.getString(this, R.string.password_hint)
        // In view mode the password field shows a sample value instead of a real password.
        metPassword!!.setText(Restring.getString(this, R.string.sample_password))
        metName!!.clearFocus()
        metPhone!!.clearFocus()
        metPassword!!.clearFocus()
        metTeam!!.isEnabled = false
        metTeam!!.floatingLabelText = Restring.getString(this, R.string.team)
        if (fleetInfo != null) {
            metName!!.setText(fleetInfo?.name)
            metPhone!!.setText(fleetInfo?.phone)
        }
        scrollProfile!!.smoothScrollTo(0, 0)
    }

    /**
     * An empty permissions array ends handling early. If every permission was granted, nothing
     * happens. Otherwise each permission is checked. A refused permission whose rationale can
     * still be shown was simply denied. A permission that is neither showable nor granted counts
     * as "never ask again", which only the system settings can undo.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isEmpty()) {
            return
        }
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            /**
             * Allowed all permissions
             */
        } else {
            var permForSettingsRequired = false
            for (permission in permissions) {
                /**
                 * Denied or set to never Ask again.
                 */
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    /**
                     * Denied
                     */
                    Log.e("denied", permission)
                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        /**
                         * Allowed
                         */
                        Log.e("allowed", permission)
                    } else {
                        /**
                         * Set to never ask again
                         */
                        Log.e("set to never ask again", permission)
                        permForSettingsRequired = true
                    }
                }
            }
            // Only permissions in the "never ask again" state lead to the dialog, and only when no
            // such dialog is already open.
            if (permForSettingsRequired && !isPermissionDialogShowing) {
                AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", DialogInterface.OnClickListener { dialog, which ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        })
                        .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> isPermissionDialogShowing = false })
                        .setCancelable(false)
                        .create()
                        .show()
                isPermissionDialogShowing = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores fleetInfo under the same class-name key that render reads first on recreation.
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Shared by the back arrow and the system back key. While a request is in flight it only shows
     * a snackbar. Otherwise it returns fleetInfo to the caller with RESULT_OK, even if nothing
     * changed.
     */
    private fun performBackAction() {
        if (isProfileUpdating) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text), imgUserImage!!,
                    Codes.SnackBarType.MESSAGE)
        } else {
            Utils.hideSoftKeyboard(this)
            val bundle = Bundle()
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
            setResult(RESULT_OK, Intent().putExtras(bundle))
            Transition.exit(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            when {
                // camera capture
                requestCode == Codes.ImageSelection.CAPTURE_FROM_CAMERA -> {
                    // The camera has already written to the file that ImageUtils manages, so the
                    // image goes straight to compression.
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_camera")
                }
                // image picked from the gallery
                requestCode == Codes.ImageSelection.PICK_FROM_GALLERY -> try {
                    // A gallery pick is first copied from its content URI into the local file that
                    // compressImage reads. A read failure shows an error snackbar and nothing is
                    // uploaded.
                    imageUtils!!.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_gallery")
                } catch (e: IOException) {
                    e.printStackTrace()
                    Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text),
                            findViewById<View>(R.id.rlParent), Codes.SnackBarType.ERROR)
                }
                // updated fleet info returned by another screen
                requestCode == Codes.Request.OPEN_SETTINGS_ACTIVITY ->
                    fleetInfo = data!!.getParcelableExtra(FleetInfo::class.java.name)
            }
        }
    }

    /**
     * compressImage returns a file path, or null on failure; null shows an error and skips the
     * upload. On success the preview is updated before the upload finishes.
     */
    private fun compressAndSaveImageBitmap() {
        val userImage = imageUtils!!.compressImage()
        if (userImage == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text),
                    findViewById<View>(R.id.rlParent), Codes.SnackBarType.ERROR)
            return
        }
        PicassoUtils.loadCircularImage(userImage, imgUserImage!!, R.mipmap.profile_placeholder)
        uploadProfilePic(userImage)
    }

    /**
     * Uploads the image as a multipart field named "fleet_image", together with the session and
     * device parameters. The timezone is sent negated, so a value of 120 is sent as -120. The flag
     * and spinner are cleared on both success and failure, and the screen otherwise stays as it
     * is.
     */
    internal fun uploadProfilePic(userImage: String) {
        isProfileUpdating = true
        loadingSpinner!!.visibility = View.VISIBLE
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .addFile("fleet_image", File(userImage))
                .build()
        RestClient.getApiInterface(this).uploadProfilePic(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {
                    override fun success(commonResponse: CommonResponse?) {
                        isProfileUpdating = false
                        loadingSpinner!!.visibility = View.GONE
                    }

                    override fun failure(error: APIError<*>) {
                        isProfileUpdating = false
                        loadingSpinner!!.visibility = View.GONE
                    }
                })
    }

    /**
     * Validates the edit form and sends it. The checks run in order: phone, name, then password;
     * the first failure marks its field and stops. With no password change and no other change, it
     * leaves edit mode without sending a request.
     */
    internal fun updateProfile() {
        var password: String? = null
        Utils.hideSoftKeyboard(this)
        // Keeps only digits and dots before validating, so "+91 98765-43210" becomes
        // "919876543210". That value is both checked and sent.
        val phone = Utils.get(metPhone!!).replace("[^\\d.]".toRegex(), "")
        if (!Utils.isValidPhoneNumber(phone)) {
            Utils.setErrorOn(metPhone!!, Restring.getString(this, R.string.invalid_phone_number))
            return
        }
        val name = Utils.get(metName!!)
        if (Utils.isEmpty(metName!!, Restring.getString(this, R.string.required))) {
            return
        }
        // The first part becomes first_name and the second part, if there is one, becomes
        // last_name. A one-word name sends an empty last_name.
        val nameParts = Utils.splitViaFirstCharacter(name, ' ')
        val firstName = nameParts[0]
        val lastName =
                if (nameParts.size > 1)
                    nameParts[1]
                else
                    ""
        // Changes are detected against fleetInfo. The team counts as changed only when the team
        // row is shown.
        val isNameChanged = name != Utils.assign(fleetInfo!!.name)
        val isPhoneChanged = phone != Utils.assign(fleetInfo!!.phone)
        val isTeamChanged =
                if (fleetInfo!!.showTeam())
                    fleetInfo!!.getSelectedTeam(this) != metTeam!!.text.toString()
                else
                    false
        val newPassword: String
        // The password branch runs if any of the three fields holds text. It returns when
        // Utils.areEmpty reports an empty one among them, so all three must be filled.
        if ("" != metPassword!!.text.toString() || "" != metNewPassword!!.text.toString() || "" != metRetypePassword!!.text.toString()) {
            if (Utils.areEmpty(metPassword!!, metNewPassword!!, metRetypePassword!!)) {
                return
            }
            password = Utils.get(metPassword!!)
            newPassword = Utils.get(metNewPassword!!)
            val retypePassword = Utils.get(metRetypePassword!!)
            // Rules in order: the trimmed new password must differ from the current one, the
            // untrimmed new password must be at least MINIMUM_PASSWORD_LENGTH long, and the
            // trimmed retype must equal the trimmed new password. Every error is shown on the
            // retype field.
            if (newPassword.trim { it <= ' ' } == password) {
                Utils.setErrorOn(metRetypePassword!!, Restring.getString(this, R.string.use_another_password))
                return
            } else if (newPassword.length < Constants.MINIMUM_PASSWORD_LENGTH) {
                Utils.setErrorOn(metRetypePassword!!, Restring.getString(this, R.string.password_too_short))
                return
            } else if (retypePassword.trim { it <= ' ' } != newPassword.trim { it <= ' ' }) {
                Utils.setErrorOn(metRetypePassword!!, Restring.getString(this, R.string.password_not_match))
                return
            }
            appManager.logFirebaseEvent("hamburger_password")
            appManager.logFirebaseEvent("hamburger_retype_password")
        } else {
            // This branch leaves password null, which later selects the request without
            // old_password and new_password.
            if (!isPhoneChanged && !isNameChanged && !isTeamChanged) {
                /**
                 * nothing changed. return
                 */
                performCancelAction()
                return
            }
            newPassword = ""
        }
        // Set only after all validation has passed, so a failed check never blocks the back
        // button.
        isProfileUpdating = true
        if (isNameChanged) {
            appManager.logFirebaseEvent("hamburger_profile_edit_name")
        }
        if (isPhoneChanged) {
            appManager.logFirebaseEvent("hamburger_profile_edit_phone")
        }

        var params: CommonParams? = null
        // password is non-null only when the password branch passed, and only then are
        // old_password and new_password added. Both requests otherwise carry the same fields.
        if (password != null) {
            params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("timezone", -Dependencies.getTimeZoneInMinutes()).add("device_type", Dependencies.getDeviceType(this))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("username", name)
                    .add("first_name", firstName)
                    .add("last_name", lastName).add("phone", phone)
                    .add("old_password", password)
                    .add("new_password", newPassword)
                    .add(
                            "team",
                            if (metTeam!!.text.toString() == Restring.getString(this, R.string.select_text))
                                Restring.getString(this, R.string.empty)
                            else
                                metTeam!!.text
                    )
                    .build()
        } else {
            params = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("timezone", -Dependencies.getTimeZoneInMinutes()).add("device_type", Dependencies.getDeviceType(this))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("username", name)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("phone", phone)
                    .add(
                            "team",
                            if (metTeam!!.text.toString() == Restring.getString(this, R.string.select_text))
                                Restring.getString(this, R.string.empty)
                            else
                                metTeam!!.text
                    )
                    .build()
        }
        // Requires the steps above to have built params. On success, fleetInfo is replaced only if
        // the response converts to a FleetInfo.
        RestClient.getApiInterface(this).editProfile(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, false) {
                    override fun success(commonResponse: CommonResponse?) {
                        isProfileUpdating = false
                        val updatedInfo = commonResponse?.toResponseModel(FleetInfo::class.java)
                        if (updatedInfo != null) fleetInfo = updatedInfo
                        // performCancelAction reloads name and phone from fleetInfo, so the
                        // submitted values are written back after it. This keeps the screen
                        // showing what was sent even when the response had no profile data.
                        performCancelAction()
                        metName!!.setText(name)
                        metPhone!!.setText(phone)
                    }

                    // On failure only the flag is cleared. The screen stays in edit mode with the
                    // values the user entered.
                    override fun failure(error: APIError<*>) {
                        isProfileUpdating = false
                    }
                })
    }

    /**
     * Left-hand icons in their edit-mode style. setNormalIcons puts back the view-mode versions.
     */
    private fun setEditIcons() {
        imgLeftPhone!!.setImageResource(R.drawable.ic_phone)
        imgLeftUser!!.setImageResource(R.drawable.ic_user)
        imgLeftPassword!!.setImageResource(R.drawable.ic_icon_lock_field)
        imgLeftTeam!!.setImageResource(R.drawable.team_icon)
    }

    private fun setNormalIcons() {

        imgLeftPhone!!.setImageResource(R.drawable.ic_phone_light)
        imgLeftUser!!.setImageResource(R.drawable.ic_user_light)
        imgLeftPassword!!.setImageResource(R.drawable.ic_icon_lock_field_light)
        imgLeftTeam!!.setImageResource(R.drawable.team_icon_light)
    }

    /**
     * The Done action triggers Save, which runs the same updateProfile path as a tap. Returning
     * false leaves the event unconsumed, so the keyboard still does its default handling.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btnDoneEditing!!.performClick()
            return false
        }
        return false
    }

    /**
     * Fetches the signup template for this fleet. When it has items, VerificationActivity opens
     * for result with request code 530. It receives fleetInfo (with the template's team-enabled
     * flag copied onto it first), the items, the template name, a true flag under this class's
     * name, and is_editable. An empty or missing item list only shows a "no data found" snackbar.
     */
    private fun signupData() {
        val commonParams = CommonParams.Builder()
                .add("fleet_access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Utils.toInt(fleetInfo!!.fleet_id))
                .add("mobile_device", 1)
                .build()
        RestClient.getApiInterface(this).viewSignupFleet(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse?) {
                val signupTemplateData = commonResponse!!.toResponseModel(SignupTemplateData::class.java)
                val items = signupTemplateData.signup_template_items
                if (items != null && !items.isEmpty()) {
                    val bundle = Bundle()
                    fleetInfo!!.setIsTeamenabled(signupTemplateData.isTeamEnabled)
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    bundle.putParcelableArrayList(UniversalPojo::class.java.name, items)
                    bundle.putString(SignupTemplateData::class.java.name, signupTemplateData.signup_template_name)
                    bundle.putBoolean(ProfileActivity::class.java.name, true)
                    bundle.putBoolean("is_editable", signupTemplateData.isEditable)
                    Transition.transitForResult(this@ProfileActivity, VerificationActivity::class.java, 530, bundle)
                } else {
                    Utils.snackBar(this@ProfileActivity, Restring.getString(this@ProfileActivity, R.string.no_data_found), rlSignupDetails!!,
                            Codes.SnackBarType.ERROR)
                }
            }

            override fun failure(error: APIError<*>) {
                val message = error.message
            }
        })
    }

    /**
     * Fetches the team list with the access token only, and passes the parsed result to setTeams.
     * Failures are ignored, which leaves the spinner empty.
     */
    private fun getTeamAndTagsDetails() {
        val params =
                CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this).getTeamTagsOnSignup(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse?) {
                val pojo = commonResponse!!.toResponseModel(UniversalPojo::class.java)
                setTeams(pojo)
            }

            override fun failure(error: APIError<*>?) {

            }
        })
    }

    /**
     * Uses an empty list when teams is null. Selecting a spinner item copies its name into
     * metTeam.
     */
    private fun setTeams(pojo: UniversalPojo) {
        val dropdownList = if (pojo.teams != null) pojo.teams!! else ArrayList()

        spnTeams!!.adapter = ArrayAdapter(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList)

        spnTeams!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                metTeam!!.setText(dropdownList[i])
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        // Selects the last team that matches the stored team, ignoring case and surrounding
        // spaces. With no match it selects index 0. For example, with teams "North" and "south "
        // and a stored team of "South", index 1 is selected.
        var index = 0
        for (i in dropdownList.indices) {
            if (fleetInfo!!.getSelectedTeam(this).trim { it <= ' ' }.equals(dropdownList[i].trim { it <= ' ' }, ignoreCase = true)) index = i
        }
        spnTeams!!.setSelection(index)
    }
}
