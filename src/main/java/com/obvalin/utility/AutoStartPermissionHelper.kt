/*
 * Finds the first entry in a fixed list of maker settings screens that the package manager can
 * resolve on this phone, and opens it. One shared instance from getInstance serves both the
 * availability check and the opening. Both re-resolve the list on every call, so the answer
 * follows what is installed at that moment.
 */
package com.obvalin.utility

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Some makers stop apps that were not allowed to start by themselves, and with them the
 * location tracking: their settings screen for that is opened from the app's settings.
 */
class AutoStartPermissionHelper private constructor() {

    /** The phone has such a screen */
    fun isAutoStartPermissionAvailable(context: Context): Boolean = findAutoStartIntent(context) != null

    /**
     * Does nothing when no screen resolves. Otherwise it opens the first match, and it logs and
     * swallows a missing activity or a refused start rather than letting either crash.
     */
    fun getAutoStartPermission(context: Context) {
        val intent = findAutoStartIntent(context) ?: return
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the
            // application context, start the screen.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Tries the pairs in list order and stops at the first that resolves, so an earlier entry wins
     * when several match.
     */
    private fun findAutoStartIntent(context: Context): Intent? = AUTO_START_SCREENS
            .map { Intent().setComponent(ComponentName(it.first, it.second)) }
            .firstOrNull { context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null }

    companion object {
        /**
         * Each pair is a package name and the activity class inside it.
         */
        private val AUTO_START_SCREENS = listOf(
                "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
                "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
                "com.asus.mobilemanager" to "com.asus.mobilemanager.entry.FunctionActivity")

        private val helper = AutoStartPermissionHelper()

        @JvmStatic
        fun getInstance(): AutoStartPermissionHelper = helper
    }
}
