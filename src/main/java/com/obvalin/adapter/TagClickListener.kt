/*
 * Click listener shared by tag checkboxes; its onClick performs no action.
 */
package com.obvalin.adapter

import android.view.View

internal object TagClickListener : View.OnClickListener {

    override fun onClick(view: View) {
        // do nothing
    }
}
