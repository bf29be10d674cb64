package com.obvalin.metering.interfaces

import android.content.Context
import android.location.Location

/**
 * What the metering does with the background fixes, and how a stalled fetcher is restarted.
 */
interface GPSLocationUpdate {
    fun onGPSLocationChanged(location: Location)

    fun refreshLocationFetchers(context: Context)
}
