/*
 * Checks the notifications flow end to end under Robolectric. Two task pushes are stored the way
 * the messaging service stores them, and Home must count both. Tapping Home's notifications entry
 * must start NotificationsActivity, which is then built from that started intent. Its rows are
 * read through the adapter, and clearing them, once confirmed, must empty the list, the screen and
 * the database.
 */
package com.obvalin;

import static com.obvalin.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The notifications list: what the pushes left, opened from Home's side menu, newest first, cleared on request. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void pushedTaskNotificationsAreListedNewestFirstAndCanBeCleared() {
        FleetInfo fleetInfo = AppTestSupport.signedIn().getFleetInfo().get(0);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The second push is saved after the first, so its flag 4 row with the end address is
        // expected on top of the newest-first list.
        pushed(context, "{\"flag\":\"2\",\"timer\":\"0\",\"job_id\":4001,\"job_type\":\"0\",\"cust_name\":\"Harbor Depot\",\"start_address\":\"12 Harbor Street, Berlin\"}");
        pushed(context, "{\"flag\":\"4\",\"timer\":\"0\",\"job_id\":4002,\"job_type\":\"1\",\"cust_name\":\"Mia Fischer\",\"end_address\":\"48 Linden Avenue, Berlin\"}");

        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)
                .putExtra(FleetInfo.class.getName(), fleetInfo)).setup();
        HomeActivity home = homeScreen.get();
        idle();
        // Both saved notifications count, so the badge reads "2" once the main looper has run
        // Home's pending work.
        assertEquals("2", ((TextView) home.findViewById(R.id.tvNotificationsCount)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.rlNotifications).performClick();
        // Robolectric only records the started intent, so the next screen is built from it by hand
        // below.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());

        // Home is paused and stopped, as it would be behind the new screen, and is destroyed only
        // at the very end.
        homeScreen.pause().stop();
        ActivityController<NotificationsActivity> notifications = Robolectric.buildActivity(NotificationsActivity.class, next).setup();
        NotificationsActivity screen = notifications.get();
        // Row 0 is the flag 4 push with its end address and the deleted status; row 1 is the flag
        // 2 push with its start address and the updated status.
        assertEquals("Mia Fischer, 48 Linden Avenue, Berlin|" + Restring.getString(screen, R.string.deleted), row(screen, 0));
        assertEquals("Harbor Depot, 12 Harbor Street, Berlin|" + Restring.getString(screen, R.string.updated_text), row(screen, 1));

        screen.findViewById(R.id.tvClearNotifications).performClick();
        // Clearing asks for confirmation first, so nothing is removed until OK is pressed in the
        // latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvNotificationsList)).getAdapter().getItemCount());
        assertEquals(Restring.getString(screen, R.string.no_notifications_for_now), ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        // A fresh NotificationOperations reads the stored rows, so this checks the database and
        // not just the adapter.
        assertTrue(new NotificationOperations(context).getAllNotifications().isEmpty());
        notifications.pause().stop().destroy();
        homeScreen.destroy();
    }

    /** What MyFirebaseMessagingService keeps of a task push (flags 2, 4 and 6). */
    private static void pushed(Context context, String message) {
        AppNotification notification = new Gson().fromJson(message, AppNotification.class);
        // The arrival time is the current time in milliseconds, as a string, and the newest-first
        // order is built on it.
        notification.setArrived_at(String.valueOf(System.currentTimeMillis()));
        notification.saveToDatabase(context);
    }

    /** A row's address and status as the list's adapter shows them. */
    private static String row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rvNotificationsList);
        // The holder is created and bound by hand for the position, so a row can be read even if
        // the list never laid it out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        // The two texts are joined with "|", the same form the assertions build.
        return ((TextView) holder.itemView.findViewById(R.id.tvAddress)).getText() + "|"
                + ((TextView) holder.itemView.findViewById(R.id.tvTaskStatus)).getText();
    }
}
