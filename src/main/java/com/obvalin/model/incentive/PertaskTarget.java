/*
 * Describes a per-task incentive rule as three ints read from the "start_from_task", "end_on_task"
 * and "incentive" keys: a start task number, an end task number and an incentive value. It copies
 * them through an Android Parcel.
 */
package com.obvalin.model.incentive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PertaskTarget implements Parcelable {

    @SerializedName("start_from_task")
    @Expose
    private int startFromTask;

    @SerializedName("end_on_task")
    @Expose
    private int endOnTask;

    @SerializedName("incentive")
    @Expose
    private int incentive;

    public PertaskTarget() {
    }

    /**
     * Each int was boxed by writeValue and is unboxed by its cast, read in the written order
     * startFromTask, endOnTask, incentive. All three share one type, so swapping two lines here or
     * in writeToParcel would silently exchange their values.
     */
    protected PertaskTarget(Parcel in) {
        startFromTask = (int) in.readValue(Integer.class.getClassLoader());
        endOnTask = (int) in.readValue(Integer.class.getClassLoader());
        incentive = (int) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<PertaskTarget> CREATOR = new Creator<PertaskTarget>() {
        @Override
        public PertaskTarget createFromParcel(Parcel in) {
            return new PertaskTarget(in);
        }

        @Override
        public PertaskTarget[] newArray(int size) {
            return new PertaskTarget[size];
        }
    };

    public int getStartFromTask() {
        return startFromTask;
    }

    public void setStartFromTask(int startFromTask) {
        this.startFromTask = startFromTask;
    }

    public int getEndOnTask() {
        return endOnTask;
    }

    public void setEndOnTask(int endOnTask) {
        this.endOnTask = endOnTask;
    }

    public int getIncentive() {
        return incentive;
    }

    public void setIncentive(int incentive) {
        this.incentive = incentive;
    }

    /**
     * Uses the same field order as the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(startFromTask);
        dest.writeValue(endOnTask);
        dest.writeValue(incentive);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
