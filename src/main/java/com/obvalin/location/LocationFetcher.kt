package com.obvalin.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Fixes of the device's location while a screen needs them (going on duty, checking the distance
 * to a task), from Android's location service: it starts at once and runs until destroy().
 * The priority picks the provider: 2 (high accuracy) the GPS, any other the network
 * (each falls back to the other when it is off). Each fix, or null when no provider can give
 * one, goes to the listener with the priority.
 */
class LocationFetcher(context: Context, private val interval: Long, private val priority: Int,
                      private val listener: OnLocationChangedListener) : LocationListener {

    private val context: Context = context.applicationContext
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun interface OnLocationChangedListener {
        fun onLocationChanged(location: Location?, priority: Int)
    }

    init {
        connect()
    }

    fun connect() {
        destroy()
        val provider = getProvider()
        if (provider == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onLocationChanged(null, priority)
            return
        }
        try {
            locationManager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            e.printStackTrace()
            listener.onLocationChanged(null, priority)
        }
    }

    fun destroy() {
        locationManager.removeUpdates(this)
    }

    private fun getProvider(): String? {
        val preferred = if (priority == PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val other = if (preferred == LocationManager.GPS_PROVIDER) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        return listOf(preferred, other).firstOrNull {
            try {
                locationManager.isProviderEnabled(it)
            } catch (e: IllegalArgumentException) {
                false
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        listener.onLocationChanged(location, priority)
    }

    companion object {
        private const val PRIORITY_HIGH_ACCURACY = 2
    }
}
