/*
 * Builds and drives one checkbox row for a task's custom field, keeping the checked state in the
 * image view's tag as the id of the drawable it shows. render fills the row from the CustomField
 * and must run before any click, because it assigns customField and attaches the click listener.
 * onClick flips the tag and passes the new value to performSaveAction. That method writes the
 * value into the field directly on the edit-task screen, stores it locally for later sync when
 * AppManager reports caching is required, or otherwise posts it to the server and applies the
 * result. lastData and event carry the last saved value and the save state between these calls.
 */
package com.obvalin.customview

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

@SuppressLint("InflateParams")
class CustomFieldCheckBox(customViewListener: CustomViewListener) : OnClickListener, CustomField.Listener {
    private val TAG = javaClass.simpleName
    private var activity: Activity? = null
    private var customField: CustomField? = null
    private var event: ActionEvent? = null
    private var isEditTask: Boolean = false
    private val task: Task?
    private val customViewListener: CustomViewListener
    /**
     * Last saved or loaded value. onClick compares it with "true" or "false" to decide
     * needsUpdate.
     */
    private var lastData: String? = null
    private val view: View
    private val vProgress: ProgressBar
    private val rlCheckbox: RelativeLayout
    private val vCheckbox: ImageView
    private val tvCustomFieldLabel: TextView
    private val tvRequired: TextView

    /**
     * The listener is expected to be an Activity: the layout is inflated from activity, and later
     * calls use activity!!.
     */
    init {
        if (customViewListener is Activity) {
            this.activity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        task = customViewListener.currentTask
        this.customViewListener = customViewListener
        this.view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_checkbox, null)
        this.vProgress = view.findViewById(R.id.vProgress)
        this.rlCheckbox = view.findViewById(R.id.rlCheckbox)
        this.vCheckbox = view.findViewById(R.id.vCheckbox)
        this.tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        this.tvRequired = view.findViewById(R.id.tvRequired)
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        customField!!.listener = this
        tvCustomFieldLabel.text = customField!!.getLabelName(activity)

        // Any value other than "true" (case ignored), including null or "false", renders the row
        // unchecked and blanks fleet_data, data and updatedValue. lastData still keeps the value
        // as it was loaded.
        lastData = Utils.assign(customField!!.fleet_data, customField!!.data).also {
            if (java.lang.Boolean.TRUE.toString().equals(it, ignoreCase = true)) {
                vCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                vCheckbox.tag = R.drawable.custom_field_check_icon
            } else {
                vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                vCheckbox.tag = R.drawable.custom_field_uncheck_icon
                customField!!.fleet_data = ""
                customField!!.data = ""
                customField!!.updatedValue = ""
            }
        }
        // A freshly rendered row counts as saved until a click starts an update.
        event = ActionEvent.SUCCESSFUL
        updateEditableStatus()
        rlCheckbox.setOnClickListener(this)
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        return view
    }

    /**
     * Row clicks are allowed only when the task reports the field as editable on this screen.
     */
    private fun updateEditableStatus() {
        val enableControls = task!!.isEditable(customField, activity is EditTaskActivity)
        enableControls(enableControls)
    }

