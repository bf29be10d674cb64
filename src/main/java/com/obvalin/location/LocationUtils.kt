/*
 * Keeps the device's latest coordinates both in memory, in LATITUDE and LONGITUDE, and in Prefs as
 * the raw long bits of each double. It uses one key pair for the current fix and a separate pair
 * for a "good" fix. init copies the stored pair into memory, and saveLocation writes to both
 * places but only for fixes that are not mocked. The readers rebuild a Location, LatLng or String
 * straight from the stored bits, so they do not depend on init having run. An unwritten key reads
 * as 0L, which decodes to 0.0.
 */
package com.obvalin.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings

import com.google.android.gms.maps.model.LatLng
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.utility.Prefs

object LocationUtils {

    @JvmField
    var LATITUDE: Double = 0.toDouble()
    @JvmField
    var LONGITUDE: Double = 0.toDouble()

    @JvmStatic
    fun getLATITUDE(context: Context?): String {
        // The in-memory latitude is exposed only in FOREGROUND_MODE; every other mode gets an
        // empty string.
        return if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) LATITUDE.toString() else ""
    }

    @JvmStatic
    fun getLONGITUDE(context: Context?): String {
        return if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) LONGITUDE.toString() else ""
    }

    fun init(context: Context) {
        try {
            // Prefs holds longs, so each coordinate is stored as its IEEE bit pattern and decoded
            // back exactly; the default 0 decodes to 0.0.
            val lat = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_latitude", 0))
            val lng = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_longitude", 0))

            LATITUDE = lat
            LONGITUDE = lng
        } catch (e: Exception) {
            // Stored values that fail to read are removed, so the repeated init reads the 0
            // defaults.
            Prefs.with(context).remove("obvalin_latitude")
            Prefs.with(context).remove("obvalin_longitude")
            init(context)
        }

    }

    @JvmField
    var LAST_FILTERED_LAT: Double = 0.0
    @JvmField
    var LAST_FILTERED_LONG: Double = 0.0

    @JvmStatic
    fun saveLocation(context: Context, loc: Location?) {
        // A null or mock fix leaves both the memory fields and the stored values unchanged.
        if (loc != null && !isMockLocation(context, loc)) {
            LATITUDE = loc.latitude
            LONGITUDE = loc.longitude

            // doubleToRawLongBits and longBitsToDouble are exact inverses, so a value like 12.5
            // round-trips without loss.
            Prefs.with(context).save("obvalin_latitude", java.lang.Double.doubleToRawLongBits(LATITUDE))
            Prefs.with(context).save("obvalin_longitude", java.lang.Double.doubleToRawLongBits(LONGITUDE))
        }
    }

    @JvmStatic
    fun saveGoodLocation(context: Context, loc: Location?) {
        if (loc != null) {
            // There is no mock check here, and the good pair is kept apart from the
            // obvalin_latitude and obvalin_longitude keys that getLastLocation reads.
            Prefs.with(context).save("good_latitude", java.lang.Double.doubleToRawLongBits(loc.latitude))
            Prefs.with(context).save("good_longitude", java.lang.Double.doubleToRawLongBits(loc.longitude))
        }
    }

    @JvmStatic
    fun getLastGoodLocation(context: Context): Location {
        val lat = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("good_latitude", 0))
        val lng = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("good_longitude", 0))

        // Only latitude and longitude are set; time, accuracy and the other fields keep their
        // defaults.
        val location = Location("LAST_LOCATION")
        location.latitude = lat
        location.longitude = lng
        return location
    }

    fun getLastGoodLatLng(context: Context): LatLng {
        val lastLoc = getLastGoodLocation(context)
        return LatLng(lastLoc.latitude, lastLoc.longitude)
    }

    @JvmStatic
    fun isMockLocation(mContext: Context, loc: Location?): Boolean {
        // Builds that are not release builds always report a fix as genuine.
        if (!Config.isRelease())
            return false
        try {
            // On API 23 and above with a fix, the per-fix flag decides. Otherwise the global
            // ALLOW_MOCK_LOCATION setting is used, and any value other than "0", including null,
            // counts as mock.
            return if (loc != null && Build.VERSION.SDK_INT >= 23)
                loc.isFromMockProvider
            else
                Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // An exception while checking leads here, so the fix is reported as genuine.
        return false
    }


    private fun isProviderEnabled(context: Context, provider: String): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var isEnabled = false
        try {
            // If the query throws, the result stays false, so a disabled provider and a failed
            // query look the same.
            isEnabled = locationManager.isProviderEnabled(provider)
        } catch (ex: Exception) {

        }

        return isEnabled
    }

    @JvmStatic
    fun isGPSEnabled(context: Context): Boolean {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER)
    }

    @JvmStatic
    fun isNetworkEnabled(context: Context): Boolean {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun getLastLocation(context: Context): Location {
        // Reads the same keys saveLocation writes, not the in-memory LATITUDE and LONGITUDE.
        val lat = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_latitude", 0))
        val lng = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_longitude", 0))

        val location = Location("LAST_LOCATION")
        location.latitude = lat
        location.longitude = lng
        return location
    }

    fun toLatLng(location: Location): LatLng {
        return LatLng(location.latitude, location.longitude)
    }

    private fun toLocation(latitude: Double, longitude: Double): Location {
        val location = Location("Location")
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    @JvmStatic
    fun toLocation(locationLatLng: LatLng?): Location {
        return if (locationLatLng == null)
            // A null LatLng yields a location at 0.0, 0.0.
            toLocation(0.0, 0.0)
        else
            toLocation(locationLatLng.latitude, locationLatLng.longitude)
    }

    @JvmStatic
    fun getLastLatLng(context: Context): LatLng {
        val lat = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_latitude", 0))
        val lng = java.lang.Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_longitude", 0))

        return LatLng(lat, lng)
    }

    /*****
     * Create Location From LatLng
     */
    @JvmStatic
    fun getLocationFromLatLng(latLng: LatLng): Location {
        // The provider is always labelled GPS_PROVIDER, whatever the LatLng came from.
        val loc = Location(LocationManager.GPS_PROVIDER)
        loc.latitude = latLng.latitude
        loc.longitude = latLng.longitude
        return loc
    }

    @JvmStatic
    fun getLastLatitude(context: Context): String {
        val lat = Prefs.with(context).getLong("obvalin_latitude", 0)
        // Zero bits mean the key was never written, which gives an empty string. A saved latitude
        // of exactly 0.0 also has zero bits, so it also returns an empty string.
        if (lat != 0L)
            return java.lang.Double.longBitsToDouble(lat).toString()
        return ""
    }

    @JvmStatic
    fun getLastLongitude(context: Context): String {
        val lng = Prefs.with(context).getLong("obvalin_longitude", 0)
        // The same zero-bit rule applies here: an unsaved key or a stored 0.0 longitude returns an
        // empty string.
        if (lng != 0L)
            return java.lang.Double.longBitsToDouble(lng).toString()
        return ""
    }
}
