/*
 * Shows one CustomField as a labelled dropdown row inside a VerificationActivity. The constructor
 * inflates the layout and finds its views. render then binds the field, builds a spinner list that
 * starts with a placeholder and continues with the field's dropdown values, and preselects the
 * value matching the stored data. Spinner callbacks write each choice back into the field's
 * fleet_data and updatedValue and set needsUpdate. render must run before any selection callback,
 * because the callbacks dereference customField with !!.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.utility.Utils

class SignupTemplateDropDown(activity: Activity) : CustomField.Listener, AdapterView.OnItemSelectedListener {

    private val activity: VerificationActivity
    private val view: View
    private val rlDropDownParent: RelativeLayout
    private val spnCustomFieldValues: Spinner
    private val tvDropDownValue: TextView
    private val vDownArrow: ImageView
    private val tvLabel: TextView

    private var customField: CustomField? = null
    private var lastPosition = 0
    private var builder: SpannableStringBuilder? = null

    init {
        // The cast throws ClassCastException if the host is any other Activity type.
        this.activity = activity as VerificationActivity
        view = (activity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_signup_template_dropdown, null)
        rlDropDownParent = view.findViewById<View>(R.id.rlDropDownParent) as RelativeLayout
        spnCustomFieldValues = view.findViewById<View>(R.id.spnCustomFieldValues) as Spinner
        tvDropDownValue = view.findViewById<View>(R.id.tvDropDownValue) as TextView
        vDownArrow = view.findViewById<View>(R.id.vDownArrow) as ImageView
        tvLabel = view.findViewById<View>(R.id.tvLabel) as TextView
    }

    override fun getView(): Any {
        return this
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        instance.setListener(this)
        val data_type = Utils.assign(this.customField!!.data_type, "text")
        val data = Utils.assign(this.customField!!.fleet_data)
        builder = SpannableStringBuilder()
        builder!!.append(instance.getLabelName(activity))
        // The span covers only the appended asterisk: for the label "Color" (length 5), it runs
        // from 5 to 6, so only the star turns red.
        if (this.customField!!.isMandatory) {
            val start = builder!!.length
            builder!!.append("*")
            builder!!.setSpan(ForegroundColorSpan(Color.RED), start, builder!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvLabel.text = builder
        tvDropDownValue.text = Restring.getString(activity, R.string.select_text)
        when (data_type) {
            "Dropdown" ->
                vDownArrow.setImageResource(R.drawable.custom_field_dropdown)
        }

        if (this.customField!!.dropdown != null) {
            val length: Int = this.customField!!.dropdown.size
            // The array has one extra slot, because index 0 holds the placeholder; for 3 options
            // it has 4 entries and option i sits at i + 1.
            val spinnerArray = arrayOfNulls<String>(length + 1)
            spinnerArray[0] = Restring.getString(activity, R.string.select_text)
            for (i in 0 until length) {
                spinnerArray[i + 1] = this.customField!!.dropdown[i].value.trim()

                // The comparison ignores case. If several values match, the last one wins. With no
                // match, lastPosition keeps its earlier value, which starts at 0 (the placeholder)
                // and is not reset between renders.
                if (data.trim().equals(spinnerArray[i + 1]!!, ignoreCase = true)) {
                    lastPosition = i + 1
                }
            }


            // A mandatory field with no stored data is flagged as needing an update, with an empty
            // value, until the user picks something.
            if (data.equals("", ignoreCase = true)) {
                if (this.customField!!.isMandatory) {
                    this.customField!!.needsUpdate = true
                    this.customField!!.setUpdatedValue("")
                }
            }


            val adapter = ArrayAdapter(
                    activity,
                    R.layout.layout_custom_field_drop_down_list_item,
                    spinnerArray)
            spnCustomFieldValues.adapter = adapter
            spnCustomFieldValues.onItemSelectedListener = this
            // Setting the selection can fire onItemSelected, which then rewrites the field values
            // from the chosen entry.
            spnCustomFieldValues.setSelection(lastPosition)
            tvDropDownValue.hint = Restring.getString(activity, R.string.select_text)
            // The read-only flag is checked at tap time, so a field swapped in by reflect decides
            // whether the popup opens.
            rlDropDownParent.setOnClickListener {
                if (!customField!!.isReadOnly) {
                spnCustomFieldValues.performClick()
            } }
        }

        // This replaces the placeholder text set earlier with the resolved stored value.
        tvDropDownValue.text = Utils.assign(Utils.assign(this.customField!!.fleet_data, this.customField!!.data), this.customField!!.updatedValue)

        // A read-only row disables the spinner, swaps the arrow for a lock icon and shows the
        // resolved value as both text and hint.
        if (this.customField!!.isReadOnly) {
            tvDropDownValue.isFocusableInTouchMode = false
            tvDropDownValue.setOnClickListener(null)
            spnCustomFieldValues.isEnabled = false
            vDownArrow.setImageResource(R.drawable.ic_icon_lock_field)
            tvDropDownValue.text = Utils.assign(Utils.assign(this.customField!!.fleet_data, this.customField!!.data), "", this.customField!!.updatedValue)
            tvDropDownValue.hint = Utils.assign(Utils.assign(this.customField!!.fleet_data, this.customField!!.data), "", this.customField!!.updatedValue)
        }
        return view
    }

    override fun getItemView(): View {
        return view
    }

    override fun getStatus(): Constants.ActionEvent? {
        return null
    }

    /**
     * Only the reference is replaced; the views keep what the last render drew.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Position 0 is the placeholder, so real choices map to dropdown[position - 1]; position 2
     * reads dropdown[1]. The label shows the trimmed value, while the untrimmed value is stored in
     * fleet_data and updatedValue.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position != 0) {
            this.customField!!.needsUpdate = false
            tvDropDownValue.text = this.customField!!.dropdown[position - 1].value.trim()
            this.customField!!.setFleet_data(this.customField!!.dropdown[position - 1].value)
            this.customField!!.updatedValue = this.customField!!.dropdown[position - 1].value
        } else {
            // Choosing the placeholder clears both stored values and marks the field as needing an
            // update again.
            lastPosition = position
            this.customField!!.fleet_data = ""
            this.customField!!.updatedValue = ""
            tvDropDownValue.text = Restring.getString(activity, R.string.select_text)
            this.customField!!.needsUpdate = true
        }

    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {

    }
}
