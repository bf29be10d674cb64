package com.obvalin.activities

import android.app.DatePickerDialog
import android.text.Html
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCountry
import com.obvalin.model.kycdetails.Verification
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.TextUtils
import com.obvalin.utility.Utils
import java.util.Calendar

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {

    private val COMPANY = 0
    private var INDIVIDUAL = 0
    private lateinit var tvJobStatus: TextView
    private var stripeCountries: ArrayList<StripeCountry>? = null

    // Date of birth parts, month is zero-based as used by Calendar
    private var year = 0
    private var month = 0
    private var dayOfMonth = 0

    private var isRegistered: Boolean = false
    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var metRoutingNumber: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var spnCountry: Spinner
    private lateinit var tvDateOfBirth: TextView
    private lateinit var tvDateOfBirthLabel: TextView
    private lateinit var spnAccountType: Spinner

    private lateinit var metBusinessName: MaterialEditText

    private lateinit var metBusinessPhoneNumber: MaterialEditText
    private lateinit var metTaxId: MaterialEditText
    private var fleetInfo: FleetInfo? = null
    private lateinit var metIndividualEmail: MaterialEditText
    private lateinit var metIndividualPhoneNo: MaterialEditText
    var kycDetails: KycDetails? = null

    private fun updateData(kycDetails: KycDetails?) {
        if (kycDetails == null) {
            onBackPressed()
            return
        } else {
            val calendar = Calendar.getInstance()
            year = kycDetails.legalEntity.dob!!.year
            month = kycDetails.legalEntity.dob!!.month - 1
            dayOfMonth = kycDetails.legalEntity.dob!!.day
            calendar.set(year, month, dayOfMonth)
            val dateOfBirth = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(this), Dependencies.getLocale(this))
            tvDateOfBirth.text = dateOfBirth
            if (TextUtils.isNotEmpty(dateOfBirth)) {
                tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth))
            } else {
                tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth) + Utils.asterisk)
            }
            metFirstName.setText(kycDetails.legalEntity.firstName)
            metLastName.setText(kycDetails.legalEntity.lastName)
            run  {
                this.stripeCountries!!.forEachIndexed { index, stripeCountry ->
                    if (stripeCountry.code.equals(kycDetails.bankDetails.country, true)) {
                        spnCountry.setSelection(index)
                        return@run
                    }
                }
            }
            metRoutingNumber.setText(kycDetails.bankDetails.routingNumber)
            metAccountNumber.setText("XXXX-XXXX-XXXX-" + kycDetails.bankDetails.accountNumber)
            if (kycDetails.legalEntity.type == "individual") {
                val phoneNumber = Utils.assign(kycDetails.legalEntity.phone, "")
                val email = Utils.assign(kycDetails.legalEntity.email, "")
                spnAccountType.setSelection(INDIVIDUAL)
                if (!Utils.isEmpty(phoneNumber)) {
                    metIndividualPhoneNo.visibility = View.VISIBLE
                    metIndividualPhoneNo.setText(phoneNumber)
                } else {
                    metIndividualPhoneNo.visibility = View.GONE
                }
                if (!Utils.isEmpty(email)) {
                    metIndividualEmail.visibility = View.VISIBLE
                    metIndividualEmail.setText(email)
                } else {
                    metIndividualEmail.visibility = View.GONE
                }
            } else {
                spnAccountType.setSelection(COMPANY)
                val phoneNumber = Utils.assign(kycDetails.legalEntity.company_phone, "")
                if (!Utils.isEmpty(phoneNumber)) {
                    metBusinessPhoneNumber.visibility = View.VISIBLE
                    metBusinessPhoneNumber.setText(phoneNumber)
                } else {
                    metBusinessPhoneNumber.visibility = View.GONE
                }
                metBusinessName.setText(kycDetails.legalEntity.businessName)
                if (isRegistered && kycDetails.legalEntity.taxId != 0) {
                    metTaxId.visibility = View.GONE
                } else {
                    metTaxId.visibility = View.VISIBLE
                    metTaxId.setText(Utils.assign(kycDetails.legalEntity.taxId.toString()))
                }
            }
            updateStatus()
            kycDetails.legalEntity.verification = Verification()
        }
    }

    /**
     * Update stripe status on the UI
     */
    private fun updateStatus() {
        if (kycDetails == null) {
            return
        }
        if (appManager.fleetInfo != null) {
            appManager.fleetInfo.stripeDetails.status = kycDetails!!.legalEntity.verification.status
            Dependencies.saveFleetInfo(applicationContext, appManager.fleetInfo)
            fleetInfo = appManager.fleetInfo
        }
        tvJobStatus.visibility = if (isRegistered) View.VISIBLE else View.GONE
        tvJobStatus.text = Constants.StripeAccountStatus.getStripeFieldByValue(kycDetails!!.legalEntity.verification.status)!!.label
        tvJobStatus.setTextColor(ContextCompat.getColor(this, Constants.StripeAccountStatus.getStripeFieldByValue(kycDetails!!.legalEntity.verification.status)!!.colorCode))
    }

}
