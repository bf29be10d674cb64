/*
 * Renders one conditional custom field of a task, either as a dropdown when the field carries a
 * dropdown list or as a checkbox otherwise, and shows the nested child fields that belong to the
 * chosen value. render reads the stored value, picks the mode and wires the spinner or the
 * checkbox click. A selection or toggle then goes to performSaveActionForDropDown or
 * performSaveActionForCheckbox. Each of these either writes the field in memory on the edit-task
 * screen, writes it to the local Realm database when caching is required, or sends an update
 * request with event set to UPDATING. After a choice, setDropDownChildAdapter or
 * setCheckBoxChildAdapter rebuilds llConditionalFields with renderers picked by each child's
 * data_type, including nested instances of this class. customField, lastPosition and lastData
 * carry state from render into the later callbacks, so render must run before any of them.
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
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.ChildItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

/**
 * Serves both as the field renderer through CustomField.Listener and as the spinner's own
 * selection listener; the constructor listener also supplies the activity, the task and, through
 * its concrete type, whether edit mode applies.
 */
@Suppress("unused")
class CustomFieldConditionalView(internal val customViewListener: CustomViewListener) : CustomField.Listener, AdapterView.OnItemSelectedListener {
    private val TAG = CustomFieldConditionalView::class.java.simpleName
    private val view: View
    private val tvConditionalDropDownLabel: TextView
    private val tvConditionalCheckBoxLabel: TextView
    /**
     * The image's tag holds the drawable id it currently shows, and the click handler reads that
     * tag to learn the checkbox state.
     */
    internal val ivConditionalCheckbox: ImageView
    private val llDropDown: LinearLayout
    internal val tvDropDownValue: TextView
    internal val rlDropDownParent: RelativeLayout
    /**
     * Hidden while a dropdown update request is in flight, with vConditionalDropDownProgress shown
     * in its place.
     */
    internal val vDownArrow: View
    internal val vConditionalDropDownProgress: ProgressBar
    internal val vConditionalCheckboxProgress: ProgressBar
    private val spnCustomFieldValues: Spinner
    /**
     * Holds the rendered child fields; setView clears it before adding any.
     */
    private val llConditionalFields: LinearLayout
    internal val tvConditionalDropdownRequired: TextView
    internal val tvConditionalCheckboxRequired: TextView
    private val rlConditionalCheckboxParent: RelativeLayout
    private val rlConditionalCustomFieldHeader: RelativeLayout
    private val imgLock: ImageView
    /**
     * Null until a network save starts, when it becomes UPDATING; getStatus returns it.
     */
    internal var event: Constants.ActionEvent? = null
    internal var activity: Activity? = null
    /**
     * Spinner index of the current value, where 0 is the "select" prompt; onItemSelected compares
     * against it so re-picking the same option does not save again.
     */
    internal var lastPosition: Int = 0
    /**
     * Set in init when the listener is an EditTaskActivity; in that mode saves only change the
     * field in memory.
     */
    internal var isEditTask = false
    internal var customField: CustomField? = null
    /**
     * Taken from the listener's currentTask; render and the save paths dereference it with !!, so
     * it must be present by then.
     */
    internal val task: Task?
    internal var lastData: String? = null
    override fun render(instance: CustomField): View {
        customField = instance
        // The conditional level is set on the instance only outside the edit-task screen.
        if (!isEditTask) instance.setConditionalLevel()
        customField!!.listener = this
        // A comma-separated stored value is cleared, so "a,b" becomes "" and the field renders as
        // unselected rather than matching no option.
        customField!!.fleet_data?.let {
            if (it.contains(",")) customField!!.fleet_data = ""
        }

        // When the task reports the field as not editable, both rows are disabled, the lock icon
        // shows and the dropdown row is hidden.
        val disable = task!!.isEditable(customField, isEditTask).not()
        rlDropDownParent.isEnabled = !disable
        rlConditionalCheckboxParent.isEnabled = !disable
        imgLock.visibility = if (disable) View.VISIBLE else View.GONE
        llDropDown.visibility = if (disable) View.GONE else View.VISIBLE
        var currentValue = Utils.assign(customField!!.fleet_data, customField!!.data)
        // Same comma rule applied to the value used for display and matching.
        if (currentValue.contains(",")) currentValue = ""

        tvConditionalDropDownLabel.text = instance.getLabelName(activity)
        tvConditionalCheckBoxLabel.text = instance.getLabelName(activity)

        val drop = customField!!.dropdown
        if (drop != null) {

            // One extra slot for the prompt at index 0, so option i of dropdown sits at i + 1;
            // options [A, B] give [Select, A, B].
            val values = arrayOfNulls<String>(drop.size + 1)
            values[0] = Restring.getString(activity, R.string.select_text)

            var index = 1
            for (str in drop) {
                values[index] = str.value

                // Matching trims both sides and ignores case; if several options match, the last
                // one wins, and if none does, lastPosition keeps its earlier value, which is 0 on
                // a first render.
                if (currentValue.trim { it <= ' ' }.equals(str.value.trim { it <= ' ' }, true)) {
                    lastPosition = index
                }
                index++
            }

            // An empty value on a mandatory field marks it as needing an update with an empty
            // updatedValue.
            if (currentValue.equals("", ignoreCase = true)) {
                if (customField!!.isMandatory==true) {
                    customField!!.needsUpdate = true
                    customField!!.updatedValue = ""
                }
            }

            tvDropDownValue.text = if (currentValue.equals("", ignoreCase = true)) Restring.getString(activity, R.string.select_text) else currentValue

            // Child fields are built only for a non-empty value.
            if (currentValue.isNotEmpty()) setDropDownChildAdapter(currentValue)

            val dropDownAdapter = ArrayAdapter(activity!!, R.layout.layout_custom_field_drop_down_list_item, values)
            // On the edit-task screen the spinner gets no adapter or listener, so no selection
            // callback can fire and the value shows only as text.
            if (isEditTask) {
                llDropDown.visibility = View.GONE
                spnCustomFieldValues.visibility = View.GONE
            } else {
                spnCustomFieldValues.adapter = dropDownAdapter
                // The selection is set before the listener is attached; if the spinner later
                // reports this position, onItemSelected sees it equal to lastPosition and only
                // sets the text, so no save fires.
                spnCustomFieldValues.setSelection(lastPosition)
                spnCustomFieldValues.visibility = View.VISIBLE
                spnCustomFieldValues.onItemSelectedListener = this
            }
        } else {
            // No dropdown list means checkbox mode: the header and dropdown row are hidden.
            rlConditionalCustomFieldHeader.visibility = View.GONE
            rlConditionalCheckboxParent.visibility = View.VISIBLE
            rlDropDownParent.visibility = View.GONE

            if (currentValue.equals("", ignoreCase = true)) {
                if (customField!!.isMandatory==true) {
                    customField!!.needsUpdate = true
                    customField!!.updatedValue = ""
                }
            }
            // Kept so a toggle can tell whether the new state differs from the stored one.
            lastData = Utils.assign(customField!!.fleet_data, customField!!.data)
            // Only "true", in any case, counts as checked; any other value, including empty, is
            // treated as unchecked and the field is rewritten to "false".
            if (lastData.equals("true", ignoreCase = true)) {
                ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                ivConditionalCheckbox.tag = R.drawable.custom_field_check_icon
                setCheckBoxChildAdapter("true")
            } else {
                setCheckBoxChildAdapter("false")
                ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                ivConditionalCheckbox.tag = R.drawable.custom_field_uncheck_icon

                customField!!.fleet_data = "false"
                customField!!.data = "false"
                customField!!.updatedValue = "false"
            }

            if (isEditTask.not()) {
                // The click flips whatever state the tag records, then saves and rebuilds the
                // child fields for the new state.
                rlConditionalCheckboxParent.setOnClickListener {
                    val isCheck: Boolean
                    if (ivConditionalCheckbox.tag == R.drawable.custom_field_check_icon) {
                        ivConditionalCheckbox.tag = R.drawable.custom_field_uncheck_icon
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                        isCheck = false
                    } else {
                        ivConditionalCheckbox.tag = R.drawable.custom_field_check_icon
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                        isCheck = true
                    }
                    // needsUpdate is true only when the new state differs from lastData; with
                    // lastData "false", checking gives "true" != "false", so it becomes true.
                    customField!!.needsUpdate = lastData != isCheck.toString() + ""
                    customField!!.updatedValue = isCheck.toString() + ""
                    performSaveActionForCheckbox(isCheck)
                    setCheckBoxChildAdapter(isCheck.toString())
                }
            }
        }

        // Both required markers use the same check; only the one in the visible row is seen.
        tvConditionalDropdownRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE

        return view
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Takes one of three paths: on the edit-task screen it updates the field in memory and
     * restores the arrow and row; when caching is required it writes locally; otherwise it sends a
     * request. In the edit path needsUpdate is true only when data is empty.
     */
    private fun performSaveActionForDropDown(data: String, position: Int) {
        if (isEditTask) {
            customField!!.fleet_data = data
            customField!!.data = data
            customField!!.updatedValue = data
            customField!!.needsUpdate = data.isEmpty()
            vConditionalDropDownProgress.visibility = View.GONE
            vDownArrow.visibility = View.VISIBLE
            rlDropDownParent.isEnabled = true
            return
        }

        // Offline-cache path: the field and database are updated at once, with no progress shown.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCfAndDb(data)
            return
        }
        // The row is disabled and the progress shown before the request, so a second pick cannot
        // start while the first is pending.
        vDownArrow.visibility = View.GONE
        vConditionalDropDownProgress.visibility = View.VISIBLE
        rlDropDownParent.isEnabled = false
        event = Constants.ActionEvent.UPDATING
        val builder = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), data)
        builder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
        // The callback object receives this view, the value and the position; nothing in this
        // method re-enables the row or hides the progress.
        RestClient.getApiInterface(activity).updateCustomFields(builder.build().map).enqueue(CustomFieldConditionalViewPerformSaveActionForDropDownClosure(this, data, position, activity, false, true))
    }

    /**
     * Same three paths as the dropdown save; the edit path also sets lastData, so a later toggle
     * compares against this state, and it leaves needsUpdate false.
     */
    private fun performSaveActionForCheckbox(isChecked: Boolean) {
        val isCheck = isChecked.toString() + ""
        if (isEditTask) {
            customField!!.fleet_data = isCheck
            customField!!.data = isCheck
            customField!!.updatedValue = isCheck
            customField!!.needsUpdate = false
            lastData = isCheck
            return
        }

        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(isChecked)
            return
        }

        // Both rows are disabled while the request is pending, and the checkbox image is swapped
        // for the progress bar.
        enableControls(false)
        vConditionalCheckboxProgress.visibility = View.VISIBLE
        ivConditionalCheckbox.visibility = View.GONE
        event = Constants.ActionEvent.UPDATING
        val builder = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), isChecked.toString() + "")
        builder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
        RestClient.getApiInterface(activity).updateCustomFields(builder.build().map).enqueue(CustomFieldConditionalViewPerformSaveActionForCheckboxClosure(this, isCheck, isChecked, activity, false, true))
    }

    /**
     * Returns true whenever the field has any child items, even if none matches; in that case the
     * container is only cleared. Matching ignores case but does not trim, and the last match wins.
     */
    fun setDropDownChildAdapter(input: String): Boolean {
        if (Utils.hasData(customField!!.childItemList)) {
            var childItem: ChildItem? = null
            for (item in customField!!.childItemList) {
                if (item.value.equals(input, ignoreCase = true)) childItem = item
            }

            childItem?.let {
                setView(it.items, customField!!.label, input)
            } ?: llConditionalFields.removeAllViews()
            return true
        }
        return false
    }

    /**
     * Index 0 is compared with the state; any mismatch uses index 1, so the list needs at least
     * two entries. For [true-items, false-items], the input "false" picks index 1.
     */
    fun setCheckBoxChildAdapter(isChecked: String) {
        if (Utils.hasData(customField!!.childItemList)) {
            if (customField!!.childItemList[0].value.equals(isChecked, ignoreCase = true)) {
                setView(customField!!.childItemList[0].items, customField!!.label, isChecked)
            } else {
                setView(customField!!.childItemList[1].items, customField!!.label, isChecked)
            }
        }
    }

    /**
     * Offline-cache save for the dropdown: needsSync is set only when the value differs from
     * lastData, which render assigns only in checkbox mode. The timestamp is UTC with milliseconds
     * and a literal Z.
     */
    fun updateCfAndDb(data: String) {
        customField!!.let {
            it.fleet_data = data
            it.data = data
            it.updatedValue = data
            it.needsUpdate = false
            it.needsSync = data != lastData
            it.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }
        // The database is written after the field changes, so the stored task holds the new value.
        RealmOperations.updateRealmDatabase(activity!!, task)
        tvConditionalDropdownRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        setDropDownChildAdapter(data)
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    /**
     * Position 0 is the prompt and is ignored without changing lastPosition; any other position
     * maps to option position - 1, so position 2 reads dropdown[1].
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position == 0) return
        val value = customField!!.dropdown[position - 1].value
        // Re-picking the current option only refreshes the text; a different one saves and
        // rebuilds the child fields.
        if (position == lastPosition) {
            tvDropDownValue.text = value
        } else {
            performSaveActionForDropDown(customField!!.dropdown[position - 1].value, position)
            setDropDownChildAdapter(value)
            tvDropDownValue.text = customField!!.dropdown[position - 1].value
        }
        lastPosition = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Only swaps the backing field; nothing is re-rendered.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * setConditionalValues runs on each child before isShow is read, passing the parent field, its
     * label and the chosen value.
     */
    private fun setView(customFields: ArrayList<CustomField>, customFieldLabel: String, childLabel: String) {
        llConditionalFields.removeAllViews()
        for (customField in customFields) {
            customField.setConditionalValues(this.customField, customFieldLabel, childLabel)
            if (customField.isShow) {
                var rendererInstance: View? = null
                when (customField.data_type) {
                    "Text", "Number", "URL", "Telephone", "Email", "Barcode" -> rendererInstance = CustomFieldTextView(customViewListener).render(customField)
                    "Checkbox" -> {
                        val checkbox = CustomFieldCheckBox(customViewListener)
                        rendererInstance = checkbox.render(customField)
                    }
                    "Dropdown" -> {
                        val dropDown = CustomFieldDropDownView(customViewListener)
                        rendererInstance = dropDown.render(customField)
                    }
                    "Conditional-Checkbox", "Conditional-Dropdown" -> {
                        // Conditional children nest by creating another instance of this class
                        // with the same listener.
                        val conditional = CustomFieldConditionalView(customViewListener)
                        rendererInstance = conditional.render(customField)
                    }
                    "BarcodeVerification" -> {
                        val verifyBarcodeView = CustomFieldVerifyBarcodeView(customViewListener)
                        rendererInstance = verifyBarcodeView.render(customField)
                    }
                    "Image" -> rendererInstance = CustomFieldImageView(customViewListener).render(customField)
                    "Audio" -> rendererInstance = CustomFieldAudioView(customViewListener).render(customField)
                    "Date", "Date-Time", "Date-Past", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today" -> rendererInstance = CustomFieldCalendarView(customViewListener).render(customField)
                    "Document" -> rendererInstance = CustomFieldDocumentView(customViewListener).render(customField)
                    else -> customField.required = "0"
                }
                // An unknown data_type adds no view and sets the child's required to "0".
                rendererInstance?.let { llConditionalFields.addView(it) }
            }
        }
    }

    /**
     * Offline-cache save for the checkbox: needsSync is computed before lastData is overwritten,
     * so it compares against the previous state.
     */
    fun updateCustomFieldAndUpdateDb(isChecked: Boolean) {
        val isCheck = isChecked.toString() + ""
        customField!!.fleet_data = isCheck
        customField!!.data = isCheck
        customField!!.updatedValue = isCheck
        customField!!.needsUpdate = false
        customField!!.needsSync = isCheck != lastData
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        lastData = isChecked.toString() + ""
        tvConditionalCheckboxRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity!!, task)
        setCheckBoxChildAdapter(isChecked.toString() + "")
    }

    /**
     * Enables or disables both rows together.
     */
    fun enableControls(isEnabled: Boolean) {
        rlConditionalCheckboxParent.isEnabled = isEnabled
        rlDropDownParent.isEnabled = isEnabled
    }

    /**
     * Returns this object, while getItemView returns the inflated Android view.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * activity is assigned first because inflation below uses it as the context, and isEditTask is
     * known before render reads it.
     */
    init {
        if (customViewListener is Activity) activity = customViewListener
        task = customViewListener.currentTask
        isEditTask = customViewListener is EditTaskActivity
        // Inflated without a parent; the caller adds the returned view to its own layout.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_template, null)
        tvConditionalDropDownLabel = view.findViewById(R.id.tvConditionalDropDownLabel)
        tvConditionalCheckBoxLabel = view.findViewById(R.id.tvConditionalCheckBoxLabel)
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues)
        rlDropDownParent = view.findViewById(R.id.rlDropDownParent)
        // Tapping anywhere on the row opens the spinner's list.
        rlDropDownParent.setOnClickListener { spnCustomFieldValues.performClick() }
        llDropDown = view.findViewById(R.id.llDropDown)
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue)
        tvConditionalDropdownRequired = view.findViewById(R.id.tvConditionalDropDownRequired)
        tvConditionalCheckboxRequired = view.findViewById(R.id.tvConditionalCheckBoxRequired)
        vDownArrow = view.findViewById(R.id.vDownArrow)
        vConditionalDropDownProgress = view.findViewById(R.id.vDropDownProgress)
        vConditionalCheckboxProgress = view.findViewById(R.id.vConditionalCheckboxProgress)
        llConditionalFields = view.findViewById(R.id.llConditionalFields)
        rlConditionalCheckboxParent = view.findViewById(R.id.rlConditionalCheckboxParent)
        ivConditionalCheckbox = view.findViewById(R.id.ivConditionalCheckbox)
        rlConditionalCustomFieldHeader = view.findViewById(R.id.rlConditionalCustomFieldHeader)
        imgLock = view.findViewById(R.id.imgLock)
    }
}
