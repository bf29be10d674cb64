/*
 * Holds weekly earnings data (a total string, an optional offset, a list of WeekReport entries, a
 * list of WeekTask lists and a WeekHourlyEarnings object) and moves it between Android components
 * as a Parcelable. A parcel carries no field names, so the Parcel constructor and writeToParcel
 * must handle the fields in exactly the same order.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

import java.util.List;

public class Earnings implements Parcelable {
    private String week_total;
    private Integer offset;
    private List<WeekReport> week_report;
    private List<List<WeekTask>> week_tasks = null;
    private WeekHourlyEarnings week_hourly_earnings;


    protected Earnings(Parcel in) {
        week_total = in.readString();
        // A leading byte records whether offset was present: 0 restores null, and any other value
        // means an int follows, matching writeToParcel.
        if (in.readByte() == 0) {
            offset = null;
        } else {
            offset = in.readInt();
        }
        week_report = in.createTypedArrayList(WeekReport.CREATOR);
        week_hourly_earnings = (WeekHourlyEarnings) in.readValue(WeekHourlyEarnings.class.getClassLoader());
        // readArrayList rebuilds each inner list from the values writeList wrote, and the raw list
        // is assigned to List<List<WeekTask>> without a checked cast.
        week_tasks = in.readArrayList(WeekTask.class.getClassLoader());
    }

    public static final Parcelable.Creator<Earnings> CREATOR = new Parcelable.Creator<Earnings>() {
        @Override
        public Earnings createFromParcel(Parcel in) {
            return new Earnings(in);
        }

        @Override
        public Earnings[] newArray(int size) {
            return new Earnings[size];
        }
    };

    public String getWeek_total() {
        // Falls back to "0.00" when Utils.isEmpty flags the stored total, so display code gets a
        // numeric-looking string instead of the empty one.
        return Utils.isEmpty(week_total) ? "0.00" : week_total;
    }

    public Integer getOffset() {
        return offset;
    }

    public List<WeekReport> getWeek_report() {
        return week_report;
    }

    public List<List<WeekTask>> getWeek_tasks() {
        return week_tasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads: total, then the presence byte plus offset,
     * then the report list, the hourly earnings and the task lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(week_total);
        if (offset == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(offset);
        }
        dest.writeTypedList(week_report);
        dest.writeValue(week_hourly_earnings);
        dest.writeList(week_tasks);
    }

    public WeekHourlyEarnings getWeek_hourly_earnings() {
        return week_hourly_earnings;
    }
}
