/*
 * Represents a server response whose "data" JSON member Gson maps onto a Data object. It also
 * implements Parcelable so it can be passed between Android components.
 */
package com.obvalin.model.payoutModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.model.BaseResponse;

public class PayoutModel extends BaseResponse implements Parcelable {


    protected PayoutModel(Parcel in) {
    }

    public static final Creator<PayoutModel> CREATOR = new Creator<PayoutModel>() {
        @Override
        public PayoutModel createFromParcel(Parcel in) {
            return new PayoutModel(in);
        }

        @Override
        public PayoutModel[] newArray(int size) {
            return new PayoutModel[size];
        }
    };

    public Data getData() {
        return data;
    }

    /**
     * Gson fills this from the "data" key, and it stays null when the response has no such key.
     */
    @SerializedName("data")
    private Data data;



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

}
