/*
 * Tests the taxi screen, opened as the task list opens a taxi task. The task is read through the
 * app's REST client and passed as a parcelable extra keyed by Task's class name. The seed ride
 * 4005 is used for what the screen shows and for the full slide sequence to the earnings screen. A
 * ride made by the test itself is used for the refused arrival. standAt stores the phone's last
 * location through LocationUtils before a slide. slide waits for the slider to show again, so each
 * step starts only after the previous answer was taken in. Reading the server goes through
 * TaskDetailsActivityTest.serverStatus.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.waitFor;
import static com.obvalin.activities.TaskDetailsActivityTest.serverStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.LocalDate;

/** The seed's ride of today (4005), and rides of the tests' own made at the server, opened as the task list opens a taxi task. */
@RunWith(RobolectricTestRunner.class)
public class TaxiActivityTest {
    @Before
    public void signIn() {
        // Reuses the details test's sign-in, which also grants the location permissions the taxi
        // screen uses.
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void theRideShowsItsRiderAndOffersToAcceptAndCall() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // This repeats open below inline, so the test can check the ride before any slide.
        Task ride = RestClient.getApiInterface(context).viewTaskViaId(new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(context)).add("job_id", "4005").build().getMap())
                .execute().body().toResponseModel(Task[].class)[0];
        Intent intent = new Intent(context, TaxiActivity.class).putExtra(Task.class.getName(), ride);
        TaxiActivity activity = Robolectric.buildActivity(TaxiActivity.class, intent).setup().get();
        idle();
        assertEquals("Emma Wagner", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        // A ride not yet accepted offers accept on its slider.
        assertEquals(Restring.getString(activity, R.string.accept_text),
                ((TextView) activity.findViewById(R.id.tvPositiveSlider)).getText().toString());
        activity.findViewById(R.id.rlCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the last digits are checked, so the app may format the number before them.
        assertTrue(String.valueOf(dial.getData()).endsWith("5550209"));
        // Opening and tapping call leave the ride at status 0 at the server.
        assertEquals(0, serverStatus("4005"));
    }

    @Test
    public void theSliderTakesTheRideFromAcceptToCompleteAtTheServer() throws IOException {
        TaxiActivity activity = open("4005");
        // Stands at the coordinates used for the station pickup, so arriving is allowed.
        standAt(52.5251, 13.3694); // at the pickup
        // On this screen the server goes 7, 4, 1, 2, unlike the details screen's 7, 1, 4. Each
        // slide must be confirmed at the server before the next.
        int[] statuses = {7, 4, 1, 2};
        for (int status : statuses) {
            slide(activity);
            waitFor(() -> serverStatus("4005") == status);
        }
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskEarningDetailsActivity.class.getName(), next.getComponent().getClassName());
        TaskEarningDetailsActivity earnings = Robolectric.buildActivity(TaskEarningDetailsActivity.class, next).setup().get();
        // The earnings screen shows the id after some prefix, so only the end " 4005" is checked.
        assertTrue(((TextView) earnings.findViewById(R.id.tvTaskId)).getText().toString().endsWith(" 4005"));
    }

    @Test
    public void arrivingIsRefusedFarFromThePickup() throws IOException {
        String jobId = newRide();
        // Only accepted (7), so the next slide asks to arrive.
        TaskDetailsActivityTest.move(jobId, 7);
        TaxiActivity activity = open(jobId);
        standAt(52.3667, 13.5033); // at the airport, 20 km away
        slide(activity);
        idle();
        // Arriving is refused with a snackbar, and the server status stays 7.
        assertEquals(Restring.getString(activity, R.string.outside_pickup_radius_error), com.obvalin.AppTestSupport.snackbar(activity));
        assertEquals(7, serverStatus(jobId));
    }

    /** A ride of the agent's to Central Station, made at the server as a dashboard makes one; booked for tomorrow, so
     *  that a ride left under way is not one of today's rides that later logins of this JVM resume. */
    private static String newRide() {
        // Returns the first of the returned job_ids, the single delivery made.
        return call("createTask", "layout_type", "0", "deliveries", "[{\"address\":\"1 Station Plaza, Berlin\",\"latitude\":\"52.5251\","
                + "\"longitude\":\"13.3694\",\"name\":\"Jonas Weber\",\"phone\":\"+49 30 5550230\",\"time\":\"" + LocalDate.now().plusDays(1)
                + " 18:00:00\",\"template_name\":\"Taxi Ride\",\"vertical\":\"1\",\"accept\":\"1\"}]")
                .getAsJsonObject("data").getAsJsonArray("job_ids").get(0).getAsString();
    }

    private static TaxiActivity open(String jobId) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Same read as in the first test: synchronous, with the app's token, first task of the
        // answer.
        Task ride = RestClient.getApiInterface(context).viewTaskViaId(new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(context)).add("job_id", jobId).build().getMap())
                .execute().body().toResponseModel(Task[].class)[0];
        Intent intent = new Intent(context, TaxiActivity.class).putExtra(Task.class.getName(), ride);
        TaxiActivity activity = Robolectric.buildActivity(TaxiActivity.class, intent).setup().get();
        // Runs work the activity posted while starting.
        idle();
        return activity;
    }

    /** Where the phone's location service last put the agent. */
    private static void standAt(double lat, double lng) {
        // The provider name "gps" is just a label on the saved fix.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The app's arrival check reads the location saved here.
        LocationUtils.saveLocation(RuntimeEnvironment.getApplication(), location);
    }

    /** As a person slides: once the slider shows again, the app having taken in the last answer. */
    private static void slide(TaxiActivity activity) {
        SeekBar slider = activity.findViewById(R.id.slider);
        // Waits until the slider is shown. Sliding while it is hidden would be ignored and the
        // server status awaited next would never come.
        waitFor(slider::isShown);
        slider.setProgress(100);
        activity.onStopTrackingTouch(slider);
    }
}
