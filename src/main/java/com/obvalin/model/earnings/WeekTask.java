/*
 * Holds one task row of the weekly earnings report and passes it between components as a Parcel.
 * The row has ids, type, status code, date, time, earnings, distance and duration. The raw status
 * code is turned into a TaskStatus on each call, and from that into the string resource that names
 * it. The Parcel constructor and writeToParcel use the same order of ten fields, so a new field
 * must be added at the same position in both.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants.TaskStatus;

/**
 * A task of the weekly earnings report with what it earned.
 */
public class WeekTask implements Parcelable {

    private String job_id;
    private String order_id;
    private String job_type;
    /**
     * The raw status code from the server, kept as an int and mapped only when getTaskStatus is
     * called.
     */
    private int job_status;
    private String date;
    private String time;
    private String total;
    private String distance;
    private String duration;
    private int linkedStatus;

    private WeekTask(Parcel in) {
        job_id = in.readString();
        order_id = in.readString();
        job_type = in.readString();
        job_status = in.readInt();
        date = in.readString();
        time = in.readString();
        total = in.readString();
        distance = in.readString();
        duration = in.readString();
        linkedStatus = in.readInt();
    }

    public static final Creator<WeekTask> CREATOR = new Creator<WeekTask>() {
        @Override
        public WeekTask createFromParcel(Parcel in) {
            return new WeekTask(in);
        }

        @Override
        public WeekTask[] newArray(int size) {
            return new WeekTask[size];
        }
    };

    public String getJob_id() {
        return job_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getJob_type() {
        return job_type;
    }

    public TaskStatus getTaskStatus() {
        return TaskStatus.getTaskStatusByValue(job_status);
    }

    /**
     * @return the string resource naming the task's status
     */
    public int getTaskStatusDescription() {
        // Goes through getTaskStatus, so the code is mapped again on every call. It returns the
        // passiveResourceId of that status.
        return getTaskStatus().passiveResourceId;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTotal() {
        return total;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * Same as getLinkedStatus. Both read the one linkedStatus field that setLinkedLineStatus
     * writes.
     */
    public int getLinkedLineStatus() {
        return linkedStatus;
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_id);
        dest.writeString(order_id);
        dest.writeString(job_type);
        dest.writeInt(job_status);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(total);
        dest.writeString(distance);
        dest.writeString(duration);
        dest.writeInt(linkedStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
