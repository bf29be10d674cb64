/*
 * Holds a menu entry as a name and a URL and parcels the pair. There are no setters, and the
 * private constructor only restores the two strings in the order writeToParcel writes them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A side-menu entry that opens a web page (`app_web_view_token`).
 */
public class DynamicMenuOptions implements Parcelable {

    private String name;
    private String url;

    /**
     * Name is read first and URL second. Swapping only one side would put the URL where the label
     * belongs.
     */
    private DynamicMenuOptions(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public static final Creator<DynamicMenuOptions> CREATOR = new Creator<DynamicMenuOptions>() {
        @Override
        public DynamicMenuOptions createFromParcel(Parcel in) {
            return new DynamicMenuOptions(in);
        }

        @Override
        public DynamicMenuOptions[] newArray(int size) {
            return new DynamicMenuOptions[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null strings survive the round trip, because Parcel writes and reads a null string as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
