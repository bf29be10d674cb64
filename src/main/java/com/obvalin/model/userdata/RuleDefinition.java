/*
 * Holds one action type's access rights, read from JSON by Gson and passed between Android
 * components as a Parcelable. Each right is stored as an int and exposed as a boolean getter. The
 * private constructor and writeToParcel move all eight ints in one fixed order, and CREATOR is the
 * only way to rebuild an instance from a Parcel.
 */
package com.obvalin.model.userdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * What the agent may do with one kind of object ({@code action_type}: 1 tasks, 2 the agent's own
 * profile, 7 the schedule); each right is 1 when granted.
 */
public class RuleDefinition implements Parcelable {

    /**
     * Kept as a raw int with no boolean getter, so callers can use it as a key, as the local map
     * of rules by action type does.
     */
    @SerializedName("action_type")
    private int actionType;
    private int create;
    private int read;
    private int update;
    @SerializedName("change_job_status")
    private int changeJobStatus;
    @SerializedName("update_custom_field")
    private int updateCustomField;
    @SerializedName("update_profile_pic")
    private int updateProfilePic;
    @SerializedName("create_unassigned_task")
    private int createUnassignedTask;

    /**
     * Reads the eight ints in the same order writeToParcel writes them; a new right must be added
     * at the same place in both methods.
     */
    private RuleDefinition(Parcel in) {
        actionType = in.readInt();
        create = in.readInt();
        read = in.readInt();
        update = in.readInt();
        changeJobStatus = in.readInt();
        updateCustomField = in.readInt();
        updateProfilePic = in.readInt();
        createUnassignedTask = in.readInt();
    }

    public static final Creator<RuleDefinition> CREATOR = new Creator<RuleDefinition>() {
        @Override
        public RuleDefinition createFromParcel(Parcel in) {
            return new RuleDefinition(in);
        }

        @Override
        public RuleDefinition[] newArray(int size) {
            return new RuleDefinition[size];
        }
    };

    public int getActionType() {
        return actionType;
    }

    /**
     * Only the exact value 1 counts. Any other value, including the 0 left by Gson when the key is
     * absent, reads as false.
     */
    public boolean isCreate() {
        return create == 1;
    }

    public boolean isRead() {
        return read == 1;
    }

    public boolean isUpdate() {
        return update == 1;
    }

    public boolean isChangeJobStatus() {
        return changeJobStatus == 1;
    }

    public boolean isUpdateCustomField() {
        return updateCustomField == 1;
    }

    public boolean isUpdateProfilePic() {
        return updateProfilePic == 1;
    }

    /**
     * Uses the same check as the other getters: the method returns true only when the stored value
     * is 1.
     */
    public boolean getIssCreateUnassignedTask() {
        return createUnassignedTask == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actionType);
        dest.writeInt(create);
        dest.writeInt(read);
        dest.writeInt(update);
        dest.writeInt(changeJobStatus);
        dest.writeInt(updateCustomField);
        dest.writeInt(updateProfilePic);
        dest.writeInt(createUnassignedTask);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
