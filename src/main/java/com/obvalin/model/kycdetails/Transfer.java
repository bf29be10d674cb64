package com.obvalin.model.kycdetails;

import com.google.gson.annotations.SerializedName;

/**
 * A payout of a task's earnings to the agent's account; {@code itemType} is the list row type
 * (a transfer, or the loading row the list appends).
 */
public class Transfer {

    @SerializedName("job_id")
    private String jobId;
    private double amount;
    private String currency;
    @SerializedName("creation_datetime")
    private String creationDatetime;
    @SerializedName("is_transfered")
    private int isTransfered;
    @SerializedName("stripe_response")
    private String stripeResponse;
    private transient int itemType;

    public String getJobId() {
        return jobId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public boolean isTransfered() {
        return isTransfered == 1;
    }

    public String getStripeResponse() {
        return stripeResponse;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
