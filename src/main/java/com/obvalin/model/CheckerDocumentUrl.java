/*
 * Holds three page addresses of a background check and carries them between Android components as
 * a Parcelable. The only constructor is private and reads from a Parcel, and there are no setters,
 * so the three strings never change after the object is built.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The pages of the background check: first the check itself, second the disclosure, third the
 * authorization.
 */
public class CheckerDocumentUrl implements Parcelable {

    private String first;
    private String second;
    private String third;

    /**
     * Reads the strings in the same order writeToParcel writes them. A Parcel keeps no field
     * names, so reordering only one side would shift every value into the wrong field.
     */
    private CheckerDocumentUrl(Parcel in) {
        first = in.readString();
        second = in.readString();
        third = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<CheckerDocumentUrl> CREATOR = new Creator<CheckerDocumentUrl>() {
        @Override
        public CheckerDocumentUrl createFromParcel(Parcel in) {
            return new CheckerDocumentUrl(in);
        }

        @Override
        public CheckerDocumentUrl[] newArray(int size) {
            return new CheckerDocumentUrl[size];
        }
    };

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
        dest.writeString(third);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
