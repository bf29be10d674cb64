/*
 * Handles location broadcasts. Each one takes the fix from the intent extras, or, if there is
 * none, the last coordinates stored by LocationUtils. It stores that fix, wraps it in an
 * AppLocation tagged with mock, GPS, network and battery state, and passes it to
 * LocationOperations. The context field is assigned at the start of onReceive, and resolveAction
 * and getLastTimeStamp read it, so both must only run after that assignment.
 */
package com.obvalin.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log

import com.obvalin.database.LocationOperations
import com.obvalin.model.AppLocation
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils

class LocationReceiver : BroadcastReceiver() {

    private var context: Context? = null

    private val TAG = "LocationReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        val bundle = intent.extras

        var location: Location? = bundle?.get("com.google.android.location.LOCATION") as Location?
        Log.e(TAG, "Received a Location BroadCast: $location")
        if (location == null)
            // The fallback is rebuilt from stored preferences, so when nothing was ever saved it
            // decodes to latitude 0.0 and longitude 0.0.
            location = LocationUtils.getLastLocation(context)
        resolveAction(location!!)
    }

    private fun resolveAction(location: Location) {
        // saveLocation ignores mock fixes, but the AppLocation below is still built and saved,
        // with its mock flag set.
        LocationUtils.saveLocation(context!!, location)
        val appLocation = AppLocation(location)
        appLocation.setIsMock(LocationUtils.isMockLocation(context!!, location))
        appLocation.setIsHighAccuracy(LocationUtils.isGPSEnabled(context!!))
        appLocation.setIsInternetAvailable(NetworkUtils.isDeviceOnline(context!!))
        appLocation.batteryLevel = Utils.getBatteryLevel(context!!)
        LocationOperations(context).saveLocation(appLocation)

        // Seconds since the last location update, compared against 30 seconds
        val diff = (System.currentTimeMillis() - getLastTimeStamp()) / 1000
        // Integer division truncates the seconds, so 30,999 ms counts as exactly 30.
        when {
            diff < 30L -> {
            }
            diff == 30L -> {
            }
            else -> {
            }
        }
    }

    private fun getLastTimeStamp(): Long {
        // With no saved timestamp the default 0 makes diff the full seconds since the epoch, so
        // the else branch is taken.
        return Prefs.with(context!!).getLong("last_location_update_timestamp", 0L)
    }
}
