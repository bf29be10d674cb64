/*
 * A horizontal scroll container with no extra touch handling that reports scroll-position changes
 * to one optional listener, passing itself with the new and old offsets.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

class HorizontalScrollViewForDateView : HorizontalScrollView {

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    interface OnScrollChangedListener {
        fun onScrollChanged(testHorizontalScrollView: HorizontalScrollViewForDateView, l: Int, t: Int, oldl: Int, oldt: Int)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?) : super(context)

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        mOnScrollChangedListener = listener
    }

    /**
     * The superclass runs first, and then the listener gets the new (l, t) and old (oldl, oldt)
     * offsets. Passing null to setOnScrollChangedListener stops the callbacks.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        mOnScrollChangedListener?.onScrollChanged(this, l, t, oldl, oldt)
    }
}
