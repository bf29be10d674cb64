package com.obvalin.activities

import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * Shows, until dismissed, why the task on screen cannot be acted on yet: an earlier task of the
 * same kind in its group is still open. The snackbar is kept in disableSnackbar so that
 * dismissSnackbar can take it down.
 */
internal class ShowDisableSnackbarRunnable(private val activity: TaskDetailsActivity) : Runnable {
    override fun run() {
        if (activity.disableSnackbar?.isShown == true) return
        val message = Restring.getString(activity, R.string.pickup_not_completed) + " " + Restring.getString(activity, R.string.first_text)
        val snackbar = Snackbar.make(activity.findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbar_bg_color_error))
        activity.disableSnackbar = snackbar
        snackbar.show()
    }
}
