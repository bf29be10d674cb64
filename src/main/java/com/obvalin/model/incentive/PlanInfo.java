/*
 * Holds an incentive plan that Gson parses: its id, name and user id, a list of BulkTaskTarget
 * entries and one PertaskTarget. It moves through an Android Parcel, with the nested objects
 * parcelled through their own CREATORs. The Parcel constructor must read the five fields in the
 * order writeToParcel writes them.
 */
package com.obvalin.model.incentive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PlanInfo implements Parcelable {

    @SerializedName("plan_id")
    @Expose
    private Integer planId;
    @SerializedName("plan_name")
    @Expose
    private String planName;
    @SerializedName("user_id")
    @Expose
    private Integer userId;
    @SerializedName("bulk_task_target")
    @Expose
    private List<BulkTaskTarget> bulkTaskTarget = null;
    @SerializedName("pertask_target")
    @Expose
    private PertaskTarget pertaskTarget;

    public PlanInfo() {
    }

    /**
     * planId, planName and userId are read as tagged values, so nulls survive the trip. The
     * Integer casts keep the numbers boxed rather than unboxing them.
     */
    protected PlanInfo(Parcel in) {
        planId = (Integer) in.readValue(Integer.class.getClassLoader());
        planName = (String) in.readValue(String.class.getClassLoader());
        userId = (Integer) in.readValue(Integer.class.getClassLoader());
        // readList fills an existing list, so one must be present
        bulkTaskTarget = new ArrayList<>();
        in.readList(bulkTaskTarget, BulkTaskTarget.class.getClassLoader());
        // A null pertaskTarget was written as a null tag by writeValue and reads back as null.
        pertaskTarget = (PertaskTarget) in.readValue(PertaskTarget.class.getClassLoader());
    }

    public static final Creator<PlanInfo> CREATOR = new Creator<PlanInfo>() {
        @Override
        public PlanInfo createFromParcel(Parcel in) {
            return new PlanInfo(in);
        }

        @Override
        public PlanInfo[] newArray(int size) {
            return new PlanInfo[size];
        }
    };

    public Integer getPlanId() {
        return planId;
    }

    public void setPlanId(Integer planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<BulkTaskTarget> getBulkTaskTarget() {
        return bulkTaskTarget;
    }

    /**
     * Stores the given list reference as it is, and writeList later parcels that same list.
     */
    public void setBulkTaskTarget(List<BulkTaskTarget> bulkTaskTarget) {
        this.bulkTaskTarget = bulkTaskTarget;
    }

    public PertaskTarget getPertaskTarget() {
        return pertaskTarget;
    }

    public void setPertaskTarget(PertaskTarget pertaskTarget) {
        this.pertaskTarget = pertaskTarget;
    }

    /**
     * The order is planId, planName, userId, the bulkTaskTarget list, then pertaskTarget, matching
     * the Parcel constructor. writeList records each BulkTaskTarget with its type so that readList
     * can rebuild it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(planId);
        dest.writeValue(planName);
        dest.writeValue(userId);
        dest.writeList(bulkTaskTarget);
        dest.writeValue(pertaskTarget);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
