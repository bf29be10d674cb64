/*
 * Drives NewTaskActivity against the server's offers and checks the effect of each action on the
 * server. Every test signs in first and opens the screen through open(), which keeps the
 * controller so close() can tear the screen down after the test. Two of the tests start the screen
 * as Home's button does, which forces a fresh fetch. The third seeds an offer as a push
 * notification would and opens the screen without fetching. Rows are found with row(), and the
 * server's state is read back through AppTestSupport.call.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.AppNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** New task offers: the offers the server makes, accepted or declined. Offers 4009 and 4010 are this class's. */
@RunWith(RobolectricTestRunner.class)
public class NewTaskActivityTest {
    /**
     * Set by open(); it stays null if a test fails before opening the screen, and close() checks
     * for that.
     */
    private ActivityController<NewTaskActivity> screen;

    @Before
    public void signIn() {
        AppTestSupport.signedIn();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void acceptingAnOfferMakesTheTaskTheAgentsAndDropsItFromTheOffers() {
        NewTaskActivity activity = openFromHome();
        // The offer arrives from the server after setup, so the test polls for its row before
        // tapping Accept.
        waitFor(() -> row(activity, "4009") != null);
        row(activity, "4009").findViewById(R.id.llAccept).performClick();

        // The row disappearing is the sign that the screen has handled the server's reply.
        waitFor(() -> row(activity, "4009") == null);
        // Reads the task's job_status straight from the server; after acceptance it is expected to
        // be 7.
        assertEquals(7, call("viewTaskViaId", "job_id", "4009").getAsJsonArray("data").get(0).getAsJsonObject().get("job_status").getAsInt());
        assertFalse(offered("4009"));
    }

    @Test
    public void decliningAnOfferLeavesTheTaskUnassignedAndNoLongerOffered() {
        NewTaskActivity activity = openFromHome();
        waitFor(() -> row(activity, "4010") != null);
        row(activity, "4010").findViewById(R.id.llDecline).performClick();

        waitFor(() -> row(activity, "4010") == null);
        assertFalse(offered("4010"));
        // After declining, a direct attempt to move the task to status 7 is expected to be refused
        // with status 501.
        assertEquals(501, call("changeJobStatus", "job_id", "4010", "job_status", "7").get("status").getAsInt());
    }

    @Test
    public void anOfferDeletedMeanwhileShowsTheServersMessageAndLeavesTheList() {
        // a pushed offer (FCM flag 1) whose task the dispatcher has deleted since
        AppManager.getInstance().setNewTaskInGlobalTaskFromNotification(new Gson().fromJson(
                "{\"flag\":\"1\",\"jobs\":[{\"job_id\":\"99\",\"job_type\":\"1\",\"time_left_in_seconds\":60,\"accept_button\":\"1\"}]}", AppNotification.class));
        // Unlike openFromHome, this intent has no on_button_click and keeps the offer stored
        // above, so the list starts from the notification's offer.
        NewTaskActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), NewTaskActivity.class).putExtra("is_from_home", true));
        // Checked without waiting: the pushed offer is listed before any server reply.
        assertNotNull(row(activity, "99"));
        row(activity, "99").findViewById(R.id.llAccept).performClick();

        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        TextView snackbar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // The expected text comes from the same server call made directly, so the test does not
        // hard-code the server's wording.
        assertEquals(call("changeJobStatus", "job_id", "99", "job_status", "7").get("message").getAsString(), snackbar.getText().toString());
        assertNull(row(activity, "99"));
    }

    // ---------------------------------------------------------------- how the test reaches the app

    /** As Home's "N new tasks" button opens it: the offers are fetched afresh. */
    private NewTaskActivity openFromHome() {
        // With no stored offers and on_button_click set, the screen has to load the offers from
        // the server.
        AppManager.getInstance().setGlobalNewTaskData(null);
        return open(new Intent(RuntimeEnvironment.getApplication(), NewTaskActivity.class)
                .putExtra("is_from_home", true).putExtra("on_button_click", true));
    }

    private NewTaskActivity open(Intent intent) {
        screen = Robolectric.buildActivity(NewTaskActivity.class, intent).setup();
        // Runs the main looper so the work that setup posted has run before the test reads the
        // screen.
        idle();
        return screen.get();
    }

    /** The offer's row as the list's adapter builds it (its buttons wired), or null when it isn't listed. */
    private static View row(NewTaskActivity activity, String jobId) {
        // Each position is bound into a new holder rather than read from laid-out children, so a
        // row is found whether or not it would be on screen.
        RecyclerView list = activity.findViewById(R.id.rvNewTasks);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Returns null when there is no adapter yet or the list is not visible, for example once
        // the last offer is gone.
        for (int i = 0; adapter != null && list.getVisibility() == View.VISIBLE && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.tvTimeAndType);
            // A row matches when its title ends with " - " followed by the id. For example, a
            // title ending " - 4009" matches 4009 but not 40091.
            if (title != null && title.getText().toString().endsWith(" - " + jobId)) return holder.itemView;
        }
        return null;
    }

    private static boolean offered(String jobId) {
        // Searches the raw JSON text for the id as an unquoted number followed by a comma.
        // "job_id":4009, does not match 40091, but an id that is the last field of its object
        // would not be found.
        return call("getNewTasks").getAsJsonObject("data").getAsJsonArray("newTasks").toString().contains("\"job_id\":" + jobId + ",");
    }
}
