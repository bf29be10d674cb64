// Stand-in for the Hippo chat SDK's MobileCampaignBuilder (com.hippochat:hippo, not served here):
// keeps the texts of the announcements screen the app asks for.
package com.hippo;

public class MobileCampaignBuilder {

    String parseFormat;
    String notificationTitle;
    String deleteMessage;
    String emptyNotificationText;
    boolean hideDownloadBtn;
    String clearText;

    public static class Builder {
        private final MobileCampaignBuilder campaigns = new MobileCampaignBuilder();

        public Builder setParseFormat(String parseFormat) {
            campaigns.parseFormat = parseFormat;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            campaigns.notificationTitle = notificationTitle;
            return this;
        }

        public Builder setDeleteMessage(String deleteMessage) {
            campaigns.deleteMessage = deleteMessage;
            return this;
        }

        public Builder setEmptyNotificationText(String emptyNotificationText) {
            campaigns.emptyNotificationText = emptyNotificationText;
            return this;
        }

        public Builder hideDownloadBtn(boolean hideDownloadBtn) {
            campaigns.hideDownloadBtn = hideDownloadBtn;
            return this;
        }

        public Builder setClearText(String clearText) {
            campaigns.clearText = clearText;
            return this;
        }

        public MobileCampaignBuilder build() {
            return campaigns;
        }
    }
}
