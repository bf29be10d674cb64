// Stand-in for the Hippo chat SDK's ChatByUniqueIdAttributes (com.hippochat:hippo, not served
// here): names one task's chat; HippoConfig keeps its unread count by the transaction id.
package com.hippo;

import java.util.ArrayList;

public class ChatByUniqueIdAttributes {

    String transactionId;
    String userUniqueKey;
    ArrayList<String> otherUserUniqueKeys;
    String channelName;
    ArrayList<String> tags;

    public static class Builder {
        private final ChatByUniqueIdAttributes chat = new ChatByUniqueIdAttributes();

        public Builder setTransactionId(String transactionId) {
            chat.transactionId = transactionId;
            return this;
        }

        public Builder setUserUniqueKey(String userUniqueKey) {
            chat.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder setOtherUserUniqueKeys(ArrayList<String> otherUserUniqueKeys) {
            chat.otherUserUniqueKeys = otherUserUniqueKeys;
            return this;
        }

        public Builder setChannelName(String channelName) {
            chat.channelName = channelName;
            return this;
        }

        public Builder setTags(ArrayList<String> tags) {
            chat.tags = tags;
            return this;
        }

        public ChatByUniqueIdAttributes build() {
            return chat;
        }
    }
}
