// Stand-in for the Hippo chat SDK's HippoConfig (com.hippochat:hippo, not served by any registry
// here). The chat service can't be reached from this machine: this keeps what the app gives it
// (attributes, user data, listener) and the unread counts that pushes bring; opening a chat,
// the conversation list or the announcements marks them read.
package com.hippo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hippo.database.CommonData;
import com.hippo.model.UserResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HippoConfig {

    private static final HippoConfig INSTANCE = new HippoConfig();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> unreadByTransaction = new HashMap<>();
    private HippoConfigAttributes attributes;
    private CaptureUserData userData;
    private UnreadCount listener;
    private int unreadCount;
    private int unreadAnnouncements;

    public static HippoConfig getInstance() {
        return INSTANCE;
    }

    public static void initHippoConfig(Activity activity, HippoConfigAttributes attributes) {
        INSTANCE.init(attributes, null);
    }

    public static void initHippoConfig(Activity activity, HippoConfigAttributes attributes,
                                       HippoInitCallback callback, android.os.Bundle pushBundle) {
        INSTANCE.init(attributes, callback);
    }

    /** A user is put when the reseller token and the user's unique key are given. */
    private synchronized void init(HippoConfigAttributes attributes, HippoInitCallback callback) {
        boolean known = userData != null;
        CaptureUserData user = attributes.captureUserData;
        boolean valid = attributes.resellerToken != null && !attributes.resellerToken.isEmpty()
                && user != null && user.userUniqueKey != null && !user.userUniqueKey.isEmpty();
        if (valid) {
            this.attributes = attributes;
            this.userData = user;
            CommonData.setUserDetails(new UserResponse(user.userUniqueKey, (long) attributes.referenceId));
        }
        if (callback != null) {
            mainHandler.post(!valid ? callback::onErrorResponse : known ? callback::hasData : callback::onPutUserResponse);
        }
    }

    public synchronized CaptureUserData getUserData() {
        return userData;
    }

    public synchronized void setCallbackListener(UnreadCount listener) {
        this.listener = listener;
        listener.count(unreadCount);
        listener.unreadAnnouncementsCount(unreadAnnouncements);
    }

    /** Answers with the unread count kept for the chat's transaction. */
    public void fetchUnreadCountForRequest(ChatByUniqueIdAttributes chat, UnreadCountFor callback) {
        int count;
        synchronized (this) {
            count = unreadByTransaction.getOrDefault(chat.transactionId, 0);
        }
        callback.unreadCount(true, count);
    }

    /** A chat message push for a task's chat: one more unread message in that chat. */
    public synchronized void setUpdatedChannelForCount(JSONObject message) {
        String transactionId = message.optString("transaction_id", "");
        if (!transactionId.isEmpty()) {
            unreadByTransaction.merge(transactionId, 1, Integer::sum);
            if (listener != null) {
                listener.unreadCountFor(message.optInt("channel_id"));
            }
        }
    }

    public synchronized void openChatByUniqueId(Activity activity, ChatByUniqueIdAttributes chat) {
        unreadByTransaction.remove(chat.transactionId);
    }

    public void showConversations(Activity activity, String title) {
        messagesRead(false);
    }

    public void openMobileCampaigns(Activity activity, MobileCampaignBuilder campaigns) {
        messagesRead(true);
    }

    synchronized void messageArrived(boolean announcement) {
        if (announcement) {
            unreadAnnouncements++;
        } else {
            unreadCount++;
        }
        report(announcement);
    }

    synchronized void messagesRead(boolean announcements) {
        if (announcements) {
            unreadAnnouncements = 0;
        } else {
            unreadCount = 0;
        }
        report(announcements);
    }

    private void report(boolean announcements) {
        if (listener != null) {
            if (announcements) {
                listener.unreadAnnouncementsCount(unreadAnnouncements);
            } else {
                listener.count(unreadCount);
            }
        }
    }

    /** The answer to fetchUnreadCountForRequest. */
    public interface UnreadCountFor {
        void unreadCount(boolean success, Integer count);
    }
}
