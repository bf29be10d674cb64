// Stand-in for the Hippo chat SDK's user details (com.hippochat:hippo, not served here): the
// chat user as HippoConfig put it, keyed by the app's unique key and reference id.
package com.hippo.model;

public class UserResponse {

    private final Data data;

    public UserResponse(String enUserId, Long userId) {
        data = new Data(enUserId, userId);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private final String en_user_id;
        private final Long userId;

        Data(String enUserId, Long userId) {
            this.en_user_id = enUserId;
            this.userId = userId;
        }

        public String getEn_user_id() {
            return en_user_id;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
