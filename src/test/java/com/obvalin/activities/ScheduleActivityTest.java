/*
 * Tests the schedule screens against a new agent's week on the server. editorOfAnOpenDay opens
 * ScheduleActivity, waits for seven days and the 24-by-7 slot grid, and lays out the date list so
 * it can tap the first day that is not blocked. It then builds EditScheduleActivity from the
 * intent that tap started. The tests save a change there and read the affected days back from the
 * server, indexed from a start date.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.availability.Day;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** The week's availability from the server, and a day made unavailable or repeated on other days from its editor. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    private int open; // the week's first day with open slots (the agent has no tasks, so none is busy)

    @Before
    public void signIn() {
        NewAgent.signUp(); // an agent of its own: the test changes the schedule
    }

    /**
     * The index counts days from the given start date, and the date is sent in ISO form
     * (yyyy-MM-dd).
     */
    private static JsonObject dayOnServer(LocalDate from, int index) {
        return AppTestSupport.call("getWeekAvailability", "blank_array_check", "1", "local_date_time", from.toString()).getAsJsonObject("data")
                .getAsJsonArray("days").get(index).getAsJsonObject();
    }

    /** Schedule from the side menu, then the editor of its first open day. */
    private EditScheduleActivity editorOfAnOpenDay() {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        RecyclerView dates = schedule.findViewById(R.id.date_recycler_view);
        RecyclerView grid = schedule.findViewById(R.id.availability_recycler_view);
        // Polls until all seven days have arrived from the server.
        AppTestSupport.waitFor(() -> dates.getAdapter() != null && dates.getAdapter().getItemCount() == 7);
        // 24 hourly slots for each of 7 days give 168 grid cells.
        assertEquals(24 * 7, grid.getAdapter().getItemCount());
        assertEquals(7, schedule.getAvailabilityData().getDays().size());

        // A RecyclerView creates holders only when laid out, so it is measured and laid out here,
        // 2000 by 200 pixels, before findViewHolderForAdapterPosition is used.
        dates.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        dates.layout(0, 0, 2000, 200);
        while (schedule.getAvailabilityData().getDays().get(open).isDayBlocked()) open++;
        dates.findViewHolderForAdapterPosition(open).itemView.findViewById(R.id.tvDate).performClick();
        Intent edit = shadowOf(schedule).getNextStartedActivity();
        assertEquals(EditScheduleActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(EditScheduleActivity.class, edit).setup().get();
    }

    @Test
    public void theWeekComesFromTheServerAndADaySwitchedOffIsSavedUnavailable() {
        EditScheduleActivity editor = editorOfAnOpenDay();
        ((CompoundButton) editor.findViewById(R.id.switchAvailablity)).setChecked(false);
        // Save is expected to appear once the switch has changed.
        assertTrue(editor.findViewById(R.id.btnSave).isShown());
        editor.findViewById(R.id.btnSave).performClick();
        AppTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The Day returned to the schedule screen must already be blocked, besides what the server
        // stores.
        assertTrue(((Day) shadowOf(editor).getResultIntent().getSerializableExtra(Day.class.getName())).isDayBlocked());
        JsonObject saved = dayOnServer(LocalDate.now(), open);
        assertEquals(1, saved.get("isDayBlocked").getAsInt());
        // Every slot of the blocked day is expected to have availableStatus 1.
        for (JsonElement slot : saved.getAsJsonArray("slots")) assertEquals(1, slot.getAsJsonObject().get("availableStatus").getAsInt());
    }

    @Test
    public void repeatCopiesTheDayToThePickedWeekdaysIncludingABlockedSaturday() {
        EditScheduleActivity editor = editorOfAnOpenDay();
        LocalDate day = LocalDate.now().plusDays(open);
        // The start of the open day in the device's zone, formatted with the app's date format and
        // locale, must match the editor's title.
        Date shown = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(new SimpleDateFormat(Dependencies.getDateFormat(editor), Dependencies.getLocale(editor)).format(shown),
                ((TextView) editor.findViewById(com.RescueMate.Driver.R.id.tvTitle)).getText().toString());

        editor.findViewById(R.id.rlRepeat).performClick();
        Dialog repeat = ShadowDialog.getLatestDialog();
        // The number of days from the edited day to the next Saturday. For a Wednesday (3) it is
        // (6 - 3 + 7) % 7 = 3; a Saturday itself would give 0 and index weekdays[-1].
        int saturday = (DayOfWeek.SATURDAY.getValue() - day.getDayOfWeek().getValue() + 7) % 7; // the seed blocks Saturdays
        // The second pick is the next day, or two days ahead when the next day is Saturday, so the
        // two picks never coincide.
        int other = saturday == 1 ? 2 : 1;
        // vDay1 to vDay7 stand for 1 to 7 days after the edited day, which is why an offset n taps
        // weekdays[n - 1].
        int[] weekdays = {R.id.vDay1, R.id.vDay2, R.id.vDay3, R.id.vDay4, R.id.vDay5, R.id.vDay6, R.id.vDay7};
        repeat.findViewById(weekdays[saturday - 1]).performClick();
        repeat.findViewById(weekdays[other - 1]).performClick();
        repeat.findViewById(R.id.btnDone).performClick();
        assertTrue(editor.findViewById(R.id.btnSave).isShown());
        editor.findViewById(R.id.btnSave).performClick();
        AppTestSupport.waitFor(editor::isFinishing);

        // Index 0 from the edited day is the source day whose slots the copies must equal.
        JsonObject copied = dayOnServer(day, 0);
        for (int picked : new int[]{saturday, other}) {
            JsonObject copy = dayOnServer(day, picked);
            // The copy unblocks the Saturday as well, since the source day is open.
            assertEquals(0, copy.get("isDayBlocked").getAsInt());
            assertEquals(copied.get("slots"), copy.get("slots"));
        }
    }
}
