package com.obvalin.activities

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCountry
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

class StripeActivity : BaseActivity(), View.OnClickListener, android.app.DatePickerDialog.OnDateSetListener, OnStripListener {

    private lateinit var spnCountry: Spinner
    private lateinit var spnAccountType: Spinner
    private lateinit var spnCurrency: Spinner

    private var isRegistered = false
    private var stripeCountries: ArrayList<StripeCountry>? = null
    private var currencyList: Array<String>? = null
    private var selectedCountryCode: String? = null

    private lateinit var fleetInfo: FleetInfo

    var kycDetails: KycDetails? = null
    private fun setAdapters() {
        val mCountryList = ArrayList<String>()
        for (countries in stripeCountries!!) {
            mCountryList.add(countries.name + " (" + countries.code + ")")
        }
        val context = this
        spnCountry.adapter = ArrayAdapter(context, R.layout.layout_kyc_spinner_item, mCountryList)
        spnCountry.setSelection(mCountryList.size - 1)

        val mAccountType = ArrayList<String>()
        mAccountType.add(Restring.getString(context, R.string.individual))
        mAccountType.add(Restring.getString(context, R.string.company))
        spnAccountType.adapter = ArrayAdapter(this, R.layout.layout_kyc_spinner_item, mAccountType)

        spnCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                tvCountryValue.text = stripeCountries!![pos].name
                currencyList = stripeCountries!![pos].currencies.split(",".toRegex()).toTypedArray()
                selectedCountryCode = stripeCountries!![pos].code

                spnCurrency.adapter = ArrayAdapter(this@StripeActivity, R.layout.layout_kyc_spinner_item, currencyList!!)
                // Select currency from bank details if available, else from fleet info
                val currency = kycDetails?.let { kyc ->
                    // get from bank details, if available
                    if (!Utils.isEmpty(kyc.bankDetails.currency)) {
                        return@let kyc.bankDetails.currency
                    }
                    return@let appManager.fleetInfo.stripeDetails.currency

                } ?: appManager.fleetInfo.stripeDetails.currency
                // Select currency in spinner
                currencyList?.let { currencyArr ->
                    for (i in currencyArr.indices) {
                        if (currencyArr[i].equals(currency, ignoreCase = true)) {
                            spnCurrency.setSelection(i)
                            break
                        }
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
        spnAccountType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                tvAccountTypeValue.text = mAccountType[pos]
                Utils.setVisibility(if (pos == 0) View.GONE else View.VISIBLE, metBusinessName, metTaxId)
                if (pos == 0) {
                    Utils.setVisibility(View.GONE, metBusinessName, metTaxId)
                } else {
                    // Show Tax id in case of company only if not registered to stripe OR tax id is not available in stripe
                    if (isRegistered) {
                        var hideTaxId = kycDetails == null
                        kycDetails?.let {
                            hideTaxId = it.legalEntity.taxId != 0
                        }
                        if (hideTaxId) {
                            // Tax id is present on stripe, or the details are not loaded
                            metTaxId.visibility = View.GONE
                        } else {
                            metTaxId.visibility = View.VISIBLE
                            metTaxId.setText("")
                        }
                    } else {
                        metTaxId.visibility = View.VISIBLE
                        metTaxId.setText("")
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
        spnCurrency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                if (currencyList != null && currencyList!!.size > pos) {
                    tvCurrencyValue.text = currencyList!![pos]
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        if (!isRegistered) {
            // Auto select user country
            val stripeDetails = appManager.fleetInfo.stripeDetails
            val fleetCountry = stripeDetails.country
            for (i in stripeCountries!!.indices) {
                if (stripeCountries!![i].code.equals(fleetCountry, ignoreCase = true)) {
                    spnCountry.setSelection(i)
                    break
                }
            }
        }
    }


    private val stripeDetailsFleet: Unit
        get() {
            val params = CommonParams.Builder()
            params.add("access_token", Dependencies.getAccessToken(this))
            params.add("stripe_connect_version", 1)
            val apiInterface = RestClient.getApiInterface(this)
            apiInterface.getStripeDetailsFleet(params.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        val pojo = commonResponse.toResponseModel(KycDetails::class.java) as KycDetails
                        kycDetails = pojo
                        llStripeTnc.visibility = View.GONE
                        // update user data
                        updateData(pojo)
                        // add required fields
                        addRequiredFields(pojo.fieldsNeeded)
                    }

                    override fun failure(error: APIError<*>) {
                        if (error.statusCode == Codes.StatusCode.STRIPE_ERROR_MESSAGE.statusCode) {
                            isRegistered = false
                            llStripeTnc.visibility = View.VISIBLE
                            tvJobStatus.visibility = View.GONE
                        }
                    }
                })
        }

    /**
     * Checks if the list contains any one of the given keys
     */
    private fun isListContains(list: ArrayList<String>?, vararg keys: String): Boolean {
        if (list.isNullOrEmpty()) {
            return false
        }
        if (keys.size == 1) {
            for (listData in list) {
                if (keys[0].equals(listData, ignoreCase = true)) {
                    return true
                }
            }
        } else {
            for (key in keys) {
                for (listData in list) {
                    if (key.equals(listData, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
