/*
 * Builds one side-menu row for a configurable menu option and opens that option's web page when
 * the row is tapped. render shows the option's name and attaches the click listener, so the option
 * is always set before a click can reach openWebView. The page opens in DynamicSideMenuWebView for
 * a result, with its URL and title passed in a bundle.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.appdata.Codes
import com.obvalin.model.DynamicMenuOptions
import com.obvalin.utility.Transition

class DynamicSideMenuView(private val context: Activity) : View.OnClickListener {
    private val view: View
    private val tvLabel: TextView
    private val llDynamicMenuOptions: LinearLayout
    private var dynamicMenuOptions: DynamicMenuOptions? = null


    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent; render returns this view for the caller to place.
        view = inflater.inflate(R.layout.side_menu_item, null)

        tvLabel = view.findViewById(R.id.tvLabel)
        llDynamicMenuOptions = view.findViewById(R.id.llDynamicMenuOptions)

    }

    fun render(dynamicMenuOptions: DynamicMenuOptions): View {
        this.dynamicMenuOptions = dynamicMenuOptions
        tvLabel.text = dynamicMenuOptions.name
        llDynamicMenuOptions.setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        // Only the option container has this listener attached, so clicks from any other view id
        // do nothing.
        if (v.id == R.id.llDynamicMenuOptions) {
            openWebView()
        }
    }

    /**
     * The keys url_webview and header_webview carry the option's url and name. The activity starts
     * with OPEN_WEBVIEW_ACTIVITY as its request code so the result comes back to context.
     */
    private fun openWebView() {
        val bundle = Bundle()
        bundle.putString("url_webview", dynamicMenuOptions!!.url)
        bundle.putString("header_webview", dynamicMenuOptions!!.name)
        Transition.transitForResult(context, DynamicSideMenuWebView::class.java, Codes.Request.OPEN_WEBVIEW_ACTIVITY, bundle)
    }
}
