/*
 * Runnable that scrolls the given ScrollView fully down when run.
 */
package com.obvalin.dialog

import android.widget.ScrollView

class ScrollToBottomRunnable(private val scrollview: ScrollView) : Runnable {

    override fun run() {
        scrollview.fullScroll(ScrollView.FOCUS_DOWN)
    }
}
