/*
 * Shows an authorization document in a WebView, collects a social security number and a typed
 * signature, and posts them with the user's access token to the server. onCreate lays out the
 * screen, then initView starts loading the document and keeps the checkbox locked, setListener
 * attaches the button handlers, and setStrings fills every label. Submitting first runs validate,
 * then submitAuthorization enqueues the insertCheckerFleet call. Both a successful response and an
 * acknowledged failure change the shared appManager.fleetInfo, save it through Dependencies and
 * pass it to LoginDataParser.
 */
package com.obvalin.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import kotlinx.android.synthetic.main.activity_authorization.*

class AuthorizationActivity : BaseActivity() {

    // initView runs before setListener, so the document has begun loading and the checkbox is
    // disabled before any handler can fire.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorization)
        initView()
        setListener()
        setStrings()
    }

    // Every visible label and hint is read through Restring rather than from the layout, so the
    // text shown is whatever Restring returns for each resource id.
    private fun setStrings() {
        metSignature.setFloatingLabelText(Restring.getString(this, R.string.electronic_signature))
        metSignature.hint = Restring.getString(this, R.string.electronic_signature)
        metSSN.setFloatingLabelText(Restring.getString(this, R.string.social_security_number))
        metSSN.hint = Restring.getString(this, R.string.social_security_number)
        tvSSNLabel.text = Restring.getString(this, R.string.enter_your_social_security_number)
        tvSSNDescription.text = Restring.getString(this, R.string.ssn_details_description)
        tvSignatureLabel.text = Restring.getString(this, R.string.include_first_middle_name)
        tvDisclosureHeader.text = Restring.getString(this, R.string.authorization)
        cbAuthorization.text = Restring.getString(this, R.string.please_check_for_consumer_report)
        tvElectronicSignature.text = Restring.getString(this, R.string.electronic_signature)
        btnSubmit.text = Restring.getString(this, R.string.submit)
    }

    // Only the submit button is gated by validate; back and logout act at once whatever the form
    // holds.
    private fun setListener() {
        btnSubmit.setOnClickListener {
            if (validate()) {
                submitAuthorization()
            }
        }

        llBack.setOnClickListener { onBackPressed() }
        tvLogout.setOnClickListener { appManager.askUserToLogout(this) }
    }

    // Leaving through Transition.exit instead of the default back handling means the system back
    // key and llBack take the same route.
    override fun onBackPressed() {
        Transition.exit(this)
    }

    // Because && short-circuits, an empty SSN stops the check and the signature field is never
    // passed to Utils.isEmpty, so only the SSN message is supplied.
    private fun validate(): Boolean {
        return !Utils.isEmpty(
            metSSN,
            Restring.getString(this, R.string.ssn_can_not_be_empty)
        ) && !Utils.isEmpty(
            metSignature,
            Restring.getString(this, R.string.electronic_signature_can_not_be_empty)
        )
    }


    // The document URL is the third element of checkerDocumentUrl plus an encoded company name,
    // e.g. "Acme Co" becomes "?company_name=Acme%20Co".
    private fun initView() {
        cbAuthorization.isEnabled = false
        webDocument.settings.setAppCacheEnabled(true)
        webDocument.settings.javaScriptEnabled = true
        webDocument.loadUrl(appManager.fleetInfo.checkerDocumentUrl.third + "?company_name=${Uri.encode(appManager.fleetInfo.companyName)}")
        // The WebView stays hidden behind the loader until onPageFinished swaps them.
        webDocument.visibility = View.GONE
        pbWebLoader.visibility = View.VISIBLE

        // The checkbox is only enabled once the document has finished loading
        webDocument.webViewClient = object : WebViewClient() {
            // This callback can run again if the page navigates, but it only shows the view, hides
            // the loader and enables the checkbox, so repeating it changes nothing.
            override fun onPageFinished(view: WebView, url: String) {
                webDocument.visibility = View.VISIBLE
                pbWebLoader.visibility = View.GONE
                cbAuthorization.isEnabled = true

            }
        }
    }

    // The field values are read when the request is built, and the checkbox state goes out as
    // copy_requested 1 when checked and 0 otherwise.
    private fun submitAuthorization() {
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        builder.add("signed_name", metSignature.text.toString())
        builder.add("ssn_number", metSSN.text.toString())
        builder.add("copy_requested", if (cbAuthorization.isChecked) 1 else 0)

        RestClient.getApiInterface(this)
            .insertCheckerFleet(builder.build().map)
            .enqueue(object : ResponseResolver<CommonResponse>(this, true, false) {
                // Checker authorization is set to 1, written back to appManager, saved, and the
                // updated info is then handed to LoginDataParser.
                override fun success(commonResponse: CommonResponse) {
                    var fleetInfo = appManager.fleetInfo
                    fleetInfo.setCheckerAuthorization(1)
                    appManager.fleetInfo = fleetInfo
                    Dependencies.saveFleetInfo(this@AuthorizationActivity, fleetInfo)
                    LoginDataParser(this@AuthorizationActivity).enBundleAndPassData(fleetInfo)
                }

                // The fleet info is only changed inside the dialog listener, so the reset to
                // authorization 0 and RESUBMIT_VERIFICATION happens after the user acts on the
                // error message, then follows the same save and hand-off as success.
                override fun failure(error: APIError<*>) {
                    AlertDialog.Builder(this@AuthorizationActivity)
                        .message(error.message)
                        .listener(object : AlertDialog.Listener {
                            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                var fleetInfo = appManager.fleetInfo
                                fleetInfo.setCheckerAuthorization(0)
                                fleetInfo.registration_status = Constants.RegistrationStatus.RESUBMIT_VERIFICATION
                                appManager.fleetInfo = fleetInfo
                                Dependencies.saveFleetInfo(this@AuthorizationActivity, fleetInfo)
                                LoginDataParser(this@AuthorizationActivity).enBundleAndPassData(
                                    fleetInfo
                                )

                            }
                        })
                        .build()
                        .show()
                }
            })
    }
}
