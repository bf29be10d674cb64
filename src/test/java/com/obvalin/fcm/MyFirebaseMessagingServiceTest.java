package com.obvalin.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.AppTestSupport;
import com.obvalin.LauncherActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Keys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pushes from the server while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Context context;
    private MyFirebaseMessagingService service;

    @Before
    public void start() {
        context = AppTestSupport.appPointedAtServer();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** A push as the server sends it: the app's fields plus its validity timer and creation stamp. */
    private Notification receive(String fields) {
        String message = "{" + fields + ",\"timer\":\"0\",\"d\":\"" + System.currentTimeMillis() + "\"}";
        service.onMessageReceived(new RemoteMessage.Builder("fleet@push").addData("message", message).build());
        AppTestSupport.idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void aReminderIsShownAndOpensTheAppRingingOnUntilSeenWhenRepeatIsOn() {
        String reminder = "\"flag\":3,\"message\":\"Pick up parcel 4002 at 10:00\",\"job_id\":4002";
        Notification shown = receive(reminder);
        assertEquals("Pick up parcel 4002 at 10:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notification_channel", shown.getChannelId());
        assertEquals(LauncherActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, shown.flags & Notification.FLAG_INSISTENT);

        AppManager.getInstance().saveSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS, true);
        assertEquals(Notification.FLAG_INSISTENT, receive(reminder).flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void aDutyChangeFromTheServerSetsTheAgentsDutyStatus() {
        receive("\"flag\":7,\"message\":\"You are now off duty\",\"is_available\":0");
        assertFalse(AppManager.getInstance().getFleetStatus(context));
        receive("\"flag\":7,\"message\":\"You are now on duty\",\"is_available\":1");
        assertTrue(AppManager.getInstance().getFleetStatus(context));
    }
}
