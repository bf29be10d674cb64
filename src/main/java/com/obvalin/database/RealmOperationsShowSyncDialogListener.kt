/*
 * Gives the sync dialog a listener whose post-alert action does nothing.
 */
package com.obvalin.database

import android.os.Bundle
import com.obvalin.dialog.DataSyncingDialog

internal class RealmOperationsShowSyncDialogListener : DataSyncingDialog.Listener {
    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {}
}
