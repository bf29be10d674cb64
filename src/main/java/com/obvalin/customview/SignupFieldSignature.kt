/*
 * Builds the view for a signature custom field shown by a VerificationActivity. render binds a
 * CustomField, registers this object as its listener, sets the label, shows the required marker
 * only for mandatory fields and makes the row clickable. A click opens SignupFieldSignatureView
 * for a result and passes the current field in a Bundle. updateCustomField and reflect only
 * replace the held field.
 */
package com.obvalin.customview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField
import com.obvalin.utility.Transition

class SignupFieldSignature(private val activity: VerificationActivity) : View.OnClickListener, CustomField.Listener {

    private val TAG: String = this.javaClass.simpleName

    /**
     * The layout is inflated once, at construction, with no parent. render and getItemView
     * therefore return the same instance, and the container that adds it supplies its layout
     * params.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_signup_field_signature, null)

    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)

    private val tvRequired: TextView = view.findViewById(R.id.tvRequired)

    private val clSignatureField: ConstraintLayout = view.findViewById(R.id.clSignatureField)

    /**
     * This must be set by render before it is used. The click listener that reads it is attached
     * only inside render.
     */
    private lateinit var customField: CustomField

    private var event: Constants.ActionEvent? = null

    override fun render(instance: CustomField): View {
        this.customField = instance
        customField.setListener(this)
        tvCustomFieldLabel.text = customField.getLabelName(activity)
        setRequiredField()
        clSignatureField.setOnClickListener(this)
        return view
    }


    fun updateCustomField(instance: CustomField) {
        this.customField = instance
    }

    override fun getItemView(): View {
        return view
    }

    private fun setRequiredField() {
        tvRequired.visibility = if (customField.isMandatory()) View.VISIBLE else View.GONE
    }

    override fun getStatus(): Constants.ActionEvent? = event

    /**
     * Only the held instance changes. The label and the required marker keep what render last set
     * until render runs again.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun getView(): Any {
        return this
    }

    override fun onClick(view: View) {
        val bundle = Bundle()
        // The key is the fully qualified name of CustomField, so the opened screen must read the
        // field back with that same key.
        bundle.putParcelable(CustomField::class.java.name, this.customField)
        Transition.transitForResult(activity, SignupFieldSignatureView::class.java, Codes.Request.OPEN_CUSTOM_SIGNATURE_ACTIVITY, bundle)
    }
}
