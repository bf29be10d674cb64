package com.obvalin.utility.placeapi.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obvalin.model.subtask.Location

/**
 * A place the map API found: its id for the details call, its name and address, and its location.
 */
class Predictions {
    @SerializedName("placeID")
    @Expose
    var placeID: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("address")
    @Expose
    var address: String? = null

    @SerializedName("location")
    @Expose
    var location: Location? = null
}
