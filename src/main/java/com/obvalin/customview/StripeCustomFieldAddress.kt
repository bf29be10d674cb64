/*
 * Shows a labelled group of Stripe custom fields, each drawn by its own
 * StripeCustomFieldAddressField and added to one LinearLayout in list order. Every call to render
 * fills and returns the same inflated view.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.model.kycdetails.StripeCustomField
import java.util.ArrayList

class StripeCustomFieldAddress(activity: Activity) {

    private var stripeFields: ArrayList<StripeCustomField>? = null
    private val activity: Activity = activity
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address, null)
    private val tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel) as TextView
    private val llStripeAddressFields = view.findViewById(R.id.llStripeAddressFields) as LinearLayout

    fun render(label: String?, stripeFields: ArrayList<StripeCustomField>): View {
        // Clearing the rows first lets render run again on the same instance without duplicating
        // them; an empty list leaves only the label.
        llStripeAddressFields.removeAllViews()
        tvCustomFieldLabel.setText(label)
        // The list is stored as passed in, not copied.
        this.stripeFields = stripeFields
        for (fields in stripeFields) {
            val addressField: StripeCustomFieldAddressField = StripeCustomFieldAddressField(activity)
            val stripeAddress = addressField.render(fields)
            llStripeAddressFields.addView(stripeAddress)
        }
        return view
    }
}
