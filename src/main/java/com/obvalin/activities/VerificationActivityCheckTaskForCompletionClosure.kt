/*
 * A click listener whose onClick ignores the view and does nothing.
 */
package com.obvalin.activities

import android.view.View

internal object VerificationActivityCheckTaskForCompletionClosure : View.OnClickListener {
    override fun onClick(view: View?) {}
}
