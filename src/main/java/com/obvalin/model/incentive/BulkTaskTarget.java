/*
 * Describes one bulk-task target that Gson parses from the "id", "target_task" and "incentive"
 * keys, keeping the target and incentive as strings. It is flattened into an Android Parcel one
 * field at a time.
 */
package com.obvalin.model.incentive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BulkTaskTarget implements Parcelable {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("target_task")
    @Expose
    private String targetTask;
    @SerializedName("incentive")
    @Expose
    private String incentive;

    public BulkTaskTarget() {
    }

    /**
     * Reads id, targetTask and incentive in the order writeToParcel wrote them. writeValue tags
     * each value with its type, so a field written as null comes back as null.
     */
    protected BulkTaskTarget(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        targetTask = (String) in.readValue(String.class.getClassLoader());
        incentive = (String) in.readValue(String.class.getClassLoader());
    }

    public static final Creator<BulkTaskTarget> CREATOR = new Creator<BulkTaskTarget>() {
        @Override
        public BulkTaskTarget createFromParcel(Parcel in) {
            return new BulkTaskTarget(in);
        }

        @Override
        public BulkTaskTarget[] newArray(int size) {
            return new BulkTaskTarget[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTargetTask() {
        return targetTask;
    }

    public String getIncentive() {
        return incentive;
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(targetTask);
        dest.writeValue(incentive);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
