/*
 * Carries an earnings amount and an on-duty time string that Gson parses from the "earnings" and
 * "onDutyTime" JSON keys, and can travel through an Android Parcel.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

public class WeekHourlyEarnings implements Parcelable {

    @SerializedName("earnings")
    @Expose
    private double earnings;

    @SerializedName("onDutyTime")
    @Expose
    private String onDutyTime;

    protected WeekHourlyEarnings(Parcel in) {
        // writeValue boxed the double as a Double, so it is read back as a Double and unboxed.
        // Earnings comes first, then onDutyTime, as they were written.
        earnings = (Double) in.readValue(Double.class.getClassLoader());
        onDutyTime = (String) in.readValue(String.class.getClassLoader());
    }

    public WeekHourlyEarnings() {
    }

    public static final Creator<WeekHourlyEarnings> CREATOR = new Creator<WeekHourlyEarnings>() {
        @Override
        public WeekHourlyEarnings createFromParcel(Parcel in) {
            return new WeekHourlyEarnings(in);
        }

        @Override
        public WeekHourlyEarnings[] newArray(int size) {
            return new WeekHourlyEarnings[size];
        }
    };

    public double getEarnings() {
        return earnings;
    }

    public void setEarnings(double earnings) {
        this.earnings = earnings;
    }

    public String getOnDutyTime() {
        // A stored time that Utils.isEmpty flags is replaced by "0 hours 0 minutes", so callers
        // see a zero duration rather than the raw value.
        return Utils.isEmpty(onDutyTime) ? "0 hours 0 minutes" : onDutyTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(earnings);
        dest.writeValue(onDutyTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
