/*
 * Renders a conditional custom field, either a dropdown or a checkbox, whose chosen value decides
 * which nested child fields appear beneath it. render stores the field, registers this object as
 * its listener, and builds a label with a red asterisk for mandatory fields. It then wires either
 * the spinner or the tap-to-toggle row. Picking a spinner entry or toggling the checkbox writes
 * the value back to the CustomField and calls a child helper. That helper finds the matching child
 * item list and passes it to setView, which clears the container and renders each visible child
 * with the view class for its data type, including this class again for nested conditional fields.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.utility.Utils

/**
 * Serves as both the CustomField listener and the spinner's selection listener. customField stays
 * null until render or reflect runs, and most methods assert it non-null with !!, so render must
 * come first.
 */
class SignupTemplateConditionalView(activity: Activity) : CustomField.Listener, AdapterView.OnItemSelectedListener {

    override fun getStatus(): Constants.ActionEvent? {
        return null
    }

    /**
     * Returns the wrapper object itself, while getItemView returns the inflated layout.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Holds the label text built in render: dropdowns show it in tvLabel, and checkboxes show it
     * in tvDropDownValue.
     */
    private var builder: SpannableStringBuilder? = null
    private var customField: CustomField? = null
    /**
     * The cast throws ClassCastException unless the passed Activity is a VerificationActivity.
     */
    private val activity: VerificationActivity = activity as VerificationActivity

    /**
     * Spinner index of the stored value, where 0 is the placeholder. For example, with dropdown
     * values "A" and "B" and fleet data "b", the case-insensitive match at i = 1 gives
     * lastPosition 2.
     */
    private var lastPosition = 0


