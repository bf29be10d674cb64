/*
 * Wraps a list of IncentiveData that Gson parses from the "data" key, on top of BaseResponse, and
 * parcels that list.
 */
package com.obvalin.model.incentive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.model.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class IncentiveResponse extends BaseResponse implements Parcelable {

    @SerializedName("data")
    @Expose
    private List<IncentiveData> data = null;

    public IncentiveResponse() {
    }

    /**
     * Each IncentiveData element is recreated through its own Parcelable support, in the order
     * writeList recorded them.
     */
    protected IncentiveResponse(Parcel in) {
        // readList fills an existing list, so one must be present
        data = new ArrayList<>();
        in.readList(data, IncentiveData.class.getClassLoader());
    }

    public static final Creator<IncentiveResponse> CREATOR = new Creator<IncentiveResponse>() {
        @Override
        public IncentiveResponse createFromParcel(Parcel in) {
            return new IncentiveResponse(in);
        }

        @Override
        public IncentiveResponse[] newArray(int size) {
            return new IncentiveResponse[size];
        }
    };

    public List<IncentiveData> getData() {
        return data;
    }

    public void setData(List<IncentiveData> data) {
        this.data = data;
    }

    /**
     * Writes only the data list, so an object rebuilt from the parcel carries just that list from
     * the sender.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
