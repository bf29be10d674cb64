/*
 * Edits an existing task's contact details, address, schedule and custom fields, then posts the
 * changes to the server. onCreate loads the task named by the "job_id" extra, fills the form for
 * its task type, and draws custom field views when the user may update them. Dates are picked in
 * two steps, a date fragment and then a time fragment, and isStartDate decides whether the start
 * or end values are written; the results are also stored on currentTask. Address, checklist,
 * subtask and scanner screens report back through onActivityResult, which replaces entries in
 * currentTask's custom field list or updates the address. Saving checks the schedule and then the
 * details, builds the request with getCommonBuilder, and on success updates the local Realm copy
 * and closes with RESULT_OK.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.LinkedTreeMap
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldSignature
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldTableValue
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.model.subtask.Head
import com.obvalin.model.subtask.TableData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import kotlinx.android.synthetic.main.activity_edit_task.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click, date, time, media-completion and custom-view listener, so the
 * pickers, the audio player and every rendered custom field view call back into it.
 */
class EditTaskActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, MediaPlayer.OnCompletionListener, CustomViewListener {

    /**
     * Start date from the date picker. month keeps the picker's zero-based value (0 to 11), and
     * the zero defaults mean nothing has been picked, so openDatePicker does not preset the
     * picker.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0

    /**
     * Start time from the time picker. minute starts at -1 so showTimePicker does not preset a
     * time until one has been chosen; hour's 0 alone does not count as a choice.
     */
    private var hour: Int = 0
    private var minute: Int = -1

    /**
     * End date, kept separately from the start date so each row's picker reopens on its own last
     * choice.
     */
    private var endDay: Int = 0
    private var endMonth: Int = 0
    private var endYear: Int = 0

    /**
     * End time; endMinute at -1 plays the same role as minute for the start time.
     */
    private var endHour: Int = 0
    private var endMinute: Int = -1

    /**
     * Locale used to format picked dates for display; setDateTimeText falls back to English when
     * it is null.
     */
    private var mLocale: Locale? = null
    /**
     * Set in getBundleData during onCreate, before any other method reads it; an access before
     * that throws because it is lateinit.
     */
    private lateinit var currentTask: Task
    private var isAddressUpdated: Boolean = false
    /**
     * Coordinates returned by the address picker. They are copied onto currentTask.latLng and sent
     * back to the picker on the next address click.
     */
    private var latlng: LatLng? = null

    /**
     * true while the start row's pickers are open, false for the end row. It decides which fields
     * setDateVariables, setTimeVariables and setDateTimeText write, and which check
     * isValidDateAndTime runs for pickup and delivery tasks.
     */
    private var isStartDate: Boolean = false
    /**
     * Stays false until a time has been picked, so isValidDateAndTime accepts the task's existing
     * schedule unchanged.
     */
    private var performValidation: Boolean = false

    /**
     * Begin as the task's own start and end strings; after a pick they hold "yyyy-MM-dd HH:mm:ss"
     * text that isValidDateAndTime parses.
     */
    private var startDate: String = ""
    private var endDate: String = ""

    /**
     * Set when a subtask screen returns; getCommonBuilder reads it together with customFieldTable
     * to decide whether to send fleet_data.
     */
    private var returnFromSubTask: Boolean = false
    private var customFieldTable: CustomField? = null
    private var taskDeleted: Boolean = false
    /**
     * Field whose view last reported itself through setCustomFieldPosition; the getCustomField*
     * helpers cast its view to find the target of scanner, checklist and audio results.
     */
    private var customFieldViewPosition: CustomField? = null
    private var templatesArray: Array<String>? = null

    /**
     * Compared with the scanner code before a scanned or manual barcode is handed to the text
     * field view.
     */
    private var barcodeRequestCode = Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE

