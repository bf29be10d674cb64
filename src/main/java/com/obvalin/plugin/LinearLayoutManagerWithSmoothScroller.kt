/*
 * Replaces the default smooth scroll with a scroller that puts the target row at the top and moves
 * at a fixed speed per pixel. smoothScrollToPosition builds a new scroller on each call.
 */
package com.obvalin.plugin

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager whose smoothScrollToPosition glides the row to the top of the
 * list at an even speed.
 */
class LinearLayoutManagerWithSmoothScroller(context: Context) : LinearLayoutManager(context, VERTICAL, false) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // SNAP_TO_START aligns the row's top with the list's top, even when the row is already
            // visible lower down.
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START

            // At 420 dpi, 100 / 420 ≈ 0.24 ms per pixel, so a 1000-pixel scroll takes about 240
            // ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    companion object {
        private const val MILLISECONDS_PER_INCH = 100f
    }
}
