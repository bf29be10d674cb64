/*
 * imageMatrix0 holds the working transform, and zoom holds its scale relative to the fitted image.
 * fitImage resets both whenever a drawable or a view size arrives. Pinches scale the matrix about
 * the fingers' focus and one-finger moves translate it, and each change passes through keepInside,
 * which corrects the position and applies the matrix to the view. While zoomed, onTouchEvent also
 * stops ancestors from intercepting touches.
 */
package com.obvalin.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that shows the whole image, centred, and lets it be pinched up to MAX_ZOOM times
 * and dragged while zoomed, never past its edges. A single tap still counts as a click.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val imageMatrix0 = Matrix()
    private var zoom = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamping before taking the ratio means the matrix only gets the part of the scale
            // still allowed. Example: at zoom 3, a scaleFactor of 2 gives newZoom 4 and factor
            // 4/3.
            val newZoom = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            val factor = newZoom / zoom
            zoom = newZoom
            imageMatrix0.postScale(factor, factor, detector.focusX, detector.focusY)
            keepInside()
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()
    })

    init {
        // The view draws the image through the matrix set here only with the MATRIX scale type.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector runs first, so isInProgress is current for the move handling below.
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!scaleDetector.isInProgress && zoom > 1f) {
                    imageMatrix0.postTranslate(event.x - lastX, event.y - lastY)
                    keepInside()
                }
                // These are updated even when not dragging, so a drag that starts later measures
                // from the current finger position and not an old one.
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When a finger lifts, tracking moves to another one (index 1 if index 0 lifted,
                // else index 0), so the next move has no jump.
                val i = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(i)
                lastY = event.getY(i)
            }
        }
        parent?.requestDisallowInterceptTouchEvent(zoom > 1f)
        return true
    }

    /** Shows the whole image centred at zoom 1. */
    private fun fitImage() {
        val d = drawable ?: return
        // Nothing is fitted until both the view and the image have a size.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        zoom = 1f
        imageMatrix0.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
        )
        imageMatrix = imageMatrix0
    }

    /** Moves the image back so that it covers the view where it is larger, or is centred where not. */
    private fun keepInside() {
        val d = drawable ?: return
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        imageMatrix0.mapRect(rect)
        // On each axis, an image no larger than the view is centred, and a larger one is shifted
        // to close any gap at an edge. Example: for a view 400 wide and an image mapped to
        // -500..300, the right edge falls short, so dx is 100.
        val dx = when {
            rect.width() <= width -> (width - rect.width()) / 2 - rect.left
            rect.left > 0 -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> (height - rect.height()) / 2 - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        imageMatrix0.postTranslate(dx, dy)
        imageMatrix = imageMatrix0
    }

    companion object {
        private const val MAX_ZOOM = 4f
    }
}
