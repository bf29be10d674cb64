/*
 * Long-press handler that toggles the access-token label and its input together. When the label is
 * visible both are set to GONE, otherwise both are shown, so the input's state always follows the
 * label's.
 */
package com.obvalin.fragment.launcher

import android.view.View
import android.widget.EditText
import android.widget.TextView

class LoginFragmentOpenManualServerDialogClosure(private val tvAccessToken: TextView,
                                                 private val etAccessToken: EditText) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        if (tvAccessToken.visibility == View.VISIBLE) {
            tvAccessToken.visibility = View.GONE
            etAccessToken.visibility = View.GONE
        } else {
            tvAccessToken.visibility = View.VISIBLE
            etAccessToken.visibility = View.VISIBLE
        }

        // Returning false reports the long press as not consumed.
        return false
    }
}
