/*
 * Shows one dropdown custom field of a task as a spinner behind a text label, and saves the value
 * the user picks. render() fills the spinner with a placeholder followed by the field's dropdown
 * values and preselects the stored value. onItemSelected() then passes any new, non-placeholder
 * pick to performSaveAction(). In edit-task mode the value is only kept on the CustomField;
 * otherwise it is either cached locally through updateCfAndDb() or sent to the server. event
 * records UPDATING, SUCCESSFUL or FAILED for getStatus(), and lastPosition, shared by all these
 * methods, holds the spinner index of the last accepted value.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * The listener supplies the current task and, when it is an Activity, the context used here for
 * inflating views, reading strings and making requests.
 */
class CustomFieldDropDownView(private val customViewListener: CustomViewListener) : CustomField.Listener, AdapterView.OnItemSelectedListener {
    private val TAG: String = CustomFieldDropDownView::class.java.simpleName
    private var activity: Activity? = null
    private val task: Task?
    private var customField: CustomField? = null
    private val view: View
    private var event: ActionEvent? = null
    private val vProgress: ProgressBar
    private val imgLock:ImageView
    private val tvCustomFieldLabel:TextView
    private val spnCustomFieldValues: Spinner
    /**
     * Spinner index, not dropdown index: 0 is the placeholder and dropdown[i] sits at i + 1.
     */
    private var lastPosition: Int = 0
    private val rlDropDownParent:RelativeLayout
    private val llDropDown:LinearLayout
    private val tvDropDownValue:TextView
    private val tvRequired:TextView
    /**
     * True only for EditTaskActivity; it selects the local-only save path and is passed to the
     * task's isEditable and isShowRequired checks.
     */
    private var isEditTask: Boolean = false
    private val vDownArrow: View

    init {
        if(customViewListener is Activity) {
            activity = customViewListener
        }
        this.task = customViewListener.currentTask

        if(customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        // Inflated without a parent; the caller attaches it through getItemView().
        this.view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_drop_down, null)
        this.vProgress = this.view.findViewById(R.id.vProgress)
        this.imgLock = this.view.findViewById(R.id.imgLock)
        this.tvCustomFieldLabel = this.view.findViewById(R.id.tvCustomFieldLabel)
        this.spnCustomFieldValues = this.view.findViewById(R.id.spnCustomFieldValues)
        this.rlDropDownParent = this.view.findViewById(R.id.rlDropDownParent)
        // The visible control is tvDropDownValue, so a tap anywhere on the row opens the spinner's
        // list.
        this.rlDropDownParent.setOnClickListener{
            spnCustomFieldValues.performClick()
        }
        this.llDropDown = this.view.findViewById(R.id.llDropDown)
        this.tvDropDownValue = this.view.findViewById(R.id.tvDropDownValue)
        this.tvRequired = this.view.findViewById(R.id.tvRequired)
        this.vDownArrow = this.view.findViewById(R.id.vDownArrow)
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField!!.listener = this
        // A stored value containing a comma is cleared
        if (customField!!.fleet_data != null && customField!!.fleet_data!!.contains(",")) {
            customField!!.setFleet_data("")
            customField!!.setData("")
        }
        // Holds the negation of Task.isEditable, so true means locked: the row is disabled, the
        // lock is shown and the dropdown hidden.
        val isEditable = !task!!.isEditable(customField, isEditTask)
        rlDropDownParent.isEnabled = !isEditable
        imgLock.visibility = if(isEditable) View.VISIBLE else View.GONE
        llDropDown.visibility =if(isEditable) View.GONE else View.VISIBLE
        val fleetData = Utils.assign(customField!!.fleet_data)
        tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        Log.e(TAG,"render: data=$fleetData")
        if(customField!!.dropdown != null) {
            val customFieldDropDownList = customField!!.dropdown
            // First spinner entry is the "select" placeholder, so items are shifted by one
            val dropDownListArr = Array(customFieldDropDownList.size + 1) { "" }
            dropDownListArr[0] = Restring.getString(activity, R.string.select_text)
            for(i in 0 until customFieldDropDownList.size){
                dropDownListArr[i+1] = customFieldDropDownList[i].getValue()
                // Matching trims characters up to space and ignores case; with several matches the
                // last wins, and with none lastPosition keeps its earlier value, 0 at first.
                if(fleetData.trim { it <= ' ' }.equals(customFieldDropDownList[i].getValue().trim { it <= ' ' }, ignoreCase = true) ) {
                    lastPosition = i + 1
                }
            }

            // An empty value on a mandatory field is flagged as needing an update with an empty
            // updated value.
            if (fleetData.equals("", ignoreCase = true)) {
                if (customField!!.isMandatory!!) {
                    customField!!.needsUpdate = true
                    customField!!.updatedValue = ""
                }
            }
            tvDropDownValue.text = if(fleetData.equals("", ignoreCase = true))Restring.getString(activity,R.string.select_text) else fleetData
            val adapter = ArrayAdapter(activity!!, R.layout.layout_custom_field_drop_down_list_item, dropDownListArr)
            spnCustomFieldValues.adapter = adapter
            spnCustomFieldValues.onItemSelectedListener = this@CustomFieldDropDownView
            // lastPosition now equals the preselected index, so if onItemSelected fires for it,
            // only the label is refreshed and nothing is saved.
            spnCustomFieldValues.setSelection(lastPosition)
        }
        return view
    }

