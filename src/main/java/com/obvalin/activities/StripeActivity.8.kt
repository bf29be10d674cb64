package com.obvalin.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.Gson
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils
import org.json.JSONException
import org.json.JSONObject

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {

    private var INDIVIDUAL = 0
    private val COMPANY = 1
    var kycDetails: KycDetails? = null

    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var tvCurrencyValue: TextView
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var metRoutingNumber: MaterialEditText
    private lateinit var metBusinessName: MaterialEditText
    private lateinit var metTaxId: MaterialEditText
    private lateinit var spnAccountType: Spinner
    private lateinit var metIndividualPhoneNo: MaterialEditText
    private lateinit var metIndividualEmail: MaterialEditText

    private var selectedCountryCode: String? = null
    private var month: Int = 0
    private var dayOfMonth: Int = 0
    private var year: Int = 0
    private fun registerStripeAccount() {
        // Strip the mask characters from the displayed account number
        val bankNumber = Utils.get(metAccountNumber).replace("X", "").replace("-", "")
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("bank_account_currency", Utils.get(tvCurrencyValue))
                .add("bank_account_country", selectedCountryCode)
                .add("bank_account_number", bankNumber)
                .add("dob_month", month + 1)
                .add("dob_day", dayOfMonth)
                .add("dob_year", year)
                .add("first_name", Utils.get(metFirstName))
                .add("last_name", Utils.get(metLastName))
                .add("stripe_connect_version", 1)
                .add("bank_account_type", if (spnAccountType.selectedItemPosition == INDIVIDUAL) "individual" else "company")
        if (spnAccountType.selectedItemPosition == COMPANY) {
            commonParams.add("business_name", Utils.get(metBusinessName))
                    .add("business_tax_id", Utils.get(metTaxId))
        }
        if (Utils.hasData(Utils.get(metRoutingNumber))) {
            commonParams.add("routing_number", Utils.get(metRoutingNumber))
        }
        RestClient.getApiInterface(this).registerStripeAccount(commonParams.build().map).enqueue(RegisterStripeAccountCallback(this, this, true, true))
    }
    private val updateRequestMap: CommonParams.Builder?
        get() {
            val commonParams = CommonParams.Builder()
            if (kycDetails == null) return commonParams
            val bankNumber = Utils.get(metAccountNumber).replace("X", "").replace("-", "")
            var isBankDetailsChanged = false
            if (!(bankNumber.equals(kycDetails!!.bankDetails.accountNumber, ignoreCase = true)
                            && kycDetails!!.bankDetails.currency.equals(Utils.get(tvCurrencyValue), ignoreCase = true)
                            && kycDetails!!.bankDetails.routingNumber.equals(Utils.get(metRoutingNumber), ignoreCase = true))) {
                isBankDetailsChanged = true
            }
            kycDetails!!.bankDetails.accountNumber = bankNumber
            kycDetails!!.bankDetails.country = selectedCountryCode
            kycDetails!!.bankDetails.currency = Utils.get(tvCurrencyValue)
            kycDetails!!.bankDetails.routingNumber = Utils.get(metRoutingNumber)
            kycDetails!!.legalEntity.dob.day = dayOfMonth
            kycDetails!!.legalEntity.dob.month = month + 1
            kycDetails!!.legalEntity.dob.year = year
            kycDetails!!.legalEntity.type = if (spnAccountType.selectedItemPosition == INDIVIDUAL) "individual" else "company"
            kycDetails!!.legalEntity.firstName = Utils.get(metFirstName)
            kycDetails!!.legalEntity.lastName = Utils.get(metLastName)
            kycDetails!!.legalEntity.businessName = Utils.get(metBusinessName)
            kycDetails!!.legalEntity.taxId = Utils.get(metTaxId)
            if (spnAccountType.selectedItemPosition == INDIVIDUAL) {
                if (metIndividualPhoneNo.visibility == View.VISIBLE) {
                    kycDetails!!.legalEntity.phone = Utils.get(metIndividualPhoneNo)
                }
                if (metIndividualEmail.visibility == View.VISIBLE) {
                    kycDetails!!.legalEntity.email = Utils.get(metIndividualEmail)
                }
            }
            try {
                val jsonObject = JSONObject(Gson().toJson(kycDetails))
                if (!isListContains(kycDetails!!.fieldsNeeded, Constants.StripeField.BUSSINESS_TAX_ID.id)) {
                    jsonObject.getJSONObject("legal_entity").remove("business_tax_id")
                }
                if (!isListContains(kycDetails!!.fieldsNeeded, Constants.StripeField.PERSONAL_ID_NUMBER.id)) {
                    jsonObject.getJSONObject("legal_entity").remove("personal_id_number")
                }
                if (!isListContains(kycDetails!!.fieldsNeeded, Constants.StripeField.SSN_LAST_4.id)) {
                    jsonObject.getJSONObject("legal_entity").remove("ssn_last_4")
                }
                jsonObject.remove("fields_needed")
                jsonObject.getJSONObject("legal_entity").remove("verification")
                if (!isBankDetailsChanged) {
                    jsonObject.remove("bank_details")
                } else {
                    commonParams.add("bank_details", jsonObject["bank_details"])
                }
                commonParams.add("access_token", Dependencies.getAccessToken(this))
                commonParams.add("legal_entity", jsonObject["legal_entity"])
                return commonParams
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
}