    /**
     * Used both as the log tag and as the fragment tag for the date and time pickers.
     */
    private val TAG = CreateTaskActivity::class.java.name

    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
        TODO("not implemented")
    }

    override fun setBarcodeView(view: View) {
    }

    override fun setBarcodeRequestCode(barcodeRequestCode: Int) {
    }

    override fun decreaseHitCount(uniqueId: String) {
        TODO("not implemented")
    }

    override fun openAddCaptionsActivity(imageListItems: ArrayList<ImageListItem>, requestCode: Int) {

    }

    override fun deleteCustomFieldImage(position: Int) {

    }

    override fun deleteCustomFieldDocument(position: Int) {

    }

    /**
     * The order matters: listeners and locale first, then the task must be loaded before the UI
     * and access rules read currentTask.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_task)
        setOnClickListeners()
        mLocale = Dependencies.getLocale(this)
        getBundleData()
        showEditDetailsUI()
        applyAccessControl()
    }

    /**
     * The template box is filled for any task with custom fields, but the field views are drawn
     * only when access control allows updating them.
     */
    private fun applyAccessControl() {
        if (currentTask.hasCustomFields()) {
            val customFields = currentTask.fields!!.custom_field
            // Shows the template id of the first custom field.
            et_templateEditTask.setText(customFields[0]?.template_id)
        }
        if (currentTask.hasCustomFields() && AccessControl.isUpdateCustomField(this)) {
            showCustomField()
        }
    }

    /**
     * Back, save, the address row and text, and both date rows and texts all go to onClick.
     */
    private fun setOnClickListeners() {
        Utils.setOnClickListener(this, llBackEditTask, btnSaveDetailsEditTask,
                metAddressEditTask, llAddressEditTask, llStartTimeEditTask, metStartTimeEditTask,
                llEndTimeEditTask, metEndTimeEditTask)
    }

    /**
     * Fetches the task by the "job_id" intent extra and seeds startDate and endDate with its
     * current schedule strings.
     */
    private fun getBundleData() {

        currentTask = AppManager.getInstance().getCurrentTask(this, intent.getStringExtra("job_id"))
        startDate = currentTask.getStartDateTime(this)
        endDate = currentTask.getEndDateTime(this)

    }


    /**
     * Clears and rebuilds the custom field container, creating one view per visible field
     * according to its data_type. For example, "Email" gets a text view and "Table" gets the
     * checklist view. Hidden fields, and fields with an unknown or null type, get no view.
     */
    private fun showCustomField() {
        llCustomFieldsEditTask.removeAllViews()

        for (customField in currentTask.fields!!.custom_field) {
            Log.e(TAG, customField.toString())
            var view: View? = null

            // Only fields marked to show are rendered; the rest keep their values and are still
            // serialized on save.
            if (customField.isShow) {


                val type = customField.data_type
                if (type != null) {

                    // Several types share one view class; any type not listed here, like a null
                    // type, has required set to "0", which is also what getCustomFieldJSONArray
                    // sends for it.
                    when (type) {
                        "Text", "Email", "URL", "Telephone", "Number", "Barcode" -> //                            Text View
                            view = CustomFieldTextView(this)
                                .render(customField)
                        "Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" ->
                            view = CustomFieldCalendarView(this).render(customField)
                        "BarcodeVerification" -> view = CustomFieldVerifyBarcodeView(this).render(customField)
                        "Document", "DocumentWithExpiry" -> view = CustomFieldDocumentView(this).render(customField)
                        "Signature" ->
                            view = CustomFieldSignature(this).render(customField)
                        "Image" ->
                            view = CustomFieldImageView(this).render(customField)
                        "Conditional-Dropdown", "Conditional-Checkbox" ->
                            view = CustomFieldConditionalView(this).render(customField)
                        "Checklist", "Table" ->
                            view = CustomFieldCheckList(this).render(customField)
                        "Checkbox" ->
                            view = CustomFieldCheckBox(this).render(customField)
                        "Dropdown" ->
                            view = CustomFieldDropDownView(this).render(customField)
                        "Audio" ->
                            view = CustomFieldAudioView(this).render(customField)
                        else ->
                            customField.required = "0"
                    }
                } else
                    customField.required = "0"
            }


            // view stays null for hidden or unrendered fields, so nothing is added for them.
            if (view != null)
                llCustomFieldsEditTask.addView(view)

        }
    }

    /**
     * Fills the form from currentTask and sets the labels and visible rows by task type.
     * Appointment and workforce tasks show both start and end; pickup shows only a "before" start
     * time; delivery hides the start row and shows only a "deliver before" end time.
     */
    private fun showEditDetailsUI() {
        metDescriptionEditTask.setText(currentTask.job_description)
        Utils.blockCharacter(metDescriptionEditTask)
        metStartTimeEditTask.setText(currentTask.getStartDateTime(this))
        metPhoneEditTask.setText(currentTask.phoneNumber)
        metEmailEditTask.setText(currentTask.customer_email)
        metUserNameEditTask.setText(currentTask.customerName)
        metAddressEditTask.setText(currentTask.jobAddress)

        // Any other task type keeps the layout's default texts and row visibility.
        val taskType = currentTask.taskType.value
        if (taskType == Constants.TaskType.APPOINTMENT.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_appointment)
            llEndTimeEditTask.visibility = View.VISIBLE
            metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
            tvTaskIdEditTask.text = getString(R.string.edit_appointment)
            metStartTimeEditTask.setFloatingLabelText(getString(R.string.start_time))
            metEndTimeEditTask.setFloatingLabelText(getString(R.string.end_time))
        } else if (taskType == Constants.TaskType.MOBILE_WORKFORCE.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_fos)
            llEndTimeEditTask.visibility = View.VISIBLE
            metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
            tvTaskIdEditTask.text = getString(R.string.edit_field_workforce)
            metStartTimeEditTask.setFloatingLabelText(getString(R.string.start_time))
            metEndTimeEditTask.setFloatingLabelText(getString(R.string.end_time))
        } else if (taskType == Constants.TaskType.PICK_UP.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_pickup_point)
            llEndTimeEditTask.visibility = View.GONE
            tvTaskIdEditTask.text = getString(R.string.edit_pick_up)
            metStartTimeEditTask.setFloatingLabelText(getString(R.string.pickup_before))
        } else if (taskType == Constants.TaskType.DELIVERY.value) {
            btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_delivery_point)
            llEndTimeEditTask.visibility = View.VISIBLE
            llStartTimeEditTask.visibility = View.GONE
            tvTaskIdEditTask.text = getString(R.string.edit_delivery)
            metEndTimeEditTask.setFloatingLabelText(getString(R.string.deliver_before))
            metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled result from any screen, scanner included, is
     * ignored and not passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            val bundle = data?.extras
            // The checklist screen returns an edited CustomField; it replaces the entry with the
            // same label in currentTask's list, keeping the old entry's listener so the rendered
            // view is refreshed through reflect.
            if (requestCode == Codes.Request.OPEN_CHECKLIST_ACTIVITY) {

                val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)
                Log.e(TAG, "CustomField Received: $customField")

                val customFieldArrayList = currentTask.fields.custom_field

                // Only the first entry whose label matches is replaced, because of the break; a
                // null customField matches no entry unless a label is null too.
                for (i in customFieldArrayList.indices) {
                    if (customFieldArrayList[i].label == customField?.label) {
                        try {
                            // Any exception while reflecting or replacing is logged, and the loop
                            // still stops at this entry.
                            customField?.listener = customFieldArrayList[i].listener
                            customField?.listener?.reflect(customField)
                            customFieldArrayList[i] = customField!!
                            Log.e(TAG, "CustomField Changed")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        break
                    }
                }
                // The view that opened the checklist is also updated directly, when the last
                // reported position holds a checklist view.
                if (getCustomFieldChecklist() != null && customField != null)
                    getCustomFieldChecklist()!!.updateCustomField(customField!!)

            } else if (requestCode == Codes.Request.OPEN_GET_ADDRESS_ACTIVITY) {
                metAddressEditTask
                        .setText(bundle?.getString("selected_address"))
                latlng = bundle?.getParcelable("selected_latlng")
                isAddressUpdated = true
                if (latlng != null) {
                    currentTask.latLng = latlng
                }
            } else if (requestCode == Codes.Request.OPEN_SUBTASK_ACTIVITY) {
                returnFromSubTask = true
                var customField: CustomField? = null
                if (data != null)
                    customField = data.getParcelableExtra<CustomField>(CustomField::class.java.name)
                if (customField != null) {
                    Log.e(TAG, "CustomField Received: $customField")

                    val customFieldArrayList = currentTask.fields.custom_field

                    for (i in customFieldArrayList.indices) {
                        if (customFieldArrayList[i].label == customField.label) {
                            customField.listener = customFieldArrayList[i].listener
                            customField.listener!!.reflect(customField)
                            customFieldArrayList[i] = customField
                            Log.e(TAG, "CustomField Changed")
                            break
                        }
                    }
                }
                if (getCustomFieldChecklist() != null && customField != null)
                    getCustomFieldChecklist()!!.updateCustomField(customField!!)
            } else {
                // Any other request code is offered to the ZXing integrator, which returns null
                // when the code is not its scanner request; those results go to super.
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                // A scan with null contents does nothing; a scan with contents is added to the
                // barcode text field last reported through setCustomFieldPosition.
                if (result != null) {
                    if (result.contents != null) {
                        if (barcodeRequestCode == Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE)
                            getCustomFieldBarcode()?.addBarcode(result.contents)
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llBackEditTask -> Transition.exit(this)


            // Opens template search with templatesArray as the "templates_array" extra and waits
            // for OPEN_SEARCH_TEMPLATE_ACTIVITY.
            R.id.et_templateEditTask -> startActivityForResult(Intent(this, SearchTemplateActivity::class.java)
                    .putExtra("templates_array", templatesArray), Codes.Request.OPEN_SEARCH_TEMPLATE_ACTIVITY)


            // Schedule checks run first; isValidDetails runs only if they pass, and the request is
            // sent only when both succeed.
            R.id.btnSaveDetailsEditTask -> if (isValidDateAndTime() && isValidDetails())
                apiEditJob()

            R.id.llAddressEditTask, R.id.metAddressEditTask -> {
                // The address picker needs a map key from the fleet info; without one, a snackbar
                // is shown instead of opening it.
                val googleKey = appManager.fleetInfo.map
                if (googleKey == null || Utils.isEmpty(googleKey.googleKey))
                    Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
                else {
                    val bundle = Bundle()
                    if (latlng != null) {
                        bundle.putDouble("obvalin_latitude", latlng!!.latitude)
                        bundle.putDouble("obvalin_longitude", latlng!!.longitude)
                    }
                    bundle.putString("address", Utils.get(metAddressEditTask))
                    // Tells the picker which address kind is edited: "pickup" for pickup tasks,
                    // "delivery" for delivery tasks, and "address" for all other types, including
                    // a null task type.
                    bundle.putString("address_type",
                            if (currentTask.taskType?.value == Constants.TaskType.PICK_UP.value) "pickup" else if (currentTask.taskType?.value == Constants.TaskType.DELIVERY.value) "delivery" else "address")
                    Transition.transitForResult(this, GetAddress::class.java, Codes.Request.OPEN_GET_ADDRESS_ACTIVITY, bundle)
                }
            }

            // Both the start row and its text box open the same picker chain, so isStartDate must
            // be set before openDatePicker reads it.
            R.id.metStartTimeEditTask, R.id.llStartTimeEditTask -> {
                isStartDate = true
                openDatePicker()
            }

            R.id.llEndTimeEditTask, R.id.metEndTimeEditTask -> {
                isStartDate = false
                openDatePicker()
            }
        }
    }

    /**
     * Shows the date picker, with past dates blocked, preset to the start or end date picked
     * earlier. The preset needs a positive year and day and a month of at least 0, so the first
     * opening uses the fragment's own default.
     */
    private fun openDatePicker() {
        val fragment = DatePickerFragment()
        fragment.setListener(this)
        // The minimum date is now, so neither start nor end can be picked in the past;
        // isValidDateAndTime still checks the chosen time.
        fragment.setMinDate(System.currentTimeMillis())
        if (isStartDate) {
            if (year > 0 && month >= 0 && day > 0) {
                fragment.setDay(day)
                fragment.setMonth(month)
                fragment.setYear(year)
            }
        } else if (endYear > 0 && endMonth >= 0 && endDay > 0) {
            fragment.setDay(endDay)
            fragment.setMonth(endMonth)
            fragment.setYear(endYear)
        }
        fragment.show(supportFragmentManager, TAG)
    }

    /**
     * Serializes custom fields into the JSON array the server expects, one object per field. Every
     * object carries the common keys, such as label, input, required as an int and before_start as
     * 1 or 0. Branches by data_type then add data, fleet_data and type-specific parts. Conditional
     * children recurse through this method, so nested fields are serialized the same way.
     */
    private fun getCustomFieldJSONArray(selectedCustomFieldItems: ArrayList<CustomField>?): JSONArray {
        val customField = JSONArray()
        try {
            // A null list gives an empty array.
            if (selectedCustomFieldItems != null) {
                for (selectedCustomFieldItem in selectedCustomFieldItems) {
                    val values = JSONObject()

                    values.put("input", selectedCustomFieldItem.input)
                    values.put("label", selectedCustomFieldItem.label)
                    values.put("data_type", selectedCustomFieldItem.data_type)

                    values.put("app_side", selectedCustomFieldItem.app_sideString)
                    values.put("required", Utils.toInt(selectedCustomFieldItem.required))
                    values.put("value", selectedCustomFieldItem.value)

                    values.put("template_id", selectedCustomFieldItem.template_id)
                    values.put("display_name", selectedCustomFieldItem.displayName)
                    values.put("appCheck", selectedCustomFieldItem.appCheck)
                    // The flag is sent as 1 or 0; required is converted to an int by Utils.toInt.
                    values.put("before_start", if (selectedCustomFieldItem.isBeforeStart) 1 else 0)

                    if (selectedCustomFieldItem.data_type == "Checklist") {
                        values.put("data", selectedCustomFieldItem.data)
                        values.put("fleet_data", selectedCustomFieldItem.fleet_data)
                    } else if (selectedCustomFieldItem.data_type == "Conditional-Dropdown" || selectedCustomFieldItem.data_type == "Conditional-Checkbox") {
                        values.put("data", selectedCustomFieldItem.data)
                        values.put("fleet_data", selectedCustomFieldItem.fleet_data)
                        // Each child is written twice: with its nested items under "child_items",
                        // and as an id/value pair under "dropdown" for dropdown types or
                        // "checkbox" for checkbox types. Children are sent only when Utils.hasData
                        // accepts the list.
                        if (Utils.hasData(selectedCustomFieldItem.childItemList)) {
                            val childs = JSONArray()
                            val checkboxChilds = JSONArray()
                            for (i in selectedCustomFieldItem.childItemList.indices) {
                                val obj = JSONObject()
                                val checkbox = JSONObject()
                                val childItem = selectedCustomFieldItem.childItemList[i]
                                obj.put("id", childItem.id)
                                obj.put("value", childItem.value)
                                // The recursion serializes a child's own fields with the same
                                // rules, at any depth.
                                obj.put("items", getCustomFieldJSONArray(childItem.items))

                                checkbox.put("id", childItem.id)
                                checkbox.put("value", childItem.value)
                                checkboxChilds.put(checkbox)
                                childs.put(obj)
                            }
                            // Conditional-Dropdown puts the pairs under "dropdown";
                            // Conditional-Checkbox puts them under "checkbox".
                            if (selectedCustomFieldItem.data_type == "Conditional-Dropdown") {
                                values.put("dropdown", checkboxChilds)
                            } else
                                values.put("checkbox", checkboxChilds)
                            values.put("child_items", childs)
                        }
                    } else if (selectedCustomFieldItem.data_type == "Dropdown") {
                        values.put("show_dropdown", true)
                        values.put("input", selectedCustomFieldItem.input)
                        values.put("data", selectedCustomFieldItem.data)
                        values.put("fleet_data", selectedCustomFieldItem.fleet_data)
                        val dropdown = JSONArray()
                        for (i in selectedCustomFieldItem.dropdown.indices) {
                            val item = selectedCustomFieldItem.dropdown[i]
                            val obj = JSONObject()
                            obj.put("id", item.id)
                            obj.put("value", item.value)
                            dropdown.put(obj)
                        }
                        values.put("dropdown", dropdown)
                    } else {
                        // Table fields rebuild their JSON from the parsed TableData. fleet_data is
                        // used when present, else data, going by Utils.assign's arguments; the
                        // same built object becomes input, data and fleet_data.
                        if (selectedCustomFieldItem.data_type == "Table") {
                            try {
                                // Strip escaped backslashes before parsing the table JSON
                                val data = Utils.assign(selectedCustomFieldItem.fleet_data, selectedCustomFieldItem.data)
                                        .replace("\\\\", "").replace("\\\\", "")
                                val gson = Gson()
                                // Any parse or build failure is caught below, so the field is
                                // still appended but keeps only the keys set before the table
                                // branch.
                                val tableData = gson.fromJson(data, TableData::class.java)
                                val obj = JSONObject()

                                val headJson = JSONArray()
                                val bodyJson = JSONArray()
                                val subHeadJSON = JSONArray()

                                // Each head column also produces a subHead entry with an empty
                                // "val" and the column's id and label.
                                for (i in tableData.head.indices) {
                                    val head = JSONObject()
                                    val headObj = tableData.head[i]
                                    head.put("label", headObj.label)
                                    head.put("display_name", headObj.displayName)
                                    head.put("type", headObj.type)
                                    head.put("arth", headObj.arth)
                                    head.put("id", headObj.id)
                                    head.put("show", headObj.show)
                                    head.put("app_side", headObj.app_side)
                                    head.put("required", headObj.required)
                                    headJson.put(head)

                                    // subHead mirrors head one for one, so its length always
                                    // equals the column count.
                                    val subHead = JSONObject()
                                    subHead.put("val", "")
                                    subHead.put("id", headObj.id)
                                    subHead.put("head", headObj.label)
                                    subHeadJSON.put(subHead)
                                }
                                for (i in tableData.body.indices) {
                                    val bodyListElement = tableData.body[i]
                                    val bodyList = JSONArray()
                                    for (j in bodyListElement.indices) {
                                        val body = JSONObject()
                                        val bodyObj = bodyListElement[j]
                                        body.put("id", bodyObj.id)
                                        body.put("head", bodyObj.head)
                                        // A cell's type comes from the head column at the same
                                        // index, so a row with more cells than head columns throws
                                        // and ends this field's table serialization.
                                        val type = (tableData.head[j] as Head).type
                                        val `val` = bodyListElement[j].`val`

                                        // A non-empty location cell holds an address with
                                        // coordinates. It is first read as JSON text; if that
                                        // fails, Gson's map form with "add", "lat" and "lng" keys
                                        // is used instead, and a missing "add" throws.
                                        if (type == "location" && `val` != null && `val`.toString().isNotEmpty()) {

                                            body.put("loc", bodyObj.loc)
                                            var customFieldTableValue: CustomFieldTableValue? = null
                                            try {
                                                // A value that parses becomes a
                                                // CustomFieldTableValue with add, lat and lng,
                                                // written out as a nested object.
                                                customFieldTableValue = Gson().fromJson(`val`.toString(),
                                                        CustomFieldTableValue::class.java)
                                            } catch (ignored: JsonSyntaxException) {
                                                // Gson turns untyped JSON objects into
                                                // LinkedTreeMap, which is why the fallback reads the
                                                // value as that map.
                                                val valueInMap = `val` as LinkedTreeMap<String, Any>
                                                customFieldTableValue = CustomFieldTableValue(valueInMap["add"]!!.toString(), valueInMap["lat"], valueInMap["lng"])
                                            }

                                            val value = JSONObject()
                                            value.put("add", customFieldTableValue!!.add)
                                            value.put("lat", customFieldTableValue.lat)
                                            value.put("lng", customFieldTableValue.lng)

                                            body.put("val", value)
                                        } else if (type == "status" && `val`.toString().isNotEmpty()) {
                                            val tableValue = `val`.toString()
                                            body.put("val", Math.floor(java.lang.Double.parseDouble(tableValue)).toInt())
                                        } else {
                                            body.put("val", `val`)
                                        }
                                        bodyList.put(body)
                                    }
                                    bodyJson.put(bodyList)
                                }

                                obj.put("head", headJson)
                                obj.put("other", JSONArray())
                                obj.put("body", bodyJson)
                                obj.put("subHead", subHeadJSON)

                                // The same object fills all three slots, replacing the raw input
                                // written at the top.
                                values.put("input", obj)
                                values.put("data", obj)
                                values.put("fleet_data", obj)


                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else if (selectedCustomFieldItem.data_type in listOf("Date", "Date-Future",
                                        "Datetime-Past", "Datetime-Future",
                                        "Date-Today", "Date-Past",
                                        "Date-Time")) {
                            // Date types skip data and fleet_data when they are empty or equal
                            // "0000-00-00 00:00:00", ignoring case, so those keys are left out of
                            // the object.
                            values.put("input", selectedCustomFieldItem.input)
                            if (!Utils.isEmpty(selectedCustomFieldItem.data) && !selectedCustomFieldItem.data.equals("0000-00-00 00:00:00", ignoreCase = true))
                                values.put("data", Utils.assign(selectedCustomFieldItem.data))
                            if (!Utils.isEmpty(selectedCustomFieldItem.fleet_data) && !selectedCustomFieldItem.fleet_data.equals("0000-00-00 00:00:00", ignoreCase = true))
                                values.put("fleet_data", Utils.assign(selectedCustomFieldItem.fleet_data))
                        } else {
                            values.put("input", selectedCustomFieldItem.input)
                            values.put("data", Utils.assign(selectedCustomFieldItem.data))
                            values.put("fleet_data", Utils.assign(selectedCustomFieldItem.fleet_data))
                        }
                    }
                    // Appended only after all type-specific keys are set.
                    customField.put(values)
                }
            }
        } catch (e: JSONException) {
            // A JSONException ends the whole loop, so the array returned holds only the fields
            // serialized before the failing one.
            e.printStackTrace()
        }
        return customField
    }

    /**
     * Builds the edit request's body from the form, the task and the account. Contact and address
     * fields go under pickup keys for pickup tasks, and under customer keys for delivery,
     * appointment and workforce tasks. Custom fields are sent inside meta_data only with update
     * permission.
     */
    private fun getCommonBuilder(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["access_token"] = Dependencies.getAccessToken(this)
        map["job_description"] = Utils.get(metDescriptionEditTask)
        // This fleet_id entry is replaced later in the method by the task's own fleet_id as an
        // int.
        map["fleet_id"] = Dependencies.getFleetId(this) ?: ""
        map["barcode"] = Utils.assign(currentTask.barcode)
        map["job_id"] = Utils.toInt(currentTask.job_id)
        map["has_pickup"] = currentTask.hasPickup()
        map["has_delivery"] = currentTask.hasDelivery()
        // Formatted with an English locale so digits and format stay the same whatever the device
        // language.
        map["current_date"] = Utils.getConvertedDate(Locale.ENGLISH, Calendar.getInstance().time, "yyyy-MM-dd HH:mm:ss")
        map["pickup_delivery_relationship"] = currentTask.pickupDeliveryRelationship
        // The sign is flipped, so a value of 330 from Dependencies.getTimeZoneInMinutes is sent as
        // -330.
        map["timezone"] = -1 * Dependencies.getTimeZoneInMinutes()
        map["job_status"] = Utils.toInt(currentTask.jobStatus)
        map["job_type"] = currentTask.jobType
        map["order_id"] = Utils.assign(currentTask.order_id)
        // Overwrites the account fleet_id set above, so the task's fleet id is what gets sent.
        map["fleet_id"] = Utils.toInt(currentTask.fleet_id)

        // The full custom field array is sent again as fleet_data only after a subtask screen has
        // returned and customFieldTable is set.
        if (returnFromSubTask && customFieldTable != null) {
            map["fleet_data"] = getCustomFieldJSONArray(currentTask.fields!!.custom_field)
        }


        val meta_data = JSONObject()
        val extras = JSONObject()
        meta_data.put("extras", extras)
        val items: Any
        // When there is no field list, "items" is an empty string instead of an array.
        if (currentTask.fields != null && currentTask.fields!!.custom_field != null)
            items = getCustomFieldJSONArray(currentTask.fields!!.custom_field)
        else
            items = ""

        meta_data.put("items", items)
        // meta_data, and so every custom field value, is left out for users who may not update
        // custom fields.
        if (AccessControl.isUpdateCustomField(this))
            map["meta_data"] = meta_data

        if (currentTask.tags != null) {
            map["tags"] = currentTask.tags
        } else {
            map["tags"] = ""
        }

        // With a null task type, none of the address, contact or datetime keys are added.
        val taskType = currentTask.taskType
        if (taskType != null) {
            when (taskType.value) {
                // Pickup coordinates are added only when known; the address text is always taken
                // from the form.
                Constants.TaskType.PICK_UP.value -> {
                    if (currentTask.latLng != null) {
                        map["job_pickup_latitude"] = currentTask.latLng!!.latitude
                        map["job_pickup_longitude"] = currentTask.latLng!!.longitude
                    }
                    map["job_pickup_address"] = Utils.get(metAddressEditTask)
                    map["job_pickup_phone"] = Utils.get(metPhoneEditTask)
                    map["job_pickup_email"] = Utils.get(metEmailEditTask)
                    map["job_pickup_name"] = Utils.get(metUserNameEditTask)
                    map["job_pickup_datetime"] = currentTask.jobPickupDatetime
                }

                // Delivery tasks send only the delivery datetime, which setDateTimeText's end
                // branch updates.
                Constants.TaskType.DELIVERY.value -> {
                    if (currentTask.latLng != null) {
                        map["latitude"] = currentTask.latLng!!.latitude
                        map["longitude"] = currentTask.latLng!!.longitude
                    }
                    map["customer_address"] = Utils.get(metAddressEditTask)
                    map["customer_phone"] = Utils.get(metPhoneEditTask)
                    map["customer_email"] = Utils.get(metEmailEditTask)
                    map["customer_username"] = Utils.get(metUserNameEditTask)
                    map["job_delivery_datetime"] = currentTask.jobDeliverDatetime
                }

                // Appointment and workforce tasks send both datetimes, from the start and end
                // pickers.
                Constants.TaskType.APPOINTMENT.value, Constants.TaskType.MOBILE_WORKFORCE.value -> {
                    if (currentTask.latLng != null) {
                        map["latitude"] = currentTask.latLng!!.latitude
                        map["longitude"] = currentTask.latLng!!.longitude
                    }
                    map["customer_address"] = Utils.get(metAddressEditTask)
                    map["customer_phone"] = Utils.get(metPhoneEditTask)
                    map["customer_email"] = Utils.get(metEmailEditTask)
                    map["customer_username"] = Utils.get(metUserNameEditTask)
                    map["job_pickup_datetime"] = currentTask.jobPickupDatetime
                    map["job_delivery_datetime"] = currentTask.jobDeliverDatetime
                }
            }

        }

        return map
    }

    /**
     * Returns at once with a snackbar when offline; otherwise posts the map from getCommonBuilder.
     */
    private fun apiEditJob() {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, R.string.not_connected_to_internet_text)
            return
        }
        // The map is built here, at send time, so it holds the form text and picked dates as they
        // are at that moment.
        RestClient.getApiInterface(this).editTask(getCommonBuilder())
            .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {

                // The local Realm copy is updated only after the server accepts the change;
                // RESULT_OK lets the caller refresh before this screen closes.
                override fun success(commonResponse: CommonResponse) {
                    Utils.snackBar(this@EditTaskActivity, commonResponse.message, Codes.SnackBarType.SUCCESS)
                    RealmOperations.updateTaskIfExist(this@EditTaskActivity, currentTask)
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                }

                // A failure is only logged here, and the screen stays open with the user's edits.
                override fun failure(error: APIError<*>) {
                    Log.d("error", error.message)
                }
            })
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }

    /**
     * Checks phone, then email, then address, stopping at the first failure and focusing that
     * field. Phone and email may be empty; address may not.
     */
    private fun isValidDetails(): Boolean {
        var str = Utils.get(metPhoneEditTask)
        // Everything except digits and dots is removed first, so "(12) 345-678" is checked as
        // "12345678"; an exception from the check counts as an invalid number.
        str = str.replace("[^\\d.]".toRegex(), "")
        if (str.isNotEmpty()) {
            var isValidNumber = false
            try {
                isValidNumber = Utils.isValidPhoneNumber(str)
            } catch (e: Exception) {
                Log.e("TAG", "Validating Phone Number: $e")
            }

            if (!isValidNumber) {
                Utils.setErrorOn(metPhoneEditTask, Restring.getString(this, R.string.invalid_phone_number))
                metPhoneEditTask.requestFocus()
                return false
            }
        }
        // An empty email is accepted; a non-empty one must pass Utils.isEmailValid.
        if (!metEmailEditTask.text.toString().isEmpty()) {
            if (!Utils.isEmailValid(metEmailEditTask.text.toString())) {
                metEmailEditTask.error = Restring.getString(this, R.string.invalid_email)
                metEmailEditTask.requestFocus()
                return false
            }
        }
        // The address is the only required field here.
        if (metAddressEditTask.text.toString().isEmpty()) {
            metAddressEditTask.error = Restring.getString(this, R.string.required)
            metAddressEditTask.requestFocus()
            return false
        }
        return true
    }


    override fun setCustomFieldPosition(customFieldViewPosition: CustomField) {
        this.customFieldViewPosition = customFieldViewPosition
    }

    /**
     * Stops every custom audio view that is playing, so only one recording plays at a time. Fields
     * without an audio view are skipped, and so is a task whose fields are null or empty.
     */
    override fun stopPlayer() {
        val customFieldArrayList: List<CustomField>?
        if (currentTask.fields != null) {
            customFieldArrayList = currentTask.fields!!.custom_field
            if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
                for (customField in customFieldArrayList) {
                    var view = customField.view
                    // The type check already ensures a CustomFieldAudioView, so the cast after it
                    // always succeeds.
                    if (view is CustomFieldAudioView) {
                        view = view as CustomFieldAudioView?
                        if (view!!.getAudioPlayer().isAudioPlaying) {
                            view.stopAudioPlayer(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the date for the row set by isStartDate, then opens the time picker only if the date
     * picker is still on screen.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateVariables(year, monthOfYear, dayOfMonth)
        // A null datePicker here throws.
        if (datePicker!!.isShown) {
            showTimePicker()
        }
    }

    /**
     * Opens the time picker in the device's 12- or 24-hour mode, preset to that row's earlier time
     * once both hour and minute are 0 or more.
     */
    private fun showTimePicker() {
        val fragment = TimePickerFragment()
        fragment.setIs24Format(Dependencies.is24HourFormat(this))
        fragment.setListener(this)
        if (isStartDate) {
            // Because minute starts at -1, the start picker gets no preset until a start time has
            // been chosen; the end row works the same way.
            if (hour >= 0 && minute >= 0) {
                fragment.setHour(hour)
                fragment.setMinute(minute)
            }
        } else if (endHour >= 0 && endMinute >= 0) {
            fragment.setHour(endHour)
            fragment.setMinute(endMinute)
        }
        fragment.show(supportFragmentManager, TAG)
    }

    /**
     * Writes the picked date to the start or end fields; month stays zero-based, which matches
     * Calendar.set in setDateTimeText.
     */
    private fun setDateVariables(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (isStartDate) {
            this.year = year
            this.month = monthOfYear
            this.day = dayOfMonth
        } else {
            this.endYear = year
            this.endMonth = monthOfYear
            this.endDay = dayOfMonth
        }
    }

    /**
     * The last step of a pick: turns on validation, stores the time, then updates the text, the
     * string and the task.
     */
    override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {
        // From here on, isValidDateAndTime checks the schedule on every save attempt.
        performValidation = true
        val calendar = Calendar.getInstance()
        Log.i("Year", "==$year===" + calendar.get(Calendar.YEAR))
        Log.i("month", "==$month===" + calendar.get(Calendar.MONTH))
        Log.i("day", "==$day===" + calendar.get(Calendar.DAY_OF_MONTH))
        Log.i("hour", "==$hour===" + calendar.get(Calendar.HOUR))
        Log.i("minute", "==$minute===" + calendar.get(Calendar.MINUTE))
        // Times must be stored before setDateTimeText, which reads them.
        setTimeVariables(hour, minute)
        setDateTimeText()
    }


    private fun setTimeVariables(hour: Int, minute: Int) {
        if (isStartDate) {
            this.hour = hour
            this.minute = minute
        } else {
            this.endHour = hour
            this.endMinute = minute
        }
    }

    /**
     * Builds the picked moment with Calendar, using zero-based months, stores it as "yyyy-MM-dd
     * HH:mm:ss", and shows it in the user's date format. Seconds are not reset, so they keep the
     * clock's current value.
     */
    private fun setDateTimeText() {
        val calendar = Calendar.getInstance()
        if (isStartDate) {
            // If no date was picked first, the zero year, month and day are used as they are.
            calendar.set(year, month, day, hour, minute)
            startDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            // The start pick becomes the pickup datetime, which getCommonBuilder sends for pickup,
            // appointment and workforce tasks.
            currentTask.jobPickupDatetime = startDate
            metStartTimeEditTask.setText(DateUtils.getInstance().parseDateAs(startDate, "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(this), mLocale ?: Locale.ENGLISH))
        } else {
            calendar.set(endYear, endMonth, endDay, endHour, endMinute)
            endDate = DateUtils.getInstance().getFormattedDate(calendar.time,
                    "yyyy-MM-dd HH:mm:ss")
            // The end pick becomes the delivery datetime, sent for delivery, appointment and
            // workforce tasks.
            currentTask.setJobDeliveryDatetime(endDate)
            metEndTimeEditTask.setText(
                    DateUtils.getInstance().parseDateAs(endDate, "yyyy-MM-dd HH:mm:ss",
                            Dependencies.getDateAndTimeFormat(this), mLocale ?: Locale.ENGLISH))
        }
    }

    /**
     * Returns true at once when no time has been picked. Appointment and workforce tasks need an
     * end in the future and a start before the end. Other types check only the row edited last,
     * which must not be in the past.
     */
    private fun isValidDateAndTime(): Boolean {
        val startDate = DateUtils.getInstance().getDate(startDate, this)
        val endDate = DateUtils.getInstance().getDate(endDate, this)
        // Both strings are parsed first, whatever the task type.
        val taskType = currentTask.taskType.value
        if (taskType == Constants.TaskType.APPOINTMENT.value || taskType == Constants.TaskType.MOBILE_WORKFORCE.value) {
            if (performValidation) {
                // For example, with start 10:00 and end 09:00, start is not before end, so the end
                // date message is shown. With start 08:00, end 09:00 and now 10:00, the end is
                // past but start is before end, so the start time message is shown instead.
                if (endDate.time < System.currentTimeMillis() || startDate.compareTo(endDate) >= 0) {
                    if (startDate.compareTo(endDate) < 0) {
                        Utils.snackBar(this, Restring.getString(this, R.string.start_time_shuld_be),
                                metStartTimeEditTask, Codes.SnackBarType.MESSAGE)
                        return false
                    }
                    Utils.snackBar(this, Restring.getString(this, R.string.invalid_end_date),
                            metStartTimeEditTask, Codes.SnackBarType.MESSAGE)
                    return false
                }
            }
        } else if (performValidation) {
            // Checks only the row picked last, so an earlier pick on the other row is not checked
            // again.
            if (isStartDate) {
                if (startDate.time < System.currentTimeMillis()) {
                    Utils.snackBar(this, Restring.getString(this, R.string.pickup_time_should_be),
                            metStartTimeEditTask, Codes.SnackBarType.MESSAGE)
                    return false
                }
            } else if (endDate.time < System.currentTimeMillis()) {
                Utils.snackBar(this, Restring.getString(this, R.string.delivery_time_should_be),
                        metEndTimeEditTask, Codes.SnackBarType.MESSAGE)
                return false
            }
        }
        return true
    }

    /**
     * When playback finishes, the audio view at the last reported position is stopped; nothing
     * happens if that field is not an audio view.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        if (getCustomFieldAudioView() != null)
            getCustomFieldAudioView()!!.stopAudioPlayer(true)
    }

    /**
     * Each helper returns the last reported field's view when it has that type, and null when
     * nothing was reported or the type differs.
     */
    private fun getCustomFieldBarcode(): CustomFieldTextView? {
        return customFieldViewPosition?.view as? CustomFieldTextView
    }

    private fun getCustomFieldChecklist(): CustomFieldCheckList? {
        return customFieldViewPosition?.view as? CustomFieldCheckList
    }

    private fun getCustomFieldAudioView(): CustomFieldAudioView? {
        return customFieldViewPosition?.view as? CustomFieldAudioView
    }

    /**
     * Closes with RESULT_OK so the caller can react to the deletion.
     */
    override fun onTaskDeleted(message: String) {
        taskDeleted = true
        setResult(Activity.RESULT_OK)
        onBackPressed()
    }

    /**
     * Lets the custom views read the task loaded in onCreate.
     */
    override fun getCurrentTask(): Task {
        return currentTask
    }

    /**
     * Offers scanning or manual entry for a barcode. Each choice logs its own analytics event as
     * well as the initial one.
     */
    override fun scanBarcodePopup(message: String) {
        appManager.logFirebaseEvent("barcode_add")
        OptionsDialog.Builder(this)
            .message(message)
            .positiveButton(R.string.scan)
            .negativeButton(R.string.manually)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    appManager.logFirebaseEvent("barcode_add_scan")

                    // Starts the ZXing scanner with free rotation; its result comes back through
                    // the fallback branch of onActivityResult.
                    val integrator = IntentIntegrator(this@EditTaskActivity)
                    integrator.setOrientationLocked(false)
                    integrator.initiateScan()
                }

                // Manual entry opens the keyboard and lets the barcode text view take input, only
                // while barcodeRequestCode is the custom field scanner code.
                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    appManager.logFirebaseEvent("barcode_add_manual")
                    if (barcodeRequestCode == Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE) {
                        Utils.showSoftKeyboard(this@EditTaskActivity)
                        getCustomFieldBarcode()?.addBarcodeManually()
                    }
                }

            })
            .build()
            .show()
    }
}
