/*
 * Asks Google Play services for high-accuracy location updates and has them delivered as
 * broadcasts to FusedLocationReceiverBackgroundHigh rather than to a callback. connect builds the
 * request from the AppManager location mode, creates the client and registers the PendingIntent.
 * destroy unregisters by rebuilding an equivalent PendingIntent, so it has an effect only after
 * connect has stored a client. The request and client fields are shared state between these calls.
 */
package com.obvalin.metering

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.obvalin.appdata.AppManager
import com.obvalin.utility.Log

class FusedLocationFetcherBackgroundHigh(private val context: Context) {


    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var locationrequest: LocationRequest? = null

    private fun isLocationEnabled(context: Context): Boolean {
        Log.e(TAG, "isLocationEnabled")
        var locationEnabled = false
        try {
            val locationProviders = Settings.Secure.isLocationProviderEnabled(context.contentResolver,
                    LocationManager.GPS_PROVIDER)
            val locationProviders2 = Settings.Secure.isLocationProviderEnabled(context.contentResolver,
                    LocationManager.NETWORK_PROVIDER)
            locationEnabled = locationProviders || locationProviders2
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return locationEnabled
    }

    fun connect(context: Context?) {
        Log.e(TAG, "location connect")
        // Nothing happens unless fine location is granted; the context!! throws on a null argument
        // before any permission check.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            createLocationRequest()
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            // Coarse permission is also required, so with only fine granted the request and client
            // are created but no updates are registered.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Registration failures are only logged as the ApiException status code, and the
                // caller is not told.
                fusedLocationProviderClient!!.requestLocationUpdates(locationrequest, pendingIntent)
                        .addOnFailureListener { e -> Log.w(TAG, (e as ApiException).statusCode.toString()) }
            }
        }
    }

    fun destroy() {
        Log.e(TAG, "destroy")
        try {
            if (fusedLocationProviderClient != null) {
                // Removal matches because the pendingIntent getter recreates the same target
                // class, action and request code used when registering.
                fusedLocationProviderClient!!.removeLocationUpdates(pendingIntent)
            }
        } catch (e: Exception) {
            Log.e("e", "=" + e)
        }

    }

    private fun createLocationRequest() {
        Log.e(TAG, "createLocationRequest")
        locationrequest = LocationRequest.create()
        // The mode values are in seconds: a locationRefreshFrequency of 10 becomes an interval of
        // 10000 ms.
        locationrequest!!.interval = AppManager.getInstance().getLocationMode(context).locationRefreshFrequency * 1000L
        // The fastest interval caps delivery speed even when other clients request faster updates;
        // a minRefreshRate of 5 means no batch arrives sooner than 5000 ms apart.
        locationrequest!!.fastestInterval = AppManager.getInstance().getLocationMode(context).minRefreshRate * 1000L
        locationrequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Each access builds a new Intent, but FLAG_UPDATE_CURRENT makes the system reuse the existing
     * PendingIntent with the same identity instead of creating a second one.
     */
    private val pendingIntent: PendingIntent
        get() {
            val intent = Intent(context, FusedLocationReceiverBackgroundHigh::class.java)
            intent.action = "com.obvalin.location_fused"
            return PendingIntent.getBroadcast(context, LOCATION_PI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    companion object {
        /**
         * Request code that gives this PendingIntent its identity; connect and destroy must share
         * it.
         */
        private val LOCATION_PI_ID = 6981
        private val TAG = FusedLocationFetcherBackgroundHigh::class.java.simpleName
    }

}
