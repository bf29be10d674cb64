package com.obvalin.activities

import android.animation.ValueAnimator
import android.view.View

/**
 * Sets the bar view's height to the animator's current value.
 */
internal class EarningsActivityAnimateClosure2(private val barView: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Int

        val layoutParams = barView.layoutParams
        layoutParams.height = value
        barView.layoutParams = layoutParams
    }
}
