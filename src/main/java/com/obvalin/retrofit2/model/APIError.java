package com.obvalin.retrofit2.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * A failed call: the status code and message, and the body the server sent with them, if any.
 *
 * @param <T> the type of the body
 */
public class APIError<T> {

    private final int statusCode;
    private final String message;
    private T body;

    public APIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public APIError(int statusCode, String message, T body) {
        this(statusCode, message);
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Parses the data of the body into the given model; null when no body or data came.
     */
    public <M> M toResponseModel(Class<M> classRef) {
        return new Gson().fromJson(getBodyMember("data"), classRef);
    }

    /**
     * The first app_id the server echoed in the body, or null.
     */
    public String getAppId() {
        JsonElement appId = getBodyMember("app_id");
        if (appId != null && appId.isJsonArray()) {
            appId = appId.getAsJsonArray().size() > 0 ? appId.getAsJsonArray().get(0) : null;
        }
        return appId == null || appId.isJsonNull() ? null : appId.getAsString();
    }

    private JsonElement getBodyMember(String name) {
        return body == null ? null : new Gson().toJsonTree(body).getAsJsonObject().get(name);
    }
}
