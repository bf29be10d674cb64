package com.obvalin.activities

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.DatePicker

import com.google.gson.Gson
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.Constants.StripeField
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.listener.OnStripListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCountry
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.TextUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.IOException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Calendar

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
        OnStripListener {

    private lateinit var metFirstName: com.obvalin.plugin.MaterialEditText
    private lateinit var metLastName: com.obvalin.plugin.MaterialEditText
    private lateinit var metBusinessName: com.obvalin.plugin.MaterialEditText
    private lateinit var tvDateOfBirth: android.widget.TextView
    private lateinit var tvDateOfBirthLabel: android.widget.TextView
    private lateinit var metAccountNumber: com.obvalin.plugin.MaterialEditText
    private lateinit var metTaxId: com.obvalin.plugin.MaterialEditText
    private lateinit var spnAccountType: android.widget.Spinner
    private lateinit var spnCountry: android.widget.Spinner
    private lateinit var spnCurrency: android.widget.Spinner
    internal var fleetInfo: FleetInfo? = null
    internal var kycDetails: KycDetails? = null
    internal var isRegistered = false
    internal var isFromSideMenu = false
    private var buttonType: Int = 0
    private lateinit var cbStripeTnC: androidx.appcompat.widget.AppCompatCheckBox
    private val TAG = CreateTaskActivity::class.java.name
    private var stripeCountries: ArrayList<StripeCountry>? = null
    private var year = 0
    private var month = 0
    private var dayOfMonth = 0

    override fun onClick(v: View) {
        val i = v.id
        when (i) {
            com.RescueMate.Driver.R.id.btnSubmit -> {
                if (validate()) {
                    if (!isRegistered) {
                        registerStripeAccount()
                    } else if (kycDetails != null) {
                        updateStripeDetailsFleet()
                    }
                    com.obvalin.utility.Log.e(TAG, "All Data Validated")
                }
            }
            com.RescueMate.Driver.R.id.llBack -> Transition.exit(this)
            R.id.rlAccountParent -> spnAccountType.performClick()
            R.id.rlCountryParent -> spnCountry.performClick()
            R.id.rlCurrencyParent -> spnCurrency.performClick()
            R.id.rlDateOf -> stvDateOfBirth()
            R.id.tvSkip -> {
                val bundle = Bundle()
                bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                if (buttonType == 1)
                    Transition.transitForResult(this, StripeHistoryActivity::class.java, 548, bundle)
                else if (buttonType == 0) {
                    Dependencies.setStripeConnectSkipped(this, true)
                    openHomeScreen()
                }
            }
            R.id.ivDelete -> deleteAccount()
        }
    }

    internal fun openHomeScreen(){
        Transition.transit(this, HomeActivity::class.java)
    }

    private fun stvDateOfBirth() {
        val calendarFragment = DatePickerFragment()
        calendarFragment.setListener(this)
        calendarFragment.setMaxDate(System.currentTimeMillis())
        if (dayOfMonth != 0 && month != 0 && year != 0) {
            calendarFragment.setDay(dayOfMonth)
            calendarFragment.setMonth(month)
            calendarFragment.setYear(year)
        }
        calendarFragment.show(supportFragmentManager, TAG)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        this.year = year
        this.month = month
        this.dayOfMonth = dayOfMonth
        tvDateOfBirth.text = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(this), Dependencies.getLocale(this))
        tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth))
    }

    private fun getCountryCodes() {
        var json: String? = null
        try {
            val `is` = assets.open("stripe_country.json")
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            val charset = Charset.forName("UTF-8")
            json = String(buffer, charset)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        val universalPojo = Gson().fromJson(json, UniversalPojo::class.java)
        stripeCountries = universalPojo.stripeCountry
        Utils.logRequestBody(stripeCountries)
    }

    private fun validate(): Boolean {
        if (TextUtils.isEmpty(metFirstName)) {
            Utils.snackBar(this, Restring.getString(this, R.string.first_name) + " " + Restring.getString(this, R.string.can_not_be_empty))
            return false
        }
        if (TextUtils.isEmpty(metLastName)) {
            Utils.snackBar(this, Restring.getString(this, R.string.last_name) + " " + Restring.getString(this, R.string.empty_name_string_message))
            return false
        }
        if (TextUtils.isEmpty(tvDateOfBirth)) {
            Utils.snackBar(this, Restring.getString(this, R.string.date_of_birth_cannot_be_empty))
            return false
        }
        if (TextUtils.isEmpty(metAccountNumber)) {
            Utils.snackBar(this, Restring.getString(this, R.string.bank_details_cannot_be_empty))
            return false
        }
        if (TextUtils.isEmpty(metBusinessName) && metBusinessName.visibility == View.VISIBLE) {
            if (!isRegistered) {
                Utils.snackBar(this, Restring.getString(this, R.string.business_name_cannot_be_empty))
                return false
            } else if (kycDetails != null) {
                if (isListContains(kycDetails!!.fieldsNeeded, StripeField.BUSINESS_NAME.id)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.business_name_cannot_be_empty))
                    return false
                }
            }
        }
        if (TextUtils.isEmpty(metTaxId) && metTaxId.visibility == View.VISIBLE) {
            if (!isRegistered) {
                Utils.snackBar(this, Restring.getString(this, R.string.tax_id_cannot_be_empty))
                return false
            } else if (kycDetails != null) {
                if (isListContains(kycDetails!!.fieldsNeeded, StripeField.BUSSINESS_TAX_ID.id)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.tax_id_cannot_be_empty))
                    return false
                }
            }
        }
        if (!isRegistered) {
            if (!cbStripeTnC.isChecked) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_agree_with_terms_and_conditions), 0)
                return false
            }
        }
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        setResult(RESULT_OK)
        Utils.hideSoftKeyboard(this)
        if (isFromSideMenu)
            Transition.exit(this)
    }

    override fun onCustomFieldUpdated(fieldKey: String, value: String) {
        com.obvalin.utility.Log.e(TAG, "\n     \n     Stripe Key :: ${fieldKey}Stripe Value :: $value\n     ".trimIndent())
        if (kycDetails != null) {
            if (fieldKey.equals(StripeField.ADDRESS_CITY.id, true)) {
                kycDetails!!.legalEntity.address!!.city = value
            } else if (fieldKey.equals(StripeField.ADDRESS_LINE_1.id, true)) {
                kycDetails!!.legalEntity.address!!.line1 = value
            } else if (fieldKey.equals(StripeField.ADDRESS_LINE_2.id, true)) {
                kycDetails!!.legalEntity.address!!.line2 = value
            } else if (fieldKey.equals(StripeField.ADDRESS_POSTAL_CODE.id, true)) {
                kycDetails!!.legalEntity.address!!.postalCode = value
            } else if (fieldKey.equals(StripeField.ADDRESS_STATE.id, true)) {
                kycDetails!!.legalEntity.address!!.state = value
            } else if (fieldKey.equals(StripeField.PERSONAL_ADDRESS_CITY.id, true)) {
                kycDetails!!.legalEntity.personalAddress!!.city = value
            } else if (fieldKey.equals(StripeField.PERSONAL_ADDRESS_LINE_1.id, true)) {
                kycDetails!!.legalEntity.personalAddress!!.line1 = value
            } else if (fieldKey.equals(StripeField.PERSONAL_ADDRESS_LINE_2.id, true)) {
                kycDetails!!.legalEntity.personalAddress!!.line2 = value
            } else if (fieldKey.equals(StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id, true)) {
                kycDetails!!.legalEntity.personalAddress!!.postalCode = value
            } else if (fieldKey.equals(StripeField.PERSONAL_ADDRESS_STATE.id, true)) {
                kycDetails!!.legalEntity.personalAddress!!.state = value
            } else if (fieldKey.equals(StripeField.SSN_LAST_4.id, true)) {
                kycDetails!!.legalEntity.ssnLast4 = value
            } else if (fieldKey.equals(StripeField.PERSONAL_ID_NUMBER.id, true)) {
                kycDetails!!.legalEntity.personalIdNumber = value
            } else if (fieldKey.equals(StripeField.DOCUMENT.id, true)) {
                kycDetails!!.legalEntity.verification!!.documentBack = value
            } else if (fieldKey.equals(StripeField.EMAIL.id, true)) {
                kycDetails!!.legalEntity.email = value
            } else if (fieldKey.equals(StripeField.PHONE_NUMBER.id, true)) {
                kycDetails!!.legalEntity.phone = value
            } else if (fieldKey.equals(StripeField.COMPANY_PHONE_NUMBER.id, true)) {
                kycDetails!!.legalEntity.company_phone = value
            }
        }
    }
}
