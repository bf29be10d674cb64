package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.model.availability.Day;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J36: the week's availability from the server, and a day made unavailable from its editor. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    @Before
    public void signIn() {
        NewAgent.signUp(); // an agent of its own: the test changes the schedule
    }

    private static JsonObject dayOnServer(int index) {
        return AppTestSupport.call("getWeekAvailability", "blank_array_check", "1").getAsJsonObject("data")
                .getAsJsonArray("days").get(index).getAsJsonObject();
    }

    @Test
    public void theWeekComesFromTheServerAndADaySwitchedOffIsSavedUnavailable() {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        RecyclerView dates = schedule.findViewById(R.id.date_recycler_view);
        RecyclerView grid = schedule.findViewById(R.id.availability_recycler_view);
        AppTestSupport.waitFor(() -> dates.getAdapter() != null && dates.getAdapter().getItemCount() == 7);
        assertEquals(24 * 7, grid.getAdapter().getItemCount());
        assertEquals(7, schedule.getAvailabilityData().getDays().size());

        dates.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        dates.layout(0, 0, 2000, 200);
        int open = 0; // a day with open slots (the agent has no tasks, so none is busy)
        while (schedule.getAvailabilityData().getDays().get(open).isDayBlocked()) open++;
        dates.findViewHolderForAdapterPosition(open).itemView.findViewById(R.id.tvDate).performClick();
        Intent edit = shadowOf(schedule).getNextStartedActivity();
        assertEquals(EditScheduleActivity.class.getName(), edit.getComponent().getClassName());

        EditScheduleActivity editor = Robolectric.buildActivity(EditScheduleActivity.class, edit).setup().get();
        ((CompoundButton) editor.findViewById(R.id.switchAvailablity)).setChecked(false);
        assertTrue(editor.findViewById(R.id.btnSave).isShown());
        editor.findViewById(R.id.btnSave).performClick();
        AppTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(((Day) shadowOf(editor).getResultIntent().getSerializableExtra(Day.class.getName())).isDayBlocked());
        JsonObject saved = dayOnServer(open);
        assertEquals(1, saved.get("isDayBlocked").getAsInt());
        for (JsonElement slot : saved.getAsJsonArray("slots")) assertEquals(1, slot.getAsJsonObject().get("availableStatus").getAsInt());
    }
}
