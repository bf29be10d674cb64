package com.obvalin.utility.mi

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * On Xiaomi's MIUI an app needs the extra "display pop-up windows while running in the
 * background" permission to bring the navigation app up from its floating icon.
 */
object MIUIUtils {

    // MIUI's app-op for starting activities from the background
    private const val OP_BACKGROUND_START_ACTIVITY = 10021

    /**
     * On MIUI without that permission, opens MIUI's permission screen for the app and returns
     * true, so the caller stops; false anywhere else.
     */
    @JvmStatic
    fun checkForMIUIPermission(activity: Activity): Boolean {
        if (!isMIUI() || canStartFromBackground(activity)) return false
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                .putExtra("extra_pkgname", activity.packageName)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun isMIUI(): Boolean = try {
        val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        !(get.invoke(null, "ro.miui.ui.version.name") as String?).isNullOrEmpty()
    } catch (e: Exception) {
        false
    }

    private fun canStartFromBackground(context: Context): Boolean = try {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val checkOp = AppOpsManager::class.java.getMethod("checkOpNoThrow", Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, String::class.java)
        checkOp.invoke(appOps, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        true
    }
}
