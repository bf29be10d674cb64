/*
 * Builds one inflated row for a sign-up custom field and keeps the field's values in step with
 * taps on it. render stores the CustomField and writes its label, with a red asterisk when the
 * field is mandatory. For a "Checkbox" type, render also sets the icon, text colour and tag from
 * the stored data. Taps on the row go to onClick, which flips the checkbox and writes "true" or
 * "false" into data, fleet_data and input, or for "Dropdown" opens the spinner. render must run
 * before onClick or onItemSelected, since both dereference customField with !!.
 */
package com.obvalin.customview

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldDropDownItem
import com.obvalin.utility.Utils

/**
 * One instance wraps exactly one inflated view and listens both for row clicks and for spinner
 * item selection.
 */
class SignupTemplateCheckbox(private val verificationActivity: VerificationActivity) : View.OnClickListener, AdapterView.OnItemSelectedListener {

    private val TAG = SignupTemplateCheckbox::class.java.simpleName
    private var customField: CustomField? = null
    private val view: View
    private val tvPlaceHolder: TextView
    private val vCustomFieldIcon: ImageView
    private var lastPosition: Int = 0
    private val spnCustomFieldValues: Spinner
    /**
     * Kept from render so onClick takes the same branch that render drew.
     */
    private var dataType: String? = null

    init {
        val inflater = verificationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so whoever receives render's result decides where it is
        // attached.
        view = inflater.inflate(R.layout.layout_signup_template_checkbox, null)
        tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder)
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon)
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues)
    }

    fun render(customField: CustomField): View {
        this.customField = customField
        val mandatoryCreator = SpannableStringBuilder()
        dataType = Utils.assign(customField.data_type, "", "text")

        mandatoryCreator.append(customField.getLabelName(verificationActivity))
        if (customField.isMandatory) {
            // For a label "Name", start is 4 and end is 5, so the red span covers only the
            // appended asterisk.
            val start = mandatoryCreator.length
            mandatoryCreator.append("*")
            val end = mandatoryCreator.length
            mandatoryCreator.setSpan(ForegroundColorSpan(Color.RED), start, end, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        when (dataType) {



            "Checkbox" -> {
                // Any casing of "true" counts as checked, and any other text renders unchecked.
                val toChecked = "true".equals(customField.data, true)
                // The tag mirrors the drawable shown, and onClick reads it back as the current
                // checked state instead of parsing data again.
                vCustomFieldIcon.tag = if (toChecked) R.drawable.custom_field_check_icon else R.drawable.custom_field_uncheck_icon
                vCustomFieldIcon.setBackgroundResource(if (toChecked) R.drawable.custom_field_check_icon else R.drawable.custom_field_uncheck_icon)
                tvPlaceHolder.setTextColor(ContextCompat.getColor(verificationActivity, if (toChecked) R.color.black else R.color.black_30))
                tvPlaceHolder.text = mandatoryCreator
            }
        }
        // Read-only fields get no click listener, so their checkbox cannot be toggled.
        if (!customField.isReadOnly)
            Utils.setOnClickListener(this, view.findViewById(R.id.rlParent))
        return view
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Only taps on rlParent are handled, and the drawable id in the icon's tag decides
            // which way the checkbox flips.
            R.id.rlParent -> when (dataType) {
                "Checkbox" -> if (vCustomFieldIcon.tag == R.drawable.custom_field_check_icon) {
                    vCustomFieldIcon.tag = R.drawable.custom_field_uncheck_icon
                    vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_uncheck_icon)
                    tvPlaceHolder.setTextColor(ContextCompat.getColor(verificationActivity, R.color.black_30))
                    // All three fields get the same string, so whichever one is read later sees
                    // the new state.
                    customField!!.data = "false"
                    customField!!.fleet_data = "false"
                    customField!!.input = "false"
                    Log.e("onClick: ", "" + customField!!.data)
                } else {
                    vCustomFieldIcon.tag = R.drawable.custom_field_check_icon
                    vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_check_icon)
                    tvPlaceHolder.setTextColor(ContextCompat.getColor(verificationActivity, R.color.black))
                    customField!!.data = "true"
                    customField!!.fleet_data = "true"
                    customField!!.input = "true"
                    Log.e("onClick: ", "" + customField!!.data)
                }
                "Dropdown" -> {
                    spnCustomFieldValues.performClick()
                }
            }
        }
    }


    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, l: Long) {

        // Position 0 is the empty choice and maps to "", so position 3 reads dropdown[2]; the
        // entries are cast to CustomFieldDropDownItem.
        customField!!.data = if (position == 0) "" else (customField!!.dropdown[position - 1] as CustomFieldDropDownItem).value
        // An empty value shows the localized select prompt instead of blank text.
        tvPlaceHolder.text = if (customField!!.data.toString().isEmpty()) Restring.getString(verificationActivity, R.string.select_text) else customField!!.data.toString()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}



}
