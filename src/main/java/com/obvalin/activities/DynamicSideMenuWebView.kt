/*
 * Opens a URL and title passed in the launching intent's extras ("url_webview", "header_webview")
 * in a WebView inside a pull-to-refresh container. reloadWebView hides the container and runs a
 * shimmer placeholder, and MyWebViewClient's onPageFinished swaps them back and stops the refresh
 * spinner. Links tapped in the page load in the same WebView. The close button and the back key
 * both set RESULT_OK and exit through Transition.
 */
package com.obvalin.activities

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class DynamicSideMenuWebView : BaseActivity(), View.OnClickListener {

    private lateinit var webView: WebView

    /**
     * The view ID is kept in a field so that onClick's when can match against it.
     */
    private val iCloseMenu = R.id.llCloseMenu
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_web_view)
        webView = findViewById<WebView>(R.id.webViewInvoice)
        swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)

        // The shimmer does not start by itself; it repeats endlessly in one-second cycles that
        // restart with no delay, and reloadWebView starts it.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ObjectAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)
        val tvLabel = findViewById<TextView>(R.id.tvLabel)
        // These stay empty only when there are no extras. If extras exist but lack a key,
        // getString gives null, so the label is blank or no page is loaded.
        var header: String? = ""
        var url: String? = ""
        if (intent.extras != null) {
            header = intent.extras!!.getString("header_webview")
            url = intent.extras!!.getString("url_webview")
        }

        webView.setWebViewClient(MyWebViewClient())
        webView.setWebChromeClient(WebChromeClient())

        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val webSettings = webView.getSettings()
        webSettings.setAppCacheEnabled(true)
        webSettings.loadsImagesAutomatically = true
        webSettings.setJavaScriptEnabled(true)
        webSettings.domStorageEnabled = true

        tvLabel.text = header
        Utils.setOnClickListener(this, findViewById(iCloseMenu))

        if (url != null) {
            reloadWebView(url)
            // The value is copied to a non-null val so the refresh lambda captures a String rather
            // than the nullable var.
            val finalUrl: String = url
            swipeContainer.setOnRefreshListener { reloadWebView(finalUrl) }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            iCloseMenu -> performBackAction()
        }
    }

    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    fun reloadWebView(url: String) {
        swipeContainer.visibility = View.GONE
        shimmerFrameLayout.visibility = View.VISIBLE
        shimmerFrameLayout.startShimmerAnimation()
        webView.loadUrl(url)
    }

    private inner class MyWebViewClient : WebViewClient() {
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl(request.url.toString())
                Log.e("URL", "" + request.url.toString())
            }
            // Returning true keeps the link inside this WebView instead of handing it to another
            // app; the URL is logged at error level.
            return true
        }

        /**
         * This overload serves older API levels and behaves the same way as the request-based one.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            Log.e("URL", "" + url)
            return true
        }

        /**
         * This ends the loading state set by reloadWebView. Setting isRefreshing to false also
         * clears the swipe spinner after a pull-to-refresh.
         */
        override fun onPageFinished(view: WebView, url: String) {
            shimmerFrameLayout.visibility = View.GONE
            swipeContainer.visibility = View.VISIBLE
            swipeContainer.isRefreshing = false
        }
    }

    /**
     * Back goes through the same path as the close button, so the caller receives RESULT_OK either
     * way.
     */
    override fun onBackPressed() {
        performBackAction()
    }
}
