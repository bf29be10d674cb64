/*
 * Opens the open-tasks screen for today, either from Home's side menu or with a selected_date
 * extra, lays out its list and compares it with getFreelancerJobForDate for the same day.
 * Accepting the task empties the day's pool and gives the task the agent's fleet id and the
 * expected status. Declining one shrinks both the list and the server's pool by one.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** The open (freelancer) tasks of a day from getFreelancerJobForDate, taken or declined. */
@RunWith(RobolectricTestRunner.class)
public class FreeLancerTaskActivityTest {
    @Test
    public void aFreelancerAcceptsTheDaysOpenTaskFromHomesSideMenuAndItIsTheirs() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        home.findViewById(R.id.llAvailable).performClick();
        String day = LocalDate.now().toString();
        RecyclerView list = open(shadowOf(home).getNextStartedActivity());
        assertEquals(pooled(day), list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.llAcceptDelivery).performClick();
        // Waiting for the pool to reach zero means the day's pool held just the one task that was
        // accepted.
        AppTestSupport.waitFor(() -> pooled(day) == 0);
        // The task is fetched by its job id and must now carry the signed-in agent's fleet id.
        JsonObject task = AppTestSupport.call("viewTaskViaId", "job_id", "4008").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(AppManager.getInstance().getFleetInfo().getFleet_id(), task.get("fleet_id").getAsString());
        assertEquals("7", task.get("job_status").getAsString());
    }

    @Test
    public void aDeclinedTaskLeavesTheAgentsOpenList() {
        AppTestSupport.signedIn();
        String day = LocalDate.now().toString();
        RecyclerView list = open(new Intent().putExtra("selected_date", day));
        int before = pooled(day);
        list.getChildAt(0).findViewById(R.id.llDeclineDelivery).performClick();
        // The list shrinking by one is taken as the decline having been handled, and after that
        // the server's pool must have shrunk too.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == before - 1);
        assertEquals(before - 1, pooled(day));
        // The whole response is searched as text, so the declined id must not appear anywhere in
        // it.
        assertFalse(AppTestSupport.call("getFreelancerJobForDate", "job_date", day).toString().contains("\"job_id\":4008"));
    }

    private RecyclerView open(Intent intent) {
        FreeLancerTaskActivity activity = Robolectric.buildActivity(FreeLancerTaskActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvAvailable);
        // The list is laid out only after it is visible and has an adapter, so getChildAt can
        // return rows.
        AppTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static int pooled(String day) {
        // The size of the data array is the day's pool count, read before and after each action to
        // compare them.
        return AppTestSupport.call("getFreelancerJobForDate", "job_date", day).getAsJsonArray("data").size();
    }
}
