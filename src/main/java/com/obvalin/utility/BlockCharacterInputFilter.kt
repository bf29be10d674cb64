package com.obvalin.utility

import android.text.InputFilter
import android.text.Spanned

/**
 * This class filters out a particular character in the supplied {@code blockCharacterSet} from being entered into
 * the {@code EditText}. Just set an object of this input filter to the {@code EditText} object concerned to apply
 * the set filter onto the {@code EditText} view.
 */
class BlockCharacterInputFilter(private val blockCharacterSet: String)// Constructor that is called with the characters to be filtered out
    : InputFilter {

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {

        if (source != null && source.subSequence(start, end).any { blockCharacterSet.contains(it) }) {
            // Removes the blocked characters being entered in the EditText
            return source.subSequence(start, end).filterNot { blockCharacterSet.contains(it) }
        }

        return null
    }
}
