/*
 * Represents one weekly report row that Gson parses from the "incentives", "creation_datetime" and
 * "task_completed_today" keys: an incentives amount, a creation date-time string and a count of
 * tasks completed. It can be written to and rebuilt from an Android Parcel, which is how
 * IncentiveData carries its weeklyReport list.
 */
package com.obvalin.model.incentive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WeeklyReport implements Parcelable {

    @SerializedName("incentives")
    @Expose
    private int incentives;
    @SerializedName("creation_datetime")
    @Expose
    private String creationDatetime;

    @SerializedName("task_completed_today")
    @Expose
    private int taskCompletedToday;

    public WeeklyReport() {
    }

    /**
     * Reads incentives, creationDatetime and taskCompletedToday in the order writeToParcel wrote
     * them. The two ints are unboxed from the Integer values that writeValue stored, while the
     * string stays nullable.
     */
    protected WeeklyReport(Parcel in) {
        incentives = (int) in.readValue(Integer.class.getClassLoader());
        creationDatetime = (String) in.readValue(String.class.getClassLoader());
        taskCompletedToday = (int) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<WeeklyReport> CREATOR = new Creator<WeeklyReport>() {
        @Override
        public WeeklyReport createFromParcel(Parcel in) {
            return new WeeklyReport(in);
        }

        @Override
        public WeeklyReport[] newArray(int size) {
            return new WeeklyReport[size];
        }
    };

    public int getIncentives() {
        return incentives;
    }

    public void setIncentives(int incentives) {
        this.incentives = incentives;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public void setCreationDatetime(String creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public int getTaskCompletedToday() {
        return taskCompletedToday;
    }

    public void setTaskCompletedToday(int taskCompletedToday) {
        this.taskCompletedToday = taskCompletedToday;
    }

    /**
     * Keep this order in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(incentives);
        dest.writeValue(creationDatetime);
        dest.writeValue(taskCompletedToday);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
