/*
 * Dialog listener whose positive action passes the stored context, destination and mode to
 * Utils.openGoogleMapsApp. The negative action does nothing, and neither action uses purpose or
 * backpack.
 */
package com.obvalin.utility

import android.content.Context
import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.obvalin.dialog.OptionsDialog

class RedirectToDefaultMapListener(private val context: Context, private val destination: LatLng,
                                   private val mode: String) : OptionsDialog.Listener {

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {

        Utils.openGoogleMapsApp(context, destination, mode)
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

    }
}
