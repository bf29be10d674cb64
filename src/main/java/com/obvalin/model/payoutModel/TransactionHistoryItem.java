/*
 * Represents one entry of a payment transaction history. Gson fills it from JSON through the
 * @SerializedName keys, and it is passed between Android components as a Parcelable. The Parcel
 * constructor reads values in exactly the order writeToParcel writes them. That parcel order
 * differs from the field declaration order, so a field added or moved must be changed in both
 * methods at the same position.
 */
package com.obvalin.model.payoutModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TransactionHistoryItem implements Parcelable {


    @SerializedName("date")
    private String date;
    @SerializedName("amount")
    private double amount;
    @SerializedName("orderId")
    private String orderId;
    @SerializedName("total_count")
    private int totalCount;
    /**
     * Gson fills this only from a JSON key spelled exactly as in the annotation. In the parcel it
     * travels as an int, right after totalCount.
     */
    @SerializedName("@x:= 0")
    private int x0;
    /**
     * Declared here, but in the parcel it comes after jobId, not after x0.
     */
    @SerializedName("paytmOrderId")
    private String paytmOrderId;
    @SerializedName("tax")
    private int tax;
    @SerializedName("merchant_id")
    private int merchantId;
    @SerializedName("entity_id")
    private int entityId;
    @SerializedName("statusMessage")
    private String statusMessage;
    @SerializedName("entity_type")
    private int entityType;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("job_id")
    private int jobId;
    @SerializedName("creation_datetime")
    private String creationDatetime;
    @SerializedName("id")
    private int id;
    @SerializedName("updation_datetime")
    private String updationDatetime;
    @SerializedName("commissionAmount")
    private double commissionAmount;
    @SerializedName("status")
    private int status;
    @SerializedName("itemType")
    private int itemType;

    /**
     * No-argument constructor, which Gson can use to create the object before setting its fields.
     */
    public TransactionHistoryItem() {

    }

    /**
     * Rebuilds an item from a parcel written by writeToParcel. Each read must match the type and
     * position of the corresponding write, or every later field gets shifted data. Strings written
     * as null come back as null.
     */
    public TransactionHistoryItem(Parcel parcel) {
        date = parcel.readString();
        amount = parcel.readDouble();
        orderId = parcel.readString();
        totalCount = parcel.readInt();
        x0 = parcel.readInt();
        tax = parcel.readInt();
        merchantId = parcel.readInt();
        entityId = parcel.readInt();
        statusMessage = parcel.readString();
        entityType = parcel.readInt();
        userId = parcel.readInt();
        jobId = parcel.readInt();
        paytmOrderId = parcel.readString();
        creationDatetime = parcel.readString();
        id = parcel.readInt();
        updationDatetime = parcel.readString();
        commissionAmount = parcel.readDouble();
        status = parcel.readInt();
        itemType = parcel.readInt();
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getX0() {
        return x0;
    }

    public int getTax() {
        return tax;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getEntityType() {
        return entityType;
    }

    public int getUserId() {
        return userId;
    }

    public int getJobId() {
        return jobId;
    }

    public String getPaytmOrderId() {
        return paytmOrderId;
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

    public double getCommissionAmount() {
        return commissionAmount;
    }

    public int getStatus() {
        return status;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Android finds this public static field named CREATOR to rebuild items from a parcel.
     * newArray only allocates an array whose slots start as null.
     */
    public static final Creator<TransactionHistoryItem> CREATOR = new Creator<TransactionHistoryItem>() {
        @Override
        public TransactionHistoryItem createFromParcel(Parcel parcel) {
            return new TransactionHistoryItem(parcel);
        }

        @Override
        public TransactionHistoryItem[] newArray(int size) {
            return new TransactionHistoryItem[size];
        }
    };

    /**
     * Writes all nineteen fields, doubles with writeDouble and ints with writeInt. The order here
     * is the contract the Parcel constructor depends on. The flags argument does not change what
     * is written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(date);
        parcel.writeDouble(amount);
        parcel.writeString(orderId);
        parcel.writeInt(totalCount);
        parcel.writeInt(x0);
        parcel.writeInt(tax);
        parcel.writeInt(merchantId);
        parcel.writeInt(entityId);
        parcel.writeString(statusMessage);
        parcel.writeInt(entityType);
        parcel.writeInt(userId);
        parcel.writeInt(jobId);
        parcel.writeString(paytmOrderId);
        parcel.writeString(creationDatetime);
        parcel.writeInt(id);
        parcel.writeString(updationDatetime);
        parcel.writeDouble(commissionAmount);
        parcel.writeInt(status);
        parcel.writeInt(itemType);

    }

    /**
     * Returns 0 because the parcel holds only primitives and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
