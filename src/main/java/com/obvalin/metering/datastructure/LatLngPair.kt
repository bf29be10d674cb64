/*
 * Holds a source and destination LatLng plus a distance delta. Two pairs are equal when both
 * endpoints match through Utils.compareDouble, and deltaDistance is ignored in that comparison.
 */
package com.obvalin.metering.datastructure

import com.google.android.gms.maps.model.LatLng
import com.obvalin.utility.Utils

class LatLngPair(private val source: LatLng, private val destination: LatLng, private val deltaDistance: Double) {

    override fun equals(other: Any?): Boolean {
        try {
            // A null argument or one that is not a LatLngPair leaves obj null, so obj!! throws and
            // the catch returns false.
            val obj = other as? LatLngPair
            if (com.obvalin.utility.Utils.compareDouble(obj!!.source.latitude, source.latitude) != 0 || com.obvalin.utility.Utils.compareDouble(obj.source.longitude, source.longitude) != 0) {
                return false
            }
            if (com.obvalin.utility.Utils.compareDouble(obj.destination.latitude, destination.latitude) != 0) {
                return false
            }
            if (com.obvalin.utility.Utils.compareDouble(obj.destination.longitude, destination.longitude) != 0) {
                return false
            }
            return true

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Prints source, destination and deltaDistance, separated by single spaces.
     */
    override fun toString(): String {
        return source.toString() + " " + destination + " " + deltaDistance
    }


}
