package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * <p>
 * A dialog asking the user to agree to the terms and conditions; its title
 * and action button can be customized.
</p> *
 */
class TermsConditionDialog {

    /**
     * @return true if alert dialog is showing otherwise false.
     */
    val isShowing: Boolean
        get() {
            if (activity != null && alertDialog != null) {
                try {
                    return alertDialog!!.isShowing
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return false
        }

    private var purpose: Int = 0
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private var termsUrl: String? = null
    private var listener: Listener? = null
    private var alertDialog: Dialog? = null
    private var activity: Activity? = null
    private var backpack: Bundle? = null
    private var llCheckbox: LinearLayout? = null
    private var vCheckbox: AppCompatImageView? = null

    private var tvMessage: TextView? = null


    /**
     * Interface responsible for communication with overriding class.
     */
    interface Listener {

        /**
         * Callback method to interact with the overriding class.
         * @param purpose is the code used to differentiate
         * between the actions.
         */
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    private fun init(): TermsConditionDialog {
        try {

            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(R.layout.dialog_terms_condition)

            val window = alertDialog!!.window!!          // set dim on Activity.
            window.attributes.dimAmount = 0.6f                 // dim and animate
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            alertDialog!!.setCancelable(false)
            alertDialog!!.setCanceledOnTouchOutside(false)

            val tvTitle = alertDialog!!.findViewById<TextView>(R.id.tvTitle)
            tvMessage = alertDialog!!.findViewById(R.id.tvMessage)
            val btnAction = alertDialog!!.findViewById<Button>(R.id.btnAction)
            vCheckbox = alertDialog!!.findViewById(R.id.vCheckbox)
            llCheckbox = alertDialog!!.findViewById(R.id.llCheckbox)
            // The tag holds the drawable currently shown, i.e. the checked state.
            vCheckbox?.setBackgroundResource(R.drawable.custom_field_uncheck_icon)
            vCheckbox?.setTag(R.drawable.custom_field_uncheck_icon)

            if (title != null) {
                tvTitle.text = title
                tvTitle.setTextAppearance(activity, R.style.CustomTextAppearance_Bold)
                tvTitle.visibility = View.VISIBLE
            }
            btnAction.setTextColor(ContextCompat.getColor(activity!!, R.color.slide_color12))

            llCheckbox?.setOnClickListener {
                if (vCheckbox?.tag == R.drawable.custom_field_check_icon) {
                    vCheckbox?.setTag(R.drawable.custom_field_uncheck_icon)
                    vCheckbox?.setBackgroundResource(R.drawable.custom_field_uncheck_icon)
                } else {
                    vCheckbox?.setTag(R.drawable.custom_field_check_icon)
                    vCheckbox?.setBackgroundResource(R.drawable.custom_field_check_icon)
                }
            }
            setMessage()
            btnAction.text = actionButton
            btnAction.setOnClickListener {
                if (vCheckbox?.tag == R.drawable.custom_field_check_icon) {
                    alertDialog!!.dismiss()
                    if (listener != null) {
                        listener!!.performPostAlertAction(purpose, backpack)
                    }
                }else{
                    vCheckbox?.setBackgroundResource(R.drawable.custom_field_uncheck_error_icon)
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }


    /**
     * <p>
     * For building TermsConditionDialog class.
    </p> *
     */
    class Builder {
        private val alertDialog: TermsConditionDialog

        /**
         * Constructor to be used when Fragment needs TermsConditionDialog.
         * @param fragment to be set.
         */
        constructor(fragment: Fragment) {
            alertDialog = TermsConditionDialog()
            alertDialog.activity = fragment.activity
            if (fragment is Listener) {
                alertDialog.listener = fragment
            }
        }


        /**
         * Constructor to be used when Activity needs TermsConditionDialog.
         * @param activity to be set.
         */
        constructor(activity: Activity?) {
            alertDialog = TermsConditionDialog()
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity
            }
        }

        /**
         * Method to set the purpose of TermsConditionDialog.
         * @param purpose code for TermsConditionDialog.
         * @return builder.
         */
        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose
            return this
        }

        /**
         * Method to set the listener.
         * @param listener to interact with the overriding class.
         * @return builder.
         */
        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener
            return this
        }

        /**
         * Method to set the backpack.
         * @param backpack data/info to be set to the Dialog
         * @return builder.
         */
        fun backpack(backpack: Bundle?): Builder {
            alertDialog.backpack = backpack
            return this
        }

        /**
         * Method to set title of the TermsConditionDialog.
         * @param resourceId that points to title for set the title.
         * @return builder.
         */
        fun title(resourceId: Int): Builder {
            return title(Restring.getString(alertDialog.activity, resourceId))
        }

        /**
         * Method to set title of the TermsConditionDialog.
         * @param title for set the title.
         * @return builder.
         */
        fun title(title: String?): Builder {
            alertDialog.title = title
            return this
        }

        /**
         * Method to set message of the TermsConditionDialog.
         * @param resourceId that points to message for set the message.
         * @return builder.
         */
        fun message(resourceId: Int): Builder {
            return message(Restring.getString(alertDialog.activity, resourceId))
        }

        /**
         * Method to set message of the TermsConditionDialog.
         * @param message for set the message.
         * @return builder.
         */
        fun message(message: String?): Builder {
            alertDialog.message = message
            return this
        }

        fun termUrl(termUrl: String?): Builder {
            alertDialog.termsUrl = termUrl
            return this
        }

        /**
         * Method to set button of the TermsConditionDialog.
         * @param resourceId that points to button for set the button.
         * @return builder.
         */
        fun button(resourceId: Int): Builder {
            return button(getString(resourceId))
        }

        /**
         * Method to set the text of the action button of the TermsConditionDialog.
         * @param button for set the button text.
         * @return builder.
         */
        fun button(button: String?): Builder {
            alertDialog.actionButton = button
            return this
        }

        /**
         * Method to build the instance of [TermsConditionDialog] after the setting values from builder.
         * @return instance of [TermsConditionDialog].
         */
        fun build(): TermsConditionDialog {
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message))
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.agree_text))
            return alertDialog.init()
        }

        /**
         * Internally used method to fetch internationalized strings.
         * @param resourceId points to internationalized string.
         * @return internationalized string.
         */
        private fun getString(resourceId: Int): String {
            return Restring.getString(alertDialog.activity, resourceId)
        }

    }// end of inner class Builder.

    /**
     * Method to show the TermsConditionDialog on screen.
     */
    fun show() {
        if (activity != null) {
            if (alertDialog != null) {
                try {
                    alertDialog!!.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    fun dismiss() {
        if (activity != null) {
            if (alertDialog != null) {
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
    }

    private fun setMessage() {
        tvMessage!!.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("url_webview", termsUrl)
            bundle.putString("header_webview", Restring.getString(activity, R.string.terms_and_conditions))
            Transition.transitForResult(activity!!, DynamicSideMenuWebView::class.java, Codes.Request.OPEN_WEBVIEW_ACTIVITY, bundle)
        }

        val spannableString: CharSequence = Restring.getString(activity, R.string.terms_and_conditions)
        val spannable = SpannableString(spannableString)
        val foreground = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.slide_color12))
        spannable.setSpan(foreground, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvMessage!!.text = Restring.getString(
                activity, R.string.i_agree)
        tvMessage!!.append(" ")
        tvMessage!!.append(spannable)
        tvMessage!!.append(" ")
        tvMessage!!.append(Restring.getString(
                activity, R.string.of_use_text))
        tvMessage!!.append(".")
    }

    companion object {
        private val TAG = TermsConditionDialog::class.java.simpleName
    }// end of class.
}
