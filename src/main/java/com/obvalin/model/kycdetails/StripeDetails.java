/*
 * Lets the payout account's country, currency and status pass between Android components as a
 * Parcelable. CREATOR rebuilds an instance through the private constructor, which reads the values
 * in the order writeToParcel writes them. setStatus lets a caller change the status once the
 * object has been read.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The agent's payout account as the fleet info carries it: country, currency and the
 * verification status ({@code Constants.StripeAccountStatus} id, 1 = verified).
 */
public class StripeDetails implements Parcelable {

    private String country;
    private String currency;
    private int status;

    /**
     * The read order must match writeToParcel exactly (country, currency, status), or each value
     * is read from another field's bytes; a new field goes in the same place in both methods.
     */
    private StripeDetails(Parcel in) {
        country = in.readString();
        currency = in.readString();
        status = in.readInt();
    }

    public static final Creator<StripeDetails> CREATOR = new Creator<StripeDetails>() {
        @Override
        public StripeDetails createFromParcel(Parcel in) {
            return new StripeDetails(in);
        }

        @Override
        public StripeDetails[] newArray(int size) {
            return new StripeDetails[size];
        }
    };

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(currency);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
