/*
 * Builder collects a message, items, bullet characters and a listener into one private instance.
 * build() then lays out the dialog and renders the text once in init, so Builder calls made after
 * build() do not change what shows. Back presses and outside taps are turned off. show() does
 * nothing while the activity is finishing.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * Tells the agent what still blocks a step: a message, then one bulleted line per missing item,
 * each with its own bulleted sub-items (the fields of that group). A group added with a click
 * listener hears taps on its lines. The OK button closes the dialog and calls the listener.
 */
class TaskMandatoryFieldsDialog private constructor(private val activity: Activity) {
    /**
     * Null until init runs, which only build() triggers; show() checks it.
     */
    private var dialog: Dialog? = null
    private var listener: Listener? = null
    private var message: String? = null
    private val items = ArrayList<Item>()
    private var itemBullet = '•'
    private var subItemBullet = '-'

    private class Item(val title: String, val subItems: Array<String>, val onClickListener: View.OnClickListener?)

    private fun init(): TaskMandatoryFieldsDialog {
        /**
         * The dialog_alert layout must contain tvMessage and btnAction, since both are found by id
         * below.
         */
        dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog!!.setContentView(R.layout.dialog_alert)
        val window = dialog!!.window
        window!!.attributes.dimAmount = 0.6f
        window.attributes.windowAnimations = R.style.CustomDialogStyle
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)

        val tvMessage = dialog!!.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = text()
        /**
         * A ClickableSpan only receives taps when LinkMovementMethod is set. Dialogs without
         * clickable items skip it.
         */
        if (items.any { it.onClickListener != null }) tvMessage.movementMethod = LinkMovementMethod.getInstance()
        val btnAction = dialog!!.findViewById<Button>(R.id.btnAction)
        btnAction.text = Restring.getString(activity, R.string.ok_text)
        btnAction.setOnClickListener {
            dialog!!.dismiss()
            // Called after dismissing, with a null bundle. With no listener, the tap only closes
            // the dialog.
            listener?.performPostAlertAction(null)
        }
        return this
    }

    /** The message, then "<itemBullet> title" per item and "   <subItemBullet> sub-item" under it. */
    private fun text(): CharSequence {
        // A null message becomes an empty start, so the text then begins with the first item's
        // newline.
        val text = SpannableStringBuilder(message ?: "")
        for (item in items) {
            // The span starts at start + 1 to skip the leading newline and runs to the end of the
            // last sub-item. Message "Fill" and item "Photo" give "Fill\n• Photo": start is 4 and
            // the span runs from 5 to 12.
            val start = text.length
            text.append('\n').append(itemBullet).append(' ').append(item.title)
            for (subItem in item.subItems) text.append("\n   ").append(subItemBullet).append(' ').append(subItem)
            // Items without a listener get no span and stay plain text.
            val onClickListener = item.onClickListener ?: continue
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClickListener.onClick(widget)
            }, start + 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    fun show() {
        // A finishing activity or an unbuilt dialog is skipped. An exception from show, such as
        // one for a window token that is already gone, is printed and swallowed.
        if (!activity.isFinishing && dialog != null) {
            try {
                dialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    interface Listener {
        fun performPostAlertAction(backpack: Bundle?)
    }

    class Builder(activity: Activity) {
        /**
         * The builder writes straight into this instance's private fields. Items are shown in the
         * order they were added.
         */
        private val mandatoryFieldsDialog = TaskMandatoryFieldsDialog(activity)

        fun message(message: String?): Builder {
            mandatoryFieldsDialog.message = message
            return this
        }

        fun add(title: String): Builder = add(title, arrayOf())

        fun add(title: String, subItems: Array<String>): Builder {
            mandatoryFieldsDialog.items.add(Item(title, subItems, null))
            return this
        }

        fun add(title: String, subItems: Array<String>, onClickListener: View.OnClickListener?): Builder {
            mandatoryFieldsDialog.items.add(Item(title, subItems, onClickListener))
            return this
        }

        fun itemBullet(itemBullet: Char): Builder {
            mandatoryFieldsDialog.itemBullet = itemBullet
            return this
        }

        fun subItemBullet(subItemBullet: Char): Builder {
            mandatoryFieldsDialog.subItemBullet = subItemBullet
            return this
        }

        fun listener(listener: Listener?): Builder {
            mandatoryFieldsDialog.listener = listener
            return this
        }

        fun build(): TaskMandatoryFieldsDialog = mandatoryFieldsDialog.init()
    }
}
