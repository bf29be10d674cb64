/*
 * Gson model of a geocoding reply: an optional twoDecimal string and a results list whose entries
 * nest geometry, then location, then lat and lng. Every level can come back null, while lat and
 * lng stay 0.0 when the reply omits them.
 */
package com.obvalin.utility.placeapi.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The map API's place details: the place's coordinates in results[0].geometry.location.
 */
class GeocodeAddress {
    @SerializedName("twoDecimal")
    @Expose
    var twoDecimal: String? = null

    @SerializedName("results")
    @Expose
    var results: List<Result?>? = null

    class Result {
        @SerializedName("geometry")
        @Expose
        var geometry: Geometry? = null
    }

    class Geometry {
        @SerializedName("location")
        @Expose
        var location: LatLng? = null
    }

    class LatLng {
        @SerializedName("lat")
        @Expose
        var lat = 0.0

        @SerializedName("lng")
        @Expose
        var lng = 0.0
    }
}
