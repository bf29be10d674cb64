/*
 * Shows a yes/no confirmation dialog with a title, an HTML message and two buttons, then reports
 * the choice to a Listener. The Builder gathers the activity, an optional listener, a purpose
 * code, a Bundle and four texts. build() puts defaults in place of texts that were not set and
 * calls init(), which creates the Dialog, fills its views and wires the buttons. Each button
 * dismisses the dialog, then passes purposeCode and backpack to the listener. The dialog can also
 * close through back or an outside touch, which reports nothing.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class OptionsDialog private constructor() {

    private var activity: Activity? = null
    private var optionsDialog: Dialog? = null
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var listener: Listener? = null
    /**
     * Stays 0 unless Builder.purpose is called; it is returned to the listener as is.
     */
    private var purposeCode: Int = 0
    private var backpack: Bundle? = null

    /**
     * Errors are caught, printed and logged under TAG. If creating the Dialog itself fails,
     * optionsDialog stays null and show() does nothing.
     */
    private fun init(): OptionsDialog {
        try {
            optionsDialog =
                Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            optionsDialog!!.setContentView(R.layout.dialog_options)

            // set the background partial transparent
            val window = optionsDialog!!.window
            window!!.attributes.dimAmount = 0.6f

            // set the animation like effect
            window.attributes.windowAnimations = R.style.CustomDialogStyle

            // dim what lies behind the dialog
            window.addFlags(2)

            optionsDialog!!.setCancelable(true)
            optionsDialog!!.setCanceledOnTouchOutside(true)

            val titleView: TextView = optionsDialog!!.findViewById(com.RescueMate.Driver.R.id.tvTitle)
            val messageView: TextView = optionsDialog!!.findViewById(R.id.tvMessage)
            // Shown as plain text; the default from build() is the empty string resource.
            titleView.text = title
            // The message goes through Utils.fromHtml, so markup in it is rendered rather than
            // shown literally.
            messageView.text = Utils.fromHtml(message)
            val btnPositive = optionsDialog!!.findViewById(R.id.btnOk) as Button
            val btnNegative = optionsDialog!!.findViewById(R.id.btnCancel) as Button
            btnPositive.text = positiveButton
            btnNegative.text = negativeButton
            btnPositive.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Dismisses before calling back, so the listener runs while this dialog is
                    // already closing.
                    optionsDialog!!.dismiss()
                    if (null != listener) {
                        listener!!.performPositiveAction(purposeCode, backpack)
                    }
                }
            })

            btnNegative.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    optionsDialog!!.dismiss()
                    if (null != listener) {
                        listener!!.performNegativeAction(purposeCode, backpack)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "OPTIONS DIALOG: " + e.message)
        }

        return this
    }

    /**
     * A no-op when the activity was null or init failed before the Dialog existed. Exceptions from
     * showing are printed.
     */
    fun show() {
        try {
            if (null != activity && null != optionsDialog) {
                optionsDialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Both methods receive the purpose code and Bundle given to the Builder, so one listener can
     * serve several dialogs.
     */
    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {

        private var optionsDialog: OptionsDialog

        /**
         * The activity may be null here, but getString and init both depend on it, so string
         * lookups and building then fail.
         */
        constructor(activity: Activity?) {
            optionsDialog = OptionsDialog()
            optionsDialog.activity = activity
            // An activity that implements Listener is registered automatically. A later listener()
            // call replaces it, and null removes it.
            if (activity is Listener) {
                optionsDialog.listener = activity
            }
        }

        constructor(fragment: Fragment) {
            optionsDialog = OptionsDialog()
            // fragment.activity is null for a fragment that is not attached, which leaves the
            // dialog without a context.
            optionsDialog.activity = fragment.activity
            if (fragment is Listener) {
                optionsDialog.listener = fragment
            }
        }

        fun purpose(purposeCode: Int): Builder {
            optionsDialog.purposeCode = purposeCode
            return this
        }

        fun listener(listener: Listener?): Builder {
            optionsDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            optionsDialog.backpack = backpack
            return this
        }

        fun title(resourceId: Int): Builder {
            return title(getString(resourceId))
        }

        fun title(title: String?): Builder {
            optionsDialog.title = title
            return this
        }

        fun message(resourceId: Int): Builder {
            return message(getString(resourceId))
        }

        fun message(message: String?): Builder {
            optionsDialog.message = message
            return this
        }

        /**
         * Resource overloads look up the text immediately, using the activity given to the
         * constructor.
         */
        fun positiveButton(resourcedId: Int): Builder {
            return positiveButton(getString(resourcedId))
        }

        fun positiveButton(buttonText: String?): Builder {
            optionsDialog.positiveButton = buttonText
            return this
        }

        fun negativeButton(resourceId: Int): Builder {
            return negativeButton(getString(resourceId))
        }

        fun negativeButton(cancel: String?): Builder {
            optionsDialog.negativeButton = cancel
            return this
        }

        /**
         * Each of the four texts is passed to Utils.assign with a default (empty title, "are you
         * sure" message, yes and no), and the result is stored before init() builds the Dialog.
         */
        fun build(): OptionsDialog {

            optionsDialog.title = Utils.assign(
                optionsDialog.title,
                getString(R.string.empty)
            )
            optionsDialog.message = Utils.assign(
                optionsDialog.message,
                getString(R.string.are_you_sure_text)
            )
            optionsDialog.positiveButton = Utils.assign(
                optionsDialog.positiveButton,
                getString(R.string.yes_text)
            )
            optionsDialog.negativeButton = Utils.assign(
                optionsDialog.negativeButton,
                getString(R.string.no_text)
            )
            return optionsDialog.init()
        }

        /**
         * Resolves through Restring with the builder's activity at call time, so a resource id
         * passed before the activity is usable cannot resolve.
         */
        private fun getString(resourceId: Int): String {
            return Restring.getString(optionsDialog.activity, resourceId)
        }
    }

    companion object {

        private val TAG = OptionsDialog::class.java.simpleName
    }
}
