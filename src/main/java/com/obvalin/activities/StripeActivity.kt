package com.obvalin.activities

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.MimeTypeMap
import android.app.DatePickerDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCountry
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Utils
import java.util.ArrayList

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {

    private val TAG = CreateTaskActivity::class.java.name
    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var btnSubmit: Button
    var isFromSideMenu: Boolean = false
    private var llBack: LinearLayout? = null
    private var tvSkip: TextView? = null
    private lateinit var metTaxId: MaterialEditText
    private lateinit var metIndividualEmail: MaterialEditText
    private lateinit var tvAccountTypeLabel: TextView
    private lateinit var metBusinessName: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var tvCurrencyValue: TextView
    private lateinit var tvCountryLabel: TextView
    private lateinit var tvCurrencyLabel: TextView
    private lateinit var tvCountryValue: TextView
    private lateinit var spnCurrency: Spinner

    private var metRoutingNumber: MaterialEditText? = null
    private var tvDateOfBirth: TextView? = null
    private var isRegistered: Boolean = false
    private var cbStripeTnC: AppCompatCheckBox? = null

    private var dayOfMonth: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    private var ivDelete: ImageView? = null
    private val COMPANY = 1
    private var INDIVIDUAL = 0
    private var llRequiredFields: LinearLayout? = null
    private var spnCountry: Spinner? = null

    private var spnAccountType: Spinner? = null
    private var isAdditionalDoc: Boolean = false
    private lateinit var tvDateOfBirthLabel: TextView
    var kycDetails: KycDetails? = null
    private var fleetInfo: FleetInfo? = null
    private lateinit var tvJobStatus: TextView
    private lateinit var tvAccountTypeValue: TextView
    private lateinit var metIndividualPhoneNo: MaterialEditText
    private var metBusinessPhoneNumber: MaterialEditText? = null

    private var currencyList: Array<String>?=null
    private lateinit var llStripeTnc: LinearLayout
    private lateinit var tvStripeTitle: TextView

    private var imageUtils: ImageUtils? = null
    private var buttonType: Int = 0
    private var isPermissionDialogShowing: Boolean = false
    private var selectedCountryCode: String? = null
    private var stripeCountries: ArrayList<StripeCountry>? = null
    private var stripeCustomField: StripeCustomField? = null
    private var additionalStripeCustomField: StripeCustomField? = null

    companion object {
        /**
         * Method used to get file mime type
         *
         * @param url String file url
         * @return mimeType
         */
        fun getMimeType(url: String?): String? {
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe)
        initView()
        setStrings()
        setData()
        setAdapters()
    }

    /**
     * Method used to set static labels text
     */
    private fun setStrings() {
        setTermsAndConditions()

        metFirstName.hint = Html.fromHtml(Restring.getString(this, R.string.first_name) + Utils.asterisk)
        metFirstName.setFloatingLabelText(Restring.getString(this, R.string.first_name))

        metLastName.hint = Html.fromHtml(Restring.getString(this, R.string.last_name) + Utils.asterisk)
        metLastName.setFloatingLabelText(Restring.getString(this, R.string.last_name))

        tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth) + Utils.asterisk)
        tvCountryLabel.text=Restring.getString(this, R.string.country)
        tvCurrencyLabel.text=Restring.getString(this, R.string.currency)

        metAccountNumber.hint = Html.fromHtml(Restring.getString(this, R.string.account_number) + Utils.asterisk)
        metAccountNumber.setFloatingLabelText(Restring.getString(this, R.string.account_number))

        metBusinessName.hint = Html.fromHtml(Restring.getString(this, R.string.business_name) + Utils.asterisk)
        metBusinessName.setFloatingLabelText(Restring.getString(this, R.string.business_name))

        metTaxId.hint = Html.fromHtml(Restring.getString(this, R.string.business_tax_id) + Utils.asterisk)
        metTaxId.setFloatingLabelText(Restring.getString(this, R.string.business_tax_id))

        metIndividualEmail.hint = Html.fromHtml(Restring.getString(this, R.string.email) + Utils.asterisk)
        metIndividualEmail.setFloatingLabelText(Restring.getString(this, R.string.email))

        metIndividualPhoneNo.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.asterisk)
        metIndividualPhoneNo.setFloatingLabelText(Restring.getString(this, R.string.phone))

        tvAccountTypeLabel.text=Restring.getString(this, R.string.account_type)
        findViewById<TextView>(R.id.tvBankDetailsLabel).setText(R.string.bank_details)
        tvStripeTitle.text=Restring.getString(this, R.string.stripe_connect)

        btnSubmit.text = Restring.getString(this, R.string.submit)

        imageUtils = ImageUtils(this)

    }

    /**
     * Method used to set terms and conditions as clickable text
     */
    private fun setTermsAndConditions() {
        // Setting terms and conditions hyperlink
        val fullText = Restring.getString(this, R.string.terms_and_conditions)
        // Link text without surrounding whitespace
        val subStr = fullText.trim()

        val spanText = SpannableString(subStr)
        val clickSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Utils.redirectUserToUrl(this@StripeActivity, "https://stripe.com/us/privacy")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spanText.setSpan(clickSpan, 0, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val tvTnc = findViewById<TextView>(R.id.tvStripeTnc1)
        tvTnc.text = Restring.getString(this, R.string.i_agree_to_stripe)
        tvTnc.append(" ")
        tvTnc.append(spanText)
        tvTnc.append(".")
        tvTnc.movementMethod = LinkMovementMethod.getInstance()
        tvTnc.highlightColor = Color.TRANSPARENT
    }

}
