/*
 * Parses a place from JSON under either key set and passes it between Android components as a
 * Parcelable. CREATOR rebuilds it through the private constructor in the order writeToParcel
 * writes it. getLatLng turns the coordinates into a map point.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * A place: its address text ({@code add}) and coordinates. A table location cell stores it as
 * {@code {"add", "lat", "lng"}}; the place search sends {@code latitude}/{@code longitude}.
 */
public class Location implements Parcelable {

    private String add;
    /**
     * Gson reads "latitude" or "lat" into this field but writes "latitude"; for example,
     * {"add":"X","lat":12.5,"lng":77.6} gives latitude 12.5 and longitude 77.6.
     */
    @SerializedName(value = "latitude", alternate = {"lat"})
    private double latitude;
    @SerializedName(value = "longitude", alternate = {"lng"})
    private double longitude;

    /**
     * Reads add, latitude, longitude in the same order writeToParcel writes them; changing one
     * order without the other mixes up the values.
     */
    private Location(Parcel in) {
        add = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public String getAdd() {
        return add;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new LatLng on each call, so setting the latitude or longitude later does not change
     * a LatLng already returned.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(add);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
