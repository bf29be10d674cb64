/*
 * Compares the earnings screen with getWeeklyJobReport and fetchJobReport for the same dates. It
 * checks the week total and label, the list of the week's tasks, each day's bar narrowing the
 * list, the hourly tab's time and pay per day, and the list after the activity is recreated. Weeks
 * start on the Monday found with previousOrSame. When the seed's tasks fall before this week's
 * Monday, the screen is moved back a week. Views are read only after the shimmer is hidden or the
 * window takes touches again.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.function.BooleanSupplier;

/** The weekly earnings graph and list from getWeeklyJobReport, a task's formula from fetchJobReport, hourly earnings. */
@RunWith(RobolectricTestRunner.class)
public class EarningsActivityTest {
    @Test
    public void showsTheWeeksEarningsAndATasksFormula() {
        AppTestSupport.signedIn();
        // These two extras choose the earnings views under test: task earnings are on and hourly
        // earnings off.
        Intent intent = new Intent().putExtra("isTaskEarningsEnable", true).putExtra("isAgentHourlyEarningAddonEnabled", false);
        EarningsActivity activity = Robolectric.buildActivity(EarningsActivity.class, intent).setup().get();
        TextView total = activity.findViewById(R.id.tvTotalEarnings);
        View shimmer = activity.findViewById(R.id.shimmer_view_container);
        // The shimmer turning GONE is what the test takes as loading having ended.
        AppTestSupport.waitFor(() -> shimmer.getVisibility() == View.GONE);
        // the seed agent finished tasks three days ago: go back a week when that was last week
        LocalDate monday = LocalDate.now().minusDays(3).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // Take a Monday as today: three days back is last week's Friday, whose Monday comes before
        // this week's Monday, so the screen steps back once. On a Thursday, three days back is
        // this week's Monday, and no tap happens.
        if (monday.isBefore(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))) {
            activity.findViewById(R.id.tvPreWeek).performClick();
            AppTestSupport.waitFor(() -> shimmer.getVisibility() == View.GONE);
        }
        // The query uses the same Monday and seven days, so its numbers line up with the week on
        // screen.
        JsonObject week = AppTestSupport.call("getWeeklyJobReport", "start_date", monday.toString(), "offset", "0", "num_of_days", "7")
                .getAsJsonObject("data");
        // The 0.001 tolerance lets the screen's text be a differently formatted form of the same
        // double.
        assertEquals(week.get("week_total").getAsDouble(), Double.parseDouble(total.getText().toString()), 0.001);
        // A week from the 3rd to the 9th gives "3-9 ", and one from the 29th to the 4th gives
        // "29-4 ".
        String dates = monday.getDayOfMonth() + "-" + monday.plusDays(6).getDayOfMonth() + " "; // then the month and year
        assertTrue(((TextView) activity.findViewById(R.id.tvCurrentWeek)).getText().toString().startsWith(dates));
        RecyclerView list = ((ViewPager) activity.findViewById(R.id.viewPager)).findViewById(R.id.recyclerview);
        int tasks = 0;
        // week_tasks holds one array per day. Adding the sizes of all seven gives the number of
        // rows the list must show.
        for (int d = 0; d < 7; d++) tasks += week.getAsJsonArray("week_tasks").get(d).getAsJsonArray().size();
        assertEquals(tasks, list.getAdapter().getItemCount());

