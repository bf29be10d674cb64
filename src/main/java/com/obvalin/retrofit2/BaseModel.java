package com.obvalin.retrofit2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.model.BaseResponse;

/**
 * The envelope with its data left as parsed, for callers that read the JSON themselves.
 */
public class BaseModel extends BaseResponse {

    @Expose
    @SerializedName("data")
    private Object data;

    public Object getData() {
        return data;
    }
}
