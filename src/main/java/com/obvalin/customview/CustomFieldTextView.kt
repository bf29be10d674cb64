/*
 * Renders one text-like custom field of a task (plain text, email, number, URL, telephone or
 * barcode) as an inflated row that switches between a read-only display and an editable EditText.
 * render binds a CustomField, loads its stored value into the field and wires the click, focus and
 * text listeners. While the user types, each change is copied straight into the CustomField; the
 * edit/save control goes through resolveEditSaveAction to performSaveAction. A save is checked
 * against the data type, then kept in memory on the edit-task screen, written to Realm when
 * caching is required, or sent to the server behind a progress bar. The event field holds the save
 * state that getStatus reports.
 */
package com.obvalin.customview

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Takes a listener that supplies the current task and barcode scanning. The row is inflated once
 * here and reused by every render call, so render must reset listeners and values left by an
 * earlier CustomField.
 */
class CustomFieldTextView(customViewListener: CustomViewListener) : TextWatcher, CustomField.Listener {
    private val view: View
    /**
     * Set only when the listener is itself an Activity; otherwise it stays null and is passed as
     * is to the helpers.
     */
    internal var activity: Activity? = null
    private val imgLock: ImageView
    private val rlEdit: RelativeLayout
    private val llEditSave: LinearLayout
    private val vEdit: View
    private val vSave: View
    private val vProgress: ProgressBar
    private val tvCustomFieldLabel: TextView
    internal var customField: CustomField? = null
    private val etCustomFieldValue: EditText
    val tvRequired: TextView
    private val tvCustomFieldValue: TextView
    private val vCustomFieldIcon: ImageView
    val customViewListener: CustomViewListener
    internal var dataType: String? = null
    /**
     * Value last loaded or saved; edited text is compared against it to decide whether a change
     * needs saving or syncing.
     */
    var lastData: String? = null
    /**
     * NONE when the field is empty and editable, SUCCESSFUL when it is locked or holds a value,
     * UPDATING while a server request is pending.
     */
    internal var event: Constants.ActionEvent? = null
    /**
     * True only for EditTaskActivity, where saving keeps the value on the CustomField without
     * touching the database or the server.
     */
    val isEditTask: Boolean
    val task: Task?

