/*
 * Adds the app_id field to a BaseResponse; getAppId returns an empty string whenever app_id is
 * null or empty.
 */
package com.obvalin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.model.BaseResponse;

public class RealmResponse extends BaseResponse{

    @Expose
    @SerializedName("app_id")
    private String appId;

    public String getAppId() {
        return (appId != null && !appId.isEmpty()) ? appId : "";
    }

}
