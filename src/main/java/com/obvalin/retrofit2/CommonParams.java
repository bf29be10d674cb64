/*
 * Builder.add stores each non-null value under its key as String.valueOf text, and build() wraps
 * that same map without copying it. getMap logs the map on every call before returning it for a
 * @FieldMap parameter.
 */
package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.util.HashMap;

/**
 * Request parameters sent as form fields: every value as its text.
 */
public class CommonParams {
    private HashMap<String, String> map;

    private CommonParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, String> getMap() {
        Utils.logRequestBody(map);
        return map;
    }

    public static class Builder {
        HashMap<String, String> map;

        public Builder() {
            map = new HashMap<>();
        }

        public Builder add(String key, Object value) {
            if (value == null) {
                return this;
            }

            // A repeated key keeps the last value added.
            map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
