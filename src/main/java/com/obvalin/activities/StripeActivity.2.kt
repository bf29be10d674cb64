package com.obvalin.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.FleetInfo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
    OnStripListener {

    private var fleetInfo: FleetInfo? = null
    private var buttonType: Int = 0
    private var isRegistered: Boolean = false
    private lateinit var llRequiredFields: LinearLayout
    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var metBusinessName: MaterialEditText
    private lateinit var metRoutingNumber: MaterialEditText
    private lateinit var metTaxId: MaterialEditText
    private lateinit var tvDateOfBirth: TextView
    private lateinit var cbStripeTnC: AppCompatCheckBox
    private lateinit var spnCountry: Spinner
    private lateinit var spnCurrency: Spinner
    private lateinit var spnAccountType: Spinner
    private lateinit var tvSkip: TextView
    @JvmField
    var isFromSideMenu: Boolean = false
    private lateinit var llBack: LinearLayout
    private lateinit var tvCountryLabel: TextView
    private lateinit var tvCurrencyLabel: TextView
    private lateinit var tvDateOfBirthLabel: TextView
    private lateinit var tvAccountTypeLabel: TextView
    private lateinit var tvJobStatus: TextView
    private lateinit var tvStripeTitle: TextView
    private lateinit var llStripeTnc: LinearLayout
    private lateinit var tvCountryValue: TextView
    private lateinit var tvCurrencyValue: TextView
    private lateinit var tvAccountTypeValue: TextView
    private lateinit var ivDelete: ImageView
    private lateinit var metBusinessPhoneNumber: MaterialEditText
    private lateinit var metIndividualEmail: MaterialEditText
    private lateinit var metIndividualPhoneNo: MaterialEditText
    private lateinit var btnSubmit: Button

    private fun initView() {
        tvDateOfBirth = findViewById(R.id.tvDateOfBirth)
        val rlDateOf: RelativeLayout? = findViewById(R.id.rlDateOf)
        spnCountry = findViewById(R.id.spnCountry)
        spnCurrency = findViewById(R.id.spnCurrency)
        tvCountryValue = findViewById(R.id.tvCountryValue)
        tvCurrencyValue = findViewById(R.id.tvCurrencyValue)
        val rlCountryParent: RelativeLayout = findViewById(R.id.rlCountryParent)
        val rlCurrencyParent: RelativeLayout? = findViewById(R.id.rlCurrencyParent)
        llBack = findViewById(com.RescueMate.Driver.R.id.llBack)
        tvStripeTitle = findViewById(R.id.tvStripeTitle)
        llStripeTnc = findViewById(R.id.llStripeTnc)
        metAccountNumber = findViewById(R.id.metAccountNumber)
        tvSkip = findViewById(R.id.tvSkip)
        cbStripeTnC = findViewById(R.id.cbStripeTnC)
        spnAccountType = findViewById(R.id.spnAccountType)
        tvAccountTypeValue = findViewById(R.id.tvAccountTypeValue)
        val rlAccountParent: RelativeLayout? = findViewById(R.id.rlAccountParent)
        metBusinessName = findViewById(R.id.metBusinessName)
        metRoutingNumber = findViewById(R.id.metRoutingNumber)
        metTaxId = findViewById(R.id.metTaxId)
        btnSubmit = findViewById(com.RescueMate.Driver.R.id.btnSubmit)
        metFirstName = findViewById(R.id.metFirstName)
        metLastName = findViewById(R.id.metLastName)
        llRequiredFields = findViewById(R.id.llRequiredFields)
        tvCountryLabel = findViewById(R.id.tvCountryLabel)
        tvCurrencyLabel = findViewById(R.id.tvCurrencyLabel)
        tvDateOfBirthLabel = findViewById(R.id.tvDateOfBirthLabel)
        tvAccountTypeLabel = findViewById(R.id.tvAccountTypeabel)
        tvJobStatus = findViewById(R.id.tvJobStatus)
        ivDelete = findViewById(R.id.ivDelete)
        metBusinessPhoneNumber = findViewById(R.id.metBusinessPhoneNumber)
        metIndividualEmail = findViewById(R.id.metIndividualEmail)
        metIndividualPhoneNo = findViewById(R.id.metIndividualPhoneNo)
        rlCountryParent.isEnabled = false
        spnCountry.isEnabled = false
        Utils.setOnClickListener(
            this,
            ivDelete,
            rlDateOf,
            rlCountryParent,
            rlCurrencyParent,
            tvSkip,
            llBack,
            llStripeTnc,
            rlAccountParent,
            btnSubmit
        )
    }

    private fun setData() {
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
            isFromSideMenu = bundle.getBoolean("is_from_side_menu")
            buttonType = bundle.getInt("button_type")
        } else {
            fleetInfo = appManager.fleetInfo
            buttonType = 2
        }
        isRegistered = if (appManager.fleetInfo != null) {
            !appManager.fleetInfo.isBankInfoRequired
        } else {
            !fleetInfo!!.isBankInfoRequired
        }
        llBack.visibility = if (isFromSideMenu) View.VISIBLE else View.GONE
        getCountryCodes()
        when (buttonType) {
            0 -> tvSkip.text = Restring.getString(this, R.string.skip_text)
            1 -> tvSkip.text = Restring.getString(this, R.string.history)
            else -> tvSkip.visibility = View.GONE
        }
        if (isRegistered)
            ivDelete.visibility = View.VISIBLE
        if (isRegistered)
            getStripeDetailsFleet()
        else {
            llStripeTnc.visibility = View.VISIBLE
            Utils.setVisibility(View.GONE, tvJobStatus, ivDelete)
        }
    }
}
