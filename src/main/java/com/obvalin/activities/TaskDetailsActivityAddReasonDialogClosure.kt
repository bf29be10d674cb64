/*
 * Stateless shared dialog click listener whose onClick ignores every button press.
 */
package com.obvalin.activities

import android.content.DialogInterface

internal object TaskDetailsActivityAddReasonDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
