package com.obvalin.metering.datastructure

import com.google.android.gms.maps.model.LatLng

/**
 * One stretch of the travelled path, as DatabaseMM stores it: from (slat, slng) to (dlat, dlng),
 * with what was known of the fix that ended it. Items of a route from the directions API have
 * googlePath 1 or the id of that item as parentId.
 */
class CurrentPathItem(val id: Long, val parentId: Long, slat: Double, slng: Double, dlat: Double, dlng: Double,
                      displacement: Double, sectionIncomplete: Int, val googlePath: Int, acknowledged: Int,
                      val colTimestamp: Long, val colIsMock: Int, val colAccuracy: Double, val colIsHighAccuracy: Int,
                      val colSpeed: Double, val colAltitude: Double, val colInternetAvailable: Int,
                      val colBatteryLevels: Int, val colBearings: Float) {

    val sLatLng = LatLng(slat, slng)
    val dLatLng = LatLng(dlat, dlng)
}
