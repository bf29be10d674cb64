/*
 * Stateless shared dialog click listener that does nothing, whichever button is pressed.
 */
package com.obvalin.activities

import android.content.DialogInterface

internal object TaskDetailsActivityAddReasonForUpdatingStatusDialogClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
