/*
 * Models one offered task and turns its raw fields into what a screen needs. The task type decides
 * whether the pickup or the delivery address, name, coordinates and time are used, and
 * accept_button maps the two answer buttons to status codes. Timer state sits in the mutable
 * fields parentJobTimer, push_time and time_left_in_seconds, and isTimerExpired reads them
 * together with an explicit expired flag. Every field, including the timer values and the dummy
 * flag, goes through the Parcel, so an offer keeps its countdown state when passed between
 * components.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.Constants.TaskStatus;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

/**
 * A task offered to the agent (new-task list, freelancer list, push). {@code accept_button} says
 * how it is answered: 1 accept or decline, 2 OK or cancel, anything else acknowledge. An offer with
 * a timer ({@code parentJobTimer} seconds, counted from {@code push_time}) expires when its time
 * is up.
 */
public class NewTask implements Parcelable {

    private String job_id;
    /**
     * Numeric type code, which getTaskType maps through TaskType.getTaskByValue.
     */
    private int job_type;
    /**
     * The value "1" marks a taxi task, which replaces the type label with the taxi label.
     */
    private String vertical;
    private String job_address;
    private String job_pickup_address;
    private String customer_username;
    private String job_pickup_name;
    private String name;
    private String job_latitude;
    private String job_longitude;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_pickup_datetime;
    private String job_delivery_datetime;
    private String pickup_delivery_relationship;
    /**
     * String code compared with equals against "1" and "2". A null value therefore takes the same
     * path as any other code.
     */
    private String accept_button;
    private String m;
    private int just_now;
    /**
     * isTimerExpired reads this remaining time, but only when parentJobTimer is above zero.
     * Nothing in this class counts it down.
     */
    private long time_left_in_seconds;
    /**
     * A value of 0 or less means the offer has no timer, so it can expire only through the flag.
     */
    private long parentJobTimer;
    private long push_time;
    private int parentJobID;
    private int job_count;
    /**
     * Both getLinkedStatus and getLinkedLineStatus read this field, and only setLinkedLineStatus
     * writes it.
     */
    private int linkedStatus;
    private boolean timerExpired;
    private boolean isDummyTask;

    /**
     * The public no-argument constructor lets callers build a task field by field, for example one
     * marked with setDummyTask.
     */
    public NewTask() {
    }

    /**
     * Reads every field in exactly the order writeToParcel writes them. The two booleans travel as
     * bytes, where any non-zero byte means true.
     */
    private NewTask(Parcel in) {
        job_id = in.readString();
        job_type = in.readInt();
        vertical = in.readString();
        job_address = in.readString();
        job_pickup_address = in.readString();
        customer_username = in.readString();
        job_pickup_name = in.readString();
        name = in.readString();
        job_latitude = in.readString();
        job_longitude = in.readString();
        job_pickup_latitude = in.readString();
        job_pickup_longitude = in.readString();
        job_pickup_datetime = in.readString();
        job_delivery_datetime = in.readString();
        pickup_delivery_relationship = in.readString();
        accept_button = in.readString();
        m = in.readString();
        just_now = in.readInt();
        time_left_in_seconds = in.readLong();
        parentJobTimer = in.readLong();
        push_time = in.readLong();
        parentJobID = in.readInt();
        job_count = in.readInt();
        linkedStatus = in.readInt();
        timerExpired = in.readByte() != 0;
        isDummyTask = in.readByte() != 0;
    }

    public static final Creator<NewTask> CREATOR = new Creator<NewTask>() {
        @Override
        public NewTask createFromParcel(Parcel in) {
            return new NewTask(in);
        }

        @Override
        public NewTask[] newArray(int size) {
            return new NewTask[size];
        }
    };

    public String getJob_id() {
        return job_id;
    }

    /**
     * Every pickup-or-delivery choice below compares this result with TaskType.PICK_UP, so any
     * type other than pickup uses the delivery fields.
     */
    public TaskType getTaskType() {
        return TaskType.getTaskByValue(job_type);
    }

    public boolean isTaxiTask() {
        return "1".equals(vertical);
    }

    /**
     * A taxi task gets the taxi label whatever its type. Otherwise the label comes from the task
     * type's resourceId.
     */
    public String getTaskTypeText(Context context) {
        return Restring.getString(context, isTaxiTask() ? R.string.taxi : getTaskType().resourceId);
    }

    /**
     * @return the pickup time of a pickup, otherwise the delivery time, in the fleet's date and
     * time format
     */
    public String getTimeAndDateOfTask(Context context) {
        // For example, a PICK_UP task uses job_pickup_datetime, while a delivery or any other type
        // uses job_delivery_datetime. The chosen value then passes through Utils.assign with "N/A"
        // before parsing.
        String time = getTaskType() == TaskType.PICK_UP ? job_pickup_datetime : job_delivery_datetime;
        return DateUtils.getInstance().parseDateAs(Utils.assign(time, "N/A"), Dependencies.getDateAndTimeFormat(context), context);
    }

