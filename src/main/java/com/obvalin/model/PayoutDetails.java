/*
 * Holds a payout beneficiary's details, the transfer mode and record metadata. Gson fills it from
 * JSON through the SerializedName keys, and it passes between Android components as a Parcel. The
 * Parcel constructor and writeToParcel share one field order, so a field added to one must go in
 * the same place in the other.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PayoutDetails implements Parcelable {

    @SerializedName("beneficiaryIFSC")
    private String beneficiaryIFSC;

    @SerializedName("beneficiaryEmail")
    private String beneficiaryEmail;

    /**
     * Int fields such as this one keep 0 when their JSON key is absent, since Gson only overwrites
     * the keys it finds.
     */
    @SerializedName("entity_type")
    private int entityType;

    @SerializedName("beneficiaryName")
    private String beneficiaryName;

    @SerializedName("beneficiaryVPA")
    private String beneficiaryVPA;

    @SerializedName("beneficiaryPhoneNo")
    private String beneficiaryPhoneNo;

    @SerializedName("beneficiaryAccount")
    private String beneficiaryAccount;

    @SerializedName("transferMode")
    private int transferMode;

    /**
     * Timestamps stay as the raw strings from JSON; no parsing happens in this class.
     */
    @SerializedName("creation_datetime")
    private String creationDatetime;

    /**
     * No setter exists for id, entityType, entityId or the two timestamps, so they come only from
     * JSON or a Parcel.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("updation_datetime")
    private String updationDatetime;

    @SerializedName("entity_id")
    private int entityId;

    /**
     * Gson builds instances through this no-argument constructor before filling fields from JSON.
     */
    public PayoutDetails() {
    }

    /**
     * Protected so that CREATOR and subclasses can rebuild an instance; reads strings and ints in
     * the exact sequence writeToParcel uses, starting with the IFSC and ending with entityId.
     */
    protected PayoutDetails(Parcel in) {
        this.beneficiaryIFSC = in.readString();
        this.beneficiaryEmail = in.readString();
        this.entityType = in.readInt();
        this.beneficiaryName = in.readString();
        this.beneficiaryVPA = in.readString();
        this.beneficiaryPhoneNo = in.readString();
        this.beneficiaryAccount = in.readString();
        this.transferMode = in.readInt();
        this.creationDatetime = in.readString();
        this.id = in.readInt();
        this.updationDatetime = in.readString();
        this.entityId = in.readInt();
    }

    public String getBeneficiaryIFSC() {
        return beneficiaryIFSC;
    }

    public String getBeneficiaryEmail() {
        return beneficiaryEmail;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setBeneficiaryIFSC(String beneficiaryIFSC) {
        this.beneficiaryIFSC = beneficiaryIFSC;
    }

    public void setBeneficiaryEmail(String beneficiaryEmail) {
        this.beneficiaryEmail = beneficiaryEmail;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setBeneficiaryVPA(String beneficiaryVPA) {
        this.beneficiaryVPA = beneficiaryVPA;
    }

    public void setBeneficiaryPhoneNo(String beneficiaryPhoneNo) {
        this.beneficiaryPhoneNo = beneficiaryPhoneNo;
    }

    public void setBeneficiaryAccount(String beneficiaryAccount) {
        this.beneficiaryAccount = beneficiaryAccount;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getBeneficiaryVPA() {
        return beneficiaryVPA;
    }

    public String getBeneficiaryPhoneNo() {
        return beneficiaryPhoneNo;
    }

    public String getBeneficiaryAccount() {
        return beneficiaryAccount;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public int getId() {
        return id;
    }

    public String getUpdationDatetime() {
        return updationDatetime;
    }

    public int getEntityId() {
        return entityId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel writes null strings and reads them back as null, so unset beneficiary fields
        // survive the round trip.
        dest.writeString(this.beneficiaryIFSC);
        dest.writeString(this.beneficiaryEmail);
        dest.writeInt(this.entityType);
        dest.writeString(this.beneficiaryName);
        dest.writeString(this.beneficiaryVPA);
        dest.writeString(this.beneficiaryPhoneNo);
        dest.writeString(this.beneficiaryAccount);
        dest.writeInt(this.transferMode);
        dest.writeString(this.creationDatetime);
        dest.writeInt(this.id);
        dest.writeString(this.updationDatetime);
        dest.writeInt(this.entityId);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so there are no special contents to flag.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild PayoutDetails objects and arrays from a Parcel; newArray
     * only allocates, leaving each slot null.
     */
    public static final Parcelable.Creator<PayoutDetails> CREATOR = new Parcelable.Creator<PayoutDetails>() {
        public PayoutDetails createFromParcel(Parcel source) {
            return new PayoutDetails(source);
        }

        public PayoutDetails[] newArray(int size) {
            return new PayoutDetails[size];
        }
    };
}
