/*
 * Alert listener whose post-alert action does nothing, for dialogs that need no follow-up.
 */
package com.obvalin.utility

import android.os.Bundle
import com.obvalin.dialog.AlertDialog

class ShowAlertDialogListener : AlertDialog.Listener {

    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {

    }
}
