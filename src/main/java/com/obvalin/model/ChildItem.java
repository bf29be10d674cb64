/*
 * Models a branch option as an id, a value and a nested list of CustomField entries, and parcels
 * it recursively. The item list is written and read through CustomField's CREATOR, so each nested
 * field is flattened and rebuilt with its parent.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One branch of a conditional custom field: the option (id, value) and the custom fields shown
 * when it is chosen.
 */
public class ChildItem implements Parcelable {

    private String id;
    private String value;
    private ArrayList<CustomField> items;

    private ChildItem(Parcel in) {
        id = in.readString();
        value = in.readString();
        // createTypedArrayList returns null when a null list was written, so getItems can still
        // return null after a round trip.
        items = in.createTypedArrayList(CustomField.CREATOR);
    }

    public static final Creator<ChildItem> CREATOR = new Creator<ChildItem>() {
        @Override
        public ChildItem createFromParcel(Parcel in) {
            return new ChildItem(in);
        }

        @Override
        public ChildItem[] newArray(int size) {
            return new ChildItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<CustomField> getItems() {
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
        // Must stay last, after the two strings, to match the read order in the Parcel
        // constructor.
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
