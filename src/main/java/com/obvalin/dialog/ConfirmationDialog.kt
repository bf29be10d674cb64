/*
 * Builds a non-cancelable, dimmed confirmation dialog with a title, an HTML-formatted message and
 * two buttons, and reports which button was pressed to a Listener. Builder fills the fields of a
 * fresh ConfirmationDialog, and build() passes each text with a default string resource to
 * Utils.assign before calling init(), which inflates the layout and wires the buttons. show()
 * displays something only after that. Each button dismisses the dialog and then calls the listener
 * with the purpose code and bundle set on the builder, so one listener can tell several
 * confirmations apart. An Activity or Fragment that implements Listener is picked up by default,
 * and listener() replaces it.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class ConfirmationDialog {
    private var activity: Activity? = null
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var listener: Listener? = null
    private var optionsDialog: Dialog? = null
    private var backpack: Bundle? = null
    /**
     * Passed back unchanged to both callbacks, and stays 0 when purpose() is never called.
     */
    private var purposeCode = 0

    /**
     * If activity is null, as for a detached Fragment, activity!! throws. The exception is logged
     * and swallowed, leaving optionsDialog null, so show() does nothing. Returns this in every
     * case so build() can return it directly.
     */
    private fun init(): ConfirmationDialog {
        try {
            optionsDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            optionsDialog!!.setContentView(R.layout.dialog_confirmation)
            val window = optionsDialog!!.window
            // Darkens the screen behind the dialog by 60 percent, given the FLAG_DIM_BEHIND flag
            // added below.
            window!!.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Back presses and outside touches are ignored, so the dialog closes only through one
            // of its two buttons.
            optionsDialog!!.setCancelable(false)
            optionsDialog!!.setCanceledOnTouchOutside(false)
            val tvTitle = optionsDialog!!.findViewById<TextView>(com.RescueMate.Driver.R.id.tvTitle)
            val tvMessage = optionsDialog!!.findViewById<TextView>(R.id.tvMessage)
            tvTitle.text = title
            // Unlike the title, the message goes through Utils.fromHtml before it is shown.
            tvMessage.text = Utils.fromHtml(message)
            val btnConfirm = optionsDialog!!.findViewById<Button>(R.id.btnConfirm)
            val btnCancel = optionsDialog!!.findViewById<Button>(R.id.btnCancel)
            btnConfirm.text = positiveButton
            btnCancel.text = negativeButton
            btnConfirm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The dialog is dismissed before the callback, so the listener sees it closed
                    // and may open another dialog at once.
                    optionsDialog!!.dismiss()
                    if (listener != null) {
                        listener!!.performPositiveAction(purposeCode, backpack)
                    }
                }
            })
            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    optionsDialog!!.dismiss()
                    if (listener != null) {
                        listener!!.performNegativeAction(purposeCode, backpack)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "init: " + e.message)
        }
        return this
    }

    /**
     * displays generated dialog
     */
    fun show() {
        // Does nothing when init failed or there was no activity. Repeated calls reuse the same
        // Dialog object.
        if (activity != null && optionsDialog != null) {
            optionsDialog!!.show()
        }
    }

    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val optionsDialog: ConfirmationDialog

        /**
         * An activity that implements Listener becomes the default listener. A later listener()
         * call replaces it, even with null.
         */
        constructor(activity: Activity?) {
            optionsDialog = ConfirmationDialog()
            optionsDialog.activity = activity
            if (activity is Listener) {
                optionsDialog.listener = activity as Listener
            }
        }

        /**
         * The fragment's activity is read now. If the fragment is not attached, it is null and no
         * dialog gets built.
         */
        constructor(fragment: Fragment) {
            optionsDialog = ConfirmationDialog()
            optionsDialog.activity = fragment.activity
            if (fragment is Listener) {
                optionsDialog.listener = fragment as Listener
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

        fun title(title: String?): Builder {
            optionsDialog.title = title
            return this
        }

        fun message(message: String?): Builder {
            optionsDialog.message = message
            return this
        }

        fun positiveButton(buttonText: String?): Builder {
            optionsDialog.positiveButton = buttonText
            return this
        }

        fun negativeButton(cancel: String?): Builder {
            optionsDialog.negativeButton = cancel
            return this
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(optionsDialog.activity, resourceId)
        }

        /**
         * The constructor must have set activity before getString runs here. init() runs last so
         * the views receive the final texts. Calling build() twice runs init() again and replaces
         * the Dialog.
         */
        fun build(): ConfirmationDialog {
            optionsDialog.title = Utils.assign(
                optionsDialog.title,
                getString(R.string.confirmation_required_text)
            )
            optionsDialog.message = Utils.assign(optionsDialog.message, getString(R.string.are_you_sure_text))
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, getString(R.string.yes_text))
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, getString(R.string.no_text))
            return optionsDialog.init()
        }
    }

    companion object {
        private val TAG = ConfirmationDialog::class.java.simpleName
    }
}
