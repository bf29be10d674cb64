/*
 * Stateless shared view click listener whose onClick ignores every click.
 */
package com.obvalin.activities

import android.view.View

internal object TaskDetailsActivityCheckTaskForCompletionClosure : View.OnClickListener {
    override fun onClick(v: View?) {}
}
