/*
 * Holds four color strings for the pickup and delivery task tiles and their text. Gson fills the
 * private fields directly from the matching JSON keys, and the getters expose them read-only. The
 * class is also a Parcelable, so it can be passed between Android components. The parcel
 * constructor reads the values in the same order that writeToParcel writes them: pickup tile,
 * delivery tile, pickup text, delivery text. The two must be changed together.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppTaskTileColor() : Parcelable {

    @SerializedName("pickup_tile_color")
    @Expose
    private var pickup_tile_color: String? = null
    @SerializedName("delivery_tile_color")
    @Expose
    private var delivery_tile_color: String? = null
    @SerializedName("pickup_text_color")
    @Expose
    private var pickup_text_color: String? = null
    @SerializedName("delivery_text_color")
    @Expose
    private var delivery_text_color: String? = null

    private constructor(`in`: Parcel) : this() {
        // readValue returns a nullable object, so a null that writeValue stored comes back as
        // null, and the cast to String? keeps it.
        this.pickup_tile_color = `in`.readValue(String::class.java!!.getClassLoader()) as String?
        this.delivery_tile_color = `in`.readValue(String::class.java!!.getClassLoader()) as String?
        this.pickup_text_color = `in`.readValue(String::class.java!!.getClassLoader()) as String?
        this.delivery_text_color = `in`.readValue(String::class.java!!.getClassLoader()) as String?
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(pickup_tile_color)
        dest.writeValue(delivery_tile_color)
        dest.writeValue(pickup_text_color)
        dest.writeValue(delivery_text_color)
    }

    fun getPickupTileColor(): String?{
        return pickup_tile_color
    }

    fun getDeliveryTileColor(): String?{
        return delivery_tile_color
    }

    fun getPickupTextColor(): String?{
        return pickup_text_color
    }

    fun getDeliveryTextColor(): String?{
        return delivery_text_color
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AppTaskTileColor> = object : Parcelable.Creator<AppTaskTileColor> {

            // The platform looks up CREATOR to rebuild the object, and it delegates to the private
            // parcel constructor.
            override fun createFromParcel(`in`: Parcel): AppTaskTileColor {
                return AppTaskTileColor(`in`)
            }

            override fun newArray(size: Int): Array<AppTaskTileColor?> {
                return arrayOfNulls(size)
            }
        }
    }
}