    fun enableControls(isEnabled: Boolean) {
        rlCheckbox.isEnabled = isEnabled
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun onClick(view: View) {
        var isChecked: Boolean
        // The tag, not the image, decides the state. A tag holding the check icon gives isChecked
        // false, and the row then shows unchecked.
        if (vCheckbox.tag == R.drawable.custom_field_check_icon) {
            isChecked = false
            vCheckbox.tag = R.drawable.custom_field_uncheck_icon
            vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
        } else {
            isChecked = true
            vCheckbox.tag = R.drawable.custom_field_check_icon
            vCheckbox.setImageResource(R.drawable.custom_field_check_icon)
        }

        // compare the new value with the last saved one
        this@CustomFieldCheckBox.customField!!.needsUpdate = lastData != isChecked.toString() + ""
        // With lastData "true", unchecking sets needsUpdate true and updatedValue "false".
        // Checking again brings needsUpdate back to false.
        this@CustomFieldCheckBox.customField!!.updatedValue = isChecked.toString() + "" // update the updated value of CustomField
        performSaveAction(isChecked)

    }

    private fun performSaveAction(isChecked: Boolean) {

        // new data which will be sending to the api
        val newData = isChecked.toString() + ""

        // if we are in the edit-task screen than no need to hit the api for update the data
        if (isEditTask) {
            // Only local state changes here. On this screen an unchecked value is stored as
            // "false", unlike the empty strings that render and the other paths use.
            customField!!.fleet_data = newData
            customField!!.data = newData
            customField!!.updatedValue = newData
            customField!!.needsUpdate = false
            lastData = newData
        } else if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(isChecked)
        } else {
            // The row is disabled and the checkbox swapped for the spinner, so a second click
            // cannot flip the tag while the request is in flight. Both success and failure undo
            // this.
            enableControls(false)
            vProgress.visibility = View.VISIBLE
            vCheckbox.visibility = View.GONE
            event = ActionEvent.UPDATING


            // Parameters come from the field's level-specific builder with the new value, plus the
            // access token, job id and current coordinates.
            val commonParamJson = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), isChecked.toString() + "").add("access_token", Dependencies.getAccessToken(activity)).add("job_id", task!!.job_id).add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity)).build()


            RestClient.getApiInterface(activity).updateCustomFields(commonParamJson.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(cResponse: CommonResponse) {
                    event = ActionEvent.SUCCESSFUL
                    // Same value rules as updateCustomFieldAndUpdateDb: checked keeps "true" in
                    // fleet_data, and unchecked blanks the three values. needsSync is left
                    // untouched here.
                    if (isChecked) {
                        customField!!.fleet_data = newData
                    } else {
                        customField!!.fleet_data = ""
                        customField!!.data = ""
                        customField!!.updatedValue = ""
                    }

                    customField!!.needsUpdate = false
                    vProgress.visibility = View.GONE
                    vCheckbox.visibility = View.VISIBLE
                    lastData = newData
                    enableControls(true)
                    tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    RealmOperations.updateTaskIfExist(activity!!, task)

                }

                override fun failure(apiError: APIError<*>) {
                    enableControls(true)
                    // When AppManager reports this error status should be cached, the change is
                    // kept locally and marked for sync, and event reports success.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, apiError.statusCode)) {
                        event = ActionEvent.SUCCESSFUL
                        updateCustomFieldAndUpdateDb(isChecked)
                    } else {
                        event = ActionEvent.FAILED
                        // Otherwise the tag is flipped back, undoing onClick, and updatedValue
                        // returns to the previous state. needsUpdate keeps the value onClick set.
                        if (vCheckbox.tag == R.drawable.custom_field_check_icon) {
                            vCheckbox.tag = R.drawable.custom_field_uncheck_icon
                            vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                        } else {
                            vCheckbox.tag = R.drawable.custom_field_check_icon
                            vCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                        }

                        customField!!.updatedValue = (!isChecked).toString() + "" // update the updated value of CustomField
                    }

                    vProgress.visibility = View.GONE
                    vCheckbox.visibility = View.VISIBLE


                    // notify the listener if the task was removed on the server
                    val errMessage = apiError.toResponseModel(UniversalPojo::class.java)
                    if (errMessage != null) {
                        // onTaskDeleted runs only when the error body parses and marks the job
                        // removed. It receives the APIError message.
                        if (activity != null && errMessage.isJobRemoved) {
                            customViewListener.onTaskDeleted(apiError.message)
                        }
                    }
                }
            })
        }


    }

    /**
     * Stores the new value locally for later sync. needsSync is set, needsUpdate is cleared, and
     * updatedTimestamp gets the current UTC time in ISO-8601 form with milliseconds. It relies on
     * render having run first.
     */
    fun updateCustomFieldAndUpdateDb(isChecked: Boolean) {
        val newData = isChecked.toString() + ""
        if (isChecked) {
            customField!!.fleet_data = newData
        } else {
            customField!!.fleet_data = ""
            customField!!.data = ""
            customField!!.updatedValue = ""
        }

        customField!!.needsUpdate = false
        customField!!.needsSync = true
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // On uncheck, lastData becomes "false" even though the field's values are blanked. The
        // next click therefore compares against "false".
        lastData = newData
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity!!, task)

    }

    /**
     * Null before render. UPDATING while a request is in flight, FAILED after a failure that is
     * not cached, otherwise SUCCESSFUL.
     */
    override fun getStatus(): ActionEvent? {
        return this.event
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Returns this controller itself rather than the inflated layout, which getItemView returns.
     */
    override fun getView(): Any {
        return this
    }

}
