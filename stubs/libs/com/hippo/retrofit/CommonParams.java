// Stand-in for the Hippo chat SDK's CommonParams (com.hippochat:hippo, not served here): request
// parameters as text, a null value leaves its key out.
package com.hippo.retrofit;

import java.util.HashMap;

public class CommonParams {

    private final HashMap<String, String> map;

    private CommonParams(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(new HashMap<>(map));
        }
    }
}
