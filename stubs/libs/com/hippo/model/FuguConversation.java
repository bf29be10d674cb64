// Stand-in for the Hippo chat SDK's FuguConversation (com.hippochat:hippo, not served here): the
// conversation a chat push opens; the app stores it as JSON (Gson) in the push bundle.
package com.hippo.model;

public class FuguConversation {

    private Long channelId;
    private String enUserId;
    private Long userId;
    private String label;
    private Long labelId;
    private int disableReply;
    private boolean openChat;
    private boolean startChannelsActivity;

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public void setEnUserId(String enUserId) {
        this.enUserId = enUserId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public void setDisableReply(int disableReply) {
        this.disableReply = disableReply;
    }

    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }

    public void setStartChannelsActivity(boolean startChannelsActivity) {
        this.startChannelsActivity = startChannelsActivity;
    }
}
