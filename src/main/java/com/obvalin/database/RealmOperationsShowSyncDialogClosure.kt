/*
 * Dismisses any existing sync dialog and shows a new one with message and an OK button. It stores
 * the new dialog in RealmOperations.dataSyncingDialog, which the progress updates elsewhere read.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.R
import com.obvalin.dialog.DataSyncingDialog

internal class RealmOperationsShowSyncDialogClosure(private val activity: Activity, private val message: String) :
    Runnable {
    override fun run() {
        if (RealmOperations.dataSyncingDialog != null) {
            RealmOperations.dataSyncingDialog!!.dismiss()
        }
        RealmOperations.dataSyncingDialog =
            DataSyncingDialog.Builder(activity).message(message).button(R.string.ok_text).listener(RealmOperationsShowSyncDialogListener())
                .build()
        RealmOperations.dataSyncingDialog!!.show()
    }
}
