// Stand-in for the Hippo chat SDK's HippoConfig (com.hippochat:hippo, not served by any registry
// here). The chat service can't be reached from this machine: this keeps what the app gives it
// (attributes, user data, listener), the conversations and announcements that chat pushes bring
// and their unread counts. The conversation list and the announcements show what it keeps, as a
// plain list (or the empty state), and mark them read; so does opening a chat.
package com.hippo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hippo.database.CommonData;
import com.hippo.model.UserResponse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HippoConfig {

    private static final HippoConfig INSTANCE = new HippoConfig();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> unreadByTransaction = new HashMap<>();
    /** Each chat channel's name and latest message, the latest channel last. */
    private final Map<Long, String> conversations = new LinkedHashMap<>();
    private final List<String> campaigns = new ArrayList<>();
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

    /** The listener hears the counts kept so far once the caller's work on the main thread is done, as from the service. */
    public synchronized void setCallbackListener(UnreadCount listener) {
        this.listener = listener;
        mainHandler.post(() -> {
            synchronized (this) {
                report(false);
                report(true);
            }
        });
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
        List<String> list;
        synchronized (this) {
            list = new ArrayList<>(conversations.values());
        }
        Collections.reverse(list);
        show(activity, title, list, "No conversations yet");
        messagesRead(false);
    }

    public void openMobileCampaigns(Activity activity, MobileCampaignBuilder campaigns) {
        List<String> list;
        synchronized (this) {
            list = new ArrayList<>(this.campaigns);
        }
        show(activity, campaigns.notificationTitle, list, campaigns.emptyNotificationText);
        messagesRead(true);
    }

    /** The list, newest first, or the empty state. */
    private static void show(Activity activity, String title, List<String> lines, String empty) {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(title).setPositiveButton(android.R.string.ok, null);
        if (lines.isEmpty()) {
            dialog.setMessage(empty);
        } else {
            dialog.setItems(lines.toArray(new String[0]), null);
        }
        dialog.show();
    }

    /** A chat push: an announcement, or a message in its channel's conversation. */
    synchronized void messageArrived(JSONObject message) {
        boolean announcement = message.optInt("is_announcement_push") == 1;
        String text = message.optString("new_message");
        if (announcement) {
            campaigns.add(0, message.optString("title") + ": " + text);
            unreadAnnouncements++;
        } else {
            long channel = message.optLong("channel_id");
            conversations.remove(channel);
            conversations.put(channel, message.optString("label", message.optString("title")) + ": " + text);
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
