package com.obvalin.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.LinearLayout
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.customview.StripeCustomFieldAddress
import com.obvalin.customview.StripeCustomFieldAddressField
import com.obvalin.customview.StripeCustomFieldDocument
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.TextUtils
import com.obvalin.utility.Utils
import java.util.ArrayList

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {
    internal var kycDetails: KycDetails? = null
    private var stripeCustomField: StripeCustomField? = null
    private var additionalStripeCustomField: StripeCustomField? = null
    private var imageUtils: ImageUtils? = null
    private lateinit var llRequiredFields: LinearLayout

    // Rebuilds the Stripe KYC form: shows fields that already hold a value or that Stripe lists as required.
    private fun addRequiredFields(fieldList: ArrayList<String>) {

        if (kycDetails == null)
            return
        llRequiredFields.removeAllViews()


        val addressCustomFieldList = ArrayList<StripeCustomField>()
        val personalAddressCustomFieldList = ArrayList<StripeCustomField>()


        val address = kycDetails!!.legalEntity.address
        val legalEntityPersonalAddress = kycDetails!!.legalEntity.personalAddress
        if (address != null)
            if (TextUtils.isNotEmpty(address.city) || TextUtils.isNotEmpty(address.line1)
                    || TextUtils.isNotEmpty(address.line2) || TextUtils.isNotEmpty(address.postalCode)
                    || TextUtils.isNotEmpty(address.state) || isListContains(fieldList, Constants.StripeField.ADDRESS_CITY.id, Constants.StripeField.ADDRESS_LINE_1.id, Constants.StripeField.ADDRESS_LINE_2.id, Constants.StripeField.ADDRESS_POSTAL_CODE.id, Constants.StripeField.ADDRESS_STATE.id)) {

                addressCustomFieldList.add(StripeCustomField(Constants.StripeField.ADDRESS_CITY.id, Utils.assign(address.city),
                        Constants.StripeField.ADDRESS_CITY.label, isListContains(fieldList, Constants.StripeField.ADDRESS_CITY.id)))
                addressCustomFieldList.add(StripeCustomField(Constants.StripeField.ADDRESS_LINE_1.id, Utils.assign(address.line1),
                        Constants.StripeField.ADDRESS_LINE_1.label, isListContains(fieldList, Constants.StripeField.ADDRESS_LINE_1.id)))
                addressCustomFieldList.add(StripeCustomField(Constants.StripeField.ADDRESS_LINE_2.id, Utils.assign(address.line2),
                        Constants.StripeField.ADDRESS_LINE_2.label, isListContains(fieldList, Constants.StripeField.ADDRESS_LINE_2.id)))
                addressCustomFieldList.add(StripeCustomField(Constants.StripeField.ADDRESS_POSTAL_CODE.id, Utils.assign(address.postalCode),
                        Constants.StripeField.ADDRESS_POSTAL_CODE.label, isListContains(fieldList, Constants.StripeField.ADDRESS_POSTAL_CODE.id)))
                addressCustomFieldList.add(StripeCustomField(Constants.StripeField.ADDRESS_STATE.id, Utils.assign(address.state),
                        Constants.StripeField.ADDRESS_STATE.label, isListContains(fieldList, Constants.StripeField.ADDRESS_STATE.id)))
            }

        if (legalEntityPersonalAddress != null)
            if (TextUtils.isNotEmpty(legalEntityPersonalAddress.city) || TextUtils.isNotEmpty(legalEntityPersonalAddress.line1)
                    || TextUtils.isNotEmpty(legalEntityPersonalAddress.line2) || TextUtils.isNotEmpty(legalEntityPersonalAddress.postalCode)
                    || TextUtils.isNotEmpty(legalEntityPersonalAddress.state) || isListContains(fieldList, Constants.StripeField.PERSONAL_ADDRESS_CITY.id, Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id, Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id, Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id, Constants.StripeField.PERSONAL_ADDRESS_STATE.id)) {

                personalAddressCustomFieldList.add(StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_CITY.id, Utils.assign(legalEntityPersonalAddress.city),
                        Constants.StripeField.PERSONAL_ADDRESS_CITY.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ADDRESS_CITY.id)))
                personalAddressCustomFieldList.add(StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id, Utils.assign(legalEntityPersonalAddress.line1),
                        Constants.StripeField.PERSONAL_ADDRESS_LINE_1.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id)))
                personalAddressCustomFieldList.add(StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id, Utils.assign(legalEntityPersonalAddress.line2),
                        Constants.StripeField.PERSONAL_ADDRESS_LINE_2.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id)))
                personalAddressCustomFieldList.add(StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id, Utils.assign(legalEntityPersonalAddress.postalCode),
                        Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id)))
                personalAddressCustomFieldList.add(StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_STATE.id, Utils.assign(legalEntityPersonalAddress.state),
                        Constants.StripeField.PERSONAL_ADDRESS_STATE.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ADDRESS_STATE.id)))
            }
        if (!addressCustomFieldList.isEmpty())
            llRequiredFields.addView(StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.address), addressCustomFieldList))

        if (!personalAddressCustomFieldList.isEmpty())
            llRequiredFields.addView(StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.personal_address), personalAddressCustomFieldList))

        if (TextUtils.isNotEmpty(kycDetails!!.legalEntity.ssnLast4) || isListContains(fieldList, Constants.StripeField.SSN_LAST_4.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.SSN_LAST_4.id, Utils.assign(kycDetails!!.legalEntity.ssnLast4),
                    Constants.StripeField.SSN_LAST_4.label, isListContains(fieldList, Constants.StripeField.SSN_LAST_4.id))))

        if (TextUtils.isNotEmpty(kycDetails!!.legalEntity.personalIdNumber) || isListContains(fieldList, Constants.StripeField.PERSONAL_ID_NUMBER.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.PERSONAL_ID_NUMBER.id, Utils.assign(kycDetails!!.legalEntity.personalIdNumber),
                    Constants.StripeField.PERSONAL_ID_NUMBER.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ID_NUMBER.id))))


        if (isListContains(fieldList, Constants.StripeField.DOCUMENT.id)) {
            stripeCustomField = StripeCustomField(Constants.StripeField.DOCUMENT.id, Utils.assign(kycDetails!!.legalEntity.verification.document),
                    Constants.StripeField.DOCUMENT.label, isListContains(fieldList, Constants.StripeField.DOCUMENT.id))
           
            llRequiredFields.addView(StripeCustomFieldDocument(this).render(imageUtils, stripeCustomField!!, isListContains(fieldList, Constants.StripeField.DOCUMENT.id), false))
        }

        if (isListContains(fieldList, Constants.StripeField.ADDITIONAL_DOCUMENT.id)) {
            additionalStripeCustomField = StripeCustomField(Constants.StripeField.ADDITIONAL_DOCUMENT.id, Utils.assign(kycDetails!!.legalEntity.verification.additionalDocument),
                    Constants.StripeField.ADDITIONAL_DOCUMENT.label, isListContains(fieldList, Constants.StripeField.ADDITIONAL_DOCUMENT.id))
           
            llRequiredFields.addView(StripeCustomFieldDocument(this).render(imageUtils, additionalStripeCustomField!!, isListContains(fieldList, Constants.StripeField.ADDITIONAL_DOCUMENT.id), true))
        }

        if (isListContains(fieldList, Constants.StripeField.EMAIL.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.EMAIL.id, Utils.assign(kycDetails!!.legalEntity.email, ""), Constants.StripeField.EMAIL.label, isListContains(fieldList, Constants.StripeField.EMAIL.id))))

        if (isListContains(fieldList, Constants.StripeField.PHONE_NUMBER.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.PHONE_NUMBER.id, Utils.assign(kycDetails!!.legalEntity.phone, ""), Constants.StripeField.PHONE_NUMBER.label, isListContains(fieldList, Constants.StripeField.PHONE_NUMBER.id))))

        if (isListContains(fieldList, Constants.StripeField.COMPANY_PHONE_NUMBER.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.COMPANY_PHONE_NUMBER.id, Utils.assign(kycDetails!!.legalEntity.company_phone, ""), Constants.StripeField.COMPANY_PHONE_NUMBER.label, isListContains(fieldList, Constants.StripeField.COMPANY_PHONE_NUMBER.id))))
    }

    private fun updateStripeDetailsFleet() {
        if (!validateCustomField())
            return
        val updateRequest = getUpdateRequestMap()
        RestClient.getApiInterface(this).updateStripeDetailsFleet(updateRequest!!.build().map)
                .enqueue(UpdateStripeDetailsFleetCallback(this, this, true, true))
    }

}
