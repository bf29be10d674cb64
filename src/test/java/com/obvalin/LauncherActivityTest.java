/*
 * Drives LauncherActivity under Robolectric, with the app aimed at a test server by
 * AppTestSupport, through the login form, sign-in to HomeActivity, a wrong or empty password, the
 * release-build footer and the forgot-password screen. Each test gets a launcher freshly built in
 * startTheApp and torn down in closeTheApp. The sign-in tests compare the job ids in
 * HomeActivity's task list with the ids the server returns from viewTaskForDate for today, both
 * gathered into sorted sets by shown and onServer. Results that arrive asynchronously, such as
 * snackbars and dialogs, are awaited with waitFor before being asserted.
 */
package com.obvalin;

import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.snackbar;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The start: LauncherActivity inside BaseApplication, logging in against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Kept so that closeTheApp can take this same activity through the rest of its lifecycle.
     */
    private ActivityController<LauncherActivity> launcher;

    @Before
    public void startTheApp() {
        // Comes first, so the launcher is created with the app already aimed at the server.
        AppTestSupport.appPointedAtServer();
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // it posted.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
    }

    @After
    public void closeTheApp() {
        // The reverse of setup(), so no resumed launcher outlives the test.
        launcher.pause().stop().destroy();
    }

    @Test
    public void startingTheAppShowsTheLoginScreen() {
        assertTrue(launcher.get().findViewById(R.id.btnSignIn).isShown());
        assertTrue(launcher.get().findViewById(R.id.etPassword).isShown());
    }

    @Test
    public void theSeedAgentSignsInToHomeWithTheServersTasksForTheDay() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("agent@obvalin.test");
        // Under "data" the server returns groups of tasks; all their ids flattened, for example
        // groups [A, B] and [C] giving {A, B, C}, must be exactly the ids the home list shows.
        assertEquals(onServer("data"), shown(home));
    }

    @Test
    public void aFleetWithRoutesSignsInToTheDaysRouteDrawnOnHomesMap() {
        // For this account the day's tasks come under "routed_tasks" instead of "data".
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        assertEquals(onServer("routed_tasks"), shown(home));
        // The same day is fetched again to read the coordinates of the route's stops.
        JsonObject day = AppTestSupport.call("viewTaskForDate", "date", LocalDate.now().toString()).getAsJsonObject("data");
        // The map's polyline list is read by reflection; one route must give exactly one line.
        List<Polyline> lines = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "googleMap"), "polylines");
        assertEquals(1, lines.size());
        List<LatLng> drawn = ReflectionHelpers.getField(lines.get(0), "points");
        // Only the first route is compared, and the line needs one point per stop.
        JsonArray route = day.getAsJsonArray("routed_tasks").get(0).getAsJsonArray();
        assertEquals(route.size(), drawn.size());
        for (int i = 0; i < route.size(); i++) {  // through the route's stops, in its order
            JsonObject stop = route.get(i).getAsJsonObject();
            // Compared within 1e-5 degrees, not exactly, since the points pass through double
            // arithmetic.
            assertEquals(stop.get("job_latitude").getAsDouble(), drawn.get(i).latitude, 1e-5);
            assertEquals(stop.get("job_longitude").getAsDouble(), drawn.get(i).longitude, 1e-5);
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStaysOnTheLoginScreen() {
        AppTestSupport.signIn(launcher.get(), "agent@obvalin.test", "not-the-password");
        waitFor(() -> snackbar(launcher.get()) != null);
        assertEquals("Incorrect password", snackbar(launcher.get()));
        // A refused sign-in starts no activity, and the button is clickable again for a retry.
        assertNull(shadowOf(launcher.get()).peekNextStartedActivity());
        assertTrue(launcher.get().findViewById(R.id.btnSignIn).isClickable());
    }

    @Test
    public void anEmptyPasswordIsAskedFor() {
        AppTestSupport.signIn(launcher.get(), "agent@obvalin.test", "");
        // Only idle() precedes the assertion here; no server answer is awaited.
        idle();
        assertEquals(Restring.getString(launcher.get(), R.string.please_enter_password_text), snackbar(launcher.get()));
        assertNull(shadowOf(launcher.get()).peekNextStartedActivity());
    }

    @Test
    public void aReleaseBuildOffersNoChoiceOfServerAndShowsItsVersion() {
        // A release build hides the server name and shows the app version instead.
        assertFalse(launcher.get().findViewById(R.id.tvServerName).isShown());
        TextView version = launcher.get().findViewById(R.id.tvAppVersionName);
        assertTrue(version.isShown());
        assertEquals("Version 4.1.73", version.getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetLinkAndReturnsToSignIn() {
        forgotPassword("agent@obvalin.test");
        launcher.get().findViewById(com.RescueMate.Driver.R.id.btnSubmit).performClick();
        // The reset request is answered asynchronously, so the test waits for the confirmation
        // dialog to show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("A link to reset your password was sent to agent@obvalin.test",
                ((TextView) sent.findViewById(R.id.tvMessage)).getText().toString());
        sent.findViewById(R.id.btnAction).performClick();
        idle();
        // Closing the dialog removes the forgot-password fragment, leaving the LOGIN fragment's
        // sign-in button visible.
        assertNull(launcher.get().getSupportFragmentManager().findFragmentByTag("FORGOT_PASSWORD"));
        assertTrue(launcher.get().getSupportFragmentManager().findFragmentByTag("LOGIN").requireView().findViewById(R.id.btnSignIn).isShown());
    }

    @Test
    public void forgotPasswordWantsAValidRegisteredEmail() {
        EditText email = forgotPassword("not-an-email");
        launcher.get().findViewById(com.RescueMate.Driver.R.id.btnSubmit).performClick();
        // A badly formed address is rejected on the field itself through its error text.
        assertEquals(Restring.getString(launcher.get(), R.string.please_enter_valid_email_text), String.valueOf(email.getError()));

        // A well-formed but unknown address reaches the server, whose message appears as a
        // snackbar and opens no dialog.
        email.setText("nobody@obvalin.test");
        launcher.get().findViewById(com.RescueMate.Driver.R.id.btnSubmit).performClick();
        waitFor(() -> snackbar(launcher.get()) != null);
        assertEquals("No agent is registered with this e-mail", snackbar(launcher.get()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** From the sign-in form to the forgot-password screen, its e-mail field filled in. */
    private EditText forgotPassword(String address) {
        // The link swaps in the FORGOT_PASSWORD fragment; idle() lets that transaction commit
        // before its view is looked up.
        launcher.get().findViewById(R.id.tvForgotPassword).performClick();
        idle();
        EditText email = launcher.get().getSupportFragmentManager().findFragmentByTag("FORGOT_PASSWORD").requireView().findViewById(R.id.etEmail);
        email.setText(address);
        return email;
    }

    private static Set<String> shown(HomeActivity home) {
        // A TreeSet drops duplicates and ignores order, so it can be compared directly with
        // onServer's set.
        Set<String> shown = new TreeSet<>();
        for (Task task : ((TasksAsListAdapter) ((RecyclerView) home.findViewById(R.id.recyclerview)).getAdapter()).getTasksList())
            shown.add(task.getJob_id());
        return shown;
    }

    /** The ids of today's tasks that the server lists under the key (the task groups, or the route). */
    private static Set<String> onServer(String key) {
        Set<String> today = new TreeSet<>();
        for (JsonElement group : AppTestSupport.call("viewTaskForDate", "date", LocalDate.now().toString())
                .getAsJsonObject("data").getAsJsonArray(key))
            for (JsonElement task : group.getAsJsonArray()) today.add(task.getAsJsonObject().get("job_id").getAsString());
        return today;
    }
}
