package com.obvalin.utility

import android.widget.TextView

/**
 * Checks of the text of fields and values.
 */
object TextUtils {

    /** No text in the field, spaces aside */
    @JvmStatic
    fun isEmpty(textView: TextView): Boolean = textView.text.toString().trim().isEmpty()

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrBlank()
}
