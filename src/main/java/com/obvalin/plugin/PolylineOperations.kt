package com.obvalin.plugin

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

/**
 * Turns a route given in the encoded polyline format into its points.
 */
object PolylineOperations {

    @JvmStatic
    fun decode(encodedPath: String): List<LatLng> = PolyUtil.decode(encodedPath)
}
