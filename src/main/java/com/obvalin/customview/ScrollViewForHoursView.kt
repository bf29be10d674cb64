package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The scrolling column of hours on the schedule screens; it reports each scroll so the calendar
 * beside it can follow.
 */
class ScrollViewForHoursView : ScrollView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    interface OnScrollChangedListener {
        fun onScrollChanged(who: ScrollView, l: Int, t: Int, oldl: Int, oldt: Int)
    }

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        mOnScrollChangedListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        mOnScrollChangedListener?.onScrollChanged(this, l, t, oldl, oldt)
    }
}
