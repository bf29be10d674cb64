package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.util.HashMap;

/**
 * Request parameters sent as a JSON body: values keep their type, so maps, lists and JSON arrays
 * nest.
 */
public class CommonParamJson {
    private HashMap<String, Object> map;

    private CommonParamJson(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, Object> getMap() {
        Utils.logRequestBody(map);
        return map;
    }

    public static class Builder {
        HashMap<String, Object> map;

        public Builder() {
            map = new HashMap<>();
        }

        public Builder add(String key, Object value) {
            if (value == null) {
                return this;
            }

            map.put(key, value);
            return this;
        }

        public CommonParamJson build() {
            return new CommonParamJson(this);
        }
    }
}