    public String getJob_pickup_datetime() {
        return job_pickup_datetime;
    }

    public String getJob_delivery_datetime() {
        return job_delivery_datetime;
    }

    public String getJobAddress() {
        return Utils.assign(getTaskType() == TaskType.PICK_UP ? job_pickup_address : job_address);
    }

    public String getCustomerName() {
        // For a pickup the pickup name is tried first, otherwise customer_username. In both cases
        // name is passed to Utils.assign as the second choice.
        return Utils.assign(getTaskType() == TaskType.PICK_UP ? job_pickup_name : customer_username, name);
    }

    /**
     * @return location of the task, or null when both coordinates are zero
     */
    public LatLng getLatLng() {
        // For example, a delivery with job_latitude "0" and job_longitude "0" gives lat 0 and lng
        // 0, so the method returns null instead of a point at 0,0.
        boolean pickup = getTaskType() == TaskType.PICK_UP;
        double lat = Utils.toDouble(pickup ? job_pickup_latitude : job_latitude);
        double lng = Utils.toDouble(pickup ? job_pickup_longitude : job_longitude);
        // Both coordinates must be zero to return null. A point on the equator alone, or on the
        // prime meridian alone, is still returned.
        if (lat == 0 && lng == 0) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    public String getPickup_delivery_relationship() {
        return pickup_delivery_relationship;
    }

    public String getAccept_button() {
        return accept_button;
    }

    /**
     * @return the status the positive button sets: OK for 2, else accepted (acknowledged)
     */
    public int getNextPositiveStatusNotification() {
        // For example, accept_button "2" gives TaskStatus.OK. "1", any other text, or null gives
        // ACCEPTED, because equals on the constant never throws.
        return "2".equals(accept_button) ? TaskStatus.OK.value : TaskStatus.ACCEPTED.value;
    }

    /**
     * @return the status the negative button sets: declined for 1, canceled for 2, else none
     */
    public int getNextNegativeStatusNotification() {
        // Checked in order: "1" declines, "2" cancels, and any other value, null included, yields
        // TaskStatus.NONE.
        if ("1".equals(accept_button)) {
            return TaskStatus.DECLINED.value;
        }
        return "2".equals(accept_button) ? TaskStatus.CANCELED.value : TaskStatus.NONE.value;
    }

    public String getM() {
        return m;
    }

    public int getJust_now() {
        return just_now;
    }

    public void setJust_now(int just_now) {
        this.just_now = just_now;
    }

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public void setTime_left_in_seconds(long time_left_in_seconds) {
        this.time_left_in_seconds = time_left_in_seconds;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long parentJobTimer) {
        this.parentJobTimer = parentJobTimer;
    }

    public long getPush_time() {
        return push_time;
    }

    public void setPush_time(long push_time) {
        this.push_time = push_time;
    }

    /**
     * @return true once marked expired, or when the offer has a timer and no time is left
     */
    public boolean isTimerExpired() {
        // For example, parentJobTimer 30 with time_left_in_seconds 0 returns true even when the
        // flag is unset. With parentJobTimer 0 the offer never expires by time, only after
        // setTimerExpired(true). The remaining time must be kept current through
        // setTime_left_in_seconds, since nothing here computes it from push_time.
        return timerExpired || (parentJobTimer > 0 && time_left_in_seconds <= 0);
    }

    public void setTimerExpired(boolean timerExpired) {
        this.timerExpired = timerExpired;
    }

    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public int getJob_count() {
        return job_count;
    }

    public void setJob_count(int job_count) {
        this.job_count = job_count;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * Returns the same value as getLinkedStatus, since both read linkedStatus.
     */
    public int getLinkedLineStatus() {
        return linkedStatus;
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public boolean isDummyTask() {
        return isDummyTask;
    }

    public void setDummyTask(boolean dummyTask) {
        isDummyTask = dummyTask;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. A new field must be added
     * at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_id);
        dest.writeInt(job_type);
        dest.writeString(vertical);
        dest.writeString(job_address);
        dest.writeString(job_pickup_address);
        dest.writeString(customer_username);
        dest.writeString(job_pickup_name);
        dest.writeString(name);
        dest.writeString(job_latitude);
        dest.writeString(job_longitude);
        dest.writeString(job_pickup_latitude);
        dest.writeString(job_pickup_longitude);
        dest.writeString(job_pickup_datetime);
        dest.writeString(job_delivery_datetime);
        dest.writeString(pickup_delivery_relationship);
        dest.writeString(accept_button);
        dest.writeString(m);
        dest.writeInt(just_now);
        dest.writeLong(time_left_in_seconds);
        dest.writeLong(parentJobTimer);
        dest.writeLong(push_time);
        dest.writeInt(parentJobID);
        dest.writeInt(job_count);
        dest.writeInt(linkedStatus);
        // Each boolean is written as one byte, 1 or 0, which the constructor reads back by
        // comparing against zero.
        dest.writeByte((byte) (timerExpired ? 1 : 0));
        dest.writeByte((byte) (isDummyTask ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
