/*
 * Holds the agent's plan as Gson reads it from plan_name, plan_description, start_date, end_date
 * and tasks_count, and lets it pass between Android components as a Parcel. The Parcel constructor
 * reads the five fields in the same order that writeToParcel writes them, so the two must always
 * change together.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The agent's subscription plan shown on the profile; a task count of -1 means unlimited.
 */
public class SubscriptionPlan implements Parcelable {

    @SerializedName("plan_name")
    private String planName;
    @SerializedName("plan_description")
    private String planDescrption;
    @SerializedName("start_date")
    private String startDate;
    @SerializedName("end_date")
    private String endDate;
    /**
     * The count is a boxed Integer, so a missing tasks_count stays null instead of becoming 0,
     * which would read as a plan with no tasks; -1 is the unlimited case.
     */
    @SerializedName("tasks_count")
    private Integer tasksCount;

    private SubscriptionPlan(Parcel in) {
        planName = in.readString();
        planDescrption = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        // readValue matches the writeValue below, so a null count comes back as null. A plain
        // writeInt/readInt pair would unbox the value and could not carry null.
        tasksCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {
        @Override
        public SubscriptionPlan createFromParcel(Parcel in) {
            return new SubscriptionPlan(in);
        }

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }
    };

    public String getPlanName() {
        return planName;
    }

    public String getPlanDescrption() {
        return planDescrption;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Integer getTasksCount() {
        return tasksCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(planName);
        dest.writeString(planDescrption);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeValue(tasksCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
