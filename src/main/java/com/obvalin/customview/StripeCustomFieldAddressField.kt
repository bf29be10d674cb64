/*
 * Builds a one-line text input for a single Stripe custom field and reports each edit to the
 * hosting activity, which must implement OnStripListener because the constructor casts it. render
 * sets the label, chooses keyboard and length rules from the field key, and then writes the
 * default value. The text watcher is attached in init, so writing that value already fires
 * afterTextChanged and reports the default. getView returns this object, while the inflated view
 * is what render returns.
 */
package com.obvalin.customview

import android.app.Activity
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.Utils

/**
 * This class inflates custom field for Stripe
 */

class StripeCustomFieldAddressField(private val activity: Activity) : TextWatcher, StripeCustomField.StripeCustomFieldListener {

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address_field, null)
    private val listener: OnStripListener = activity as OnStripListener

    private val metAddressField: MaterialEditText = view.findViewById(R.id.metAddressField)

    /**
     * Set only by render. afterTextChanged reads it with !!, so render must run before any text
     * change and the field key must be non-null.
     */
    private var stripeField: StripeCustomField? = null

    init {
        metAddressField.addTextChangedListener(this)
    }

    fun render(stripeFields: StripeCustomField): View {
        this.stripeField = stripeFields
        // For required fields the asterisk is added to the hint, which is parsed as HTML. The
        // floating label stays the plain label in both branches.
        if (stripeFields.isRequired) {
            metAddressField.hint = Html.fromHtml(activity.getString(stripeFields.labelRes) + Utils.getAsterisk())
            metAddressField.setFloatingLabelText(activity.getString(stripeFields.labelRes))
        } else {
            metAddressField.hint = activity.getString(stripeFields.labelRes)
            metAddressField.setFloatingLabelText(activity.getString(stripeFields.labelRes))
        }
        if (stripeFields.key == Constants.StripeField.SSN_LAST_4.id) {
            metAddressField.setMaxCharacters(4)
            metAddressField.inputType = InputType.TYPE_CLASS_NUMBER
            // The LengthFilter cuts input to 4 characters, so pasting 12345 keeps 1234.
            metAddressField.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        }
        if (stripeFields.key == Constants.StripeField.PERSONAL_ID_NUMBER.id)
            metAddressField.inputType = InputType.TYPE_CLASS_NUMBER
        if (stripeFields.key == Constants.StripeField.EMAIL.id)
            metAddressField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        if (stripeFields.key == Constants.StripeField.PHONE_NUMBER.id)
            metAddressField.inputType = InputType.TYPE_CLASS_NUMBER
        // This runs after the input type and filter are set, so the default value is also cut by
        // the filter, and it triggers afterTextChanged.
        metAddressField.setText(Utils.assign(stripeFields.defaultValue))
        return view
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // Sends the whole current text on every change, keyed by the field key, so the listener
        // sees each step: typing 12 sends 1, then 12.
        listener.onCustomFieldUpdated(stripeField!!.key!!, s.toString())
    }

    override fun getView(): Any {
        return this
    }
}
