package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * A dialog with a single text field; its hint, message, purpose code and buttons can be customized.
 */
class TextInputDialog {

    private var purposeCode: Int = 0
    private var hint: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var errorMessage: String? = null
    private var listener: Listener? = null
    private var activity: Activity? = null
    private var dialog: Dialog? = null
    private var backpack: Bundle? = null

    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)

        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    private fun init(): TextInputDialog {
        try {
            dialog = Dialog(activity!!, R.style.DialogTheme)

            dialog!!.setContentView(R.layout.dialog_text_input)
            val window = dialog!!.window!!

            window.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val etMessage = dialog!!.findViewById<EditText>(R.id.etMessage)
            val btnOk = dialog!!.findViewById<Button>(R.id.btnOk)
            val btnCancel = dialog!!.findViewById<Button>(R.id.btnCancel)

            etMessage.hint = hint
            etMessage.setText(message)

            btnOk.text = positiveButton
            btnCancel.text = negativeButton

            btnOk.setOnClickListener(View.OnClickListener {
                if (Utils.isEmpty(etMessage, errorMessage ?: "")) {
                    return@OnClickListener
                }

                dialog!!.dismiss()
                if (listener != null) {
                    if (backpack == null) {
                        backpack = Bundle()
                    }
                    backpack!!.putString(MESSAGE, Utils.get(etMessage))
                    listener!!.performPositiveAction(purposeCode, backpack)
                }
            })

            btnCancel.setOnClickListener {
                dialog!!.dismiss()
                if (listener != null) {
                    listener!!.performNegativeAction(purposeCode, backpack)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "init: " + e.message)
        }


        return this

    }

    private val TAG = TextInputDialog::class.java.simpleName

    /**
     * For building TextInputDialog class.
     */
    class Builder {
        private val textInputDialog: TextInputDialog

        /**
         * Constructor to be used when Fragment needs TextInputDialog.
         * @param fragment to be set.
         */
        constructor(fragment: Fragment) {
            textInputDialog = TextInputDialog()
            this.textInputDialog.activity = fragment.activity
            if (fragment is Listener) {
                this.textInputDialog.listener = fragment
            }
        }

        /**
         * Constructor to be used when Activity needs TextInputDialog.
         * @param activity to be set.
         */
        constructor(activity: Activity?) {
            textInputDialog = TextInputDialog()
            this.textInputDialog.activity = activity
            if (activity is Listener) {
                this.textInputDialog.listener = activity
            }
        }

        /**
         * Method to set the purpose of TextInputDialog.
         * @param purposeCode code for TextInputDialog.
         * @return builder.
         */
        fun purpose(purposeCode: Int): Builder {
            textInputDialog.purposeCode = purposeCode
            return this
        }

        fun errorMessage(errorMessage: String?): Builder {
            textInputDialog.errorMessage = errorMessage
            return this
        }

        /**
         * Method to set the listener.
         * @param listener to interact with the overriding class.
         * @return builder.
         */
        fun listener(listener: Listener?): Builder {
            this.textInputDialog.listener = listener
            return this
        }

        /**
         * Method to set the backpack.
         * @param backpack data/info to be set to the Dialog
         * @return builder.
         */
        fun backpack(backpack: Bundle?): Builder {
            textInputDialog.backpack = backpack
            return this
        }

        /**
         * Method to set hint of EditText of the TextInputDialog.
         * @param hint for set the hint.
         * @return builder.
         */
        fun hint(hint: String?): Builder {
            this.textInputDialog.hint = hint
            return this
        }

        /**
         * Method to set message of the TextInputDialog.
         * @param message for set the message.
         * @return builder.
         */
        fun message(message: String?): Builder {
            this.textInputDialog.message = message
            return this
        }

        /**
         * Method to set button of the TextInputDialog.
         * @param button for set the button.
         * @return builder.
         */
        fun positiveButton(button: String?): Builder {
            this.textInputDialog.positiveButton = button
            return this
        }

        /**
         * Method to set button of the TextInputDialog.
         * @param button for set the button.
         * @return builder.
         */
        fun negativeButton(button: String?): Builder {
            this.textInputDialog.negativeButton = button
            return this
        }

        /**
         * Method to build the instance of TextInputDialog after the setting values from builder.
         * @return instance of TextInputDialog.
         */
        fun build(): TextInputDialog {
            textInputDialog.hint = Utils.assign(textInputDialog.hint, getString(R.string.add_text_here_text))
            textInputDialog.message = Utils.assign(textInputDialog.message, getString(R.string.empty))
            textInputDialog.errorMessage = Utils.assign(textInputDialog.errorMessage, getString(R.string.field_cannot_be_left_blank))
            textInputDialog.positiveButton = Utils.assign(textInputDialog.positiveButton, getString(R.string.ok_text))
            textInputDialog.negativeButton = Utils.assign(textInputDialog.negativeButton, getString(R.string.cancel_text))
            return textInputDialog.init()
        }

        /**
         * Internally used method to fetch internationalized strings.
         * @param resourceId points to internationalized string.
         * @return internationalized string.
         */
        private fun getString(resourceId: Int): String {
            return Restring.getString(textInputDialog.activity, resourceId)
        }

    }// end of inner class Builder.


    /**
     * Method to show the TextInputDialog on screen.
     */
    fun show() {
        if (activity != null) {
            if (dialog != null) {
                dialog!!.show()
            }
        }
    }

    companion object {
        /**
         * The string constant containing message.
         */
        const val MESSAGE = "message"
    }
}