    /**
     * Saves a picked value along one of three paths: edit-task mode updates the field in memory,
     * caching mode stores it locally, and the remaining case calls the server.
     */
    private fun performSaveAction(data: String, position: Int) {
        Log.e(TAG, "performSaveAction: $data")
        if (isEditTask) {
            customField!!.fleet_data = data
            customField!!.data = data
            customField!!.updatedValue = data
            // needsUpdate is true only when the saved value is empty.
            customField!!.needsUpdate =  data.length == 0
            lastPosition = position
            vProgress!!.visibility = View.GONE
            vDownArrow.visibility = View.VISIBLE
            rlDropDownParent!!.isEnabled = true
        } else {
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                updateCfAndDb(data)
                lastPosition = position
            } else {
                // While the request runs, the arrow gives way to a progress bar and the row is
                // disabled so no second pick can start.
                vDownArrow.visibility = View.GONE
                vProgress!!.visibility = View.VISIBLE
                rlDropDownParent!!.isEnabled = false
                event = ActionEvent.UPDATING
                var jsonBuilder = CommonParamJson.Builder()
                // The field adds its own parameters for the value, then the token, job id and
                // current location are appended.
                jsonBuilder = customField!!.getParamsAccordingToLevel(jsonBuilder, data)
                jsonBuilder.add("access_token", Dependencies.getAccessToken(activity))
                        .add("job_id", task!!.job_id)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                RestClient.getApiInterface(activity).updateCustomFields(jsonBuilder.build().getMap()).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        event = ActionEvent.SUCCESSFUL
                        customField!!.fleet_data = data
                        customField!!.data = data
                        customField!!.updatedValue = data
                        customField!!.needsUpdate = data.length == 0
                        vProgress!!.visibility = View.GONE
                        vDownArrow.visibility = View.VISIBLE
                        rlDropDownParent!!.isEnabled = true
                        lastPosition = position
                        // The task is written to the local database only after the server accepts
                        // the value.
                        RealmOperations.updateTaskIfExist(activity!!, task)
                        tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    }

                    override fun failure(error: APIError<*>) {
                        event = ActionEvent.FAILED
                        // A status code that calls for caching turns the failure into a local
                        // save, and the event is then reported as SUCCESSFUL.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                            updateCfAndDb(data)
                            lastPosition = position
                            event = ActionEvent.SUCCESSFUL
                        } else {
                            // Otherwise the label goes back to the last accepted value; for
                            // example lastPosition 2 shows dropdown[1].
                            if (lastPosition != 0) {
                                tvDropDownValue!!.text = customField!!.dropdown[lastPosition - 1].value
                            } else {
                                tvDropDownValue!!.text = Restring.getString(activity, R.string.select_text)
                            }
                        }
                        vProgress!!.visibility = View.GONE
                        vDownArrow.visibility = View.VISIBLE
                        rlDropDownParent!!.isEnabled = true
                        val commonResponse = error.toResponseModel(UniversalPojo::class.java)
                        // When the error body says the job was removed, the listener is told the
                        // task is gone.
                        if (commonResponse != null && activity != null && commonResponse.isJobRemoved) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                    }
                })
            }
        }
    }

    /**
     * Stores the value on the field, marks it for later sync with a UTC timestamp, and writes the
     * whole task to the local database.
     */
    internal fun updateCfAndDb(data: String) {
        customField!!.fleet_data = data
        customField!!.data = data
        customField!!.updatedValue = data
        customField!!.needsUpdate = data.length == 0
        customField!!.needsSync = true
        customField!!.updatedTimestamp = DateUtils.instance.getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        RealmOperations.updateRealmDatabase(activity!!, task)
        tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    /**
     * Null until the first save through the server path or its failure handling.
     */
    override fun getStatus(): ActionEvent? {
        return event
    }



    /**
     * Only swaps the field reference; views are not redrawn until render() runs again.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Returns this object, whereas getItemView() returns the inflated layout.
     */
    override fun getView(): Any {
        return this
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.e(TAG, "onFleetRightSelected: position=$position, last_position=$lastPosition")
        // The placeholder entry is never saved.
        if (position == 0) {
            return
        }
        // Reselecting the accepted index only refreshes the label; a different index refreshes it
        // and saves the new value.
        if (position == lastPosition) {
            tvDropDownValue.text = customField!!.dropdown[position - 1].value
        } else {
            tvDropDownValue.text = customField!!.dropdown[position - 1].value
            val customFieldDropDownList = customField!!.dropdown
            val dropDownValue = customFieldDropDownList[position - 1].value
            performSaveAction(dropDownValue, position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }


}
