/*
 * Turns an uncaught exception into a plain-text crash report and offers it through a share
 * chooser, then passes the exception on to the previous default handler. The constructor stores
 * the activity and the prior default handler in companion fields, which uncaughtException later
 * reads. getInstance only creates the instance and does not register it, so the caller must pass
 * it to Thread.setDefaultUncaughtExceptionHandler.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import java.util.HashMap

class ObvalinExceptionHandler private constructor(activity: Activity) : Thread.UncaughtExceptionHandler {

    /**
     * The default handler captured is whichever one is installed when the first instance is built,
     * so building it before registering keeps the earlier handler as the one to chain to.
     */
    init {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        app = activity
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val stackTrace = e.stackTrace
        var report = """
    $e
    
    
    """.trimIndent()
        report += "--------- Stack trace ---------\n\n"

        for (i in stackTrace.indices) {
            report += "    " + stackTrace[i].toString() + "\n"
        }
        report += "-------------------------------\n\n"

        report += "--------- Cause ---------\n\n"
        val cause = e.cause
        // Only the direct cause is written, and a cause's own cause is not walked. With no cause,
        // the section stays empty between its separators.
        if (cause != null) {
            report += cause.toString() + "\n\n"
            val causeStackTrace = cause.stackTrace
            for (i in causeStackTrace.indices) {
                report += "    " + causeStackTrace[i].toString() + "\n"
            }
        }
        report += "-------------------------------\n\n"


        val map = HashMap<String, Any>()
        map["device_type"] = Dependencies.getDeviceType(app).toString()
        map["latitude"] = LocationUtils.LATITUDE
        map["longitude"] = LocationUtils.LONGITUDE
        map["app_version"] = Dependencies.getAppVersionCode(app)
        map["device_os"] = Dependencies.getDeviceOSVersion()
        map["device_desc"] = Dependencies.getDeviceName()
        map["imei_number"] = Dependencies.getDeviceId(app)
        map["package_name"] = "com.example.fieldapp"
        map["store_version"] = Dependencies.getAppVersionName(app)
        map["bat_lvl"] = Utils.getBatteryLevel(app)
        map["version"] = "v2"

        val intent = Intent(android.content.Intent.ACTION_SEND)
        // The subject gets a fleet suffix only when getFleetId returns non-null, e.g. "Crash
        // Report Fleet ID:7".
        val postfix = if (Dependencies.getFleetId(app) == null) "" else " Fleet ID:" + Dependencies.getFleetId(app)
        val subject = "Crash Report" + postfix
        val stacktrace = """
            Crash Logs:${'\u0020'}
            ${Utils.prettyJson(map)}
            
            $report
            
            """.trimIndent()

        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("crash-reports@mail.example"))
        intent.putExtra(Intent.EXTRA_TEXT, stacktrace)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        intent.type = "text/plain"
        app.startActivity(Intent.createChooser(intent, "Send Crash To:"))

        // Chaining after the chooser is started lets the previous handler, if any, still run. When
        // none was installed, nothing further happens here.
        defaultUEH?.uncaughtException(t, e)

    }

    companion object {
        private var defaultUEH: Thread.UncaughtExceptionHandler? = null

        private lateinit var app: Activity

        private var obvalinExceptionHandler: ObvalinExceptionHandler? = null

        /**
         * Later calls return the first instance and ignore their activity argument, so reports
         * always use the first activity given.
         */
        fun getInstance(activity: Activity): ObvalinExceptionHandler? {
            if (obvalinExceptionHandler == null) {
                obvalinExceptionHandler = ObvalinExceptionHandler(activity)
            }
            return obvalinExceptionHandler
        }
    }
}
