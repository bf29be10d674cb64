/*
 * Holds one right option as an integer type and a display text and parcels the pair. Both fields
 * are filled from snake-case JSON names through SerializedName.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A right the agent can ask the fleet for from the settings screen.
 */
public class Rights implements Parcelable {

    @SerializedName("right_type")
    private int rightType;
    @SerializedName("right_text")
    private String rightText;

    /**
     * Reads the int before the string, in the same order writeToParcel writes them. Reading the
     * string first would misread the Parcel.
     */
    private Rights(Parcel in) {
        rightType = in.readInt();
        rightText = in.readString();
    }

    public static final Creator<Rights> CREATOR = new Creator<Rights>() {
        @Override
        public Rights createFromParcel(Parcel in) {
            return new Rights(in);
        }

        @Override
        public Rights[] newArray(int size) {
            return new Rights[size];
        }
    };

    public int getRightType() {
        return rightType;
    }

    public String getRightText() {
        return rightText;
    }

    /**
     * rightType is a primitive int, so a right whose JSON lacks right_type keeps 0 and parcels as
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rightType);
        dest.writeString(rightText);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
