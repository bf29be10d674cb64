/*
 * Shows a disclosure document in a WebView and lets the user continue to AuthorizationActivity
 * only after ticking an acknowledgement checkbox. initView loads the document and keeps the
 * checkbox disabled, with a progress spinner showing, until the page finishes loading. setListener
 * wires the Next button to either move on or flag the unticked checkbox in red with a snackbar.
 * Ticking the box restores its normal tint.
 */
package com.obvalin.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import kotlinx.android.synthetic.main.activity_disclosure.*

class DisclosureActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        initView()
        setListener()
    }

    private fun setListener() {
        btnNext.setOnClickListener {
            // The checkbox is only enabled once the page has loaded, so this branch cannot be
            // reached before the document has been shown.
            if (cbDisclosure.isChecked) {
                Transition.startActivity(this, AuthorizationActivity::class.java)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    // buttonTintList needs API 21, so on older devices only the snackbar signals
                    // the missing acknowledgement.
                    cbDisclosure.buttonTintList = ContextCompat.getColorStateList(this, R.color.red)
                Utils.snackBar(this, getString(R.string.please_acknowledge_to_proceed))
            }
        }

        llBack.setOnClickListener {
            onBackPressed()
        }

        tvLogout.setOnClickListener {
            appManager.askUserToLogout(this)
        }

        // This clears the red tint set by the Next button once the box is ticked; unticking leaves
        // the current tint unchanged.
        cbDisclosure.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cbDisclosure.buttonTintList = ContextCompat.getColorStateList(this, R.color.app_button_normal_color)
        }
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }

    private fun initView() {
        tvDisclosureHeader.text = Restring.getString(this, R.string.disclosure)
        cbDisclosure.text = Restring.getString(this, R.string.i_achknowlodge_receipt_of_the_disclosure)
        btnNext.text = Restring.getString(this, R.string.next_text)
        tvLogout.text = Restring.getString(this, R.string.logout)
        cbDisclosure.isEnabled = false
        webDocument.settings.setAppCacheEnabled(true)
        webDocument.settings.javaScriptEnabled = true
        // The URL is the second element of checkerDocumentUrl, with the company name
        // percent-encoded as a query value, so a name like "A & B" is sent as "A%20%26%20B".
        webDocument.loadUrl("${appManager.fleetInfo.checkerDocumentUrl.second}?company_name=${Uri.encode(appManager.fleetInfo.companyName)}")
        // The document stays hidden and cannot be acknowledged until the page has loaded
        webDocument.visibility = View.GONE
        pbWebLoader.visibility = View.VISIBLE
        webDocument.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webDocument.visibility = View.VISIBLE
                pbWebLoader.visibility = View.GONE
                cbDisclosure.isEnabled = true
            }
        }
    }
}
