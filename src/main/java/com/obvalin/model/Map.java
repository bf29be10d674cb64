/*
 * Holds a single key string and parcels it. The private constructor restores the key from a
 * Parcel.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The fleet's map settings (`map`): the key for the place and address searches.
 */
public class Map implements Parcelable {

    /**
     * SerializedName lets the Java field stay camel case while Gson reads the snake-case
     * google_key name from JSON.
     */
    @SerializedName("google_key")
    private String googleKey;

    private Map(Parcel in) {
        googleKey = in.readString();
    }

    public static final Creator<Map> CREATOR = new Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };

    public String getGoogleKey() {
        return googleKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
