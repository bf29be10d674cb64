/*
 * Another AlertDialog listener whose performPostAlertAction ignores both arguments and has no
 * effect.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.AlertDialog

class VerificationActivityOnActivityResultClosure2 internal constructor() : AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {}
}
