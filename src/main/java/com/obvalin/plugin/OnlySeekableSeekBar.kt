package com.obvalin.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar that moves only when its thumb is dragged: a touch that starts elsewhere on the track
 * is ignored, so a tap cannot jump the slider to a new value.
 */
class OnlySeekableSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSeekBar(context, attrs) {

    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) dragging = isOnThumb(event)
        if (!dragging) return false
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) dragging = false
        return super.onTouchEvent(event)
    }

    private fun isOnThumb(event: MotionEvent): Boolean {
        val thumb = thumb ?: return false
        // The thumb's bounds are in the track's coordinates, which start after the padding.
        val bounds = Rect(thumb.bounds)
        bounds.offset(paddingLeft - thumbOffset, paddingTop)
        return bounds.contains(event.x.toInt(), event.y.toInt())
    }
}
