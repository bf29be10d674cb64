/*
 * Dismisses RealmOperations.dataSyncingDialog when run; the dialog must be non-null then.
 */
package com.obvalin.database

internal object RealmOperationsDismissAlertDialogClosure : Runnable {
    override fun run() {
        RealmOperations.dataSyncingDialog!!.dismiss()
    }
}
