package com.obvalin.activities;

import static com.obvalin.activities.TaskDetailsActivityTest.fieldView;
import static com.obvalin.activities.TaskDetailsActivityTest.layout;
import static com.obvalin.activities.TaskDetailsActivityTest.serverField;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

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

/** A row of a task's table field marked done on the table screen, saved at the server. */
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
        TaskDetailsActivity details = TaskDetailsActivityTest.open(jobId);
        fieldView(details, "Parts used").findViewById(R.id.rlCheckList).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(TableItemsActivity.class.getName(), intent.getComponent().getClassName());
        TableItemsActivity activity = Robolectric.buildActivity(TableItemsActivity.class, intent).setup().get();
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

    /** The "Done" cell of a row of the table's JSON. */
    private static String done(String table, int row) {
        JsonObject t = JsonParser.parseString(table).getAsJsonObject();
        return t.getAsJsonArray("body").get(row).getAsJsonArray().get(2).getAsJsonObject().get("val").getAsString();
    }
}
