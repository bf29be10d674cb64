/*
 * Judges whether the device looks rooted from four heuristics: test-keys in the build tags, known
 * su file paths, output from which su, and whether su can be launched. One entry point can show a
 * non-cancelable dialog that finishes the activity. The other reports the same result as "Yes" or
 * "No".
 */
package com.obvalin.utility

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import com.obvalin.R
import com.obvalin.appdata.Restring
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.File

object RootChecker {
    /*
        check for rooted device if it is rooted device then close the activity and show the
        rooted device message
        if show pop up is true then show the pop up otherwise just return the result.
     */

    fun isDeviceRooted(context: Activity, showPopup: Boolean): Boolean {
        // The || chain stops at the first true heuristic, so the process-spawning checks 3 and 4
        // run only when the cheaper tag and file checks both fail.
        val isDeviceRooted = checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4()
        if (isDeviceRooted && showPopup) {
            // With setCancelable(false), back cannot dismiss the dialog, so the only way out is
            // the button that finishes the activity.
            AlertDialog.Builder(context)
                    .setTitle(R.string.rooted_device_found)
                    .setMessage(context.getString(R.string.app_name) + " " + context.getString(R.string.rooted_device_message))
                    .setPositiveButton(Restring.getString(context, R.string.ok_text), object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            context.finish()
                        }
                    })
                    .setCancelable(false).show()
        }
        return isDeviceRooted
    }

    fun getStatusOfRootedDevice(): String {
        val isDeviceRooted = checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4()
        return if (isDeviceRooted) "Yes" else "No"
    }

    private fun checkRootMethod1(): Boolean {
        val buildTags = Build.TAGS
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun checkRootMethod2(): Boolean {
        val paths = arrayOf("/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su")
        for (path in paths) {
            if (File(path).exists()) return true
        }
        return false
    }

    private fun checkRootMethod3(): Boolean {
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val `in` = BufferedReader(InputStreamReader(process!!.inputStream))
            // Any output line from which means su was found; empty output or any thrown error
            // counts as not rooted.
            `in`.readLine() != null
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    private fun checkRootMethod4(): Boolean {
        // Try executing commands
        return try {
            // A successful exec means su could be launched, so the process is destroyed at once
            // and the device counts as rooted.
            Runtime.getRuntime().exec("su").destroy()
            true
        } catch (e: Exception) {
            false
        }
    }


}
