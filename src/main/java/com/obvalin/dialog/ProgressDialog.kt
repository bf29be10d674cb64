/*
 * Keeps one full-screen, translucent dialog that blocks input, shared by every caller of this
 * object, and reuses it while it is on screen. show adds a spinning wheel, a message and a dimmed
 * background. silentShow uses the same layout with the wheel hidden, empty text and no dim. When
 * the dialog is already showing, both calls just switch the wheel's visibility and replace the
 * text instead of building a second dialog. dismiss closes it and clears all three fields, so the
 * next call builds a fresh dialog for the activity passed then.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.plugin.ProgressWheel
import com.obvalin.utility.Log

/**
 * This Dialog is used to show the progress of some heavy task which take some time.
 *
 */
object ProgressDialog {

    /**
     * The single dialog used by show, silentShow and dismiss; null means none has been built since
     * the last dismiss.
     */
    private var progressDialog: Dialog? = null
    /**
     * Message view of the current dialog, kept so a later call can change the text without looking
     * it up again.
     */
    private var tvProgress: TextView? = null
    /**
     * Activity from the latest show or silentShow call; dismiss does nothing while this is null.
     */
    private var activity: Activity? = null
    private val TAG = ProgressDialog::class.java.simpleName

    /**
     * Show a loader with loading message.
     *
     * @param activity, `Activity` of calling component.
     */
    fun show(activity: Activity) {
        // Loads the default loading text through Restring and hands it to the two-argument show.
        show(activity, Restring.getString(activity, R.string.loading_text))
    }

    /**
     * Show a loader with given message.
     *
     * @param activity, `Activity` of calling component.
     * @param message,  `String` the message to display.
     */
    private fun show(activity: Activity, message: String) {
        ProgressDialog.activity = activity
        try {
            // Reuse path: a dialog already on screen is updated in place, so repeated calls never
            // stack dialogs. Example: silentShow followed by show makes the hidden wheel visible
            // again and sets the message.
            if (progressDialog != null && progressDialog!!.isShowing) {
                if ((progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility == View.GONE) {
                    (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility = View.VISIBLE
                }
                tvProgress?.text = message
            } else {
                // The translucent, no-title theme lets the dialog cover the screen while the
                // activity stays visible behind it.
                progressDialog = Dialog(ProgressDialog.activity!!,
                        android.R.style.Theme_Translucent_NoTitleBar)
                progressDialog!!.setContentView(R.layout.dialog_progress)
                tvProgress = progressDialog!!.findViewById(R.id.tvProgress)
                tvProgress?.text = message
                (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).spin()
                val window = progressDialog!!.window
                val lp = window?.attributes
                // 0.6 darkens the background to 60 percent; the FLAG_DIM_BEHIND added next is what
                // makes the dim apply.
                lp?.dimAmount = 0.6f
                window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // Neither back press nor an outside touch closes it, so only dismiss removes it.
                progressDialog!!.setCancelable(false)
                progressDialog!!.setCanceledOnTouchOutside(false)
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            // Failures are printed and logged instead of thrown, so the caller carries on without
            // a loader.
            e.printStackTrace()
            Log.e(TAG, "Exception: " + e.message)
        }

    }

    /**
     * Show the dialog without wheel, message or dim, only blocking user input.
     */
    fun silentShow(activity: Activity) {
        ProgressDialog.activity = activity
        try {
            // Mirrors the reuse path of show: it hides the wheel and clears the text on the
            // visible dialog.
            if (progressDialog != null && progressDialog!!.isShowing) {
                if ((progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility == View.VISIBLE) {
                    (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility = View.GONE
                }
                tvProgress!!.text = ""
            } else {
                progressDialog = Dialog(ProgressDialog.activity!!,
                        android.R.style.Theme_Translucent_NoTitleBar)
                progressDialog!!.setContentView(R.layout.dialog_progress)
                tvProgress = progressDialog!!.findViewById(R.id.tvProgress)
                // The wheel is started and then hidden below; a later show on this dialog only has
                // to make it visible, since it is already spinning.
                tvProgress!!.text = ""
                (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).spin()
                (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility = View.GONE
                val lp = progressDialog!!.window!!
                        .attributes
                // The dim flag is added with a zero amount, so the screen behind is not darkened.
                lp.dimAmount = 0.0f
                progressDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setCanceledOnTouchOutside(false)
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception: " + e.message)
        }

    }

    /**
     * Dismissing the loader.
     */
    @JvmStatic
    fun dismiss() {
        // A call before any show, or after an earlier dismiss, returns here without doing
        // anything.
        if (activity != null) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                try {
                    progressDialog!!.dismiss()
                    // Clearing the fields makes the next show build a new dialog bound to its own
                    // activity.
                    progressDialog = null
                    tvProgress = null
                    activity = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
