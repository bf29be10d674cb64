/*
 * AlertDialog listener with an empty post-alert callback that ignores purpose and backpack.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.AlertDialog

internal class OnActivityResultListener3 : AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
    }
}