    /**
     * Inflated without a parent, so it takes its layout params only when the caller adds it. The
     * child views below are looked up once from it.
     */
    private val view: View = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_signup_conditional_template, null)


    private val rlDropDownParent: RelativeLayout = view.findViewById(R.id.rlDropDownParent)
    private val spnCustomFieldValues: Spinner = view.findViewById(R.id.spnCustomFieldValues)
    private val tvDropDownValue: TextView = view.findViewById(R.id.tvDropDownValue)
    private val vDownArrow: ImageView = view.findViewById(R.id.vDownArrow)
    private val tvLabel: TextView = view.findViewById(R.id.tvLabel)
    /**
     * Container for the child fields of the current selection; it is emptied before every
     * re-render.
     */
    private val llConditionalFields: LinearLayout = view.findViewById(R.id.llConditionalFields)


    override fun render(instance: CustomField): View {
        this.customField = instance
        instance.setListener(this)

        // Only the checkbox branch assigns and uses this.
        var vDownArrowResId = -1
        val customField = this.customField!!
        // A missing data type becomes "text", which matches neither branch below, so only the
        // read-only handling applies.
        val dataType = Utils.assign(customField.getData_type(), "text")
        val fleetData = Utils.assign(customField.getFleet_data())
        val labelName = instance.getLabelName(activity)
        builder = SpannableStringBuilder()
        (builder as SpannableStringBuilder).append(labelName)

        // The asterisk is appended after the label, and the red span covers just that one
        // character.
        if (customField.isMandatory) {
            val start = (builder as SpannableStringBuilder).length
            (builder as SpannableStringBuilder).append("*")
            val end = (builder as SpannableStringBuilder).length
            (builder as SpannableStringBuilder).setSpan(ForegroundColorSpan(0xFFFF0000.toInt()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        when (dataType) {


            "Conditional-Dropdown" -> {

                tvLabel.text = builder

                tvDropDownValue.text = Restring.getString(activity, R.string.select_text)
                vDownArrow.setImageResource(R.drawable.custom_field_dropdown)


                val dropdown = customField.getDropdown()
                if (dropdown != null) {
                    val length = dropdown.size
                    // One slot longer than the dropdown so that index 0 can hold the placeholder.
                    val array = arrayOfNulls<String>(length + 1)
                    array[0] = Restring.getString(activity, R.string.select_text)
                    for (i in 0 until length) {
                        val message = dropdown[i].getValue()
                        // Trims every character at or below a space, not only blanks. If several
                        // entries match the stored value, the last one sets lastPosition.
                        val trimmed = message.trim { it <= ' ' }
                        array[i + 1] = trimmed

                        // spinner index is shifted by one because of the placeholder entry at index 0
                        if (fleetData.toString().trim({ it <= ' ' }).equals(trimmed.trim({ it <= ' ' }), ignoreCase = true)) {
                            lastPosition = i + 1
                        }
                    }

                    // A mandatory field with no stored value is flagged as needing an update, with
                    // an empty value, until a real choice is made.
                    if (fleetData.toString().equals("", ignoreCase = true)) {
                        if (customField.isMandatory) {
                            customField.setNeedsUpdate(true)
                            customField.updatedValue = ""
                        }
                    }

                    // Shows the child fields for the stored value right away instead of waiting
                    // for a selection callback.
                    if (fleetData.isNotEmpty()) {
                        setDropDownChildAdapter(fleetData.toString())
                    }

                    val adapter = ArrayAdapter(activity, R.layout.layout_custom_field_drop_down_list_item, array)
                    spnCustomFieldValues.adapter = adapter

                    spnCustomFieldValues.onItemSelectedListener = this
                    // The spinner may report this position through onItemSelected. Position 0 then
                    // clears the fleet data and the child fields.
                    spnCustomFieldValues.setSelection(lastPosition)

                    tvDropDownValue.hint = Restring.getString(activity, R.string.select_text)

                    // Tapping the row opens the spinner's list unless the field is read-only.
                    rlDropDownParent.setOnClickListener {
                        if (!this.customField!!.isReadOnly) {
                            spnCustomFieldValues.performClick()

                        }
                    }
                }
                // Replaces the placeholder text set above with a value chosen through Utils.assign
                // from fleet data, data and updatedValue.
                tvDropDownValue.text = Utils.assign(Utils.assign(customField.getFleet_data(), customField.getData()), customField.updatedValue)
            }

            "Conditional-Checkbox" -> {

                // A checkbox has no separate label, because its label text is shown beside the
                // check icon.
                tvLabel.visibility = View.GONE

                // parseBoolean is true only for "true" in any case. Any other value, including
                // null, renders unchecked.
                if (java.lang.Boolean.parseBoolean(instance.data)) {
                    vDownArrowResId = R.drawable.custom_field_check_icon
                    // The tag stores the current drawable id so the click handler can read the
                    // checked state back.
                    vDownArrow.tag = R.drawable.custom_field_check_icon
                    tvDropDownValue.setTextColor(ContextCompat.getColor(activity, R.color.black))
                } else {
                    vDownArrow.tag = R.drawable.custom_field_uncheck_icon
                    vDownArrowResId = R.drawable.custom_field_uncheck_icon
                    tvDropDownValue.setTextColor(ContextCompat.getColor(activity, R.color.black_30))
                }

                tvDropDownValue.text = builder
                vDownArrow.setImageResource(vDownArrowResId)

                // Renders the child fields for the initial checked state.
                if (java.lang.Boolean.parseBoolean(instance.data)) setCheckBoxChildAdapter(true.toString())
                else setCheckBoxChildAdapter(false.toString())

                rlDropDownParent.setOnClickListener {
                    if (!this.customField!!.isReadOnly) {
                        // The tag is the source of truth for the toggle state, not the field data.
                        if (vDownArrow.getTag() == R.drawable.custom_field_check_icon) {
                            vDownArrow.tag = R.drawable.custom_field_uncheck_icon
                            vDownArrow.setImageResource(R.drawable.custom_field_uncheck_icon)
                            tvDropDownValue.setTextColor(ContextCompat.getColor(activity, R.color.black_30))
                            // Unchecking stores an empty string rather than "false" in both data
                            // and fleet data, but the child lookup still receives "false".
                            this.customField!!.data = ""
                            this.customField!!.setFleet_data("")
                            setCheckBoxChildAdapter(false.toString())
                            Log.e("onClick: ", "" + this.customField!!.data)
                        } else {
                            vDownArrow.tag = R.drawable.custom_field_check_icon
                            vDownArrow.setImageResource(R.drawable.custom_field_check_icon)
                            tvDropDownValue.setTextColor(ContextCompat.getColor(activity, R.color.black))
                            this.customField!!.data = true.toString()
                            this.customField!!.setFleet_data(true.toString())
                            setCheckBoxChildAdapter(true.toString())
                            Log.e("onClick: ", "" + this.customField!!.data)
                        }
                    }
                }
            }
        }
        // A read-only field disables the spinner and swaps the arrow for a lock icon, which also
        // replaces the checkbox icon. The row click handlers check isReadOnly themselves.
        if (customField.isReadOnly) {
            tvDropDownValue.isFocusableInTouchMode = false
            tvDropDownValue.setOnClickListener(null)
            spnCustomFieldValues.isEnabled = false
            vDownArrow.setImageResource(R.drawable.ic_icon_lock_field)
        }
        return view
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Returns true whenever a child item list exists, even if nothing matches. It uses the last
     * child whose value equals the input ignoring case. With no match, it only empties the
     * container.
     */
    private fun setDropDownChildAdapter(input: String): Boolean {

        val customField = this.customField!!
        if (Utils.hasData(customField.getChildItemList())) {

            val result = customField.getChildItemList().filter { it.getValue().equals(input, ignoreCase = true) }
            val childItem = result.lastOrNull()
            when {
                childItem != null -> {
                    val items = childItem.getItems()
                    val label = customField.getLabel()
                    setView(items, label, input)
                }
                else -> {
                    llConditionalFields.removeAllViews()
                }
            }

            return true
        }
        return false
    }

    /**
     * Uses the first child entry if its value equals the state, ignoring case. Otherwise it uses
     * the second entry, so the list is expected to hold at least two entries when the first does
     * not match.
     */
    private fun setCheckBoxChildAdapter(isChecked: String) {
        val customField = this.customField!!
        if (Utils.hasData(customField.getChildItemList())) {

            val firstItem = customField.getChildItemList()[0]

            if (firstItem.getValue().equals(isChecked, ignoreCase = true)) {
                val items = firstItem.getItems()
                val label = customField.getLabel()
                setView(items, label, isChecked)
            } else {
                val items = customField.getChildItemList()[1].getItems()
                val label = customField.getLabel()
                setView(items, label, isChecked)
            }
        }
    }

    /**
     * Rebuilds the container from scratch and skips children whose isShow is false. Each child
     * inherits isReadableFromProfile from the parent field.
     */
    private fun setView(customFields: ArrayList<CustomField>, customFieldLabel: String, childLabel: String) {
        llConditionalFields.removeAllViews()
        for (cf in customFields) {
            if (cf.isShow) {
                var customFieldView: View? = null
                cf.isReadableFromProfile = customField!!.isReadableFromProfile

                // Picks the view class by exact, case-sensitive type name. "Table" adds nothing,
                // and unknown types only get setRequired("0") and no view.
                when (cf.getData_type()) {
                    "Text", "Number", "URL", "Telephone", "Email", "Date", "Date-Time", "Date-Today", "Date-Past", "Date-Future", "Datetime-Past", "Datetime-Future", "Barcode" ->
                        customFieldView = SignupTemplateTextView(activity).render(cf)
                    "Dropdown" ->
                        customFieldView = SignupTemplateDropDown(activity).render(cf)
                    "Conditional-Dropdown", "Conditional-Checkbox" ->
                        customFieldView = SignupTemplateConditionalView(activity).render(cf)
                    "Checklist" ->
                        customFieldView = SignupTemplateChecklist(activity).render(cf)
                    "Image" ->
                        customFieldView = SignupTemplateImageView(activity).render(cf)
                    "Document", "DocumentWithExpiry" ->
                        customFieldView = SignupTemplateDocumentView(activity).render(cf)
                    "Signature" ->
                        customFieldView = SignupFieldSignature(activity).render(cf)
                    "Table" -> {
                    }
                    "Checkbox" ->
                        customFieldView = SignupTemplateCheckbox(activity).render(cf)
                    else -> cf.setRequired("0")
                }
                // Children that produced no view are not added.
                customFieldView?.let { llConditionalFields.addView(it) }
            }
        }

    }

    /**
     * Swaps the stored field without re-rendering any views.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Spinner positions are one ahead of dropdown indexes because of the placeholder, so position
     * 2 reads dropdown[1]. The display shows the trimmed value, while fleet data and updatedValue
     * keep it untrimmed.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val customField = this.customField!!
        if (position != 0) {
            customField.setNeedsUpdate(false)
            tvDropDownValue.text = customField.getDropdown()[position - 1].getValue().trim { it <= ' ' }
            customField.setFleet_data(customField.getDropdown()[position - 1].getValue())
            customField.updatedValue = customField.getDropdown()[position - 1].getValue()
            setDropDownChildAdapter(customField.getDropdown()[position - 1].getValue())
        } else {
            // Choosing the placeholder clears the stored value and the child fields, and flags the
            // field for an update.
            lastPosition = position
            customField.setFleet_data("")
            customField.updatedValue = ""
            tvDropDownValue.text = Restring.getString(activity, R.string.select_text)
            llConditionalFields.removeAllViews()
            customField.setNeedsUpdate(true)
        }
    }

    /**
     * Nothing changes when the spinner reports no selection.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }
}
