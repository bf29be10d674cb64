package com.obvalin.fragment.launcher

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

class LoginFragmentOpenManualServerDialogClosure6(private var tvUrlError: TextView?,
                                                  private val tvManualUrl: TextView?,
                                                  private val etScheme: EditText?,
                                                  private val etHost: EditText?,
                                                  private val etPort: EditText?) : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The current field contents are read here and the changed text s is ignored, so the
        // result does not depend on which field changed.
        val scheme = etScheme!!.text.toString()
        val host = etHost!!.text.toString()
        tvManualUrl!!.text = scheme + "://" + host + ":" + etPort!!.text + "/"
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        tvUrlError!!.visibility = View.GONE
    }

    override fun afterTextChanged(s: Editable) {

    }
}
