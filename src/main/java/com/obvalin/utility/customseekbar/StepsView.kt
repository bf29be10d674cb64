/*
 * Draws a row of evenly spaced dots joined by a line, with each step's label above its dot and the
 * currency symbol plus the step's footer below it. The outer view only holds settings, which come
 * from init() and the chained setters; drawView() swaps in a new StepsBar, which reads those
 * settings when it measures and draws. The text colour is copied when the StepsBar is built, so a
 * later setLabelColorIndicator needs another drawView().
 */
package com.obvalin.utility.customseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A bar of steps (the incentive targets): each step's label above its dot, its footer (with the
 * currency) below, and the bar and dots coloured up to the last completed step.
 * Described with init() and the chained setters, then shown by drawView().
 */
class StepsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var completedSteps = 0
    private var stepLabels: Array<String?> = arrayOf()
    private var stepFooters: Array<String?> = arrayOf()
    private var currencySymbol: String? = null
    private var barColor = Color.LTGRAY
    private var progressColor = Color.DKGRAY
    private var labelColor = Color.BLACK

    /**
     * Clears the steps, the completion count and the currency but keeps all three colours, so a
     * reused view keeps colours set earlier.
     */
    fun init(): StepsView {
        completedSteps = 0
        stepLabels = arrayOf()
        stepFooters = arrayOf()
        currencySymbol = null
        return this
    }

    /** How many steps are completed, from the first */
    fun setCompletedPosition(completedPosition: Int): StepsView = apply { completedSteps = completedPosition }

    fun setLabels(labels: Array<String?>): StepsView = apply { stepLabels = labels }

    fun setFooters(footers: Array<String?>): StepsView = apply { stepFooters = footers }

    fun setCurrency(currency: String?): StepsView = apply { currencySymbol = currency }

    fun setBarColorIndicator(color: Int): StepsView = apply { barColor = color }

    fun setProgressColorIndicator(color: Int): StepsView = apply { progressColor = color }

    fun setLabelColorIndicator(color: Int): StepsView = apply { labelColor = color }

    fun drawView() {
        removeAllViews()
        addView(StepsBar(context))
    }

    private inner class StepsBar(context: Context) : View(context) {
        private val density = resources.displayMetrics.density
        private val radius = 6 * density
        private val gap = 4 * density
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * density }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 12 * density
            textAlign = Paint.Align.CENTER
            color = labelColor
        }

        /**
         * getOrNull lets the footers array be shorter than the labels: a step with no footer shows
         * the currency symbol alone. Only the labels' count sets the number of steps.
         */
        private fun footer(step: Int) = (currencySymbol ?: "") + (stepFooters.getOrNull(step) ?: "")

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Height is one text line above, the dot, one text line below and four gaps; e.g.
            // density 2 gives 24*2 + 12*2 + 8*4 = 104 px. Width takes what the parent offers.
            val height = textPaint.textSize * 2 + radius * 2 + gap * 4
            setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height.toInt())
        }

        override fun onDraw(canvas: Canvas) {
            val count = stepLabels.size
            if (count == 0) return
            // the outer steps' texts stay inside the view
            val widest = (0 until count).maxOf { maxOf(textPaint.measureText(stepLabels[it] ?: ""), textPaint.measureText(footer(it))) }
            // E.g. a widest text of 60 px at density 2 gives a margin of 30, which is more than
            // the 12 px radius.
            val margin = maxOf(radius, widest / 2)
            // With one step the dot is centred, which also avoids dividing by count - 1 = 0;
            // otherwise the steps run evenly from margin to width - margin.
            fun x(step: Int) = if (count == 1) width / 2f else margin + step * (width - 2 * margin) / (count - 1)
            val barY = textPaint.textSize + gap + radius

            linePaint.color = barColor
            canvas.drawLine(x(0), barY, x(count - 1), barY, linePaint)
            // Completion beyond the last step is capped. With 0 or 1 steps reached, no coloured
            // segment is drawn, only the coloured dots before index reached. A negative value
            // colours nothing.
            val reached = minOf(completedSteps, count)
            if (reached > 1) {
                linePaint.color = progressColor
                canvas.drawLine(x(0), barY, x(reached - 1), barY, linePaint)
            }
            for (step in 0 until count) {
                linePaint.color = if (step < reached) progressColor else barColor
                canvas.drawCircle(x(step), barY, radius, linePaint)
                canvas.drawText(stepLabels[step] ?: "", x(step), textPaint.textSize, textPaint)
                canvas.drawText(footer(step), x(step), barY + radius + gap + textPaint.textSize, textPaint)
            }
        }
    }
}
