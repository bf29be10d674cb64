/*
 * Builds one row of a table-style custom field: it inflates a label-and-value layout, picks the
 * value editor and action icon from the head's type, and writes the user's edits back into the
 * given Body. The init block inflates the views and records the last known location, then the
 * four-argument render fills them and installs listeners. Text edits reach the body through the
 * TextWatcher callbacks, and dropdown picks through a spinner listener. Taps on the row go to
 * onClick, which opens the address picker or navigation for locations and the dialer for phones,
 * depending on whether the task is being edited.
 */
package com.obvalin.customview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.R
import com.obvalin.activities.TableItemsActivity
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Map
import com.obvalin.model.Task
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.Head
import com.obvalin.model.subtask.Location
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Holds shared mutable state (body, head, edit flag) that render sets and the click and text
 * callbacks later read, so those callbacks rely on render having run first.
 */
class TableField(private val context: Context) : TextWatcher, View.OnClickListener,
    CustomField.Listener {
    private val TAG = javaClass.simpleName
    /**
     * Returned by status; nothing in this class assigns it, so status yields null.
     */
    private var event: Constants.ActionEvent? = null
    private var activity: TableItemsActivity? = null
    private var task: Task? = null
    private var body: Body? = null
    private var bodyHead: Head? = null
    private var lastData: String? = null
    private var isEditTask = false
    /**
     * Fallback source for the location text, read by its "add" key when the stored location JSON
     * cannot be parsed.
     */
    private var linkedTreeMap: LinkedTreeMap<String, String>? = null
    private var materialEditText: MaterialEditText? = null
    private val view: View
    private val tvTableLabel: TextView
    private val llCustomTableField: LinearLayout
    private val llTableValue: LinearLayout
    private val etTableValue: EditText
    private val imgTableFieldType: ImageView
    private val rlTableFieldParent: RelativeLayout
    private val vEditableLine: View
    /**
     * Device position taken once at construction and passed to GetAddress as starting coordinates
     * when it is not null.
     */
    private var latlng: LatLng? = null

    /**
     * Each call adds a spinner or text watchers to the same views, so it is meant to run once per
     * instance.
     */
    @SuppressLint("InflateParams")
    fun render(
        fieldBody: Body,
        bodyHead: Head,
        isEditTask: Boolean,
        linkedTreeMap: LinkedTreeMap<String, String>?
    ): View {
        this.body = fieldBody
        this.bodyHead = bodyHead
        this.isEditTask = isEditTask
        this.linkedTreeMap = linkedTreeMap
        var label = bodyHead.displayName
        // Mandatory fields get a red asterisk as HTML markup, which only shows because the label
        // goes through Utils.fromHtml.
        if (bodyHead.isMandatory) {
            label = "$label <font color=\"red\">*</font>"
        }
        tvTableLabel.text = Utils.fromHtml(label)
        // The row starts disabled; only the phone and location branches below enable it, and that
        // decides whether tapping the row reaches onClick.
        rlTableFieldParent.isEnabled = false
        val isEditable = (fieldBody.isEditable == true && bodyHead.isEditable == true)
        // A spinner is used only for an editable dropdown; a read-only dropdown falls to the text
        // branch and shows its stored value as plain text.
        if (Utils.assign(bodyHead.type).equals("dropdown", ignoreCase = true) && isEditable) {
            val spinner = Spinner(activity!!)
            spinner.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val dropdown = bodyHead.dropdown

            // first entry is the "select" placeholder, followed by the dropdown options
            val spinnerArray = arrayOfNulls<String>(dropdown.size + 1)
            spinnerArray[0] = Restring.getString(activity, R.string.select_text)
            var i = 0
            val s = dropdown.size
            while (i < s) {
                spinnerArray[i + 1] = dropdown[i]
                i++
            }
            val spinnerAdapter: ArrayAdapter<String> =
                ArrayAdapter(
                    activity!!,
                    android.R.layout.simple_spinner_dropdown_item,
                    spinnerArray
                )
            spinner.adapter = spinnerAdapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the placeholder and clears the value; position 2 maps back to
                    // dropdown[1].
                    if (position == 0) {
                        body!!.updatedValue = ""
                        body!!.setVal("")
                    } else {
                        body!!.updatedValue = dropdown[position - 1]
                        body!!.setVal(dropdown[position - 1])
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
            // indexOf searches the array that includes the placeholder, so a match is already a
            // spinner position; a stored value that matches no option leaves the default
            // selection.
            val index = spinnerArray.indexOf(body!!.getVal(bodyHead.type))
            if (index != -1)
                spinner.setSelection(index)
            llTableValue.addView(spinner)
            // The spinner replaces the text input, so the edit text and its underline are hidden.
            etTableValue.visibility = View.GONE
            vEditableLine.visibility = View.GONE
        } else {
            etTableValue.isEnabled = isEditable
            // The outer row only gets a click listener when editing a task whose body is editable;
            // setting the listener also makes the row clickable again.
            if (isEditTask && fieldBody.isEditable)
                llCustomTableField.setOnClickListener(this)
            etTableValue.setText(body!!.getVal(bodyHead.type))
            // The stored value is set before the watcher is added, so loading it does not write it
            // back into the body.
            if (isEditable) etTableValue.addTextChangedListener(this)
            // The hint depends only on the head allowing edits, even if the body itself is
            // read-only.
            if (bodyHead.isEditable) {
                etTableValue.hint = getHint(bodyHead.type)
            }
        }
        // A second dispatch on the type adjusts the input type and icon on top of whichever branch
        // ran above.
        when (Utils.assign(bodyHead.type)) {
            "number" -> {
                // Decimal numbers are allowed, and turning off single-line lets long values wrap.
                etTableValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                etTableValue.isSingleLine = false
            }
            "phone" -> {
                etTableValue.inputType = InputType.TYPE_CLASS_PHONE
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setBackgroundResource(R.drawable.call)
                // In edit mode the number is typed and the row stays disabled, so tapping does not
                // dial; in view mode the enabled row sends taps to onClick, which opens the
                // dialer.
                if (isEditTask) {
                    if (fieldBody.isEditable == true) {
                        etTableValue.isEnabled = true
                    }
                    etTableValue.addTextChangedListener(this)
                    rlTableFieldParent.isEnabled = false
                } else {
                    rlTableFieldParent.isEnabled = true
                }
            }
            "location" -> {
                etTableValue.removeTextChangedListener(this)
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setBackgroundResource(R.drawable.directions)
                // The location is stored as a JSON Location and only its add text is shown.
                val location = body!!.getVal("location")
                if (location.isNotEmpty()) {
                    try {
                        val gson = Gson()
                        // In edit mode an editable location is picked rather than typed: the input
                        // takes no focus or clicks, and the enabled row sends taps to onClick,
                        // which opens GetAddress.
                        if (isEditTask) {
                            if (fieldBody.isEditable == true) {
                                etTableValue.isFocusable = false
                                etTableValue.isClickable = false
                                rlTableFieldParent.isEnabled = true
                                rlTableFieldParent.isClickable = true
                            }

                            try {
                                etTableValue.setText(
                                    gson.fromJson(
                                        body!!.getVal("location"),
                                        Location::class.java
                                    ).add
                                )
                            } catch (e: Exception) {
                                // If the JSON does not parse: an empty "add" shows body.loc, a
                                // missing one shows nothing, and any other value is shown as is; a
                                // null map makes !! throw, and the outer catch then clears the
                                // field.
                                if (linkedTreeMap!!["add"].equals("", ignoreCase = true)) {
                                    etTableValue.setText(body!!.loc)
                                } else if (linkedTreeMap!!["add"] == null) {
                                    etTableValue.setText("")
                                } else {
                                    etTableValue.setText(linkedTreeMap!!["add"])
                                }
                            }
                        } else {
                            etTableValue.setText(
                                gson.fromJson(
                                    body!!.getVal("location"),
                                    Location::class.java
                                ).add
                            )
                            // In view mode the enabled row lets a tap start navigation to this
                            // location.
                            rlTableFieldParent.isEnabled = true
                        }
                    } catch (e: Exception) {
                        etTableValue.setText("")
                        e.printStackTrace()
                    }

                }
            }
            else -> {
                // INVISIBLE keeps the icon's space, so rows of every type line up.
                imgTableFieldType.visibility = View.INVISIBLE
            }
        }
        return view
    }


    /**
     * Both the outer row and the parent row land here; the type is matched exactly, without the
     * Utils.assign call that render uses.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (R.id.llCustomTableField == id || R.id.rlTableFieldParent == id) {
            when (bodyHead!!.type) {
                "location" -> {
                    if (isEditTask) {
                        val fleetInfo: FleetInfo =
                            AppManager.getInstance().fleetInfo
                        val map: Map? = fleetInfo.map
                        // A missing map key only shows a snackbar; the picker is still opened
                        // below.
                        if (map == null || Utils.isEmpty(map.googleKey)) {
                            Utils.snackBar(
                                context as Activity,
                                Restring.getString(context, R.string.google_map_key_is_empty)
                            )
                        }


                        // The bundle carries the current coordinates when known, the address text
                        // and body.position; the picked address comes back to the hosting activity
                        // under request code 520, not to this class.
                        val bundle = Bundle()
                        if (latlng != null) {
                            bundle.putDouble(
                                "obvalin_latitude",
                                latlng!!.latitude
                            )
                            bundle.putDouble(
                                "obvalin_longitude",
                                latlng!!.longitude
                            )
                        }
                        bundle.putString(
                            "address",
                            etTableValue.text.toString()
                        )
                        bundle.putBoolean(
                            "isFromHistory", true
                        )
                        bundle.putInt("position", body!!.position)
                        bundle.putBoolean("is_edit_task", isEditTask)

                        Transition.transitForResult(
                            context as Activity,
                            GetAddress::class.java,
                            Codes.Request.OPEN_GET_ADDRESS_ACTIVITY,
                            bundle,
                            false
                        )
                    } else {
                        // View mode: the stored JSON is parsed and its latLng handed to the
                        // navigation app; a bad or empty value is printed and ignored.
                        try {
                            AppManager.getInstance().logFirebaseEvent(
                                "custom_field_table_navigation"
                            )
                            val location = Gson().fromJson(
                                body!!.getVal("location"),
                                Location::class.java
                            )
                            Utils.openNavigationApp(activity!!, location.latLng)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }
                "phone" -> {
                    // Dialing only happens outside edit mode; in edit mode tapping a phone row
                    // does nothing here.
                    if (!isEditTask) {
                        AppManager.getInstance().logFirebaseEvent(
                            "custom_field_table_call"
                        )
                        Utils.openCallDialer(
                            activity!!,
                            body!!.getVal("")
                        )
                    }
                }
            }
        }
    }

    private fun enableControls(b: Boolean) {
        etTableValue.isEnabled = b
    }


    override fun getStatus(): Constants.ActionEvent?
        = event

    override fun getItemView(): View {
        return view
    }

    /**
     * Fires on every keystroke along with afterTextChanged, so updatedValue and the value set
     * through setVal both follow the current text.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        this.body!!.updatedValue = s.toString()
    }

    override fun afterTextChanged(s: Editable) {
        // Reads the edit text directly rather than s; both are the same text once the edit has
        // been applied.
        this.body!!.setVal(etTableValue.text.toString())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    init {
        // Inflation below goes through activity!!, so the context must be a TableItemsActivity or
        // construction throws.
        if (context is TableItemsActivity)
            activity = context
        @SuppressLint("InflateParams") view = (activity!!.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(
            R.layout.layout_table_field,
            null
        )
        tvTableLabel = view.findViewById(R.id.tvTableLabel)
        llCustomTableField = view.findViewById(R.id.llCustomTableField)
        llTableValue = view.findViewById(R.id.llTableValue)
        etTableValue = view.findViewById(R.id.tvTableValue)
        imgTableFieldType = view.findViewById(R.id.imgTableFieldType)
        rlTableFieldParent = view.findViewById(R.id.rlTableFieldParent)
        vEditableLine = view.findViewById(R.id.vEditableLine)
        // The outer row starts non-clickable; render's setOnClickListener makes it clickable only
        // for editable edit-mode rows.
        llCustomTableField.isClickable = false
        rlTableFieldParent.setOnClickListener(this)
        latlng =
            LocationUtils.getLastLatLng(
                context
            )
    }


    /**
     * For type "email" this returns add_text + " email " + here_text; only a dropdown type gets
     * the select_a_value hint instead.
     */
    private fun getHint(type: String): String {
        return if (type.equals("dropdown", ignoreCase = true)) Restring.getString(activity, R.string.select_a_value) else Restring.getString(
            activity, R.string.add_text
        ) + " " + type + " " + Restring.getString(activity, R.string.here_text)
    }

    /**
     * Always returns null; this class is filled through the four-argument render instead.
     */
    override fun render(custom: CustomField): View? {
        return null
    }

    override fun reflect(customField: CustomField) {
    }

    /**
     * Returns this object itself, while getItemView returns the inflated row.
     */
    override fun getView(): Any {
        return this
    }
}