        list.measure(0, 0);
        // Measuring and laying out at a phone-sized 1080 by 1920 makes the RecyclerView create its
        // rows, so getChildAt(0) returns a view.
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.rlTask).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        ActivityController<EarningDetailsActivity> controller = Robolectric.buildActivity(EarningDetailsActivity.class, details);
        // This is set before setup, because the details screen's onCreate runs inside setup.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(activity, EarningsActivity.class));
        RecyclerView formula = controller.setup().get().findViewById(R.id.recyclerview);
        // A non-null adapter is what the test takes as the formula having loaded.
        AppTestSupport.waitFor(() -> formula.getAdapter() != null);
        // The job id is read off the details screen, so the comparison uses whichever task row 0
        // held.
        String jobId = controller.get().<TextView>findViewById(R.id.tvTaskId).getText().toString();
        JsonArray fields = AppTestSupport.call("fetchJobReport", "job_id", jobId).getAsJsonObject("data").getAsJsonArray("formula_fields");
        assertEquals(fields.size(), formula.getAdapter().getItemCount());
    }

    @Test
    public void tappingADaysBarListsThatDaysTasks() {
        AppTestSupport.signedIn();
        Intent intent = new Intent().putExtra("isTaskEarningsEnable", true).putExtra("isAgentHourlyEarningAddonEnabled", false);
        EarningsActivity activity = Robolectric.buildActivity(EarningsActivity.class, intent).setup().get();
        // The screen counts as having answered a bar tap once FLAG_NOT_TOUCHABLE is clear on its
        // window.
        BooleanSupplier answered = () -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        LocalDate monday = LocalDate.now().minusDays(3).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        if (monday.isBefore(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))) {
            activity.findViewById(R.id.tvPreWeek).performClick();
            AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        }
        RecyclerView list = ((ViewPager) activity.findViewById(R.id.viewPager)).findViewById(R.id.recyclerview);
        // The seven bars are days from Monday on, so index d matches monday.plusDays(d).
        int[] bars = {R.id.llBar0, R.id.llBar1, R.id.llBar2, R.id.llBar3, R.id.llBar4, R.id.llBar5, R.id.llBar6};
        int listed = 0;
        for (int d = 0; d < 7; d++) {
            activity.findViewById(bars[d]).performClick();
            AppTestSupport.waitFor(answered);
            // num_of_days 1 asks for a single day, so week_tasks holds exactly the one array read
            // here.
            int tasks = AppTestSupport.call("getWeeklyJobReport", "start_date", monday.plusDays(d).toString(), "offset", "0", "num_of_days", "1")
                    .getAsJsonObject("data").getAsJsonArray("week_tasks").get(0).getAsJsonArray().size();
            // The date is the assertion's message, so a failure names the day.
            assertEquals(monday.plusDays(d).toString(), tasks, list.getAdapter().getItemCount());
            listed += tasks;
        }
        // At least one day must have had tasks, so a week with no tasks cannot pass the loop.
        assertTrue(listed > 0);
    }

    @Test
    public void theHourlyTabShowsTheTimeWorkedOnEachDaysTasksAndWhatItEarned() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        home.findViewById(R.id.llEarnings).performClick();
        // Opening from Home's earnings entry uses the intent Home builds for this agent instead of
        // extras made by the test.
        EarningsActivity activity = Robolectric.buildActivity(EarningsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View shimmer = activity.findViewById(R.id.shimmer_view_container);
        AppTestSupport.waitFor(() -> shimmer.getVisibility() == View.GONE);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Tab 1 is the hourly tab. Idling lets the page change and the fragment's setup run.
        pager.setCurrentItem(1);
        AppTestSupport.idle();

        // No step back is needed here, because this agent's tasks finished today and so fall in
        // this week.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JsonObject week = AppTestSupport.call("getWeeklyJobReport", "start_date", monday.toString(), "offset", "0", "num_of_days", "7")
                .getAsJsonObject("data");
        double earned = week.getAsJsonObject("week_hourly_earnings").get("earnings").getAsDouble();
        assertEquals(earned, Double.parseDouble(activity.<TextView>findViewById(R.id.tvTotalEarnings).getText().toString()), 0.001);
        RecyclerView days = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).requireView().findViewById(R.id.recyclerview);
        days.measure(0, 0);
        days.layout(0, 0, 1080, 1920);
        // Rows run from Monday, so today's row index is the number of days since Monday; on a
        // Wednesday that is row 2.
        View today = days.getChildAt((int) ChronoUnit.DAYS.between(monday, LocalDate.now()));
        // the seed's two tasks finished this morning took 25 minutes each, paid at 14.00 an hour
        assertEquals("0h 50m", ((TextView) today.findViewById(R.id.hoursTV)).getText().toString());
        // Fifty minutes at 14.00 an hour is 14 × 50 / 60 = 11.666…, which shows as 11.67 at two
        // places.
        assertEquals("11.67", ((TextView) today.findViewById(R.id.earningTV)).getText().toString());
    }

    /** Made again (turned, or restored after the process ended), the screen lists the week's tasks on the tab it restored. */
    @Test
    public void madeAgainTheRestoredTabListsTheWeeksTasks() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        home.findViewById(R.id.llEarnings).performClick();
        ActivityController<EarningsActivity> controller = Robolectric.buildActivity(EarningsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        AppTestSupport.waitFor(() -> controller.get().findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);

        // recreate destroys and rebuilds the activity with its saved state, as a rotation does.
        // After it, controller.get() returns the new instance, so the old one must not be used.
        controller.recreate();
        EarningsActivity activity = controller.get();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JsonArray days = AppTestSupport.call("getWeeklyJobReport", "start_date", monday.toString(), "offset", "0", "num_of_days", "7")
                .getAsJsonObject("data").getAsJsonArray("week_tasks");
        int tasks = 0;
        for (int d = 0; d < 7; d++) tasks += days.get(d).getAsJsonArray().size();
        assertTrue(tasks > 0); // the seed's tasks finished this morning
        RecyclerView list = ((ViewPager) activity.findViewById(R.id.viewPager)).findViewById(R.id.recyclerview);
        // The list on the restored tab must hold every task of the week's seven days.
        assertEquals(tasks, list.getAdapter().getItemCount());
    }
}
