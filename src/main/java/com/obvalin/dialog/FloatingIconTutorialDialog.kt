/*
 * Builds and shows a translucent full-screen dialog that explains floating icons, with a confirm
 * action and a "not now" action that report back to a Listener. The Builder collects the activity,
 * an optional listener, a purpose code and a Bundle, then build() fills text defaults and calls
 * init(), which inflates the layout, fills its texts through Restring and wires both clicks. Each
 * click dismisses the dialog and then passes purpose and backpack unchanged to the listener, so
 * one listener can tell several dialogs apart. show() and dismiss() do nothing while the activity
 * or dialog is null, and below API 23 only a single acknowledgement button remains.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils

class FloatingIconTutorialDialog private constructor() {

    /**
     * Required by init(): when null, Dialog(activity!!) throws before alertDialog is assigned, the
     * exception is caught, and alertDialog stays null, so show() does nothing.
     */
    private var activity: Activity? = null
    private var alertDialog: Dialog? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private var listener: Listener? = null
    /**
     * Stays 0 unless Builder.purpose is called; it is handed back to the listener untouched so the
     * caller can tell which request a click answers.
     */
    private var purpose = 0
    /**
     * Passed to the listener callbacks as the same reference and may be null.
     */
    private var backpack: Bundle? = null
    private var progressBar: ProgressBar? = null

    /**
     * Called only from Builder.build. Every exception is caught and printed, so a failure partway
     * can leave a dialog without its texts or click handlers, and this is still returned.
     */
    private fun init(): FloatingIconTutorialDialog {

        try {
            alertDialog =
                Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(com.obvalin.R.layout.dialog_floating_icons_tutorial)

            val window = alertDialog!!.window
            window!!.attributes.dimAmount = 0.0f

            window.attributes.windowAnimations = com.obvalin.R.style.CustomDialogStyle

            // dim what lies behind the dialog
            window.addFlags(2)

            // Back presses and outside touches also close the dialog, but no cancel listener is
            // set, so neither callback runs in those cases.
            alertDialog!!.setCancelable(true)
            alertDialog!!.setCanceledOnTouchOutside(true)

            val tvMessage: TextView = alertDialog!!.findViewById(com.obvalin.R.id.tvMessage)
            // The message is three strings joined with single spaces: the first part, the app
            // name, then the second part.
            tvMessage.text = Restring.getString(activity, com.obvalin.R.string.floating_icon_tutorial_message_1) + " "+ Restring.getString(
                activity,
                com.obvalin.R.string.app_name
            ) + " " + Restring.getString(activity, com.obvalin.R.string.floating_icon_tutorial_message_2)

            val tvNote: TextView = alertDialog!!.findViewById(com.obvalin.R.id.tvNote)
            tvNote.text = Restring.getString(activity, com.obvalin.R.string.floating_icon_tutorial_note)

            // Despite its name this is the positive button label; it is set below and may be
            // replaced again in the API check.
            val tvTitle: TextView = alertDialog!!.findViewById(com.obvalin.R.id.tvPositiveAction)
            val llAction: LinearLayout = alertDialog!!.findViewById(com.obvalin.R.id.llPositiveAction)
            llAction.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    // Closes the dialog before calling back. Unlike dismiss(), this leaves
                    // alertDialog set.
                    alertDialog!!.dismiss()
                    if (null != listener) {
                        listener!!.performPostAlertAction(purpose, backpack)
                    }
                }
            })

            val negativeAction: TextView = alertDialog!!.findViewById(com.obvalin.R.id.tvNegativeAction)
            tvTitle.text = Restring.getString(activity, com.obvalin.R.string.ok_i_am_in_text)
            negativeAction.text = Restring.getString(activity, com.obvalin.R.string.not_now_text)
            negativeAction.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    alertDialog!!.dismiss()
                    if (null != listener) {
                        listener!!.performNegativeAction(purpose, backpack)
                    }
                }
            })

            // Below Android 6.0 the negative button, message and note are hidden and the label
            // becomes "got it", so performNegativeAction cannot be triggered from a button.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                negativeAction.visibility = View.GONE
                tvMessage.visibility = View.GONE
                tvNote.visibility = View.GONE
                tvTitle.text = Restring.getString(activity, com.obvalin.R.string.ok_got_it)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    fun show() {
        // Both must be non-null: a failed init or an earlier dismiss() turns show() into a no-op.
        if (null != activity && null != alertDialog) {
            try {
                alertDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Acts only while the dialog is showing. Clearing alertDialog makes any later show() a no-op,
     * while a dialog that was never shown is kept.
     */
    fun dismiss() {
        if (null != activity && null != alertDialog) {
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
     * Both constructors register the activity or fragment as listener when it implements Listener.
     * A later call to listener() replaces it, and passing null removes it.
     */
    class Builder {

        private var alertDialog: FloatingIconTutorialDialog

        constructor(activity: Activity?) {
            alertDialog = FloatingIconTutorialDialog()
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity as Listener?
            }
        }

        constructor(fragment: Fragment) {
            alertDialog = FloatingIconTutorialDialog()
            // fragment.activity is null when the fragment is not attached, which makes init() fail
            // as described for the activity field.
            alertDialog.activity = fragment.activity
            if (fragment is Listener) {
                alertDialog.listener = fragment as Listener?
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

        fun title(title: String?): Builder {
            alertDialog.title = title
            return this
        }

        /**
         * Resource overloads resolve the string immediately through Restring with the activity
         * from the constructor.
         */
        fun title(resourceId: Int): Builder {
            return title(getString(resourceId))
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

        /**
         * Message and button text are each passed to Utils.assign together with a default string,
         * and the result is stored. Title gets no default. init() then builds the actual Dialog.
         */
        fun build(): FloatingIconTutorialDialog {
            alertDialog.message = Utils.assign(
                alertDialog.message,
                Restring.getString(alertDialog.activity, com.obvalin.R.string.message)
            )
            alertDialog.actionButton = Utils.assign(
                alertDialog.actionButton,
                Restring.getString(alertDialog.activity, com.obvalin.R.string.ok_text)
            )
            return alertDialog.init()
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(alertDialog.activity, resourceId)
        }
    }

    /**
     * Implemented by the activity, fragment or explicit listener. Both calls arrive after the
     * dialog has been told to dismiss.
     */
    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)

        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    companion object {

        private val TAG = FloatingIconTutorialDialog::class.java.simpleName

    }
}
