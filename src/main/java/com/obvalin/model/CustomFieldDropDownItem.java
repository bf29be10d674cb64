/*
 * Holds one option as an id and a display value and parcels the pair. There are no setters, and
 * the private constructor only fills the fields from a Parcel.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a dropdown custom field.
 */
public class CustomFieldDropDownItem implements Parcelable {

    private String id;
    private String value;

    /**
     * The order, id then value, must mirror writeToParcel or the two strings come back swapped.
     */
    private CustomFieldDropDownItem(Parcel in) {
        id = in.readString();
        value = in.readString();
    }

    /**
     * This public static CREATOR lets Android rebuild single options and arrays of options from a
     * Parcel.
     */
    public static final Creator<CustomFieldDropDownItem> CREATOR = new Creator<CustomFieldDropDownItem>() {
        @Override
        public CustomFieldDropDownItem createFromParcel(Parcel in) {
            return new CustomFieldDropDownItem(in);
        }

        @Override
        public CustomFieldDropDownItem[] newArray(int size) {
            return new CustomFieldDropDownItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
