/*
 * A TaskMandatoryFieldsDialog listener whose performPostAlertAction ignores the bundle and does
 * nothing when called.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.TaskMandatoryFieldsDialog

class VerificationActivityCheckTaskForCompletionClosure2 internal constructor() : TaskMandatoryFieldsDialog.Listener {
    override fun performPostAlertAction(backpack: Bundle?) {}
}
