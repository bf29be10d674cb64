/*
 * Reuses the sign-in, task creation, task opening, menu and server lookup helpers of
 * TaskDetailsActivityTest to reach the edit screen through the task screen's edit menu item. One
 * test changes the recipient and checks the server's copy once the screen finishes. The other
 * tries an invalid phone, an invalid email and an empty address in turn. It checks each field's
 * error, that the screen stays open, and that the server's address is unchanged.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.waitFor;
import static com.obvalin.activities.TaskDetailsActivityTest.menu;
import static com.obvalin.activities.TaskDetailsActivityTest.newTask;
import static com.obvalin.activities.TaskDetailsActivityTest.open;
import static com.obvalin.activities.TaskDetailsActivityTest.serverTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Editing a task from its menu. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskActivityTest {
    @Before
    public void signIn() {
        // A new instance is made only to run that class's @Before, so both classes start from the
        // same signed-in state.
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void theEditedRecipientIsSavedAtTheServer() throws IOException {
        String jobId = newTask("Parcel Delivery");
        EditTaskActivity activity = openEdit(jobId);
        // The form is expected to be pre-filled with the recipient newTask gave the task.
        assertEquals("Mia Fischer", field(activity, R.id.metUserNameEditTask).getText().toString());
        field(activity, R.id.metUserNameEditTask).setText("Mia Schmidt");
        activity.findViewById(R.id.btnSaveDetailsEditTask).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Mia Schmidt", serverTask(jobId).get("customer_username").getAsString());
    }

    @Test
    public void aWrongPhoneOrEmailOrNoAddressIsRefused() throws IOException {
        String jobId = newTask("Parcel Delivery");
        EditTaskActivity activity = openEdit(jobId);
        field(activity, R.id.metPhoneEditTask).setText("12");
        activity.findViewById(R.id.btnSaveDetailsEditTask).performClick();
        assertEquals(Restring.getString(activity, R.string.invalid_phone_number), String.valueOf(field(activity, R.id.metPhoneEditTask).getError()));
        field(activity, R.id.metPhoneEditTask).setText("+49 30 5550202");
        field(activity, R.id.metEmailEditTask).setText("mia@");
        activity.findViewById(R.id.btnSaveDetailsEditTask).performClick();
        assertEquals(Restring.getString(activity, R.string.invalid_email), String.valueOf(field(activity, R.id.metEmailEditTask).getError()));
        // The email is emptied rather than corrected, and an empty email passes, so the address
        // check is the only one left to fail.
        field(activity, R.id.metEmailEditTask).setText("");
        field(activity, R.id.metAddressEditTask).setText("");
        activity.findViewById(R.id.btnSaveDetailsEditTask).performClick();
        assertEquals(Restring.getString(activity, R.string.required), String.valueOf(field(activity, R.id.metAddressEditTask).getError()));
        // The refused saves keep the screen open and leave the server's address at the value
        // newTask set.
        assertFalse(activity.isFinishing());
        assertEquals("48 Linden Avenue, Berlin", serverTask(jobId).get("job_address").getAsString());
    }

    /** The edit screen as the task screen's menu opens it. */
    private static EditTaskActivity openEdit(String jobId) throws IOException {
        TaskDetailsActivity details = open(jobId);
        menu(details, R.id.menu_edit_task);
        Intent intent = shadowOf(details).getNextStartedActivity();
        // Checking the class name makes a wrong menu target fail here, not later inside
        // buildActivity.
        assertEquals(EditTaskActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
    }

    private static EditText field(EditTaskActivity activity, int id) {
        return activity.findViewById(id);
    }
}
