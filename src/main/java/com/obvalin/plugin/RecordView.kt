package com.obvalin.plugin

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Chronometer
import android.widget.FrameLayout
import com.obvalin.listener.OnRecordListener

/**
 * The strip beside a RecordButton that shows the running time while the button is held. Holding
 * starts a recording; letting go finishes it (or reports it as shorter than a second); sliding the
 * finger left by a third of the strip cancels it.
 */
class RecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val timer = Chronometer(context)
    private var listener: OnRecordListener? = null
    private var recording = false
    private var startTime = 0L
    private var startX = 0f

    init {
        timer.visibility = INVISIBLE
        addView(timer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
    }

    fun setOnRecordListener(listener: OnRecordListener?) {
        this.listener = listener
    }

    internal fun onActionDown(x: Float) {
        recording = true
        startX = x
        startTime = SystemClock.elapsedRealtime()
        timer.base = startTime
        timer.visibility = VISIBLE
        timer.start()
        listener?.onStart()
    }

    internal fun onActionMove(x: Float) {
        if (recording && startX - x > cancelDistance()) {
            stop()
            listener?.onCancel()
        }
    }

    internal fun onActionUp() {
        if (!recording) return
        stop()
        val recordTime = SystemClock.elapsedRealtime() - startTime
        if (recordTime < 1000) listener?.onLessThanSecond() else listener?.onFinish(recordTime)
    }

    private fun stop() {
        recording = false
        timer.stop()
        timer.visibility = INVISIBLE
    }

    private fun cancelDistance(): Float =
        if (width > 0) width / 3f else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics)
}
