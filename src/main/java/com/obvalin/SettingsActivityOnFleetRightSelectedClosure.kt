/*
 * Runs once the fleet-rights panel's animation finishes: it hides the overlay and the panel, then
 * opens a text dialog asking for a reason. Submitting dismisses the progress dialog, hides the
 * keyboard, animates the rights layout closed and sends the entered reason with the selected
 * rights value. Discarding does nothing.
 */
package com.obvalin

import android.animation.Animator
import android.os.Bundle
import android.view.View
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TextInputDialog
import com.obvalin.utility.Utils

/**
 * The rights value is captured when the listener is created and passed unchanged to
 * submitFleetRights.
 */
class SettingsActivityOnFleetRightSelectedClosure(private val settingsActivity: SettingsActivity, private val value: Int) : Animator.AnimatorListener {
    override fun onAnimationEnd(animator: Animator) {
        settingsActivity.vOverlay.visibility = View.GONE
        settingsActivity.layoutRights!!.visibility = View.GONE
        TextInputDialog.Builder(settingsActivity).hint(Restring.getString(settingsActivity, R.string.add_a_reason_text))
                .positiveButton(Restring.getString(settingsActivity, R.string.submit))
                .negativeButton(Restring.getString(settingsActivity, R.string.discard_text))
                .listener(object : TextInputDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        ProgressDialog.dismiss()
                        Utils.hideSoftKeyboard(settingsActivity)
                        settingsActivity.closeLayoutWithAnimation(settingsActivity.layoutRights)
                        // The reason is read from the dialog's result bundle under the key
                        // "message"; a null bundle gives a null reason.
                        settingsActivity.submitFleetRights(backpack?.getString("message"), value)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                }).build().show()
    }

    override fun onAnimationStart(animator: Animator) {}

    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationRepeat(animator: Animator) {}
}
