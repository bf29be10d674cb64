/*
 * A vertical scroll container whose touch scrolling can be switched off through
 * setScrollingEnabled and which passes scroll-position changes to one optional listener. The touch
 * and intercept overrides both read the same flag, which starts true.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ScrollViewForCalender : ScrollView {
    /**
     * The declared value is false, but the init block sets it to true once the superclass is
     * constructed, so a new view scrolls by default.
     */
    var isScrollable: Boolean = false
        private set

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    interface OnScrollChangedListener {
        fun onScrollChanged(who: ScrollViewForCalender, l: Int, t: Int, oldL: Int, oldT: Int)
    }

    init {
        this.isScrollable = true
    }

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        mOnScrollChangedListener = listener
    }

    /**
     * There is no try/catch here, so an exception thrown by the listener propagates to the caller
     * of onScrollChanged.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        mOnScrollChangedListener?.onScrollChanged(this, l, t, oldl, oldt)
    }

    fun setScrollingEnabled(scrollable: Boolean) {
        isScrollable = scrollable
    }

    // When scrolling is disabled, the initial touch-down is not consumed so no scroll gesture starts
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            // Action code 0 is MotionEvent.ACTION_DOWN. When scrolling is disabled, the false
            // returned for it means the later events of that gesture are not delivered here.
            return if (ev.action == 0) {
                if (isScrollable) {
                    super.onTouchEvent(ev)
                } else {
                    isScrollable
                }
            } else {
                super.onTouchEvent(ev)
            }
        } ?: return false

    }

    /**
     * While disabled this always returns false, so child views keep every touch event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isScrollable) {
            ev?.let { super.onInterceptTouchEvent(ev) } ?: false
        } else {
            false
        }

    }
}
