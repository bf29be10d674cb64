/*
 * Opens the incentives screen for a signed-in agent and checks it against the server's own report
 * for the last seven days, fetched again here. The expected total is rebuilt in the test: the
 * incentive of the bulk target reached plus the sum of the daily per-task incentives, prefixed by
 * the currency. The plan tab must show the completed-task count. The history tab must show the
 * per-task sum and one row per day starting six days ago. The second test recreates the activity
 * and checks the plan tab after the reload.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The week's incentives (bulk target reached plus per-task) and the plan and history tabs, a row a day. */
@RunWith(RobolectricTestRunner.class)
public class AgentIncentivesActivityTest {
    @Test
    public void showsTheIncentivesEarnedOnTheServersPlan() {
        AppTestSupport.signedIn();
        AgentIncentivesActivity activity = Robolectric.buildActivity(AgentIncentivesActivity.class).setup().get();
        TextView total = activity.findViewById(R.id.tvTotalIncentives);
        // The total is filled only when the report has arrived, so its first non-empty text marks
        // the load as done.
        AppTestSupport.waitFor(() -> total.getText().length() > 0);

        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The window runs from six days before now up to now, as yyyy-MM-dd HH:mm:ss, and only
        // data[0] is read.
        JsonObject report = AppTestSupport.call("getIncentiveFleetReport", "start_date", LocalDateTime.now().minusDays(6).format(f),
                "end_date", LocalDateTime.now().format(f)).getAsJsonArray("data").get(0).getAsJsonObject();
        int done = report.get("total_tasks").getAsInt(), bulk = 0, perTask = 0;
        // The loop keeps the incentive of the last target in array order whose target_task is at
        // most done. With targets 10 and 20 paying 5 and 15, and 12 tasks done, bulk ends as 5.
        for (JsonElement t : report.getAsJsonObject("plan_info").getAsJsonArray("bulk_task_target"))
            if (t.getAsJsonObject().get("target_task").getAsInt() <= done) bulk = t.getAsJsonObject().get("incentive").getAsInt();
        for (JsonElement d : report.getAsJsonArray("weekly_report")) perTask += d.getAsJsonObject().get("incentives").getAsInt();
        String currency = report.get("currency").getAsString();
        // The sum follows the currency with no space: with currency $, bulk 5 and per-task 7, the
        // text is $12.
        assertEquals(currency + (bulk + perTask), total.getText().toString());

        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The count is shown with a leading space.
        assertEquals(" " + done, ((TextView) pager.findViewById(R.id.totalCompletedTasks)).getText().toString());
        // getItem(1) is the history tab's fragment, and requireView throws if that fragment has no
        // view yet.
        View history = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).requireView();
        assertEquals(currency + perTask, ((TextView) history.findViewById(R.id.tvTotalIncentives)).getText().toString());
        RecyclerView days = history.findViewById(R.id.rvWeekReport); // a row a day, from six days ago: its day and month
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its rows, so
        // getChildAt(0) is the first day.
        days.measure(0, 0);
        days.layout(0, 0, 1080, 1920);
        LocalDate first = LocalDate.now().minusDays(6);
        assertEquals(first.format(DateTimeFormatter.ofPattern("dd")), ((TextView) days.getChildAt(0).findViewById(R.id.dateTV)).getText().toString());
        assertEquals(first.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)),
                ((TextView) days.getChildAt(0).findViewById(R.id.monthTV)).getText().toString());
    }

    /** Made again (turned, or restored after the process ended), the screen shows the reloaded report on its plan tab. */
    @Test
    public void madeAgainThePlanTabShowsTheReloadedReport() {
        AppTestSupport.signedIn();
        ActivityController<AgentIncentivesActivity> controller = Robolectric.buildActivity(AgentIncentivesActivity.class).setup();
        AppTestSupport.waitFor(() -> controller.get().<TextView>findViewById(R.id.tvTotalIncentives).getText().length() > 0);

        // recreate tears the activity down and builds a new one, so the views are looked up again
        // through controller.get().
        controller.recreate();
        TextView total = controller.get().findViewById(R.id.tvTotalIncentives);
        AppTestSupport.waitFor(() -> total.getText().length() > 0);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        int done = AppTestSupport.call("getIncentiveFleetReport", "start_date", LocalDateTime.now().minusDays(6).format(f), "end_date",
                LocalDateTime.now().format(f)).getAsJsonArray("data").get(0).getAsJsonObject().get("total_tasks").getAsInt();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        assertEquals(" " + done, ((TextView) pager.findViewById(R.id.totalCompletedTasks)).getText().toString());
    }
}
