package com.obvalin.activities;

import static com.obvalin.activities.TaskDetailsActivityTest.fieldView;
import static com.obvalin.activities.TaskDetailsActivityTest.layout;
import static com.obvalin.activities.TaskDetailsActivityTest.serverField;
import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The table screen of a task's table field: a row marked done saved at the server, a refused save left in editing. */
@RunWith(RobolectricTestRunner.class)
public class TableItemsActivityTest {
    @Before
    public void signIn() {
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void aRowMarkedCompleteIsSavedAtTheServerAndGoesBackToTheTask() throws IOException {
        String jobId = TaskDetailsActivityTest.newTask("Field Service");
        TaskDetailsActivityTest.move(jobId, 7, 1);
        TableItemsActivity activity = tableScreen(jobId, "Parts used");
        ViewGroup rows = activity.findViewById(R.id.rvCheckList);
        layout(rows);
        rows.getChildAt(1).findViewById(R.id.btnComplete).performClick();

        activity.onBackPressed(); // while the row is still being saved
        idle();
        assertEquals(Restring.getString(activity, R.string.please_wait_while_updating_data_text), com.obvalin.AppTestSupport.snackbar(activity));
        assertFalse(activity.isFinishing());
        waitFor(() -> done(serverField(jobId, "Parts_Used"), 1).equals("1"));
        assertEquals("0", done(serverField(jobId, "Parts_Used"), 0));
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        CustomField returned = shadowOf(activity).getResultIntent().getParcelableExtra(CustomField.class.getName());
        assertEquals("1", done(returned.getFleet_data(), 1));
    }

    /** A table save the server refuses leaves the table in editing (Save shown, cells editable), so the agent can save again. */
    @Test
    public void aTableSaveTheServerRefusesOpensEditingAgain() throws IOException {
        String jobId = TaskDetailsActivityTest.newTask("Field Service");
        TaskDetailsActivityTest.move(jobId, 7, 1);
        TableItemsActivity activity = tableScreen(jobId, "Meter readings");
        // meanwhile the task is edited at the server and the field's table taken off: the server refuses a save of rows
        call("editTask", "job_id", jobId, "meta_data", "{\"items\":[{\"label\":\"Meter_Readings\",\"data\":\"\",\"fleet_data\":\"\"}]}");

        activity.findViewById(R.id.llEdit).performClick();
        ViewGroup rows = activity.findViewById(R.id.rvCheckList);
        layout(rows);
        ((EditText) reading(rows).findViewById(R.id.tvTableValue)).setText("4711");
        activity.findViewById(R.id.llSave).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llSave).getVisibility()); // while the save is on its way
        waitFor(() -> "Meter readings is not a table".equals(com.obvalin.AppTestSupport.snackbar(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSave).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCancel).getVisibility());
        layout(rows);
        assertTrue(reading(rows).findViewById(R.id.tvTableValue).isEnabled());
    }

    /** The table screen that the task screen opens for the field. */
    private static TableItemsActivity tableScreen(String jobId, String field) throws IOException {
        TaskDetailsActivity details = TaskDetailsActivityTest.open(jobId);
        fieldView(details, field).findViewById(R.id.rlCheckList).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(TableItemsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TableItemsActivity.class, intent).setup().get();
    }

    /** The "Reading" cell's view in the first row of the table screen. */
    private static View reading(ViewGroup rows) {
        return ((ViewGroup) rows.getChildAt(0).findViewById(R.id.llTablesItems)).getChildAt(1);
    }

    /** The "Done" cell of a row of the table's JSON. */
    private static String done(String table, int row) {
        JsonObject t = JsonParser.parseString(table).getAsJsonObject();
        return t.getAsJsonArray("body").get(row).getAsJsonArray().get(2).getAsJsonObject().get("val").getAsString();
    }
}
