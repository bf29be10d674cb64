/*
 * Handles the two buttons of the floating icon tutorial dialog, and both buttons record in Prefs
 * that the tutorial was shown. The negative button then opens navigation to the stored position.
 * The positive button asks for the draw-over-apps permission on Android M and later, and opens
 * navigation directly only on older versions, which have no runtime grant. Each path logs its own
 * analytics event.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.dialog.FloatingIconTutorialDialog

class ShowFloatingIconTutorialListener(private val context: Activity, private val latlng: LatLng) : FloatingIconTutorialDialog.Listener {

    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
        Prefs.with(context).save("is_floating_tutorial_showed", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the overlay permission is already granted, nothing else happens, so navigation
            // is not opened on this path.
            if (!Settings.canDrawOverlays(context)) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                    // The request code lets the activity's onActivityResult recognise the return
                    // from the settings screen.
                    context.startActivityForResult(intent, Codes.Request.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
                    context.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    AppManager.getInstance().logFirebaseEvent("floating_widget_i_am_in")
                } catch (e: Exception) {
                    // The second attempt builds the same intent by setting the data URI
                    // separately. If that also throws, a snackbar tells the user the permission is
                    // unavailable.
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        intent.data = Uri.parse("package:" + context.packageName)
                        context.startActivityForResult(intent, Codes.Request.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
                        context.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        AppManager.getInstance().logFirebaseEvent("floating_widget_i_am_in")
                    } catch (ee: Exception) {
                        Utils.snackBar(context, context.getString(R.string.this_permission_is_not_avaialble_in_your_phone))
                        ee.printStackTrace()
                    }
                }
            }
        } else {
            Utils.openNavigationApp(context, latlng)
            AppManager.getInstance().logFirebaseEvent("floating_widget_got_it")
        }
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
        Prefs.with(context).save("is_floating_tutorial_showed", true)
        Utils.openNavigationApp(context, latlng)
        AppManager.getInstance().logFirebaseEvent("floating_widget_not_now")
    }
}
