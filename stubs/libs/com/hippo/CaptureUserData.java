// Stand-in for the Hippo chat SDK's CaptureUserData (com.hippochat:hippo, not served here):
// keeps the agent's details that the app hands to the chat.
package com.hippo;

import java.util.HashMap;

public class CaptureUserData {

    String userUniqueKey;
    String fullName;
    String email;
    String phoneNumber;
    double latitude;
    double longitude;
    HashMap<String, String> customAttributes;

    public static class Builder {
        private final CaptureUserData data = new CaptureUserData();

        public Builder userUniqueKey(String userUniqueKey) {
            data.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder fullName(String fullName) {
            data.fullName = fullName;
            return this;
        }

        public Builder email(String email) {
            data.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            data.phoneNumber = phoneNumber;
            return this;
        }

        public Builder latitude(double latitude) {
            data.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            data.longitude = longitude;
            return this;
        }

        public Builder customAttributes(HashMap<String, String> customAttributes) {
            data.customAttributes = customAttributes;
            return this;
        }

        public CaptureUserData build() {
            return data;
        }
    }
}
