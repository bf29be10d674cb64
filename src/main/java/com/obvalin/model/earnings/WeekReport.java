/*
 * Holds one day row of the weekly earnings report and passes it between components as a Parcel,
 * together with its nested hourly earnings. Day, date and total are kept as the strings the server
 * sends. The Parcel constructor must read the fields in the same order that writeToParcel writes
 * them.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A day of the weekly earnings report: its weekday and date labels, total earned and hours on duty.
 */
public class WeekReport implements Parcelable {

    private String day;
    private String date;
    private String total;
    private WeekHourlyEarnings hourly_earnings_data;

    private WeekReport(Parcel in) {
        day = in.readString();
        date = in.readString();
        total = in.readString();
        // The nested WeekHourlyEarnings is read with its own class loader so that its CREATOR can
        // be found. writeParcelable records the class name, and a null value comes back as null.
        hourly_earnings_data = in.readParcelable(WeekHourlyEarnings.class.getClassLoader());
    }

    public static final Creator<WeekReport> CREATOR = new Creator<WeekReport>() {
        @Override
        public WeekReport createFromParcel(Parcel in) {
            return new WeekReport(in);
        }

        @Override
        public WeekReport[] newArray(int size) {
            return new WeekReport[size];
        }
    };

    public String getDay() {
        return day;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public WeekHourlyEarnings getHourly_earnings_data() {
        return hourly_earnings_data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(date);
        dest.writeString(total);
        dest.writeParcelable(hourly_earnings_data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
