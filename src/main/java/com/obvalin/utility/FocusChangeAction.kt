package com.obvalin.utility

import android.view.View
import android.widget.EditText

class FocusChangeAction// Constructor receives the EditText that requires the listener
(// The EditText object on which error might occur
        private val editText: EditText) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Resets the error on the EditText
        editText.error = null
    }
}
