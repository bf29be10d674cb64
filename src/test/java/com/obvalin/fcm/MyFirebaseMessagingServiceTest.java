/*
 * Feeds pushes straight into MyFirebaseMessagingService.onMessageReceived and reads back what the
 * NotificationManager shadow recorded. Each app push is a JSON string under the message key.
 * receive adds the timer and creation-stamp fields, then idles the main looper so the posted
 * notification exists before it is fetched. The tests cover a reminder that opens the launcher,
 * the REPEAT_NOTIFICATIONS setting that makes it insistent, and a duty change that sets the fleet
 * status. A last test sends a chat push after the app is closed and checks that it gets a channel
 * with sound and vibration.
 */
package com.obvalin.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Keys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Pushes from the server while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Context context;
    private MyFirebaseMessagingService service;

    @Before
    public void start() {
        // The app is pointed at the test server before the service is created.
        context = AppTestSupport.appPointedAtServer();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** A push as the server sends it: the app's fields plus its validity timer and creation stamp. */
    private Notification receive(String fields) {
        // timer is 0 and d is the current time in milliseconds, the stamp of a push sent just now.
        String message = "{" + fields + ",\"timer\":\"0\",\"d\":\"" + System.currentTimeMillis() + "\"}";
        service.onMessageReceived(new RemoteMessage.Builder("fleet@push").addData("message", message).build());
        AppTestSupport.idle();
        // Reads the notification posted with id 0, where these app pushes land.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void aReminderIsShownAndOpensTheAppRingingOnUntilSeenWhenRepeatIsOn() {
        String reminder = "\"flag\":3,\"message\":\"Pick up parcel 4002 at 10:00\",\"job_id\":4002";
        Notification shown = receive(reminder);
        assertEquals("Pick up parcel 4002 at 10:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notification_channel", shown.getChannelId());
        assertEquals(LauncherActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Without the repeat setting the FLAG_INSISTENT bit is clear, so the sound plays once.
        assertEquals(0, shown.flags & Notification.FLAG_INSISTENT);

        // Once REPEAT_NOTIFICATIONS is saved, the same push comes back with FLAG_INSISTENT set, so
        // its sound repeats until the notification is cancelled or opened.
        AppManager.getInstance().saveSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS, true);
        assertEquals(Notification.FLAG_INSISTENT, receive(reminder).flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void aDutyChangeFromTheServerSetsTheAgentsDutyStatus() {
        // Flag 7 carries is_available: 0 turns the agent off duty and 1 back on, as getFleetStatus
        // reports.
        receive("\"flag\":7,\"message\":\"You are now off duty\",\"is_available\":0");
        assertFalse(AppManager.getInstance().getFleetStatus(context));
        receive("\"flag\":7,\"message\":\"You are now on duty\",\"is_available\":1");
        assertTrue(AppManager.getInstance().getFleetStatus(context));
    }

    /** With the app closed, a chat push after an app push rings and vibrates on its own channel, not the app's silent one. */
    @Test
    public void aChatPushAfterAnAppPushRingsAndVibrates() {
        Intent next = AppTestSupport.signInOnStartScreen("routes@obvalin.test");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        AppTestSupport.idle();
        // Destroying Home leaves the app with no visible screen before the pushes arrive.
        home.pause().stop().destroy(); // the agent closes the app
        receive("\"flag\":3,\"message\":\"Pick up parcel 4002 at 10:00\",\"job_id\":4002");
        // push_source HIPPO marks a chat push; it is posted under id 1, after the app push at id
        // 0.
        service.onMessageReceived(new RemoteMessage.Builder("hippo@push").addData("message", "{\"push_source\":\"HIPPO\",\"channel_id\":71,"
                + "\"label\":\"Dispatch\",\"title\":\"Dispatch\",\"new_message\":\"Please call the depot\"}").build());
        AppTestSupport.idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification chat = shadowOf(manager).getNotification(1);
        assertEquals("Please call the depot", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel channel = manager.getNotificationChannel(chat.getChannelId());
        assertNotNull("the chat channel has no sound", channel.getSound());
        assertTrue(channel.shouldVibrate());
    }
}
