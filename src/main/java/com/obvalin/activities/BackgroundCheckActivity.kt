/*
 * Shows a background-check summary in a WebView and requires the user to acknowledge it before
 * DisclosureActivity is opened. onCreate logs an analytics event, then initView loads the first
 * element of checkerDocumentUrl and keeps the checkbox disabled until the page finishes.
 * setListener decides what Next does: it moves on when the box is checked, and otherwise tints the
 * box red and shows a snackbar.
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
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import kotlinx.android.synthetic.main.activity_disclosure.*

class BackgroundCheckActivity : BaseActivity() {
    // The event is logged each time onCreate runs, including when the activity is recreated.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        AppManager.getInstance().logFirebaseEvent("open_checkr_authorization")
        initView()
        setListener()
    }


    private fun setListener() {
        btnNext.setOnClickListener {
            // Tinting needs API 21 (LOLLIPOP), so on older devices an unchecked box only produces
            // the snackbar.
            if (cbDisclosure.isChecked) {
                Transition.startActivity(this, DisclosureActivity::class.java)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    cbDisclosure.buttonTintList =
                        ContextCompat.getColorStateList(this, R.color.red)
                Utils.snackBar(this, getString(R.string.please_acknowledge_to_proceed))
            }
        }

        tvLogout.setOnClickListener { appManager.askUserToLogout(this) }

        // Only checking the box restores the normal tint; unchecking it leaves the current tint,
        // and red is applied only by pressing Next.
        cbDisclosure.setOnCheckedChangeListener { _, bool ->
            if (bool && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cbDisclosure.buttonTintList = ContextCompat
                    .getColorStateList(this, R.color.app_button_normal_color)
        }
    }


    private fun initView() {
        tvDisclosureHeader.text = Restring.getString(this, R.string.background_check)
        cbDisclosure.text = Restring.getString(this, R.string.i_achknowledge_receipt_of_the_summary)
        btnNext.text = Restring.getString(this, R.string.next_text)
        // The back row is hidden here, and no back override exists in this class.
        llBack.visibility = View.GONE
        cbDisclosure.isEnabled = false

        webDocument?.settings?.setAppCacheEnabled(true)
        webDocument?.settings?.javaScriptEnabled = true

        webDocument?.loadUrl(appManager.fleetInfo.checkerDocumentUrl.first + "?company_name=${Uri.encode(appManager.fleetInfo.companyName)}")
        Log.e("Url", "Check Url :: " + webDocument.url)
        webDocument?.visibility = View.GONE
        pbWebLoader?.visibility = View.VISIBLE

        // The checkbox is only enabled once the document has finished loading
        webDocument?.webViewClient = object : WebViewClient() {
            // Shows the document, hides the loader and only then enables the checkbox, so it
            // cannot be ticked before the summary appears.
            override fun onPageFinished(view: WebView, url: String) {
                webDocument.visibility = View.VISIBLE
                pbWebLoader.visibility = View.GONE
                cbDisclosure.isEnabled = true

            }
        }
    }
}
