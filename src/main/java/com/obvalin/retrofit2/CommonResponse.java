package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.model.BaseResponse;

import java.util.List;

/**
 * The answer of most calls: the envelope with its data, read into the model the caller asks for.
 */
public class CommonResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private JsonElement data;

    @Expose
    @SerializedName("app_id")
    private List<String> appId;

    public <T> T toResponseModel(Class<T> classRef) {
        return new Gson().fromJson(data, classRef);
    }

    /**
     * The data as text: a string as it is, anything else as its JSON.
     */
    public String getData() {
        if (data == null || data.isJsonNull()) return null;
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    /**
     * The data as plain Java values (String, Double, Boolean, List, Map).
     */
    public Object getDataObject() {
        return new Gson().fromJson(data, Object.class);
    }

    /**
     * The app_ids of the locally saved items a call sent, as the server echoes them.
     */
    public List<String> getAppId() {
        return appId;
    }
}
