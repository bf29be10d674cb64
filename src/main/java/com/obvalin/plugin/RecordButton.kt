package com.obvalin.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * The microphone button of a RecordView: pressing it starts recording there, moving the finger is
 * checked for a cancelling slide, and letting go ends the recording.
 */
class RecordButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var recordView: RecordView? = null

    init {
        if (drawable == null) setImageResource(android.R.drawable.ic_btn_speak_now)
    }

    fun setRecordView(recordView: RecordView) {
        this.recordView = recordView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val view = recordView ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.onActionDown(event.rawX)
            MotionEvent.ACTION_MOVE -> view.onActionMove(event.rawX)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.onActionUp()
        }
        return true
    }
}
