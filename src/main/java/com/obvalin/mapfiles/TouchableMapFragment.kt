package com.obvalin.mapfiles

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.SupportMapFragment

/**
 * A map fragment that reports when a finger goes down on the map and when it lifts, so a
 * MapStateListener can tell a drag by the agent from the camera moving on its own.
 */
class TouchableMapFragment : SupportMapFragment() {

    internal var touchListener: TouchListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val wrapper = TouchableWrapper(requireContext())
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState))
        return wrapper
    }

    internal interface TouchListener {
        fun onTouch()
        fun onRelease()
    }

    private inner class TouchableWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> touchListener?.onTouch()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchListener?.onRelease()
            }
            return super.dispatchTouchEvent(event)
        }
    }
}
