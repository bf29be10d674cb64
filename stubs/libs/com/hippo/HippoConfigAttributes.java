// Stand-in for the Hippo chat SDK's HippoConfigAttributes (com.hippochat:hippo, not served here):
// keeps the settings the app gives to HippoConfig.initHippoConfig.
package com.hippo;

public class HippoConfigAttributes {

    String appType;
    String resellerToken;
    int referenceId;
    CaptureUserData captureUserData;
    String environment;
    String provider;
    boolean unreadCount;
    String deviceToken;
    HippoColorConfig colorConfig;
    boolean showLog;
    AdditionalInfo additionalInfo;
    boolean shareAllFileTypes;

    public static class Builder {
        private final HippoConfigAttributes attributes = new HippoConfigAttributes();

        public Builder setAppType(String appType) {
            attributes.appType = appType;
            return this;
        }

        public Builder setResellerToken(String resellerToken) {
            attributes.resellerToken = resellerToken;
            return this;
        }

        public Builder setReferenceId(int referenceId) {
            attributes.referenceId = referenceId;
            return this;
        }

        public Builder setCaptureUserData(CaptureUserData captureUserData) {
            attributes.captureUserData = captureUserData;
            return this;
        }

        public Builder setEnvironment(String environment) {
            attributes.environment = environment;
            return this;
        }

        public Builder setProvider(String provider) {
            attributes.provider = provider;
            return this;
        }

        public Builder setUnreadCount(boolean unreadCount) {
            attributes.unreadCount = unreadCount;
            return this;
        }

        public Builder setDeviceToken(String deviceToken) {
            attributes.deviceToken = deviceToken;
            return this;
        }

        public Builder setColorConfig(HippoColorConfig colorConfig) {
            attributes.colorConfig = colorConfig;
            return this;
        }

        public Builder setShowLog(boolean showLog) {
            attributes.showLog = showLog;
            return this;
        }

        public Builder setAdditionalInfo(AdditionalInfo additionalInfo) {
            attributes.additionalInfo = additionalInfo;
            return this;
        }

        public Builder isShareAllFileTypes(boolean shareAllFileTypes) {
            attributes.shareAllFileTypes = shareAllFileTypes;
            return this;
        }

        public HippoConfigAttributes build() {
            return attributes;
        }
    }
}
