/*
 * Shows a ride-completed invoice as HTML in a WebView and sends the user to HomeActivity on the
 * way back. onCreate reads an Extras parcelable from the launching intent and loads its
 * invoice_html string. Both the on-screen back view and the system back button go through
 * performBackAction, which passes the stored FleetInfo to HomeActivity.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.RescueMate.Driver.R
import com.obvalin.HomeActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class RideCompletedWebView : BaseActivity(), View.OnClickListener {
    /**
     * The back view's id, which onClick compares against the clicked view.
     */
    private val iBack = R.id.llBack
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view)
        val webViewInvoice = findViewById<WebView>(com.obvalin.R.id.webViewInvoice)
        val webSettings = webViewInvoice.settings
        // JavaScript is enabled so that any scripts inside the invoice markup can run.
        webSettings.javaScriptEnabled = true
        val extras = intent.extras!!
        // Both !! throw if the activity starts without extras or without an Extras parcelable
        // keyed by the Extras class name.
        val extra: Extras = extras.getParcelable(Extras::class.java.name)!!
        val tvTitle = findViewById<TextView>(com.obvalin.R.id.tvTitle)
        tvTitle.text = Restring.getString(this, com.obvalin.R.string.ride_completed)
        // The markup is rendered from the string itself with UTF-8 encoding and no base or history
        // URL.
        webViewInvoice.loadDataWithBaseURL(null, extra.invoice_html, "text/html", "utf-8", null)
        Utils.setOnClickListener(this, findViewById(iBack))
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == iBack) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        val args = Bundle()
        // FleetInfo is read from Dependencies when back is pressed and stored under its class name
        // for HomeActivity.
        args.putParcelable(FleetInfo::class.java.name, Dependencies.getFleetInfo(this))
        Transition.transit(this, HomeActivity::class.java, true, args)
    }

    /**
     * super is not called, so the system back button follows the same path as the back view.
     */
    override fun onBackPressed() {
        performBackAction()
    }
}
