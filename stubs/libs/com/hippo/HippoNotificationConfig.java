// Stand-in for the Hippo chat SDK's HippoNotificationConfig (com.hippochat:hippo, not served
// here): recognises chat pushes, shows them as notifications with the icons and options the app
// sets, and hands them to HippoConfig, which keeps them as unread; opening the app from one marks
// them read.
package com.hippo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class HippoNotificationConfig {

    private static final String CHANNEL_ID = "hippo_chat";

    private int smallIcon;
    private int largeIcon;
    private boolean soundEnabled;
    private int priority;

    /** A chat push carries, in its message, push_source FUGU or HIPPO. */
    public boolean isHippoNotification(Map<String, String> data) {
        JSONObject message = message(data);
        String source = message == null ? "" : message.optString("push_source");
        return source.equalsIgnoreCase("FUGU") || source.equalsIgnoreCase("HIPPO");
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setNotificationSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void showNotification(Context context, Map<String, String> data) {
        JSONObject message = message(data);
        if (message == null) {
            return;
        }
        boolean announcement = message.optInt("is_announcement_push") == 1;
        HippoConfig.getInstance().messageArrived(message);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat",
                    soundEnabled ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("new_message"))
                .setPriority(priority)
                .setAutoCancel(true);
        if (soundEnabled) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtra("push_source", message.optString("push_source"));
            launch.putExtra("is_announcement_push", announcement);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(message.optInt("channel_id"), builder.build());
    }

    /** The app was opened from a chat push: that chat or the announcements are now read. */
    public static void handleHippoPushNotification(Activity activity, Bundle pushBundle) {
        if (pushBundle != null && pushBundle.containsKey("push_source")) {
            HippoConfig.getInstance().messagesRead(pushBundle.getBoolean("is_announcement_push"));
        }
    }

    private static JSONObject message(Map<String, String> data) {
        String text = data.get("message");
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
