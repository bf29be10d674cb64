// Stand-in for the Hippo chat SDK's AdditionalInfo (com.hippochat:hippo, not served here):
// keeps the chat screens' options the app chooses.
package com.hippo;

public class AdditionalInfo {

    boolean hasChannelPager;
    boolean hasCreateNewChat;
    boolean replyOnFeedback;
    boolean isAnnouncementCount;

    public static class Builder {
        private final AdditionalInfo info = new AdditionalInfo();

        public Builder hasChannelPager(boolean value) {
            info.hasChannelPager = value;
            return this;
        }

        public Builder hasCreateNewChat(boolean value) {
            info.hasCreateNewChat = value;
            return this;
        }

        public Builder replyOnFeedback(boolean value) {
            info.replyOnFeedback = value;
            return this;
        }

        public Builder isAnnouncementCount(boolean value) {
            info.isAnnouncementCount = value;
            return this;
        }

        public AdditionalInfo build() {
            return info;
        }
    }
}
