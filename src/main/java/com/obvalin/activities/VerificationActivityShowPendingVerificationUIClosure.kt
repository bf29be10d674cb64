/*
 * When the animation starts, swaps the activity from the details-entry layout to the
 * pending-verification layout and shows the progress bar, then five seconds later replaces the bar
 * with the refresh button. It writes straight into the activity's views and replaces whatever
 * handler the activity held, and the other three animation callbacks do nothing.
 */
package com.obvalin.activities

import android.animation.Animator
import android.os.Handler
import android.view.View

class VerificationActivityShowPendingVerificationUIClosure internal constructor(private val activity: VerificationActivity) : Animator.AnimatorListener {

    override fun onAnimationStart(animator: Animator) {
        activity.layoutVerificationPending.visibility = View.VISIBLE
        activity.layoutEnterDetails.visibility = View.GONE
        activity.progressbar.visibility = View.VISIBLE
        activity.btnRefresh.visibility = View.GONE
        activity.handler = Handler()
        // After a short wait, swap the progress indicator for the refresh button
        activity.handler!!.postDelayed({
            activity.progressbar.visibility = View.GONE
            activity.btnRefresh.visibility = View.VISIBLE
        }, 5000L)
    }

    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationEnd(animator: Animator) {}

    override fun onAnimationRepeat(animator: Animator) {}
}
