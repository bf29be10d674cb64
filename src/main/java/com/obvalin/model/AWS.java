package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The storage settings the server sends in the fleet info (`aws`). No field of it is read by the app, so it carries none through a Parcel.
 */
public class AWS implements Parcelable {

    public static final Creator<AWS> CREATOR = new Creator<AWS>() {
        @Override
        public AWS createFromParcel(Parcel in) {
            return new AWS();
        }

        @Override
        public AWS[] newArray(int size) {
            return new AWS[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
