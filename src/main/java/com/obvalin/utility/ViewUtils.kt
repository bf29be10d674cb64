package com.obvalin.utility

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Shortcuts for changing several views at once.
 */
object ViewUtils {

    @JvmStatic
    fun hide(vararg views: View) {
        for (view in views) view.visibility = View.GONE
    }

    @JvmStatic
    fun show(vararg views: View) {
        for (view in views) view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun isGone(view: View): Boolean = view.visibility == View.GONE

    /** The app is laid out right to left (Arabic, Hebrew...) */
    @JvmStatic
    fun isRTL(context: Context): Boolean = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** Drawable resource ids (0 for none) put at the four sides of each text view */
    @JvmStatic
    fun setCompoundDrawables(left: Int, top: Int, right: Int, bottom: Int, vararg textViews: TextView) {
        for (textView in textViews) textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }

    @JvmStatic
    fun setFocusableInTouchMode(focusable: Boolean, vararg views: View) {
        for (view in views) {
            view.isFocusable = focusable
            view.isFocusableInTouchMode = focusable
        }
    }

    @JvmStatic
    fun setInputType(inputType: Int, vararg textViews: TextView) {
        for (textView in textViews) textView.inputType = inputType
    }

    /** The padding in dp */
    @JvmStatic
    fun setPadding(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val metrics = view.resources.displayMetrics
        fun px(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
        view.setPadding(px(left), px(top), px(right), px(bottom))
    }
}
