/*
 * Whenever the alert's post action fires, this calls Utils.redirectToDeveloperSetting with the
 * held activity and ignores purpose and backpack.
 */
package com.obvalin

import android.app.Activity
import android.os.Bundle

import com.obvalin.dialog.AlertDialog
import com.obvalin.utility.Utils

class LauncherActivityAskUserToDisableSettingsClosure(private val activity: Activity) : AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
        Utils.redirectToDeveloperSetting(activity)
    }

}
