/*
 * Base class for the app's activities. It reports resume and pause to AppManager and tracks
 * whether the most recently resumed activity has been destroyed. It also drops touches that look
 * like they come from overlays when the fleet settings ask for it, and it provides a reusable
 * loading dialog and an internet check. The companion's currentClass and
 * BaseApplication.isKillState are shared by all activities. onResume sets them and onDestroy reads
 * them. Subclasses set up their screens by overriding init and render, which onCreate calls in
 * that order.
 */
package com.obvalin.structure

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.plugin.ProgressWheel
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

abstract class BaseActivity : AppCompatActivity() {

    private var tvProgress: TextView? = null
    private var progressDialog: Dialog? = null
    private var snackbar: Snackbar? = null
    private val TAG:String = BaseActivity::class.java.name
    /**
     * Read fresh from the AppManager singleton on each access.
     */
    val appManager: AppManager
        get() = AppManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes 0, so the base init never calls setContentView; an override must supply its own
        // layout.
        init(layoutResourceId = 0)
        render(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        BaseApplication.isKillState = false
        // Records the class name of the last resumed activity, shared by every BaseActivity
        // subclass.
        currentClass = componentName.className
        appManager.resume(this)
    }

    override fun onPause() {
        super.onPause()
        appManager.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the destruction of the last resumed activity sets the kill state. If A resumes and
        // then B resumes, destroying A leaves the flag false.
        if (currentClass != null && currentClass == componentName.className) {
            BaseApplication.isKillState = true
        }
    }

    protected open fun init(@LayoutRes layoutResourceId: Int) {
        if (layoutResourceId > 0)
            setContentView(layoutResourceId)
    }

    protected open fun render(savedInstanceState: Bundle?) {}

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            // When the push flag is set, the next touch always passes through and clears it.
            if (appManager.isFirebasePush) {
                appManager.isFirebasePush = false
                return super.dispatchTouchEvent(ev)
            }
            if (ev != null && appManager.fleetInfo != null) {
                val fleetInfo = appManager.fleetInfo
                if (fleetInfo.isBlockOverlay) {
                    // A first pointer with an unknown tool type is treated as an overlay touch.
                    // The event is swallowed and a warning snackbar is shown.
                    if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN) {
                        Log.e(TAG, "Overlay Touch")
                        if (snackbar == null) {
                            // The snackbar is built once and reused. Each match of the agent_en
                            // string in the message is replaced by the fleet's own term for
                            // agents.
                            snackbar = Snackbar.make(window.decorView, Restring.getString(this, R.string.please_disable_external_overlay_apps).replace(getString(R.string.agent_en).toRegex(), appManager.fleetInfo.getCallFleetAs(this)), Snackbar.LENGTH_LONG)
                                    .setDuration(2000)
                            val mSnackBarView = snackbar!!.view
                            val tvMessage: TextView = mSnackBarView.findViewById<TextView>(R.id.snackbar_text)
                            tvMessage.maxLines = 3
                            tvMessage.gravity = Gravity.CENTER_HORIZONTAL
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                tvMessage.textAlignment = View.TEXT_ALIGNMENT_CENTER
                            }
                            tvMessage.setTextAppearance(this, R.style.CustomTextAppearance_Light)
                            tvMessage.setTextColor(ContextCompat.getColor(this, R.color.white))
                            mSnackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg_color_error))
                        }
                        // Showing it only when it is hidden keeps repeated touches from restarting
                        // the snackbar.
                        if (!snackbar!!.isShown) {
                            snackbar!!.show()
                        }
                        return false
                    }
                }
            }
            super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            // Any exception during dispatch drops the event without logging it.
            false
        }
    }

    /**
     * Returns true when the device is online; otherwise it shows a snackbar and returns false.
     */
    fun checkInternet(): Boolean {
        if (NetworkUtils.isDeviceOnline(this))
            return true  // Internet is connected
        else
            Utils.snackBar(this, R.string.not_connected_to_internet_text)
        // Internet is off so therefore, making the snack-bar visible
        return false
    }

    /**
     * The first call builds a dim (0.6), non-cancellable dialog and starts its wheel spinning.
     * Later calls reuse that dialog, updating only the message and the wheel's visibility. Errors
     * are logged, not thrown.
     */
    fun showLoading(message: String = Restring.getString(this, R.string.loading_text)) {
        try {
            if (progressDialog != null) {
                val wheel = progressDialog!!.findViewById<ProgressWheel>(R.id.progress_wheel)
                wheel.visibility = View.VISIBLE
                tvProgress!!.text = message
                progressDialog!!.show()
            } else {
                progressDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
                progressDialog!!.setContentView(R.layout.dialog_progress)
                tvProgress = progressDialog!!.findViewById<View>(R.id.tvProgress) as TextView?
                tvProgress!!.text = message
                val wheel = progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel
                wheel.spin()
                val w = progressDialog!!.window
                val paramW = w!!.attributes
                paramW.dimAmount = 0.6f
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setCanceledOnTouchOutside(false)
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG,"Exception: "+e.message)
        }
    }

    /**
     * Only dismisses the dialog; it is kept so showLoading can reuse it.
     */
    fun hideLoading() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing)
                try {
                    progressDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
    }

    /**
     * Called by BaseFragment after each fragment's init and render; it does nothing here.
     */
    fun onFragmentInitialized() {}

    companion object {

        private var currentClass: String? = null
    }

}
