/*
 * Receives the fused location broadcasts registered by FusedLocationFetcherBackgroundHigh. It
 * keeps only the newest fix of each batch, saves it through LocationUtils and forwards it to
 * GpsDistanceCalculator's listener when one is registered.
 */
package com.obvalin.metering

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.obvalin.location.LocationUtils

class FusedLocationReceiverBackgroundHigh : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The action string must match the one set by the fetcher's PendingIntent, or every
        // broadcast is ignored.
        if ("com.obvalin.location_fused" == intent.action) {
            if (LocationResult.hasResult(intent)) {
                val locationResult = LocationResult.extractResult(intent)
                if (locationResult != null) {
                    val locations = locationResult.locations
                    // LocationResult orders a batch from oldest to newest, so the last element is
                    // the most recent fix and earlier ones are dropped.
                    val location = locations[locations.size - 1]

                    LocationUtils.saveLocation(context, location)

                    if (GpsDistanceCalculator.gpsLocationUpdate != null) {
                        GpsDistanceCalculator.gpsLocationUpdate?.onGPSLocationChanged(location)
                    }
                    // Returning here means availability data is read only from broadcasts that
                    // carry no location result.
                    return
                }

            }
            if (LocationAvailability.hasLocationAvailability(intent)) {
                val locationAvailability = LocationAvailability.extractLocationAvailability(intent)
                val isLocationAvailable = locationAvailability!!.isLocationAvailable
            }
        }
    }

    companion object {

        private val TAG = FusedLocationReceiverBackgroundHigh::class.java.simpleName
    }

}
