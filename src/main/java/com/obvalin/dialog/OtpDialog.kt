/*
 * Shows a modal dialog with four single-character boxes for a verification code, and hands the
 * joined code or a cancel to a Listener. Builder fills an OtpDialog's fields, and build() calls
 * init(), which inflates the layout, finds the views and wires the text watchers and key
 * listeners. The watchers move focus between boxes as characters are typed or deleted. Once all
 * four boxes hold text, onOtpCompleted() locks them and sends the code through
 * performPositiveAction. clearOtp() resets the boxes for another try after a rejected code.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class OtpDialog {
    private val TAG = OtpDialog::class.java.simpleName
    private var etOTP1: MaterialEditText? = null
    private var etOTP2: MaterialEditText? = null
    private var etOTP3: MaterialEditText? = null
    private var etOTP4: MaterialEditText? = null

    private var btnError: TextView? = null
    private var btnCancel: Button? = null
    private var progressOtp: ProgressBar? = null
    private var activity: Activity? = null
    private var hint: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var listener: Listener? = null
    private var backpack: Bundle? = null
    private var purposeCode = 0
    private var errorMessage: String? = null
    private var dialog: Dialog? = null

    /**
     * Builds the Dialog and binds every view, so each later method depends on this having run;
     * build() is its only caller. The whole body sits in one try, so a failure is only logged:
     * views assigned before the failure stay set, the rest stay null, and the instance is still
     * returned. For example, a Builder made from a detached Fragment passes a null activity, and
     * the activity!! on the first line throws here.
     */
    private fun init(): OtpDialog {
        try {
            dialog = Dialog(activity!!, R.style.DialogTheme)
            dialog!!.setContentView(R.layout.dialog_otp)
            etOTP1 = dialog!!.findViewById(R.id.etOTP1)
            etOTP2 = dialog!!.findViewById(R.id.etOTP2)
            etOTP3 = dialog!!.findViewById(R.id.etOTP3)
            etOTP4 = dialog!!.findViewById(R.id.etOTP4)
            btnError = dialog!!.findViewById(R.id.otp_dialog_tv_error)
            progressOtp = dialog!!.findViewById(R.id.otp_dialog_progress)
            // Must run after the four findViewById calls above, since it attaches listeners to
            // those boxes.
            setFilters()
            val window = dialog!!.window
            val wlp = window!!.attributes
            wlp.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // With cancelling turned off, back presses and outside touches do not close the
            // dialog; it closes only through onDialogCancel() or hide().
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dialog!!.setOnCancelListener { dialogInterface -> onDialogCancel() }
            btnCancel = dialog!!.findViewById<View>(R.id.btnCancel) as Button
            if (progressOtp != null) {
                progressOtp!!.visibility = View.GONE
            }
            if (btnCancel != null) {
                btnCancel!!.text = negativeButton
            }
            val dialogText = dialog!!.findViewById<View>(R.id.tv_otp_title) as TextView
            val dialogMessage = dialog!!.findViewById<View>(R.id.tv_otp_label) as TextView
            dialogText.text = Restring.getString(activity, R.string.customer_otp_title)
            dialogMessage.text = Restring.getString(activity, R.string.customer_otp_message)
            if (btnError != null) {
                btnError!!.text = Restring.getString(activity, R.string.wrong_otp)
            }
            if (btnCancel != null) {
                // Overwrites the text set a few lines above, so this call decides the label the
                // cancel button finally shows.
                btnCancel!!.text = Utils.assign(negativeButton, Restring.getString(activity, R.string.cancel_text))
            }
            if (btnError != null) {
                // Tapping the error text acts like the cancel button: it dismisses the dialog and
                // reports a negative action.
                btnError!!.setOnClickListener { onDialogCancel() }
            }
            if (btnCancel != null) {
                btnCancel!!.setOnClickListener { onDialogCancel() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "init: " + e.message)
        }
        return this
    }

    /**
     * True only when the dialog has been built and is currently on screen; false before init()
     * succeeds.
     */
    val isShowing: Boolean
        get() {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    return true
                }
            }
            return false
        }

    /**
     * Dismisses before notifying, so the listener sees a closed dialog. The listener receives the
     * same purposeCode and backpack given to the Builder, which lets a caller tell several dialogs
     * apart.
     */
    fun onDialogCancel() {
        dialog!!.dismiss()
        if (listener != null) {
            listener!!.performNegativeAction(purposeCode, backpack)
        }
    }

    private fun isNotEmpty(editText: EditText): Boolean {
        return editText.text.toString().length != 0
    }

    /**
     * Runs from the text watcher each time a change leaves all four boxes filled. The boxes are
     * disabled first so no further edits come in while the code is being checked. validate()
     * returns true when a box is empty, so the negation means all four are filled. For boxes
     * holding "1", "2", "3", "4" the listener gets "1234".
     */
    private fun onOtpCompleted() {
        etOTP1!!.isEnabled = false
        etOTP2!!.isEnabled = false
        etOTP3!!.isEnabled = false
        etOTP4!!.isEnabled = false
        if (!validate()) {
            val otp = etOTP1!!.text.toString() + etOTP2!!.text.toString() +
                    etOTP3!!.text.toString() + etOTP4!!.text
            if (listener != null) {
                // Writes into the Bundle supplied through backpack() when there is one, so the
                // caller's own Bundle gains the MESSAGE entry.
                if (backpack == null) {
                    backpack = Bundle()
                }
                backpack!!.putString(MESSAGE, otp)
                listener!!.performPositiveAction(purposeCode, backpack)
                // The progress bar and hidden cancel button stay this way until clearOtp() or
                // hide() is called. With no listener, the boxes remain disabled and nothing is
                // sent.
                progressOtp!!.visibility = View.VISIBLE
                btnCancel!!.visibility = View.GONE
            }
        }
    }

    /**
     * Checks the boxes from last to first, so the final assignment to focusField is the
     * lowest-numbered empty box. With boxes 2 and 4 empty, focus goes to etOTP2, and one snackbar
     * is shown for each empty box, two in this case. Returns true when any box is empty.
     */
    private fun validate(): Boolean {
        var mustBeFilled = false
        var focusField: View? = null
        if (TextUtils.isEmpty(etOTP4!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
            mustBeFilled = true
            focusField = etOTP4
        }
        if (TextUtils.isEmpty(etOTP3!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
            mustBeFilled = true
            focusField = etOTP3
        }
        if (TextUtils.isEmpty(etOTP2!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
            mustBeFilled = true
            focusField = etOTP2
        }
        if (TextUtils.isEmpty(etOTP1!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), Codes.SnackBarType.ERROR)
            mustBeFilled = true
            focusField = etOTP1
        }
        if (mustBeFilled) {
            focusField!!.requestFocus()
        }
        return mustBeFilled
    }

    private fun setFilters() {
        etOTP1!!.addTextChangedListener(GenericTextWatcher(etOTP1!!))
        etOTP2!!.addTextChangedListener(GenericTextWatcher(etOTP2!!))
        etOTP3!!.addTextChangedListener(GenericTextWatcher(etOTP3!!))
        etOTP4!!.addTextChangedListener(GenericTextWatcher(etOTP4!!))
        etOTP1!!.setOnKeyListener(GenericKeyListener(etOTP1!!))
        etOTP2!!.setOnKeyListener(GenericKeyListener(etOTP2!!))
        etOTP3!!.setOnKeyListener(GenericKeyListener(etOTP3!!))
        etOTP4!!.setOnKeyListener(GenericKeyListener(etOTP4!!))
    }

    /**
     * One watcher instance per box; editText tells it which box fired, and the when blocks choose
     * the neighbouring box from that id.
     */
    private inner class GenericTextWatcher(private val editText: EditText) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Any edit hides a visible error text and brings the cancel button back. This undoes
            // what clearOtp() showed.
            if (btnError!!.visibility == View.VISIBLE) {
                btnError!!.visibility = View.GONE
                btnCancel!!.visibility = View.VISIBLE
            }
            // A box that has just become empty sends focus back to the box before it, with the
            // cursor at the end. etOTP1 has no box before it, so it falls through to the empty
            // branch.
            if (charSequence.isEmpty()) {
                when (editText.id) {
                    R.id.etOTP4 -> {
                        etOTP3!!.requestFocus()
                        etOTP3!!.setSelection(etOTP3!!.text!!.length)
                    }
                    R.id.etOTP3 -> {
                        etOTP2!!.requestFocus()
                        etOTP2!!.setSelection(etOTP2!!.text!!.length)
                    }
                    R.id.etOTP2 -> {
                        etOTP1!!.requestFocus()
                        etOTP1!!.setSelection(etOTP1!!.text!!.length)
                    }
                    else -> {
                    }
                }
            } else if (charSequence.length == 1) {
                when (editText.id) {
                    R.id.etOTP1 -> {
                        etOTP2!!.requestFocus()
                        etOTP2!!.setSelection(etOTP2!!.text!!.length)
                    }
                    R.id.etOTP2 -> {
                        etOTP3!!.requestFocus()
                        etOTP3!!.setSelection(etOTP3!!.text!!.length)
                    }
                    R.id.etOTP3 -> {
                        etOTP4!!.requestFocus()
                        etOTP4!!.setSelection(etOTP4!!.text!!.length)
                    }
                    else -> {
                    }
                }
            } else if (charSequence.length > 1) {
                when (editText.id) {
                    R.id.etOTP1 -> {
                        etOTP1!!.setText(charSequence[1].toString())
                        etOTP2!!.requestFocus()
                        etOTP2!!.setSelection(etOTP2!!.text!!.length)
                    }
                    R.id.etOTP2 -> {
                        etOTP2!!.setText(charSequence[1].toString())
                        etOTP3!!.requestFocus()
                        etOTP3!!.setSelection(etOTP3!!.text!!.length)
                    }
                    R.id.etOTP3 -> {
                        etOTP3!!.setText(charSequence[1].toString())
                        etOTP4!!.requestFocus()
                        etOTP4!!.setSelection(etOTP4!!.text!!.length)
                    }
                    R.id.etOTP4 -> {
                        etOTP4!!.requestFocus()
                        etOTP4!!.setText(charSequence[1].toString())
                    }
                    else -> {
                    }
                }
            }
            // Runs after every change, including the nested ones caused by setText above.
            if (isNotEmpty(etOTP1!!) && isNotEmpty(etOTP2!!) && isNotEmpty(etOTP3!!) && isNotEmpty(etOTP4!!)) {
                onOtpCompleted()
            }
        }

        override fun afterTextChanged(editable: Editable) {

        }
    }

    /**
     * Handles backspace in a box that is already empty. Such a key press changes no text, so the
     * watcher never sees it. Key events are not filtered by action, so the body runs for both
     * press and release. It returns false so the box still performs its normal key handling.
     */
    private inner class GenericKeyListener(private val editText: EditText) : View.OnKeyListener {
        override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
            when (editText.id) {
                // For the first box, any key only moves the cursor to the end of existing text.
                R.id.etOTP1 -> if (isNotEmpty(etOTP1!!)) {
                    etOTP1!!.setSelection(etOTP1!!.text!!.length)
                }
                R.id.etOTP2 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val str = etOTP2!!.text.toString()
                    // trim surrounding whitespace
                    var startPos = 0
                    var endPos = str.length - 1
                    var started = false
                    while (startPos <= endPos) {
                        val charAtI = str[if (!started) startPos else endPos] <= ' '
                        if (!started) {
                            if (!charAtI) {
                                started = true
                            } else {
                                startPos++
                            }
                        } else if (!charAtI) {
                            break
                        } else {
                            endPos--
                        }
                    }
                    val trimmedString = str.subSequence(startPos, endPos + 1).toString()
                    // Only a box that is blank after trimming sends focus to the previous box. In
                    // that box the cursor is placed at the end so the next backspace deletes its
                    // character.
                    if (trimmedString.isEmpty()) {
                        etOTP1!!.requestFocus()
                        if (isNotEmpty(etOTP1!!)) {
                            etOTP1!!.setSelection(etOTP1!!.text!!.length)
                        }
                    }
                }
                // Same trim-and-step-back logic as for etOTP2, moving from box 3 to box 2.
                R.id.etOTP3 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val str = etOTP3!!.text.toString()
                    // trim surrounding whitespace
                    var startPos = 0
                    var endPos = str.length - 1
                    var started = false
                    while (startPos <= endPos) {
                        val charAtI = str[if (!started) startPos else endPos] <= ' '
                        if (!started) {
                            if (!charAtI) {
                                started = true
                            } else {
                                startPos++
                            }
                        } else if (!charAtI) {
                            break
                        } else {
                            endPos--
                        }
                    }
                    val trimmedString = str.subSequence(startPos, endPos + 1).toString()
                    if (trimmedString.isEmpty()) {
                        etOTP2!!.requestFocus()
                        if (isNotEmpty(etOTP2!!)) {
                            etOTP2!!.setSelection(etOTP2!!.text!!.length)
                        }
                    }
                }
                // Same logic again, moving from box 4 to box 3.
                R.id.etOTP4 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val str = etOTP4!!.text.toString()
                    // trim surrounding whitespace
                    var startPos = 0
                    var endPos = str.length - 1
                    var started = false
                    while (startPos <= endPos) {
                        val charAtI = str[if (!started) startPos else endPos] <= ' '
                        if (!started) {
                            if (!charAtI) {
                                started = true
                            } else {
                                startPos++
                            }
                        } else if (!charAtI) {
                            break
                        } else {
                            endPos--
                        }
                    }
                    val trimmedString = str.subSequence(startPos, endPos + 1).toString()
                    if (trimmedString.isEmpty()) {
                        etOTP3!!.requestFocus()
                        if (isNotEmpty(etOTP3!!)) {
                            etOTP3!!.setSelection(etOTP3!!.text!!.length)
                        }
                    }
                }
            }
            return false
        }
    }

    /**
     * Does nothing unless an activity was supplied and init() created the dialog.
     */
    fun show() {
        if (activity != null) {
            if (dialog != null) {
                dialog!!.show()
            }
        }
    }

    /**
     * Resets the dialog after a rejected code. Clearing each box fires its watcher, which moves
     * focus back one box at a time. The explicit requestFocus then leaves the caret in the first
     * box.
     */
    fun clearOtp() {
        etOTP1!!.setText("")
        etOTP2!!.setText("")
        etOTP3!!.setText("")
        etOTP4!!.setText("")
        // Re-enables the boxes that onOtpCompleted() disabled.
        etOTP1!!.isEnabled = true
        etOTP2!!.isEnabled = true
        etOTP3!!.isEnabled = true
        etOTP4!!.isEnabled = true
        etOTP1!!.requestFocus()
        progressOtp!!.visibility = View.GONE
        // Made visible only after the boxes are cleared. The watcher hides the error text on every
        // change, so showing it earlier would be undone at once.
        btnError!!.visibility = View.VISIBLE
        // After 1500 ms the error text is swapped back for the cancel button, unless typing has
        // already done so.
        btnError!!.postDelayed({
            btnError!!.visibility = View.GONE
            btnCancel!!.visibility = View.VISIBLE
        }, 1500)
    }

    /**
     * Dismisses without calling the listener, unlike onDialogCancel(), and is likewise a no-op
     * when the activity or dialog is null.
     */
    fun hide() {
        if (activity != null) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * performPositiveAction receives a Bundle that carries the entered code under MESSAGE.
     * performNegativeAction receives the backpack unchanged, which may be null.
     */
    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    /**
     * Setters may be called in any order, but build() must come last because it runs init(), which
     * reads negativeButton.
     */
    class Builder {
        private val otpDialog: OtpDialog

        /**
         * An activity that implements Listener becomes the listener automatically; a later
         * listener() call replaces it.
         */
        constructor(activity: Activity?) {
            otpDialog = OtpDialog()
            otpDialog.activity = activity
            if (activity is Listener) {
                otpDialog.listener = activity
            }
        }

        /**
         * Uses the fragment's host activity. If the fragment is not attached this is null, and
         * init() then fails and only logs.
         */
        constructor(fragment: Fragment) {
            otpDialog = OtpDialog()
            otpDialog.activity = fragment.activity
            if (fragment is Listener) {
                otpDialog.listener = fragment
            }
        }

        fun hint(hint: String?): Builder {
            otpDialog.hint = hint
            return this
        }

        fun message(message: String?): Builder {
            otpDialog.message = message
            return this
        }

        fun positiveButton(buttonText: String?): Builder {
            otpDialog.positiveButton = buttonText
            return this
        }

        fun negativeButton(cancel: String?): Builder {
            otpDialog.negativeButton = cancel
            return this
        }

        /**
         * Each text field is passed to Utils.assign together with a localized string read through
         * the builder's activity. The dialog is then initialized and returned.
         */
        fun build(): OtpDialog {
            otpDialog.hint = Utils.assign(otpDialog.hint, getString(R.string.add_text_here_text))
            otpDialog.message = Utils.assign(otpDialog.message, getString(R.string.empty))
            otpDialog.errorMessage = Utils.assign(otpDialog.errorMessage, getString(R.string.field_cannot_be_left_blank))
            otpDialog.positiveButton = Utils.assign(otpDialog.positiveButton, getString(R.string.ok_text))
            otpDialog.negativeButton = Utils.assign(otpDialog.negativeButton, getString(R.string.cancel_text))
            return otpDialog.init()
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(otpDialog.activity, resourceId)
        }

        fun purpose(purposeCode: Int): Builder {
            otpDialog.purposeCode = purposeCode
            return this
        }

        fun errorMessage(errorMessage: String?): Builder {
            otpDialog.errorMessage = errorMessage
            return this
        }

        fun listener(listener: Listener?): Builder {
            otpDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            otpDialog.backpack = backpack
            return this
        }
    }

    companion object {
        /**
         * Bundle key under which onOtpCompleted() stores the joined code for the listener.
         */
        const val MESSAGE = "message"
    }
}
