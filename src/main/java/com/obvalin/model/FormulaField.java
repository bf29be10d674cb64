/*
 * Holds one report line as a label and an amount, both kept as strings, and parcels the pair.
 * JobEarningsReport keeps lists of these and rebuilds them through this class's CREATOR.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of a task's earnings report: its label and amount.
 */
public class FormulaField implements Parcelable {

    private String display_name;
    private String sum;

    /**
     * Reads display_name then sum, the same order writeToParcel uses.
     */
    private FormulaField(Parcel in) {
        display_name = in.readString();
        sum = in.readString();
    }

    public static final Creator<FormulaField> CREATOR = new Creator<FormulaField>() {
        @Override
        public FormulaField createFromParcel(Parcel in) {
            return new FormulaField(in);
        }

        @Override
        public FormulaField[] newArray(int size) {
            return new FormulaField[size];
        }
    };

    public String getDisplay_name() {
        return display_name;
    }

    public String getSum() {
        return sum;
    }

    /**
     * Neither side parses the amount, so an empty or non-numeric sum passes through unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(display_name);
        dest.writeString(sum);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
