/*
 * Gson-mapped response that adds a "data" list of capacity items to the fields of BaseResponse. It
 * implements Parcelable, but the Parcel constructor reads nothing and writeToParcel writes
 * nothing, so an instance rebuilt from a Parcel has a null data list.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.model.BaseResponse;

import java.util.List;

public class CapacityResponse extends BaseResponse implements Parcelable {
    public static final Creator<CapacityResponse> CREATOR = new Creator<CapacityResponse>() {
        @Override
        public CapacityResponse createFromParcel(Parcel in) {
            return new CapacityResponse(in);
        }

        @Override
        public CapacityResponse[] newArray(int size) {
            return new CapacityResponse[size];
        }
    };
    @SerializedName("data")
    private List<CapacityDataItem> data;

    protected CapacityResponse(Parcel in) {
    }

    public List<CapacityDataItem> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
