/*
 * Drives two of Home's side-menu entries under Robolectric. Tapping support must start a chooser
 * whose inner SENDTO intent goes to the configured support address, with an encoded subject that
 * names the fleet id. A chat push delivered straight to the messaging service must raise the
 * unread badge, and the chat entry must then list that one conversation. The announcements entry
 * must show its empty text.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.model.FleetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The side menu's support entry writes to the white-label support address, naming the agent; the chat
 *  entries show what the chat pushes brought. */
@RunWith(RobolectricTestRunner.class)
public class SupportEmailTest {
    @Test
    public void supportOpensAnEmailToTheSupportAddressNamingTheAgent() {
        FleetInfo fleet = AppTestSupport.signedIn().getFleetInfo().get(0);
        Intent open = new Intent(AppTestSupport.appPointedAtServer(), HomeActivity.class).putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo())
                .putExtra("button_type", 0).putExtra("is_first_time_home_open", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        // Intents started while Home was set up are dropped, so the next started activity read
        // below is the one the support tap produced.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.tvSupport).performClick();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri to = mail.getData();
        // A mailto URI's scheme-specific part is the address followed by ?subject=..., so
        // splitting on ? keeps only the address: a@b?subject=x yields a@b.
        assertEquals(home.getString(R.string.support_email), to.getSchemeSpecificPart().split("\\?")[0]);
        // The subject sits URI-encoded inside the data, so it is compared in encoded form, where
        // spaces and brackets are escaped.
        assertTrue(to.toString().contains(Uri.encode("Support Request [" + fleet.getFleet_id() + "]")));
    }

    @Test
    public void theChatListsTheConversationsThatPushesBroughtAndTheAnnouncementsShowTheirEmptyState() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        View chat = home.findViewById(R.id.llHippoChat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        // The push data carries push_source HIPPO, channel 71, and the label and text the
        // conversation list must show later.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("hippo@push").addData("message",
                "{\"push_source\":\"HIPPO\",\"channel_id\":71,\"label\":\"Dispatch\",\"new_message\":\"Please call the depot\"}").build());
        AppTestSupport.idle();
        TextView unread = home.findViewById(R.id.tvHippoChatCount);
        assertEquals("1", unread.getText().toString());

        chat.performClick();
        ShadowAlertDialog conversations = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Each item reads label, colon, message, so Dispatch and Please call the depot give this
        // line, and the list holds only that one channel.
        assertEquals("Dispatch: Please call the depot", conversations.getItems()[0].toString());
        assertEquals(1, conversations.getItems().length);
        // Opening the conversations hides the unread badge.
        assertEquals(View.GONE, unread.getVisibility());
        home.findViewById(R.id.llAnnouncement).performClick();
        assertEquals(Restring.getString(home, R.string.announcement_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
