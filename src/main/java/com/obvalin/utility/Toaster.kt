/*
 * Shows success, error, info and warning toasts through Toasty on the application context, but
 * only when Log.PRINT and Dependencies.isApiPrintEnabled() are both true. Each method is
 * @Synchronized and swallows any exception.
 */
package com.obvalin.utility

import android.widget.Toast
import com.obvalin.appdata.Dependencies
import com.obvalin.structure.BaseApplication
import es.dmoral.toasty.Toasty

object Toaster {
    /**
     * show success message on the screen.
     */
    @JvmStatic
    @Synchronized
    fun success(message: String?) {
        // When either flag is false, the message is dropped with no toast and no log.
        if (Log.PRINT && Dependencies.isApiPrintEnabled()) {
            try {
                // A null application or a null message throws at !!, which is caught below, so
                // nothing is shown and the caller is unaffected.
                val context = BaseApplication.get()!!
                Toasty.success(context, message!!, Toast.LENGTH_SHORT, true).show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * show error message on the screen.
     */
    @JvmStatic
    @Synchronized
    fun error(message: String?) {
        if (Log.PRINT && Dependencies.isApiPrintEnabled()) {
            try {
                val context = BaseApplication.get()!!
                Toasty.error(context, message!!, Toast.LENGTH_SHORT, true).show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * show information message on the screen.
     */
    @JvmStatic
    @Synchronized
    fun info(message: String?) {
        if (Log.PRINT && Dependencies.isApiPrintEnabled()) {
            try {
                val context = BaseApplication.get()!!
                Toasty.info(context, message!!, Toast.LENGTH_SHORT, true).show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * show warning message on the screen.
     */
    @Synchronized
    fun warning(message: String?) {
        // Unlike the other three methods, this one lacks @JvmStatic, so Java callers must reach it
        // through Toaster.INSTANCE.
        if (Log.PRINT && Dependencies.isApiPrintEnabled()) {
            try {
                val context = BaseApplication.get()!!
                Toasty.warning(context, message!!, Toast.LENGTH_SHORT, true).show()
            } catch (e: Exception) {
            }
        }
    }
}
