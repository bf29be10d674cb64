/*
 * A horizontal scroll container whose touch scrolling can be turned off at runtime and which
 * passes scroll-position changes to one optional listener. setScrollingEnabled sets a flag that
 * both onTouchEvent and onInterceptTouchEvent read. The flag starts true, so the view scrolls
 * until it is disabled.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class HorizontalScrollViewForCalander : HorizontalScrollView {
    /**
     * The declared value is false, but the init block sets it to true after the super call of any
     * constructor. A new view therefore scrolls by default.
     */
    var isScrollable: Boolean = false
        private set

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    interface OnScrollChangedListener {
        fun onScrollChanged(who: HorizontalScrollViewForCalander, l: Int, t: Int, oldl: Int, oldt: Int)
    }

    init {
        this.isScrollable = true
    }

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        mOnScrollChangedListener = listener
    }

    /**
     * Exceptions from the superclass or from the listener are printed and swallowed here, so a
     * listener that throws does not interrupt the scroll that called it.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        try {
            super.onScrollChanged(l, t, oldl, oldt)
            mOnScrollChangedListener?.onScrollChanged(this, l, t, oldl, oldt)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun setScrollingEnabled(scrollable: Boolean) {
        isScrollable = scrollable
    }

    // When scrolling is disabled, the initial touch-down is not consumed so no scroll gesture starts
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            return if (it.action == MotionEvent.ACTION_DOWN) {
                if (isScrollable) {
                    super.onTouchEvent(it)
                } else {
                    isScrollable
                }
            } else {
                super.onTouchEvent(it)
            }
        } ?: return false

    }

    /**
     * While disabled this always returns false, so this view never takes a drag away from its
     * children and they receive the whole gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isScrollable) {
            ev?.let { super.onInterceptTouchEvent(it) } ?: false
        } else {
            false
        }

    }
}