    init {
        if (customViewListener is Activity)
            activity = customViewListener
        task = customViewListener.currentTask
        val inflater = LayoutInflater.from(activity)
        view = inflater.inflate(R.layout.layout_custom_field_text, null)
        this.customViewListener = customViewListener
        this.isEditTask = customViewListener is EditTaskActivity
        imgLock = view.findViewById(R.id.imgLock)
        rlEdit = view.findViewById(R.id.rlEdit)
        llEditSave = view.findViewById(R.id.llEditSave)
        vEdit = view.findViewById(R.id.vEdit)
        vSave = view.findViewById(R.id.vSave)
        vProgress = view.findViewById(R.id.vProgress)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue)
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue)
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldsIcon)
        setStrings()
    }

    private fun setStrings() {
        etCustomFieldValue.hint = Restring.getString(activity, R.string.add_text_here_text)
    }

    override fun render(instance: CustomField): View? {
        this.customField = instance
        instance.setListener(this)
        tvCustomFieldLabel.text = instance.getLabelName(activity)

        try {
            // Clears the EditText's internal TextWatcher list by reflection, so a watcher
            // registered by an earlier render call does not fire on the setText below and write
            // into the new CustomField. If the field is missing, the error is printed and
            // rendering continues.
            val mf = TextView::class.java.getDeclaredField("mListeners")
            mf.isAccessible = true
            mf.set(etCustomFieldValue, null)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        dataType = Utils.assign(customField!!.data_type, "", "text")

        // For example, with dataType "Number" the hint is the add_text string, "Number" and the
        // here_text string joined by single spaces; Barcode replaces it with the manual-entry
        // prompt.
        var hint = (Restring.getString(activity, R.string.add_text) + " " + dataType
                + " " + Restring.getString(activity, R.string.here_text))
        if (dataType == "Barcode") {
            hint = Restring.getString(activity, R.string.enter_manually_here)
        }
        lastData = Utils.assign(Utils.assign(customField!!.fleet_data, customField!!.data), customField!!.updatedValue)
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        etCustomFieldValue.setText(lastData)
        // Writes the resolved value back so updatedValue matches what the field shows.
        customField!!.updatedValue = lastData
        etCustomFieldValue.hint = hint
        tvCustomFieldValue.hint = hint
        Utils.adjustCursor(etCustomFieldValue)
        Utils.bindFocusChangeListener(etCustomFieldValue)
        when (dataType) {
            "Email" -> {
                // The class and variation constants use separate bits, so adding them gives the
                // same value as a bitwise or. URL keeps the layout's input type.
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon)
            }
            "Number" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number)
            }
            "URL" -> vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon)
            "Telephone" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_PHONE
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon)
            }
            "Barcode" -> vCustomFieldIcon.setBackgroundResource(R.drawable.scanner)
        }
        // A tap acts only for the three types whose display TextView is shown by
        // enableControls(false). Empty values are ignored, and any failure to open the other app
        // is printed rather than thrown.
        tvCustomFieldValue.setOnClickListener {
            try {

                if (lastData!!.isEmpty()) {
                    return@setOnClickListener
                }
                when (dataType) {
                    "URL" -> Utils.redirectUserToUrl(activity, lastData)
                    "Telephone" -> Utils.openCallDialer(activity, lastData)
                    "Email" -> Utils.openEmailApp(activity, "", lastData!!, "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        llEditSave.setOnClickListener {
            resolveEditSaveAction()
        }
        val isLocked = !task.isEditable(customField, isEditTask)
        // Every field starts in display mode, whether or not it is locked.
        enableControls(false)
        if (isLocked) {
            event = Constants.ActionEvent.SUCCESSFUL
            imgLock.visibility = View.VISIBLE
            llEditSave.visibility = View.GONE
            // The trim drops every character up to and including the space, so a whitespace-only
            // value counts as empty and "-" is shown. This runs before the watcher is attached, so
            // the placeholder never reaches the CustomField.
            var notNull = !lastData!!.trim { it <= ' ' }.isEmpty()
            if (!notNull) {
                etCustomFieldValue.setText("-")
                tvCustomFieldValue.hint = "-"
            }
        } else {
            imgLock.visibility = View.GONE
            event = if (lastData!!.isEmpty()) Constants.ActionEvent.NONE else Constants.ActionEvent.SUCCESSFUL
        }
        // Attached only after the initial text is set, so loading the stored value is not treated
        // as user input.
        etCustomFieldValue.addTextChangedListener(this)

        if (task.isEditable(customField, isEditTask)) {
            rlEdit.isEnabled = true
            rlEdit.setOnClickListener(View.OnClickListener {
                Log.i("Click", "Click")
                resolveEditSaveAction()
            })
        } else {
            rlEdit.isEnabled = false
        }
        etCustomFieldValue.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus)
                Utils.hideSoftKeyboard(activity, etCustomFieldValue)
        }
        return view
    }


    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {
        vSave.visibility = View.VISIBLE
        // Whitespace-only input is stored as "". For example, "  " with lastData "" gives
        // needsUpdate false. Each keystroke also writes the text into fleet_data, data and
        // updatedValue before any save, and shows the save control.
        val text = if (userInput.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) "" else userInput.toString()
        val needsUpdate = text != lastData
        customField!!.setNeedsUpdate(needsUpdate)
        customField!!.fleet_data = text
        customField!!.data = text
        customField!!.updatedValue = text
    }

    override fun beforeTextChanged(userInput: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // Stamped on every edit as a UTC ISO-8601 time with milliseconds.
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }


    private fun resolveEditSaveAction() {
        // A visible progress bar means a server save is pending, so taps are ignored until
        // enableControls hides it.
        if (vProgress.visibility == View.VISIBLE) {
            return
        }
        // The save control is visible only while editing, so the same tap either saves or enters
        // edit mode.
        if (vSave.visibility == View.VISIBLE) {
            performSaveAction()
        } else {
            enableControls(true)
            when (dataType) {
                "Barcode" -> {
                    // For barcodes the listener opens a scanner. The result comes back through
                    // addBarcode, or addBarcodeManually for typed entry, and the field stays
                    // disabled until then.
                    customViewListener.setBarcodeRequestCode(Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE)
                    customViewListener.setCustomFieldPosition(customField!!)
                    customViewListener.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode))
                    etCustomFieldValue.isEnabled = false
                }
                "Email", "URL", "Telephone" -> {
                    etCustomFieldValue.visibility = View.VISIBLE
                    tvCustomFieldValue.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Hides the progress bar in both modes; this is the only place a pending save's spinner is
     * cleared.
     */
    fun enableControls(isEnabled: Boolean) {
        etCustomFieldValue.isEnabled = isEnabled
        vProgress.visibility = View.GONE
        var result = false
        if (isEnabled) {
            etCustomFieldValue.visibility = View.VISIBLE
            etCustomFieldValue.requestFocus()
            etCustomFieldValue.setSelection(etCustomFieldValue.text.length)
            vEdit.visibility = View.GONE
            vSave.visibility = View.VISIBLE
            rlEdit.visibility = View.GONE
            Utils.showSoftKeyboard(activity, etCustomFieldValue)
        } else {
            when (dataType) {
                "Email", "URL", "Telephone" -> {
                    etCustomFieldValue.visibility = View.GONE
                    tvCustomFieldValue.text = etCustomFieldValue.text.toString()
                    tvCustomFieldValue.visibility = View.VISIBLE
                    if (task!!.isEditable(customField, isEditTask) && etCustomFieldValue.text.toString().isEmpty()) {
                        rlEdit.visibility = View.VISIBLE
                    }
                    result = true
                }
            }
            // Every other type shows the edit row whenever the field is editable.
            if (!result && task!!.isEditable(customField, isEditTask)) {
                rlEdit.visibility = View.VISIBLE
            }
            vSave.visibility = View.GONE
            vEdit.visibility = View.VISIBLE
            Utils.hideSoftKeyboard(activity, etCustomFieldValue)
        }
    }

    private fun performSaveAction() {
        val newValue = Utils.get(etCustomFieldValue)
        // Unchanged text just leaves edit mode. Invalid text stays in edit mode, with the error
        // shown by isValid.
        if (newValue == lastData) {
            enableControls(false)
        } else if (isValid(newValue)) {
            if (isEditTask) {
                lastData = newValue
                customField!!.fleet_data = newValue
                customField!!.data = newValue
                customField!!.setNeedsUpdate(false)
                enableControls(false)
            } else if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                updateCustomFieldAndDb(newValue)
            } else {
                // The request runs asynchronously. The spinner stays visible and the field stays
                // disabled until enableControls is called again.
                vSave.visibility = View.GONE
                vProgress.visibility = View.VISIBLE
                etCustomFieldValue.isEnabled = false
                event = Constants.ActionEvent.UPDATING
                val builder = CommonParamJson.Builder()
                // Level-specific parameters come from the CustomField; the access token, job id
                // and current location are then appended.
                val paramsBuilder = customField!!.getParamsAccordingToLevel(builder, newValue)
                paramsBuilder.add("access_token", Dependencies.getAccessToken(activity))
                        .add("job_id", task!!.job_id)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                RestClient.getApiInterface(activity).updateCustomFields(paramsBuilder.build().map).enqueue(CustomFieldTextViewPerformSaveActionClosure(this, newValue, activity, false, true))
            }
        }
    }

    internal fun updateCustomFieldAndDb(data: String) {
        enableControls(false)
        customField!!.fleet_data = data
        customField!!.data = data
        customField!!.setNeedsUpdate(false)
        // Compared before lastData is overwritten below. Moving that assignment earlier would
        // always give false.
        customField!!.setNeedsSync(data != lastData)
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        lastData = data
        // Recomputed after the value changes, so the required marker reflects the saved data.
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        // Persists the task to Realm once the field has been updated in memory.
        RealmOperations.updateRealmDatabase(activity!!, task)
    }

    // To check user constraints
    private fun isValid(value: String): Boolean {
        // An empty value passes for every type, so any field can be cleared.
        if (value.isEmpty()) {
            return true
        }
        var res = false
        var message: String? = null
        // Types other than the four checked below, such as Text or Barcode, keep res true and pass
        // without checks.
        val type = Utils.assign(customField!!.data_type, "Text")
        res = true
        when (type) {
            "Number" -> if (Utils.isNumeric(value)) {
                message = null
                res = true
            } else {
                message = Restring.getString(activity, R.string.enter_numeric_values_only)
                res = false
            }
            "Telephone" -> if (Utils.isValidPhoneNumber(value)) {
                message = null
                res = true
            } else {
                message = Restring.getString(activity, R.string.invalid_phone_number)
                res = false
            }
            "URL" -> if (Utils.isUrlValid(value)) {
                message = null
                res = true
            } else {
                message = Restring.getString(activity, R.string.url_is_not_valid)
                res = false
            }
            "Email" -> if (Utils.isEmailValid(value)) {
                message = null
                res = true
            } else {
                message = Restring.getString(activity, R.string.please_enter_valid_email_text)
                res = false
            }
        }
        // Only a failed check shows a snackbar; every failing branch sets a message first.
        if (!res)
            Utils.snackBar(activity, message, Codes.SnackBarType.ERROR)
        return res
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }


    /**
     * Replaces the bound field without re-rendering, so the shown text and lastData stay as they
     * were.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    fun addBarcode(barcode: String) {
        // setText fires onTextChanged, which copies the barcode into the CustomField before the
        // save runs. A value equal to lastData just leaves edit mode.
        etCustomFieldValue.setText(barcode)
        etCustomFieldValue.setSelection(etCustomFieldValue.text.length)
        performSaveAction()
    }

    /**
     * Enables typing and shows the save control without the rest of enableControls(true), so
     * rlEdit keeps its current visibility and the next tap saves.
     */
    fun addBarcodeManually() {
        etCustomFieldValue.isEnabled = true
        etCustomFieldValue.requestFocus()
        vEdit.visibility = View.GONE
        vSave.visibility = View.VISIBLE
        Utils.showSoftKeyboard(activity, etCustomFieldValue)
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Returns this wrapper object, not the Android View; getItemView returns the inflated row.
     */
    override fun getView(): Any? {
        return this
    }


}
