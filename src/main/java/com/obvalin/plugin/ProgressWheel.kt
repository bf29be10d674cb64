/*
 * Draws a full circle with rimPaint and a 90-degree arc with barPaint inside a square box that
 * onSizeChanged fits to the padded area. spin() only sets isSpinning and asks for a draw. Each
 * onDraw while spinning and shown then moves the arc on and requests the next animation frame. A
 * reappearing view restarts that loop, and detaching clears the flag, so a reattached wheel stays
 * still until spin() runs again.
 */
package com.obvalin.plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.obvalin.R

/**
 * An indeterminate progress wheel: after spin(), an arc turns round a faint circle while the view
 * is shown, until it is detached.
 */
class ProgressWheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private var angle = 0f
    private var isSpinning = false

    init {
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        rimPaint.style = Paint.Style.STROKE
        rimPaint.strokeWidth = width
        rimPaint.color = ContextCompat.getColor(context, R.color.black_30)
        barPaint.style = Paint.Style.STROKE
        barPaint.strokeWidth = width
        barPaint.strokeCap = Paint.Cap.ROUND
        barPaint.color = ContextCompat.getColor(context, R.color.accent)
    }

    /** Starts the wheel turning. */
    fun spin() {
        isSpinning = true
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The stroke is centred on the path, so half its width is inset on each side. Example: a
        // 200x100 view with no padding and an 8px stroke gives size 100, left 50, and bounds 54,4
        // to 146,96.
        val inset = rimPaint.strokeWidth / 2
        val innerWidth = (w - paddingLeft - paddingRight).toFloat()
        val innerHeight = (h - paddingTop - paddingBottom).toFloat()
        val size = Math.min(innerWidth, innerHeight)
        val left = paddingLeft + (innerWidth - size) / 2
        val top = paddingTop + (innerHeight - size) / 2
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawArc(bounds, 0f, 360f, false, rimPaint)
        // Subtracting 90 puts angle 0 at the top, since drawArc counts from the right-hand side.
        canvas.drawArc(bounds, angle - 90, ARC_LENGTH, false, barPaint)
        if (isSpinning && isShown) {
            // At 8 degrees a frame, one turn takes 45 frames, and the modulo keeps angle below
            // 360.
            angle = (angle + DEGREES_PER_FRAME) % 360
            postInvalidateOnAnimation()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE && isSpinning) invalidate()
    }

    override fun onDetachedFromWindow() {
        isSpinning = false
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ARC_LENGTH = 90f
        private const val DEGREES_PER_FRAME = 8f
    }
}
