// Stand-in for the Hippo chat SDK's CommonData (com.hippochat:hippo, not served here): keeps the
// chat user that HippoConfig.initHippoConfig put, for the lifetime of the app process.
package com.hippo.database;

import com.hippo.model.UserResponse;

public class CommonData {

    private static UserResponse userDetails;

    public static synchronized UserResponse getUserDetails() {
        return userDetails;
    }

    public static synchronized void setUserDetails(UserResponse details) {
        userDetails = details;
    }
}
