package com.obvalin.mapfiles

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.google.android.gms.common.GoogleApiAvailability
import com.obvalin.R
import com.obvalin.dialog.OptionsDialog
import com.obvalin.location.LocationUtils

/**
 * The alerts a map screen shows before it can find the agent: Google Play services' own dialog
 * for fixing them, and, when no location provider is on, an offer to open the location settings.
 */
class LocationDialogs {

    fun showGooglePlayErrorAlert(activity: Activity) {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(activity)
        availability.getErrorDialog(activity, status, REQUEST_GOOGLE_PLAY_SERVICES)?.show()
    }

    fun showLocationSettingsAlert(activity: Activity) {
        if (LocationUtils.isGPSEnabled(activity) || LocationUtils.isNetworkEnabled(activity)) return
        OptionsDialog.Builder(activity)
            .message(R.string.gps_disabled_text)
            .positiveButton(R.string.settings)
            .negativeButton(R.string.cancel_text)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
            }).build().show()
    }

    companion object {
        private const val REQUEST_GOOGLE_PLAY_SERVICES = 1001
    }
}
