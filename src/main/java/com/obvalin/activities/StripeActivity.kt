/*
 * Runs the bank-account and identity form for a fleet's Stripe account, either registering a new
 * account or editing an existing one. onCreate binds views, sets labels, reads the launch extras
 * and the bundled country list, and then builds the spinners. When the fleet is already
 * registered, it fetches the stored details, fills the form and adds field views for whatever the
 * server lists as needed. Those views report edits back through OnStripListener callbacks, which
 * write into the shared kycDetails object that validation and the update request later read.
 * Document fields add a pick, permission and upload path through onRequestPermissionsResult,
 * onActivityResult and uploadDocument, and isAdditionalDoc chooses which document slot receives
 * the file.
 */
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
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.model.kycdetails.Verification
import com.obvalin.utility.DateUtils
import com.obvalin.utility.TextUtils
import java.util.Calendar
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.obvalin.appdata.Codes
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.customview.StripeCustomFieldAddress
import com.obvalin.customview.StripeCustomFieldAddressField
import com.obvalin.customview.StripeCustomFieldDocument
import com.obvalin.dialog.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.obvalin.utility.Log
import com.obvalin.utility.Utils.get
import com.obvalin.utility.Utils.isEmailValid
import com.obvalin.utility.Utils.isEmpty
import com.obvalin.utility.Utils.snackBar
import android.annotation.SuppressLint
import android.widget.DatePicker
import com.google.gson.Gson
import com.obvalin.HomeActivity
import com.obvalin.appdata.Constants.StripeField
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.model.UniversalPojo
import com.obvalin.utility.Transition
import java.io.IOException
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject
import android.app.Activity
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.utility.DocumentUtils
import java.io.File

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {

    /**
     * Used as the log tag and as the fragment tag when the date picker is shown.
     */
    private val TAG = CreateTaskActivity::class.java.name
    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var btnSubmit: Button
    /**
     * Set from the launch extras. When true, the back row is shown and a back press closes the
     * screen; when false, onBackPressed leaves the screen open.
     */
    var isFromSideMenu: Boolean = false
    private lateinit var llBack: LinearLayout
    private lateinit var tvSkip: TextView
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

    private lateinit var metRoutingNumber: MaterialEditText
    private lateinit var tvDateOfBirth: TextView
    /**
     * True when the fleet no longer needs bank info, meaning it already has an account. It decides
     * whether submit registers or updates, whether the terms checkbox is shown and required, and
     * how business name and tax id are validated. The failure path of the details request can
     * switch it back to false.
     */
    private var isRegistered: Boolean = false
    private lateinit var cbStripeTnC: AppCompatCheckBox

    /**
     * The date of birth is kept in Calendar form, so month is zero-based here (0 is January) and
     * is shifted by one whenever it is read from or written to the server's dob. A day or year of
     * zero means no date has been chosen yet.
     */
    private var dayOfMonth: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    private lateinit var ivDelete: ImageView
    /**
     * Positions in the account type spinner. They match the order in which setAdapters adds the
     * individual and company labels, so that order and these values must change together.
     */
    private val COMPANY = 1
    private var INDIVIDUAL = 0
    private lateinit var llRequiredFields: LinearLayout
    private lateinit var spnCountry: Spinner

    private lateinit var spnAccountType: Spinner
    /**
     * Tells which document slot, primary or additional, the next permission result or picked image
     * belongs to. It is set through the isAdditionalDocSelected callback.
     */
    private var isAdditionalDoc: Boolean = false
    private lateinit var tvDateOfBirthLabel: TextView
    /**
     * The server copy of the account details, loaded only for registered fleets. Custom field
     * callbacks and document uploads write into it, validateCustomField checks it, and
     * updateRequestMap overwrites it with form values and serializes it. It is the one model
     * shared by the whole edit flow.
     */
    var kycDetails: KycDetails? = null
    private var fleetInfo: FleetInfo? = null
    private lateinit var tvJobStatus: TextView
    private lateinit var tvAccountTypeValue: TextView
    private lateinit var metIndividualPhoneNo: MaterialEditText
    private lateinit var metBusinessPhoneNumber: MaterialEditText

    /**
     * The currencies of the selected country, rebuilt on each country selection. It is
     * index-aligned with the currency spinner's current adapter.
     */
    private var currencyList: Array<String>?=null
    private lateinit var llStripeTnc: LinearLayout
    private lateinit var tvStripeTitle: TextView

    private var imageUtils: ImageUtils? = null
    /**
     * Chooses the skip link: 0 shows skip, 1 shows history, and any other value hides it. It
     * defaults to 2 when the screen is started without extras.
     */
    private var buttonType: Int = 0
    /**
     * Stops a second settings dialog from opening while one from an earlier permission result is
     * still on screen.
     */
    private var isPermissionDialogShowing: Boolean = false
    /**
     * Code of the country currently selected, sent as the bank account country by both register
     * and update.
     */
    private var selectedCountryCode: String? = null
    /**
     * Parsed from the bundled country asset in getCountryCodes. setAdapters and updateData index
     * it directly, so it must be loaded before either runs.
     */
    private var stripeCountries: ArrayList<StripeCountry>? = null
    /**
     * Models behind the two document views. Their getView() gives the StripeCustomFieldDocument
     * that receives picked files and upload calls. Each stays null until addRequiredFields finds
     * its key among the needed fields.
     */
    private var stripeCustomField: StripeCustomField? = null
    private var additionalStripeCustomField: StripeCustomField? = null

    companion object {
        /**
         * Request codes for the two document pickers. onActivityResult routes on them to the
         * matching document field.
         */
        private const val PICK_CUSTOM_FIELD_DOC = 546
        private const val PICK_ADDITIONAL_CUSTOM_FIELD_DOC = 557

        /**
         * Method used to get file mime type
         *
         * @param url String file url
         * @return mimeType
         */
        fun getMimeType(url: String?): String? {
            // Takes the extension at the end of a path or URL and maps it through MimeTypeMap, so
            // "scan.pdf" gives "application/pdf". A path with no known extension yields null. It
            // serves as the fallback file type when a picked document's result carries no captions
            // extra.
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: views must be bound before labels and data are set, and setData loads
        // stripeCountries before setAdapters reads it.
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
        // Each required input gets its hint through Html.fromHtml with Utils.getAsterisk()
        // appended, so any markup in that marker is rendered. The floating label keeps the plain
        // text without the marker.
        setTermsAndConditions()

        metFirstName.hint = Html.fromHtml(Restring.getString(this, R.string.first_name) + Utils.getAsterisk())
        metFirstName.setFloatingLabelText(Restring.getString(this, R.string.first_name))

        metLastName.hint = Html.fromHtml(Restring.getString(this, R.string.last_name) + Utils.getAsterisk())
        metLastName.setFloatingLabelText(Restring.getString(this, R.string.last_name))

        tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth) + Utils.getAsterisk())
        tvCountryLabel.text=Restring.getString(this, R.string.country)
        tvCurrencyLabel.text=Restring.getString(this, R.string.currency)

        metAccountNumber.hint = Html.fromHtml(Restring.getString(this, R.string.account_number) + Utils.getAsterisk())
        metAccountNumber.setFloatingLabelText(Restring.getString(this, R.string.account_number))

        metBusinessName.hint = Html.fromHtml(Restring.getString(this, R.string.business_name) + Utils.getAsterisk())
        metBusinessName.setFloatingLabelText(Restring.getString(this, R.string.business_name))

        metTaxId.hint = Html.fromHtml(Restring.getString(this, R.string.business_tax_id) + Utils.getAsterisk())
        metTaxId.setFloatingLabelText(Restring.getString(this, R.string.business_tax_id))

        metIndividualEmail.hint = Html.fromHtml(Restring.getString(this, R.string.email) + Utils.getAsterisk())
        metIndividualEmail.setFloatingLabelText(Restring.getString(this, R.string.email))

        metIndividualPhoneNo.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.getAsterisk())
        metIndividualPhoneNo.setFloatingLabelText(Restring.getString(this, R.string.phone))

        tvAccountTypeLabel.text=Restring.getString(this, R.string.account_type)
        findViewById<TextView>(R.id.tvBankDetailsLabel).setText(R.string.bank_details)
        tvStripeTitle.text=Restring.getString(this, R.string.stripe_connect)

        btnSubmit.text = Restring.getString(this, R.string.submit)

        // Created here so that addRequiredFields can pass it to the document views.
        // onRequestPermissionsResult recreates it if it is still null.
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

        // The whole trimmed string becomes one clickable span, so a tap anywhere on the link text
        // opens the external page through Utils.redirectUserToUrl.
        val spanText = SpannableString(subStr)
        val clickSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Utils.redirectUserToUrl(this@StripeActivity, "https://stripe.com/us/privacy")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link keeps the base class drawing but drops the default underline.
                ds.isUnderlineText = false
            }
        }
        spanText.setSpan(clickSpan, 0, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val tvTnc = findViewById<TextView>(R.id.tvStripeTnc1)
        tvTnc.text = Restring.getString(this, R.string.i_agree_to_stripe)
        tvTnc.append(" ")
        // The final text is the agree prefix, a space, the clickable span and a full stop.
        tvTnc.append(spanText)
        tvTnc.append(".")
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the span would
        // draw but never fire. The transparent highlight hides the flash on tap.
        tvTnc.movementMethod = LinkMovementMethod.getInstance()
        tvTnc.highlightColor = Color.TRANSPARENT
    }

    private fun initView() {
        tvDateOfBirth = findViewById(R.id.tvDateOfBirth)
        // The date, currency and account rows are looked up as nullable and passed to the click
        // registration as they are.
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
        // The country row and spinner are disabled, so the user cannot open the country list and
        // taps on the row do not reach onClick's country branch. The country is set only in code,
        // by setAdapters and updateData.
        rlCountryParent.isEnabled = false
        spnCountry.isEnabled = false
        // One listener serves all these views; onClick dispatches by view id.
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
        // With extras, the fleet, the side-menu flag and the button type come from the launcher.
        // Without extras, the fleet comes from appManager and buttonType 2 hides the skip link.
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
            isFromSideMenu = bundle.getBoolean("is_from_side_menu")
            buttonType = bundle.getInt("button_type")
        } else {
            fleetInfo = appManager.fleetInfo
            buttonType = 2
        }
        // Registration is read from the app-wide fleet when there is one, otherwise from the fleet
        // passed in. A fleet counts as registered when it no longer needs bank info.
        isRegistered = if (appManager.fleetInfo != null) {
            !appManager.fleetInfo.isBankInfoRequired
        } else {
            !fleetInfo!!.isBankInfoRequired
        }
        llBack.visibility = if (isFromSideMenu) View.VISIBLE else View.GONE
        // This must run before setAdapters, which onCreate calls next, because the spinners are
        // built from the list it loads.
        getCountryCodes()
        when (buttonType) {
            0 -> tvSkip.text = Restring.getString(this, R.string.skip_text)
            1 -> tvSkip.text = Restring.getString(this, R.string.history)
            else -> tvSkip.visibility = View.GONE
        }
        if (isRegistered)
            ivDelete.visibility = View.VISIBLE
        // Reading stripeDetailsFleet starts the details request, and its callback fills the form
        // later. An unregistered fleet instead gets the terms row, with no status and no delete
        // button.
        if (isRegistered)
            stripeDetailsFleet
        else {
            llStripeTnc.visibility = View.VISIBLE
            Utils.setVisibility(View.GONE, tvJobStatus, ivDelete)
        }
    }

    private fun updateData(kycDetails: KycDetails?) {
        // A null copy closes the screen through onBackPressed instead of filling the form. This is
        // called from the success path of the details request.
        if (kycDetails == null) {
            onBackPressed()
            return
        } else {
            val calendar = Calendar.getInstance()
            year = kycDetails.legalEntity.dob!!.year
            // The server month is 1-based and Calendar's is 0-based, so a dob month of 3 (March)
            // becomes 2 here. registerStripeAccount and updateRequestMap add the 1 back.
            month = kycDetails.legalEntity.dob!!.month - 1
            dayOfMonth = kycDetails.legalEntity.dob!!.day
            calendar.set(year, month, dayOfMonth)
            val dateOfBirth = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(this), Dependencies.getLocale(this))
            tvDateOfBirth.text = dateOfBirth
            // Once a date is present, the asterisk is dropped from the label.
            if (TextUtils.isNotEmpty(dateOfBirth)) {
                tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth))
            } else {
                tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth) + Utils.getAsterisk())
            }
            metFirstName.setText(kycDetails.legalEntity.firstName)
            metLastName.setText(kycDetails.legalEntity.lastName)
            // run gives the block a label, so return@run stops the search at the first country
            // whose code matches case-insensitively. If nothing matches, the current selection is
            // kept.
            run  {
                this.stripeCountries!!.forEachIndexed { index, stripeCountry ->
                    if (stripeCountry.code.equals(kycDetails.bankDetails.country, true)) {
                        spnCountry.setSelection(index)
                        return@run
                    }
                }
            }
            metRoutingNumber.setText(kycDetails.bankDetails.routingNumber)
            // The stored account number is shown behind a fixed mask, so "6789" appears as
            // "XXXX-XXXX-XXXX-6789". validateCustomField and both request builders strip the X and
            // dash characters to compare or send it.
            metAccountNumber.setText("XXXX-XXXX-XXXX-" + kycDetails.bankDetails.accountNumber)
            // An individual account shows the phone and email inputs only when the server holds a
            // value for them; a company account does the same for the business phone.
            // validateCustomField and updateRequestMap later check these visibilities.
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
                // The tax id input is hidden for a registered company whose stored tax id is
                // nonzero. Otherwise it is shown and filled with the stored value as text.
                if (isRegistered && kycDetails.legalEntity.taxId != 0) {
                    metTaxId.visibility = View.GONE
                } else {
                    metTaxId.visibility = View.VISIBLE
                    metTaxId.setText(Utils.assign(kycDetails.legalEntity.taxId.toString()))
                }
            }
            // The status is shown before the next line replaces verification, because updateStatus
            // reads verification.status.
            updateStatus()
            // Verification is replaced with a new object. addRequiredFields, which runs next in
            // the success callback, therefore reads the document values from this new object
            // rather than from the server response.
            kycDetails.legalEntity.verification = Verification()
        }
    }

    /**
     * Update stripe status on the UI
     */
    private fun updateStatus() {
        // This does nothing until details are loaded. It copies the account status into the
        // app-wide fleet, saves it through Dependencies.saveFleetInfo and points the local
        // fleetInfo at it.
        if (kycDetails == null) {
            return
        }
        if (appManager.fleetInfo != null) {
            appManager.fleetInfo.stripeDetails.status = kycDetails!!.legalEntity.verification.status
            Dependencies.saveFleetInfo(applicationContext, appManager.fleetInfo)
            fleetInfo = appManager.fleetInfo
        }
        tvJobStatus.visibility = if (isRegistered) View.VISIBLE else View.GONE
        // The label and color come from Constants.StripeAccountStatus, looked up by the status
        // value. Because the result is unwrapped with !!, the status must match an entry there.
        tvJobStatus.setText(Constants.StripeAccountStatus.getStripeFieldByValue(kycDetails!!.legalEntity.verification.status)!!.label)
        tvJobStatus.setTextColor(ContextCompat.getColor(this, Constants.StripeAccountStatus.getStripeFieldByValue(kycDetails!!.legalEntity.verification.status)!!.colorCode))
    }

    private fun setAdapters() {
        // Country entries read "Name (CODE)" and keep the stripeCountries order, so a spinner
        // position is also an index into that list.
        val mCountryList = ArrayList<String>()
        for (countries in stripeCountries!!) {
            mCountryList.add(countries.name + " (" + countries.code + ")")
        }
        val context = this
        spnCountry.adapter = ArrayAdapter(context, R.layout.layout_kyc_spinner_item, mCountryList)
        // The spinner starts on the last country. The auto-select at the end of this method, or
        // updateData, can move it.
        spnCountry.setSelection(mCountryList.size - 1)

        val mAccountType = ArrayList<String>()
        mAccountType.add(Restring.getString(context, R.string.individual))
        mAccountType.add(Restring.getString(context, R.string.company))
        spnAccountType.adapter = ArrayAdapter(this, R.layout.layout_kyc_spinner_item, mAccountType)

        spnCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                // On each country pick, the label, the currency list and selectedCountryCode all
                // come from the same stripeCountries entry. The currencies are split on commas, so
                // "usd,eur" gives two entries.
                tvCountryValue.text = stripeCountries!![pos].name
                currencyList = stripeCountries!![pos].currencies.split(",".toRegex()).toTypedArray()
                selectedCountryCode = stripeCountries!![pos].code

                // A new currency adapter replaces the old one. The currency to select is taken
                // from the loaded bank details when that value is not empty, and otherwise from
                // the fleet's stored Stripe currency. The first case-insensitive match is
                // selected, for example "EUR" picks "eur" at index 1 of ["usd","eur"].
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
                // Position 0 (individual) hides business name and tax id. A company shows the
                // business name, and the tax id rule below decides the tax id.
                Utils.setVisibility(if (pos == 0) View.GONE else View.VISIBLE, metBusinessName, metTaxId)
                if (pos == 0) {
                    Utils.setVisibility(View.GONE, metBusinessName, metTaxId)
                } else {
                    // Show Tax id in case of company only if not registered to stripe OR tax id is not available in stripe
                    if (isRegistered) {
                        // For a registered company, the tax id is shown empty only when details
                        // are loaded and the stored tax id is 0. It stays hidden while details are
                        // not loaded. For an unregistered fleet it is always shown empty.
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
                // The position is checked against the current list, because the list is swapped on
                // every country change.
                if (currencyList != null && currencyList!!.size > pos) {
                    tvCurrencyValue.text = currencyList!![pos]
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        // This applies only to a new account, which gets the fleet's stored country when it is
        // found. Registered fleets get their country from updateData instead.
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

    /**
     * This getter sends the details request each time it is read and returns nothing.
     */
    private val stripeDetailsFleet: Unit
        get() {
            val params = CommonParams.Builder()
            params.add("access_token", Dependencies.getAccessToken(this))
            params.add("stripe_connect_version", 1)
            val apiInterface = RestClient.getApiInterface(this)
            apiInterface.getStripeDetailsFleet(params.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    // On success the response is stored as kycDetails, the terms row is hidden,
                    // the form is filled and the needed-field views are built. The order matters
                    // because updateData and addRequiredFields both read kycDetails.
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
                        // Only the status code for a Stripe error switches the screen back to
                        // registration mode, showing the terms row and hiding the status. Other
                        // failures leave the screen as it is.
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
        // Matching is case-insensitive and returns true as soon as any key equals any entry. A
        // null or empty list, or no keys, gives false. Both branches give the same answer; for
        // example, the list ["a","B"] with the keys "x" and "b" gives true.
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

    // Rebuilds the Stripe KYC form: shows fields that already hold a value or that Stripe lists as required.
    private fun addRequiredFields(fieldList: ArrayList<String>) {

        // This does nothing until kycDetails is loaded. Otherwise it first clears the container,
        // so calling it again rebuilds the views instead of adding duplicates.
        if (kycDetails == null)
            return
        llRequiredFields.removeAllViews()


        val addressCustomFieldList = ArrayList<StripeCustomField>()
        val personalAddressCustomFieldList = ArrayList<StripeCustomField>()


        // An address block is shown when any of its five parts holds a value or any of their ids
        // is listed as needed. All five fields are then shown, each marked required only if its
        // own id is listed. For example, an empty address with only the postal code listed shows
        // five fields, with only the postal code required.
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

        // The personal address follows the same rule, using its own ids.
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
        // Each address group is rendered as one titled view.
        if (!addressCustomFieldList.isEmpty())
            llRequiredFields.addView(StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.address), addressCustomFieldList))

        if (!personalAddressCustomFieldList.isEmpty())
            llRequiredFields.addView(StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.personal_address), personalAddressCustomFieldList))

        // SSN last 4 and personal id are each shown when they hold a value or are listed as
        // needed.
        if (TextUtils.isNotEmpty(kycDetails!!.legalEntity.ssnLast4) || isListContains(fieldList, Constants.StripeField.SSN_LAST_4.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.SSN_LAST_4.id, Utils.assign(kycDetails!!.legalEntity.ssnLast4),
                    Constants.StripeField.SSN_LAST_4.label, isListContains(fieldList, Constants.StripeField.SSN_LAST_4.id))))

        if (TextUtils.isNotEmpty(kycDetails!!.legalEntity.personalIdNumber) || isListContains(fieldList, Constants.StripeField.PERSONAL_ID_NUMBER.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.PERSONAL_ID_NUMBER.id, Utils.assign(kycDetails!!.legalEntity.personalIdNumber),
                    Constants.StripeField.PERSONAL_ID_NUMBER.label, isListContains(fieldList, Constants.StripeField.PERSONAL_ID_NUMBER.id))))


        // Document fields appear only when listed. Their models are kept in fields so that picked
        // files and permission results can reach the views later. The last render argument tells
        // the view whether it is the additional document.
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

        // Email, phone and company phone appear only when listed, filled with empty text when no
        // value is stored.
        if (isListContains(fieldList, Constants.StripeField.EMAIL.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.EMAIL.id, Utils.assign(kycDetails!!.legalEntity.email, ""), Constants.StripeField.EMAIL.label, isListContains(fieldList, Constants.StripeField.EMAIL.id))))

        if (isListContains(fieldList, Constants.StripeField.PHONE_NUMBER.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.PHONE_NUMBER.id, Utils.assign(kycDetails!!.legalEntity.phone, ""), Constants.StripeField.PHONE_NUMBER.label, isListContains(fieldList, Constants.StripeField.PHONE_NUMBER.id))))

        if (isListContains(fieldList, Constants.StripeField.COMPANY_PHONE_NUMBER.id))
            llRequiredFields.addView(StripeCustomFieldAddressField(this).render(StripeCustomField(Constants.StripeField.COMPANY_PHONE_NUMBER.id, Utils.assign(kycDetails!!.legalEntity.company_phone, ""), Constants.StripeField.COMPANY_PHONE_NUMBER.label, isListContains(fieldList, Constants.StripeField.COMPANY_PHONE_NUMBER.id))))
    }

    private fun updateStripeDetailsFleet() {
        // Validation runs first. Building the request map then writes the form values into
        // kycDetails. updateRequestMap returns null only on a JSONException.
        if (!validateCustomField())
            return
        val updateRequest = updateRequestMap
        RestClient.getApiInterface(this).updateStripeDetailsFleet(updateRequest!!.build().map)
                .enqueue(UpdateStripeDetailsResolver(this, this, true, true))
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.e(TAG, "onRequestPermissionsResult$requestCode")
        // An empty permissions array means the request was interrupted, so nothing is done.
        if (permissions.isEmpty()) //permissions can be empty
            return
        // A result counts as denied when any entry is not granted. Each permission is then
        // checked: one whose rationale can still be shown is only logged, and one that is not
        // granted and has no rationale is treated as set to never ask again.
        val deni = grantResults.isNotEmpty() && grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        if (deni) {
            var alertTitle = "You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them."
            var set = false
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.e("denied", permission)
                } else {
                    when {
                        ActivityCompat.checkSelfPermission(this, permission)
                                ==
                                PackageManager.PERMISSION_GRANTED -> {
                            Log.e("allowed", permission)
                        }
                        else -> { //set to never ask again
                            set = true
                            Log.e("set to never ask again", permission)
                        }
                    }
                }
            }
            // The settings dialog appears only after a never-ask-again denial, and only when none
            // is already showing. Both buttons clear the flag.
            if (set && !isPermissionDialogShowing) {
                android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage(alertTitle)
                        .setPositiveButton("Settings") { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }.setNegativeButton("Cancel") { _, _ ->
                            isPermissionDialogShowing = false
                        }.setCancelable(false)
                        .create().show()
                isPermissionDialogShowing = true
            }
        } else {
            // When everything is granted, the stripe permission request opens the document dialog
            // of the slot chosen by isAdditionalDoc.
            if (requestCode == Codes.Permission.STRIPE_PERMISSION) {
                if (imageUtils == null) {
                    imageUtils = ImageUtils(this)
                }
                val stripView = (if (isAdditionalDoc) additionalStripeCustomField else stripeCustomField)!!.getView() as StripeCustomFieldDocument
                stripView.openDocumentDialog()
            }
        }
    }

    private fun validateCustomField(): Boolean {
        // Returns false with no message when kycDetails is null. It walks fieldsNeeded in order
        // and stops at the first listed field whose value in kycDetails is empty; those values get
        // there through onCustomFieldUpdated.
        val kycDetails = kycDetails ?: return false
        var hasError: String? = null
        for (key in kycDetails.fieldsNeeded) {
            val legalEntity = kycDetails.legalEntity
            if (key.equals(Constants.StripeField.ADDRESS_CITY.id, true) && isEmpty(legalEntity.address.city)) {
                hasError = getString(Constants.StripeField.ADDRESS_CITY.label)
                break
            } else if (key.equals(Constants.StripeField.ADDRESS_LINE_1.id, true) && isEmpty(legalEntity.address.line1)) {
                hasError = getString(Constants.StripeField.ADDRESS_LINE_1.label)
                break
            } else if (key.equals(Constants.StripeField.ADDRESS_LINE_2.id, true) && isEmpty(legalEntity.address.line2)) {
                hasError = getString(Constants.StripeField.ADDRESS_LINE_2.label)
                break
            } else if (key.equals(Constants.StripeField.ADDRESS_POSTAL_CODE.id, true) && isEmpty(legalEntity.address.postalCode)) {
                hasError = getString(Constants.StripeField.ADDRESS_POSTAL_CODE.label)
                break
            } else if (key.equals(Constants.StripeField.ADDRESS_STATE.id, true) && isEmpty(legalEntity.address.state)) {
                hasError = getString(Constants.StripeField.ADDRESS_STATE.label)
                break
            } else if (key.equals(Constants.StripeField.PERSONAL_ADDRESS_CITY.id, true) && isEmpty(legalEntity.personalAddress.city)) {
                hasError = getString(Constants.StripeField.PERSONAL_ADDRESS_CITY.label)
                break
            } else if (key.equals(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id, true) && isEmpty(legalEntity.personalAddress.line1)) {
                hasError = getString(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.label)
                break
            } else if (key.equals(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id, true) && isEmpty(legalEntity.personalAddress.line2)) {
                hasError = getString(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.label)
                break
            } else if (key.equals(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id, true) && isEmpty(legalEntity.personalAddress.postalCode)) {
                hasError = getString(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.label)
                break
            } else if (key.equals(Constants.StripeField.PERSONAL_ADDRESS_STATE.id, true) && isEmpty(legalEntity.personalAddress.state)) {
                hasError = getString(Constants.StripeField.PERSONAL_ADDRESS_STATE.label)
                break
            } else if (key.equals(Constants.StripeField.SSN_LAST_4.id, true) && isEmpty(legalEntity.ssnLast4)) {
                hasError = getString(Constants.StripeField.SSN_LAST_4.label)
                break
            } else if (key.equals(Constants.StripeField.PERSONAL_ID_NUMBER.id, true) && isEmpty(legalEntity.personalIdNumber)) {
                hasError = getString(Constants.StripeField.PERSONAL_ID_NUMBER.label)
                break
            } else if (key.equals(Constants.StripeField.DOCUMENT.id, true) && isEmpty(legalEntity.verification.document)) {
                hasError = getString(Constants.StripeField.DOCUMENT.label)
                break
            } else if (key.equals(Constants.StripeField.ADDITIONAL_DOCUMENT.id, true) && isEmpty(legalEntity.verification.additionalDocument)) {
                hasError = getString(Constants.StripeField.ADDITIONAL_DOCUMENT.label)
                break
            }
        }

        // The account and contact checks run only when every needed field passed.
        if (isEmpty(hasError)) {
            // A masked account number may only be kept while the stored bank details are unchanged
            var isActualAccountNumber = get(metAccountNumber).replace("X", "").replace("-", "").equals(kycDetails.bankDetails.accountNumber, true)
            isActualAccountNumber = isActualAccountNumber && kycDetails.bankDetails.currency.equals(get(tvCurrencyValue), true)
            isActualAccountNumber = isActualAccountNumber && kycDetails.bankDetails.routingNumber.equals(get(metRoutingNumber), true)
            // A value that still contains X is the untouched mask. If the number, currency or
            // routing number differs from the stored details, the mask is cleared and re-entry is
            // asked for. For example, a masked "XXXX-XXXX-XXXX-6789" with the currency changed
            // from usd to eur is cleared.
            if (!isActualAccountNumber && get(metAccountNumber).contains("X")) {
                metAccountNumber.setText("")
                metAccountNumber.requestFocus()
                Utils.showSoftKeyboard(this, metAccountNumber)
                snackBar(this, Restring.getString(this, R.string.please_re_enter_account_number))
                return false
            }

            // Phone and email are checked only for individual accounts, and only when their inputs
            // are visible. The email check runs after the phone check, so its message wins when
            // both fail.
            if (spnAccountType.selectedItemPosition == INDIVIDUAL) {
                if (metIndividualPhoneNo.visibility == View.VISIBLE) {
                    if (isEmpty(get(metIndividualPhoneNo))) {
                        hasError = getString(Constants.StripeField.PHONE_NUMBER.label)
                    }
                }
            }
            if (spnAccountType.selectedItemPosition == INDIVIDUAL) {
                if (metIndividualEmail.visibility == View.VISIBLE) {
                    if (isEmpty(get(metIndividualEmail))) {
                        hasError = getString(Constants.StripeField.EMAIL.label)
                    } else if (!isEmailValid(get(metIndividualEmail))) {
                        hasError = Restring.getString(this, R.string.please_enter_valid_email_text)
                    }
                }
            }

        }
        return if (isEmpty(hasError)) {
            true
        } else {
            // The message is the field label followed by the "can not be empty" text.
            val errorMessage = "$hasError ${Restring.getString(this, R.string.can_not_be_empty)}"
            snackBar(this, errorMessage)
            false
        }
    }

    override fun onClick(v: View) {
        val i = v.id
        when (i) {
            com.RescueMate.Driver.R.id.btnSubmit -> {
                // Basic validation comes first. A registered fleet also needs loaded details, and
                // its needed-field checks run inside updateStripeDetailsFleet.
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
            // With button type 1, the skip link opens history for a result. With 0, it records
            // that setup was skipped and goes home. Type 2 hides the link, so it never gets here.
            R.id.tvSkip -> {
                val bundle = Bundle()
                bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                if (buttonType == 1)
                    Transition.transitForResult(this, StripeHistoryActivity::class.java, Codes.Request.OPEN_KYC_ACTIVITY, bundle)
                else if (buttonType == 0) {
                    Dependencies.setStripeConnectSkipped(this, true)
                    openHomeScreen()
                }
            }
            R.id.ivDelete -> deleteAccount()
        }
    }

    internal fun openHomeScreen(){
        // Moves to the home screen through Transition.
        Transition.transit(this, HomeActivity::class.java)
    }

    private fun stvDateOfBirth() {
        // Future dates are blocked. An earlier choice is preselected when day and year are set;
        // month is not checked because 0 is a valid month, January.
        val calendarFragment = DatePickerFragment()
        calendarFragment.setListener(this)
        calendarFragment.setMaxDate(System.currentTimeMillis())
        if (dayOfMonth != 0 && year != 0) {
            calendarFragment.setDay(dayOfMonth)
            calendarFragment.setMonth(month)
            calendarFragment.setYear(year)
        }
        calendarFragment.show(supportFragmentManager, TAG)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // The picker's month arrives zero-based and is stored as it is, matching the convention of
        // the date fields.
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        this.year = year
        this.month = month
        this.dayOfMonth = dayOfMonth
        tvDateOfBirth.text = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(this), Dependencies.getLocale(this))
        tvDateOfBirthLabel.text = Html.fromHtml(Restring.getString(this, R.string.date_of_birth))
    }

    private fun getCountryCodes() {
        // Reads the whole asset in one read sized by available(), decodes it as UTF-8 and parses
        // it with Gson. On an IOException, json stays null.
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
        // Checks run in screen order and stop at the first failure, which is shown in a snackbar.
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
        // Business name and tax id are checked only when visible and empty. New accounts always
        // need them; registered ones need them only when fieldsNeeded lists them.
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
        // The terms checkbox is required only for a new account.
        if (!isRegistered) {
            if (!cbStripeTnC.isChecked) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_agree_with_terms_and_conditions), Codes.SnackBarType.ERROR)
                return false
            }
        }
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // super is not called, so back leaves the screen only when it was opened from the side
        // menu. The result is set to RESULT_OK either way, and updateData also comes here when it
        // gets no details.
        setResult(RESULT_OK)
        Utils.hideSoftKeyboard(this)
        if (isFromSideMenu)
            Transition.exit(this)
    }

    override fun onCustomFieldUpdated(fieldKey: String, value: String) {
        // This OnStripListener callback matches field ids case-insensitively and writes the value
        // into kycDetails, where validateCustomField checks it and updateRequestMap sends it. It
        // is ignored until details are loaded, and unknown ids are dropped.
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

    private fun registerStripeAccount() {
        // Strip the mask characters from the displayed account number
        val bankNumber = Utils.get(metAccountNumber).replace("X", "").replace("-", "")
        // The dob month goes back to 1-based, so a stored 2 is sent as 3. The account type is sent
        // as "individual" or "company" according to the spinner position.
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
        // Company accounts add business name and tax id. The routing number is sent only when one
        // was entered.
        if (spnAccountType.selectedItemPosition == COMPANY) {
            commonParams.add("business_name", Utils.get(metBusinessName))
                    .add("business_tax_id", Utils.get(metTaxId))
        }
        if (Utils.hasData(Utils.get(metRoutingNumber))) {
            commonParams.add("routing_number", Utils.get(metRoutingNumber))
        }
        RestClient.getApiInterface(this).registerStripeAccount(commonParams.build().map).enqueue(RegisterStripeAccountResolver(this, this, true, true))
    }

    private val updateRequestMap: CommonParams.Builder?
        get() {
            val commonParams = CommonParams.Builder()
            // Without details, an empty builder is returned.
            if (kycDetails == null) return commonParams
            val bankNumber = Utils.get(metAccountNumber).replace("X", "").replace("-", "")
            var isBankDetailsChanged = false
            // This comparison must come before the writes below, which overwrite the stored bank
            // values; after them it would always match.
            if (!(bankNumber.equals(kycDetails!!.bankDetails.accountNumber, ignoreCase = true)
                            && kycDetails!!.bankDetails.currency.equals(Utils.get(tvCurrencyValue), ignoreCase = true)
                            && kycDetails!!.bankDetails.routingNumber.equals(Utils.get(metRoutingNumber), ignoreCase = true))) {
                isBankDetailsChanged = true
            }
            // The form values are written into kycDetails, which is then serialized whole.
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
                // The Gson output is trimmed. Tax id, personal id and SSN keys are dropped unless
                // listed as needed, and fields_needed and verification are never sent.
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
                // Bank details are sent only when they changed; legal_entity and the access token
                // are always sent.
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
                // A JSON error gives null.
                return null
            }
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = this@StripeActivity
        Utils.hideSoftKeyboard(activity)
        // Only RESULT_OK results are handled. Others are dropped without calling super.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // image already written to the ImageUtils file
                Codes.Request.OPEN_CAMERA_ADD_IMAGE -> compressAndSaveImageBitmap()

                // image picked from a content uri, copied before compressing
                Codes.Request.OPEN_GALLERY_ADD_IMAGE -> try {
                    imageUtils!!.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Utils.snackBar(
                        activity,
                        Restring.getString(activity, R.string.could_not_read_from_source_text) + " , " + Restring.getString(
                            activity, R.string.please_try_again_later
                        ),
                        Codes.SnackBarType.ERROR
                    )
                }
                PICK_CUSTOM_FIELD_DOC -> {
                    // For the primary document, the path is resolved from the content URI and its
                    // MIME type must be one of the listed document and image types. Anything else,
                    // or an unresolved path, shows the unsupported document alert.
                    val docPath = DocumentUtils.getFilePath(activity, data!!.data!!)
                    if (!Utils.isEmpty(docPath) && Utils.getMimeType(docPath!!) != null) {
                        val type = Utils.getMimeType(docPath)
                        if (type == "text/csv"
                            || type == "text/comma-separated-values"
                            || type == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            || type == "image/jpeg"
                            || type == "application/pdf"
                            || type == "image/png"
                            || type == "application/vnd.ms-excel"
                            || type == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            || type == "application/msword"
                            || type == "image/gif"
                        ) {
                            // With no model there is no document view, so the file is not used.
                            if (stripeCustomField != null) {
                                var fileType: String?
                                if (Utils.hasData(data!!.getStringExtra("captions"))) {
                                    fileType =
                                        data.getStringExtra("captions")!!.split("&&".toRegex())
                                            .toTypedArray()[2]
                                } else {
                                    fileType = getMimeType(docPath)
                                }
                                (stripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                                    docPath, fileType
                                )
                            }
                        } else {
                            AlertDialog.Builder(activity).message(
                                Restring.getString(activity, R.string.unsupported_documented_added)
                            ).button(Restring.getString(activity, R.string.ok_text))
                                .listener(OnActivityResultListener1()).build().show()
                        }
                    } else {
                        AlertDialog.Builder(activity).message(
                            Restring.getString(activity, R.string.unsupported_documented_added)
                        ).button(Restring.getString(activity, R.string.ok_text))
                            .listener(OnActivityResultListener2()).build().show()
                    }
                }

                PICK_ADDITIONAL_CUSTOM_FIELD_DOC -> {
                    // The additional document goes through the same checks and is handed to the
                    // additional field's view.
                    val docPath = DocumentUtils.getFilePath(activity, data!!.data!!)
                    if (!Utils.isEmpty(docPath) && Utils.getMimeType(docPath!!) != null) {
                        val type = Utils.getMimeType(docPath)
                        if (type == "text/csv"
                            || type == "text/comma-separated-values"
                            || type == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            || type == "image/jpeg"
                            || type == "application/pdf"
                            || type == "image/png"
                            || type == "application/vnd.ms-excel"
                            || type == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            || type == "application/msword"
                            || type == "image/gif"
                        ) {
                            if (additionalStripeCustomField != null) {
                                var fileType: String?
                                if (Utils.hasData(data!!.getStringExtra("captions"))) {
                                    fileType =
                                        data.getStringExtra("captions")!!.split("&&".toRegex())
                                            .toTypedArray()[2]
                                } else {
                                    fileType = getMimeType(docPath)
                                }
                                (additionalStripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                                    docPath, fileType
                                )
                            }
                        } else {
                            AlertDialog.Builder(activity).message(
                                Restring.getString(activity, R.string.unsupported_documented_added)
                            ).button(Restring.getString(activity, R.string.ok_text))
                                .listener(OnActivityResultListener3()).build()
                                .show()
                        }
                    } else {
                        AlertDialog.Builder(activity).message(
                            Restring.getString(activity, R.string.unsupported_documented_added)
                        ).button(Restring.getString(activity, R.string.ok_text))
                            .listener(OnActivityResultListener4()).build().show()
                    }
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun compressAndSaveImageBitmap() {
        // Compresses the file held by imageUtils and passes the result to the document view chosen
        // by isAdditionalDoc, always with the type "image/pjpeg". A null path shows a read error
        // instead.
        val compressedImagePath = imageUtils!!.compressImage()
        if (compressedImagePath == null) {
            Utils.snackBar(
                this@StripeActivity,
                Restring.getString(this@StripeActivity, R.string.could_not_read_from_source_text),
                findViewById<View>(R.id.rlParent),
                Codes.SnackBarType.ERROR
            )
        } else {
            if (isAdditionalDoc) {
                (additionalStripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                    compressedImagePath, "image/pjpeg"
                )
            } else {
                (stripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                    compressedImagePath, "image/pjpeg"
                )
            }
        }
    }

    override fun updateDocument(path: String, isAdditionalDoc: Boolean) {
        // This OnStripListener callback stores the path on the matching verification slot and then
        // uploads it. Empty paths are ignored, and so is everything while details are not loaded.
        if (kycDetails != null && !Utils.isEmpty(path)) {

            if (!isAdditionalDoc) {
                kycDetails!!.getLegalEntity()!!.getVerification()!!.document = path
            } else {
                kycDetails!!.getLegalEntity()!!.getVerification()!!.additionalDocument = path
            }
            uploadDocument(isAdditionalDoc)
        }
    }

    private fun uploadDocument(isAdditionalDoc: Boolean) {
        // Sends one file as multipart. The primary document uses "stripe_doc", with stripe_purpose
        // taken from verification.documentBack, which onCustomFieldUpdated sets for the document
        // key. The additional document uses "stripe_additional_doc" with the purpose
        // "additional_verification".
        if (kycDetails == null) {
            return
        }
        val activity = this@StripeActivity
        ProgressDialog.show(activity)
        val builder = MultipartParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(activity))
        if (!isAdditionalDoc) {
            builder.addFile(
                "stripe_doc", File(kycDetails!!.getLegalEntity()!!.getVerification()!!.document)
            )
            builder.add(
                "stripe_purpose",
                if (kycDetails != null) kycDetails!!.getLegalEntity()!!.getVerification()!!
                    .documentBack else ""
            )
        } else {
            builder.add("stripe_purpose", "additional_verification")
            builder.addFile(
                "stripe_additional_doc",
                File(kycDetails!!.getLegalEntity()!!.getVerification()!!.additionalDocument)
            )
        }
        // The progress dialog shown above is closed on both success and failure.
        RestClient.getApiInterface(activity).updateStripeDocsFleet(builder.build().map)
            .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    ProgressDialog.dismiss()
                }

                override fun failure(error: APIError<*>) {
                    ProgressDialog.dismiss()
                }
            })
    }

    private fun deleteAccount() {
        // This only asks for confirmation; StripeDeleteAccountListener handles the answer.
        OptionsDialog.Builder(this@StripeActivity).message(
            Restring.getString(this@StripeActivity, R.string.do_you_want_to_delete_you_account)
        ).positiveButton(Restring.getString(this@StripeActivity, R.string.ok_text))
            .negativeButton(Restring.getString(this@StripeActivity, R.string.cancel_text))
            .listener(StripeDeleteAccountListener(this@StripeActivity)).build().show()
    }

    override fun isAdditionalDocSelected(isAdditionalDoc: Boolean) {
        // This OnStripListener callback records the slot that later permission results and picked
        // images are routed to.
        this.isAdditionalDoc = isAdditionalDoc
    }
}
