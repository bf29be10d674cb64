package com.obvalin.activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.customview.StripeCustomFieldDocument
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import com.obvalin.utility.Utils.get
import com.obvalin.utility.Utils.isEmailValid
import com.obvalin.utility.Utils.isEmpty
import com.obvalin.utility.Utils.snackBar
import android.view.View

class StripeActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {

    private var INDIVIDUAL: Int = 0
    private var imageUtils: ImageUtils? = null
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var metRoutingNumber: MaterialEditText
    private lateinit var metIndividualPhoneNo: MaterialEditText
    private lateinit var metIndividualEmail: MaterialEditText
    private lateinit var tvCurrencyValue: TextView
    private lateinit var spnAccountType: Spinner



    private var isPermissionDialogShowing: Boolean = false


    private val TAG = CreateTaskActivity::class.java.name
    var kycDetails: KycDetails? = null
    private var stripeCustomField: StripeCustomField? = null

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.e(TAG, "onRequestPermissionsResult$requestCode")
        if (permissions.isEmpty()) //permissions can be empty
            return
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
            if (set && !isPermissionDialogShowing) {
                AlertDialog.Builder(this)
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
            if (requestCode == 11) {
                if (imageUtils == null) {
                    imageUtils = ImageUtils(this)
                }
                val stripView = stripeCustomField!!.getView() as StripeCustomFieldDocument
                stripView.openDocumentDialog()
            }
        }
    }

    private fun validateCustomField(): Boolean {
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

        if (isEmpty(hasError)) {
            // A masked account number may only be kept while the stored bank details are unchanged
            var isActualAccountNumber = get(metAccountNumber).replace("X", "").replace("-", "").equals(kycDetails.bankDetails.accountNumber, true)
            isActualAccountNumber = isActualAccountNumber && kycDetails.bankDetails.currency.equals(get(tvCurrencyValue), true)
            isActualAccountNumber = isActualAccountNumber && kycDetails.bankDetails.routingNumber.equals(get(metRoutingNumber), true)
            if (!isActualAccountNumber && get(metAccountNumber).contains("X")) {
                metAccountNumber.setText("")
                metAccountNumber.requestFocus()
                Utils.showSoftKeyboard(this, metAccountNumber)
                snackBar(this, Restring.getString(this, R.string.please_re_enter_account_number))
                return false
            }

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
            val errorMessage = "$hasError ${Restring.getString(this, R.string.can_not_be_empty)}"
            snackBar(this, errorMessage)
            false
        }
    }


}
