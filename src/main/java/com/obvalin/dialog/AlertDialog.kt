/*
 * Shows a modal alert with an optional title, an HTML-formatted message and a single action
 * button, and reports the button press through a Listener. The nested Builder fills one private
 * instance. build() supplies default message and button text, then init() inflates the layout,
 * wires the button and returns the instance for show(). The callback carries the purpose and
 * backpack given to the Builder, so one listener can tell several alerts apart.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils

class AlertDialog {
    private var alertDialog: Dialog? = null
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var title: String? = null
    private var message: String? = null
    private var purpose = 0
    private var actionButton: String? = null
    private var backpack: Bundle? = null
    /**
     * Only applied when a title is present; centerTitle() sets it and throws on a null argument
     * because of the !! unwrap.
     */
    private var isTitleCentered = false

    private fun init(): AlertDialog {
        try {
            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(R.layout.dialog_alert)

            val window = alertDialog!!.window
            window!!.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // With both flags off, back presses and outside touches leave the alert open, so the
            // action button or dismiss() is what closes it.
            alertDialog!!.setCancelable(false)
            alertDialog!!.setCanceledOnTouchOutside(false)

            val tvTitle = alertDialog!!.findViewById<TextView>(R.id.tvTitle)
            val tvMessage = alertDialog!!.findViewById<TextView>(R.id.tvMessage)
            val btnAction = alertDialog!!.findViewById<Button>(R.id.btnAction)

            // tvTitle is only made visible when a title was given; with a null title it keeps
            // whatever visibility the layout declares.
            if (title != null) {
                tvTitle.text = title
                tvTitle.setTextAppearance(activity, R.style.CustomTextAppearance_Bold)
                tvTitle.visibility = View.VISIBLE
                if (isTitleCentered) {
                    tvTitle.gravity = Gravity.CENTER
                }
            }
            tvMessage.text = Utils.fromHtml(message)
            btnAction.text = actionButton
            btnAction.setOnClickListener {
                // Dismisses before notifying the listener, so the callback runs as the alert
                // closes; unlike dismiss(), this path does not clear the alertDialog field.
                alertDialog!!.dismiss()
                if (listener != null) {
                    listener!!.performPostAlertAction(purpose, backpack)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    fun show() {
        // The isFinishing check stops the alert from being shown on an activity that is already
        // closing.
        if (activity != null && !activity!!.isFinishing && alertDialog != null) {
            try {
                alertDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun dismiss() {
        // While the activity is finishing nothing is dismissed, and the field keeps its Dialog.
        if (activity != null && !activity!!.isFinishing && alertDialog != null) {
            if (alertDialog!!.isShowing) {
                try {
                    alertDialog!!.dismiss()
                    alertDialog = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns false when there is no activity, when init() never created the Dialog, after
     * dismiss() cleared the field, or when reading isShowing throws.
     */
    val isShowing: Boolean
        get() {
            var isShowing = false
            if (activity != null && alertDialog != null) {
                try {
                    isShowing = alertDialog!!.isShowing
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return isShowing
        }

    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val alertDialog: AlertDialog = AlertDialog()

        constructor(activity: Activity?) {
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity
            }
        }

        constructor(fragment: Fragment) {
            alertDialog.activity = fragment.activity
            if (fragment is Listener) {
                alertDialog.listener = fragment
            }
        }

        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose
            return this
        }

        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            alertDialog.backpack = backpack
            return this
        }

        /**
         * The Int overloads resolve the resource right away through Restring with the stored
         * activity, so the text is fixed when the builder method is called.
         */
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

        fun centerTitle(isTitleCentered: Boolean?): Builder {
            alertDialog.isTitleCentered = isTitleCentered!!
            return this
        }

        fun build(): AlertDialog {
            // Only the message and button get defaults via Utils.assign; the title gets none, so
            // without title() tvTitle is left as the layout declares it.
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message))
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text))
            return alertDialog.init()
        }

        private fun getString(stringId: Int): String {
            return Restring.getString(alertDialog.activity, stringId)
        }
    }

    companion object {
        private val TAG = AlertDialog::class.java.simpleName
    }
}
