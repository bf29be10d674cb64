/*
 * Lets the user enter payout details for one of three transfer modes and hands them back to the
 * calling screen. onCreate reads the chosen mode and any saved PayoutDetails from the intent
 * extras, binds the fields, sets their labels, then shows the matching section and pre-fills it.
 * Saving validates the fields for the selected mode, posts them with registerPaytmAccount, and on
 * success returns the updated details. Back and close return the same kind of result without
 * calling the server. Both exits rebuild payoutDetails from the current field values first, so the
 * caller always gets what is on screen.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.PayoutDetails
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class PayTmDetailsActivity : BaseActivity(), View.OnClickListener {

    private lateinit var btnSave: Button
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var metBankPhoneNumber: MaterialEditText
    private lateinit var metName: MaterialEditText
    private lateinit var metUpiPhoneNumber: MaterialEditText
    private lateinit var metIfsc: MaterialEditText
    private lateinit var metVPA: MaterialEditText
    private lateinit var metPaytmEmail: MaterialEditText
    private lateinit var metPaytmNumber: MaterialEditText
    private lateinit var vPaytmDetails: View
    private lateinit var vUpiDetails: View
    private lateinit var vBankDetails: View
    /**
     * Stays -1 when the intent has no extras; if extras exist but lack "payout_mode", getInt gives
     * 0. For -1 or 0 no section is shown, validate passes, and only the token and mode are sent.
     */
    private var selectedMode: Int = -1
    /**
     * Null when the caller passes no saved details; getRequestParams creates one on save, so after
     * a successful save it is never null.
     */
    private var payoutDetails: PayoutDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paytm_details)
        // The order matters: extras must be read before setData, which uses selectedMode and
        // payoutDetails, and initViews must run before setStrings and setData, which touch the
        // lateinit fields.
        intent.extras?.apply {
            selectedMode =  getInt("payout_mode")
            payoutDetails =  getParcelable("payment_details_data")
        }
        initViews()
        setStrings()
        setData()
    }

    private fun initViews() {
        vPaytmDetails = findViewById(R.id.vPaytmDetails)
        vUpiDetails = findViewById(R.id.vUpiDetails)
        vBankDetails = findViewById(R.id.vBankDetails)
        btnSave = findViewById(R.id.btnSavePaymentDetails)
        metName = findViewById(R.id.metPaytmFirstName)
        metUpiPhoneNumber = findViewById(R.id.metUpiPhoneNumber)
        metAccountNumber = findViewById(R.id.metBankDetailsAccountNumber)
        metVPA = findViewById(R.id.metUpiVpa)
        metPaytmNumber = findViewById(R.id.metPaytmPhoneNumber)
        metPaytmEmail = findViewById(R.id.metPaytmEmail)
        metIfsc = findViewById(R.id.metBankDetailsIfsc)
        metBankPhoneNumber = findViewById(R.id.metBankDetailPhone)
        Utils.setOnClickListener(this, btnSave,  findViewById(R.id.llCloseMenu))
    }

    private fun setData() {
        // Modes: 1 = UPI, 2 = bank account, 3 = Paytm
        when (selectedMode) {
            1 -> vUpiDetails.visibility = View.VISIBLE
            2 -> vBankDetails.visibility = View.VISIBLE
            3 -> vPaytmDetails.visibility = View.VISIBLE
        }
        // When the saved mode differs from the chosen one, the chosen section is blanked. The
        // block below still fills fields by the saved transferMode, so those values land in a
        // section that stays hidden.
        if(payoutDetails!=null&&selectedMode!=payoutDetails!!.transferMode){
            clearPreviousData(selectedMode)
        }
        payoutDetails?.let {
            when (it.transferMode) {
                1 -> {
                    metUpiPhoneNumber.setText(it.beneficiaryPhoneNo)
                    metVPA.setText(it.beneficiaryVPA)
                }
                2 -> {
                    metAccountNumber.setText(it.beneficiaryAccount)
                    metBankPhoneNumber.setText(it.beneficiaryPhoneNo)
                    metIfsc.setText(it.beneficiaryIFSC)
                }
                // A saved Paytm entry holds either an email or a name and phone pair; a non-empty
                // email wins and the name and phone are not shown.
                3 -> if (!Utils.isEmpty(it.beneficiaryEmail)) {
                    metPaytmEmail.setText(it.beneficiaryEmail)
                } else {
                    metName.setText(it.beneficiaryName)
                    metPaytmNumber.setText(it.beneficiaryPhoneNo)
                }
            }
        }

    }

    private fun setStrings() {
        metName.apply {
            // The hint gets a required-field asterisk parsed as HTML, while the floating label
            // keeps the plain text.
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.name) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity, R.string.name)
        }
        metAccountNumber.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.account_number) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity, R.string.account_number)
        }
        metIfsc.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.ifsc) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity,R.string.ifsc)
        }
        metBankPhoneNumber.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.phone) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity,R.string.phone)
        }
        metUpiPhoneNumber.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.phone) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity,R.string.phone)
        }
        metPaytmNumber.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.phone) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity,R.string.phone)
        }
        metPaytmEmail.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.email) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity,R.string.email)
        }
        metVPA.apply {
            hint = Html.fromHtml(Restring.getString(this@PayTmDetailsActivity, R.string.vpa) + Utils.getAsterisk())
            floatingLabelText = Restring.getString(this@PayTmDetailsActivity,R.string.vpa)
        }

    }

    private fun registerPaymentMethod() {
        if (!validate()) return
        val apiInterface = RestClient.getApiInterface(this)
        val request = getRequestParams().build()
        // On success the screen closes with is_data_updated set to true. failure does nothing
        // here, so the screen stays open with the entered data.
        apiInterface.registerPaytmAccount(request.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                performBackAction(true)
            }

            override fun failure(error: APIError<*>) {}
        })
    }

    private fun getRequestParams(): CommonParams.Builder {
        if (payoutDetails == null)
            payoutDetails = PayoutDetails()
        val builder: CommonParams.Builder = CommonParams.Builder().apply {
            add("access_token", Dependencies.getAccessToken(this@PayTmDetailsActivity))
            add("transferMode", selectedMode)
            when (selectedMode) {
                1 -> {
                    add("beneficiaryPhoneNo", Utils.get(metUpiPhoneNumber))
                    add("beneficiaryVPA", Utils.get(metVPA))
                    payoutDetails!!.transferMode = 1
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                    payoutDetails!!.beneficiaryVPA= Utils.get(metVPA)
                }
                2 -> {
                    add("beneficiaryPhoneNo", Utils.get(metBankPhoneNumber))
                    add("beneficiaryAccount", Utils.get(metAccountNumber))
                    add("beneficiaryIFSC", Utils.get(metIfsc))
                    payoutDetails!!.transferMode = 2
                    payoutDetails!!.beneficiaryAccount =  Utils.get(metAccountNumber)
                    payoutDetails!!.beneficiaryPhoneNo =  Utils.get(metBankPhoneNumber)
                    payoutDetails!!.beneficiaryIFSC =  Utils.get(metIfsc)
                }
                3 -> {
                    payoutDetails!!.transferMode = 3
                    // Mirrors validate: an empty email means the name and phone pair is sent;
                    // otherwise only the email is sent, even if a name and phone were also typed.
                    if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                        add("beneficiaryName", Utils.get(metName))
                        add("beneficiaryPhoneNo", Utils.get(metPaytmNumber))
                        payoutDetails!!.beneficiaryName = Utils.get(metName)
                        payoutDetails!!.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                    } else {
                        add("beneficiaryEmail", Utils.get(metPaytmEmail))
                        payoutDetails!!.beneficiaryEmail = Utils.get(metPaytmEmail)
                    }
                }
            }
        }
        return builder
    }

    /**
     * Shows a snackbar and returns false on the first failed rule; any other mode value passes
     * unchecked.
     */
    private fun validate(): Boolean {
        when (selectedMode) {
            1 -> if (Utils.isEmpty(Utils.get(metUpiPhoneNumber)) || Utils.isEmpty(Utils.get(metVPA))) {
                Utils.snackBar(this,
                        Restring.getString(this, R.string.please_enter_required_fields))
                return false
            }
            2 -> if (Utils.isEmpty(Utils.get(metAccountNumber)) || Utils.isEmpty(Utils.get(metBankPhoneNumber)) || Utils.isEmpty(Utils.get(metIfsc))) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                return false
            }
            // Paytm needs either name and phone together, or an email
            3 -> if ((Utils.isEmpty(Utils.get(metName)) || Utils.isEmpty(Utils.get(metPaytmNumber))) && Utils.isEmpty(Utils.get(metPaytmEmail))) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                return false
            } else if (!Utils.isEmpty(Utils.get(metPaytmEmail))) {
                if (!Utils.isEmailValid(Utils.get(metPaytmEmail))) {
                    Utils.snackBar(this, Restring.getString(this, R.string.invalid_email))
                    return false
                }
            }
        }
        return true
    }

    override fun onBackPressed() {
        performBackAction(false)
    }

    /**
     * All six beneficiary fields are first reset to "", and then only the selected mode's fields
     * are copied in. Values left over from another mode are dropped, and the object returned
     * matches the visible section. If payoutDetails is null, this is skipped and a null parcelable
     * is returned.
     */
    private fun performBackAction(isUpdated: Boolean) {
        payoutDetails?.apply {
            beneficiaryEmail =  ""
            beneficiaryPhoneNo =  ""
            beneficiaryName =  ""
            beneficiaryIFSC =  ""
            beneficiaryAccount =  ""
            beneficiaryVPA =  ""
            when (selectedMode) {
                1 -> {
                    transferMode = 1
                    beneficiaryPhoneNo =  Utils.get(metUpiPhoneNumber)
                    beneficiaryVPA =  Utils.get(metVPA)
                }
                2 -> {
                    transferMode = 2
                    beneficiaryAccount =    Utils.get(metAccountNumber)
                    beneficiaryPhoneNo =  Utils.get(metBankPhoneNumber)
                    beneficiaryIFSC =     Utils.get(metIfsc)
                }
                3 -> {
                    transferMode = 3
                    if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                        beneficiaryName =  Utils.get(metName)
                        beneficiaryPhoneNo =  Utils.get(metPaytmNumber)
                    } else {
                        beneficiaryEmail =  Utils.get(metPaytmEmail)
                    }
                }
            }
        }
        Utils.hideSoftKeyboard(this)
        // The result is always RESULT_OK, even when the user leaves without saving; the caller
        // must check is_data_updated instead. The key "payout_mode" here carries the PayoutDetails
        // object, not the int mode read in onCreate.
        setResult(Activity.RESULT_OK, Intent().putExtras(Bundle().apply {
            putBoolean("is_data_updated", isUpdated)
            putParcelable("payout_mode", payoutDetails)
        }))
        Transition.exit(this)
    }

    /**
     * Routes the two views registered in initViews; any other id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.llCloseMenu -> performBackAction(false)
            R.id.btnSavePaymentDetails -> registerPaymentMethod()

        }
    }

    /**
     * The parameter shadows the selectedMode field. Only the fields of the given mode are emptied,
     * and any other value leaves every field as it is.
     */
    private fun clearPreviousData(selectedMode: Int) {
        when (selectedMode) {
            1 -> {
                metUpiPhoneNumber.setText("")
                metVPA.setText("")
            }
            2 -> {
                metAccountNumber.setText("")
                metBankPhoneNumber.setText("")
                metIfsc.setText("")
            }
            3 -> {
                metPaytmEmail.setText("")
                metName.setText("")
                metPaytmNumber.setText("")
            }
        }

    }
}
