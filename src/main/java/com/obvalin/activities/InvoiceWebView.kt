/*
 * Shows a finished task's invoice as HTML in a WebView (TaskDetailsActivity.openInvoiceActivity,
 * request 533). onCreate reads the task's Extras parcelable from the launching intent and loads its
 * invoice_html. The back view and the back button return RESULT_OK with the extras, on which
 * TaskDetailsActivity opens the next task.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class InvoiceWebView : BaseActivity(), View.OnClickListener {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_completed_web_view)
        val webViewInvoice = findViewById<WebView>(R.id.webViewInvoice)
        webViewInvoice.settings.javaScriptEnabled = true
        val extra: Extras = intent.extras!!.getParcelable(Extras::class.java.name)!!
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.invoice)
        webViewInvoice.loadDataWithBaseURL(null, extra.invoice_html, "text/html", "utf-8", null)
        Utils.setOnClickListener(this, findViewById(R.id.llBack))
    }

    override fun onClick(v: View) {
        if (v.id == R.id.llBack) performBackAction()
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        setResult(Activity.RESULT_OK, Intent().putExtras(intent.extras!!))
        Transition.exit(this)
    }
}
