// Stand-in for the Hippo chat SDK's UnreadCount listener (com.hippochat:hippo, not served here).
package com.hippo;

public interface UnreadCount {
    void count(int count);

    void unreadCountFor(int channelId);

    void unreadAnnouncementsCount(int count);
}
