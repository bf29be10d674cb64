/*
 * Reaches the earnings screen in two ways, using TaskDetailsActivityTest's sign-in and static
 * helpers. A slide to success on an arrived task starts the screen. On a task already done at the
 * server, the view-earnings row starts it. The first test compares the distance with the server's
 * job report and finds a rating required before continuing. It then checks that the rating reaches
 * the server and comes back in the result. The second test checks that coming back leaves the
 * details screen open on the same task.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.waitFor;
import static com.obvalin.activities.TaskDetailsActivityTest.move;
import static com.obvalin.activities.TaskDetailsActivityTest.newTask;
import static com.obvalin.activities.TaskDetailsActivityTest.open;
import static com.obvalin.activities.TaskDetailsActivityTest.serverTask;
import static com.obvalin.activities.TaskDetailsActivityTest.slide;
import static com.obvalin.AppTestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** After a task succeeds, its earnings show and the agent rates the customer. */
@RunWith(RobolectricTestRunner.class)
public class TaskEarningDetailsActivityTest {
    @Before
    public void signIn() {
        // Reuses the details test's sign-in and permissions, so both classes start from the same
        // signed-in app.
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void theEarningsShowAndTheRatingGoesToTheServer() throws IOException {
        String jobId = newTask("Taxi Ride");
        // The task is arrived before opening, so the slide to 100 below makes it succeed and
        // starts the earnings screen.
        move(jobId, 7, 1, 4);
        TaskDetailsActivity details = open(jobId);
        slide(details, 100);
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent intent = shadowOf(details).getNextStartedActivity();
        TaskEarningDetailsActivity activity = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        // The expected distance is whatever the server's report holds, so the test does not depend
        // on how the server computes it.
        String distance = call("fetchJobReport", "job_id", jobId).getAsJsonObject("data").get("total_distance").getAsString();
        waitFor(() -> distance.equals(((TextView) activity.findViewById(R.id.tvTotalDistance)).getText().toString()));

        activity.findViewById(R.id.btnContinue).performClick();
        idle();
        // Continuing without a rating is refused with a snackbar.
        assertEquals(activity.getString(R.string.please_rate_to_continue), snackbar(activity));
        ((RatingBar) activity.findViewById(R.id.rbUserRating)).setRating(4);
        activity.findViewById(R.id.btnContinue).performClick();
        // After a rating the screen finishes once its request answers, so the server is read only
        // after isFinishing turns true.
        waitFor(activity::isFinishing);
        assertEquals(4, serverTask(jobId).get("customer_rating").getAsInt());
        // The default of 0 makes a missing extra fail the check instead of matching.
        assertEquals(4f, shadowOf(activity).getResultIntent().getFloatExtra("customer_rating", 0), 0);
    }

    @Test
    public void viewingTheEarningsOfADoneTaskComesBackToIt() throws IOException {
        String jobId = newTask("Taxi Ride");
        // 2 is reached after arrived, so the task is already done when the screen opens.
        move(jobId, 7, 1, 4, 2);
        TaskDetailsActivity details = open(jobId);
        details.findViewById(R.id.rlViewEarnings).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        TaskEarningDetailsActivity activity = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        activity.onBackPressed();
        // Hands the earnings screen's result to the details screen as its onActivityResult would
        // receive it.
        shadowOf(details).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertFalse(details.isFinishing());
        assertEquals(jobId, TaskDetailsActivityTest.text(details, R.id.tvTaskId));
    }
}
