/*
 * Shows a non-cancelable dialog with a syncing title, a message and a progress bar that callers
 * move through setProgress. Builder creates the instance and records the activity, an optional
 * listener, the purpose, the bundle and the texts. build() ends by calling init(), which inflates
 * the layout and keeps a reference to the ProgressBar. Callers then call show(), pass progress
 * values, and call dismiss(), which also drops the Dialog, so later show() and dismiss() calls do
 * nothing. Every call that touches the window catches exceptions and only prints them.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import android.animation.ObjectAnimator
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class DataSyncingDialog {
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var alertDialog: Dialog? = null
    private var backpack: Bundle? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private var purpose = 0
    private var progressBar: ProgressBar? = null

    /**
     * The title and message shown come from fixed string resources read here, not from the title
     * and message fields set on the builder.
     */
    private fun init(): DataSyncingDialog {
        try {
            Handler()
            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(R.layout.dialog_data_sync)
            val window = alertDialog!!.window
            // With a dim amount of 0.0, the FLAG_DIM_BEHIND flag below adds no visible darkening.
            window!!.attributes.dimAmount = 0.0f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Back presses and outside touches do not close it, so dismiss() is the only way to
            // close it.
            alertDialog!!.setCancelable(false)
            alertDialog!!.setCanceledOnTouchOutside(false)
            val tvTitle = alertDialog!!.findViewById<TextView>(com.RescueMate.Driver.R.id.tvTitle)
            val tvMessage = alertDialog!!.findViewById<TextView>(R.id.tvMessage)
            tvTitle.text = Restring.getString(activity, R.string.data_syncing_in_progress)
            tvMessage.text = Restring.getString(activity, R.string.it_may_take_few_minutes)
            // Kept so setProgress can animate it. If init failed it stays null, and setProgress
            // then only logs.
            progressBar = alertDialog!!.findViewById<ProgressBar>(R.id.progressBar)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    /**
     * displays generated dialog
     */
    fun show() {
        if (activity != null && alertDialog != null) {
            try {
                // Showing a dialog can throw once its activity's window is gone, for example after
                // the activity has finished, so the call is guarded.
                alertDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun dismiss() {
        if (activity != null && alertDialog != null) {
            // Only a dialog that is showing gets dismissed and nulled. One that was built but
            // never shown keeps its reference.
            if (alertDialog!!.isShowing) {
                try {
                    alertDialog!!.dismiss()
                    // Once this is null, show() and dismiss() do nothing, so showing the dialog
                    // again needs a new Builder.
                    alertDialog = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun setProgress(progress: Int) {
        Log.i("Progress", "==$progress")
        if (progressBar != null) {
            // Animates the bar's "progress" property from its current value to the new one over
            // 300 ms, slowing near the end. For example, going from 20 to 60 covers most of the
            // distance early. ProgressBar itself keeps the value within 0 and its max.
            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress)
            progressAnimator.duration = 300
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.start()
        }
    }

    /**
     * The callback carries the purpose code and the bundle set on the builder. The bundle may be
     * null.
     */
    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val alertDialog: DataSyncingDialog

        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            alertDialog.backpack = backpack
            return this
        }

        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose
            return this
        }

        fun title(resourceId: Int): Builder {
            return title(getString(resourceId))
        }

        fun title(title: String?): Builder {
            alertDialog.title = title
            return this
        }

        fun message(resourceId: Int): Builder {
            return message(getString(resourceId))
        }

        fun message(message: String?): Builder {
            alertDialog.message = message
            return this
        }

        fun button(resourceId: Int): Builder {
            return button(getString(resourceId))
        }

        fun button(button: String?): Builder {
            alertDialog.actionButton = button
            return this
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(alertDialog.activity, resourceId)
        }

        /**
         * Each text is passed with a default resource to Utils.assign, and init() runs last. The
         * title is left as set on the builder.
         */
        fun build(): DataSyncingDialog {
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message))
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text))
            return alertDialog.init()
        }

        /**
         * An activity that implements Listener becomes the default listener, and listener() can
         * replace it later.
         */
        constructor(activity: Activity?) {
            alertDialog = DataSyncingDialog()
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity as Listener
            }
        }

        /**
         * The fragment's activity is read at construction. If the fragment is detached it is null,
         * and init() then fails inside its try block.
         */
        constructor(fragment: Fragment) {
            alertDialog = DataSyncingDialog()
            alertDialog.activity = fragment.activity
            if (fragment is Listener) {
                alertDialog.listener = fragment as Listener
            }
        }
    }

    companion object {
        private val TAG = DataSyncingDialog::class.java.simpleName
    }
}
