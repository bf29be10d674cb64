/*
 * Robolectric tests that sign the agent in against the test server before each test, open
 * HomeActivity through open() or loaded(), drive its views, and compare what it shows with the
 * server's own answers fetched by call(). The helpers at the end turn the server's JSON into
 * sorted sets of job ids (onServer) and read the ids the task list shows (shown), so several
 * checks compare two such sets. The home field holds the controller of the last Home opened, so
 * close() can destroy it; tests that open a second Home destroy the first one themselves.
 */
package com.obvalin;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.snackbar;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DateInfo;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/** Home (and the face check): the day's tasks from the replacement server and what the agent does on them. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The first fleet entry of the login made in signIn(). open() puts it into the Home intent,
     * and the face test replaces it after signing in again.
     */
    private FleetInfo fleetInfo;
    private ActivityController<HomeActivity> home;

    @Before
    public void signIn() {
        // AppTestSupport.signedIn points the app at the test server, logs in and stores the login
        // data, so each test starts with a signed-in agent.
        fleetInfo = AppTestSupport.signedIn().getFleetInfo().get(0);
    }

    @After
    public void close() {
        // A test that fails before opening Home leaves home null; otherwise the last Home opened
        // is taken through pause, stop and destroy.
        if (home != null) home.pause().stop().destroy();
    }

    @Test
    public void homeShowsTheDaysTasksAndTheNewTaskCountWhichOpensTheOffers() {
        HomeActivity activity = open(null);
        // The expected ids are fetched after Home is open, and waitFor retries the comparison,
        // because the list fills only after Home's own request returns.
        Set<String> today = onServer(LocalDate.now(), false, ACTIVE);
        waitFor(() -> shown(activity).equals(today));
        // The offer count comes from the server's getNewTasks reply. The button text must begin
        // with that number and a space; e.g. 3 offers need text starting with "3 ".
        int offers = call("getNewTasks").getAsJsonObject("data").getAsJsonArray("newTasks").size();
        Button newTasks = activity.findViewById(R.id.btnNewOrder);
        assertEquals(View.VISIBLE, newTasks.getVisibility());
        assertTrue(newTasks.getText().toString().startsWith(offers + " "));

        click(newTasks);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("on_button_click", false));
    }

    @Test
    public void theCalendarShowsTheServersCountsOfADayAndLoadsItsTasks() {
        HomeActivity activity = loaded(null);
        // Picks tomorrow, or yesterday when tomorrow is the 1st, so the day stays in today's
        // month; e.g. on the 31st it picks the 30th.
        LocalDate day = LocalDate.now().plusDays(LocalDate.now().plusDays(1).getDayOfMonth() == 1 ? -1 : 1);
        activity.findViewById(R.id.llDate).performClick();
        GridView grid = activity.findViewById(R.id.gvCalendar);
        tapDay(grid, day);  // before the month's counts have come
        idle();
        // A tap that comes before the month's counts is refused with a snackbar ending in the
        // please-wait text.
        assertTrue(snackbar(activity).endsWith(Restring.getString(activity, R.string.please_wait_text)));

        // The calendar's progress bar going away marks the month's counts as loaded, so the second
        // tap on the same day is accepted.
        waitFor(() -> activity.findViewById(R.id.pbLoadingCalendar).getVisibility() == View.GONE);
        tapDay(grid, day);
        // The month's data array starts at day 1, so day N is element N - 1. The total and
        // incomplete counts shown must equal that element's values.
        JsonObject counts = call("viewTasksForMonth", "month", "" + day.getMonthValue(), "year", "" + day.getYear())
                .getAsJsonArray("data").get(day.getDayOfMonth() - 1).getAsJsonObject();
        assertEquals(counts.get("total_tasks").getAsString(), text(activity, R.id.tvTotalTasksValue));
        assertEquals(counts.get("incomplete_tasks").getAsString(), text(activity, R.id.tvPendingTasksValue));
        activity.findViewById(R.id.btnViewTasks).performClick();
        // View tasks loads the chosen day's list, which must match the server's active tasks for
        // that day.
        waitFor(() -> shown(activity).equals(onServer(day, false, ACTIVE)));
    }

    @Test
    public void theStatusAndTemplateFiltersLeaveOnlyTheMatchingTasks() {
        HomeActivity activity = loaded(null);
        activity.findViewById(R.id.llFilterIcon).performClick();
        // The status row rlFilterAssign is expected to keep only tasks with job_status 0. The
        // template view found by the tag "Parcel Delivery" keeps only tasks whose first custom
        // field has that template_id.
        activity.findViewById(R.id.rlFilterAssign).performClick();
        activity.findViewById(R.id.llTemplateParent).findViewWithTag("Parcel Delivery").performClick();
        activity.findViewById(R.id.btnApplyFilter).performClick();

        // This is checked without waiting, so the filter must act on the list already loaded
        // rather than on a new request.
        assertEquals(onServer(LocalDate.now(), false, t -> t.get("job_status").getAsInt() == 0
                && "Parcel Delivery".equals(t.getAsJsonObject("fields").getAsJsonArray("custom_field").get(0).getAsJsonObject().get("template_id").getAsString())),
                shown(activity));
    }

    @Test
    public void aKeywordSearchesTheTasksAndOneMatchingNoneShowsTheEmptyFilterState() {
        HomeActivity activity = loaded(null);
        activity.findViewById(R.id.llFilterIcon).performClick();
        // The expected set holds the active tasks whose whole JSON text, lowercased, contains
        // "harbor street".
        search(activity, "harbor");
        assertEquals(onServer(LocalDate.now(), false, ACTIVE.and(t -> t.toString().toLowerCase().contains("harbor street"))), shown(activity));

        activity.findViewById(R.id.llFilterIcon).performClick();
        search(activity, "no-such-task");
        // A keyword matching nothing shows frameNoTask with the no-result text instead of an empty
        // list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameNoTask).getVisibility());
        assertEquals(Restring.getString(activity, R.string.no_result_found), text(activity, R.id.tvAllClear));

        // Clearing the keyword brings back every active task of the day.
        activity.findViewById(R.id.rlClearKeyword).performClick();
        assertEquals(onServer(LocalDate.now(), false, ACTIVE), shown(activity));
    }

    @Test
    public void sortingByDistanceListsTheDaysTasksNearestToTheAgentFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        HomeActivity activity = loaded(null);
        Location here = new Location(LocationManager.GPS_PROVIDER);  // north of the day's tasks
        here.setLatitude(52.539);
        here.setLongitude(13.41);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Waits until the app's last known location is the simulated one, so the sort uses this
        // point and not an earlier fix.
        waitFor(() -> LocationUtils.getLastLocation(activity).getLatitude() == here.getLatitude());

        activity.findViewById(R.id.llFilterIcon).performClick();
        activity.findViewById(R.id.rlSortingDistance).performClick();
        activity.findViewById(R.id.btnApplyFilter).performClick();
        Map<String, Float> distance = new HashMap<>();
        for (JsonElement group : call("viewTaskForDate", "date", LocalDate.now().toString(), "show_history", "0").getAsJsonObject("data").getAsJsonArray("data"))
            for (JsonElement e : group.getAsJsonArray()) {
                JsonObject task = e.getAsJsonObject();
                // A task of job_type 0 is measured from its pickup coordinates and any other task
                // from its job coordinates, both with Location.distanceTo.
                String at = task.get("job_type").getAsInt() == 0 ? "job_pickup_" : "job_";
                if (ACTIVE.test(task)) distance.put(task.get("job_id").getAsString(), here.distanceTo(at(task.get(at + "latitude").getAsDouble(), task.get(at + "longitude").getAsDouble())));
            }
        List<Float> shown = new ArrayList<>();
        // Each shown task takes its distance out of the map, so an empty map at the end proves the
        // list holds every active task exactly once. A task missing from the map adds null, which
        // makes the sort throw.
        for (Task task : ((TasksAsListAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter()).getTasksList())
            shown.add(distance.remove(task.getJob_id()));
        assertEquals(Map.of(), distance);
        List<Float> nearestFirst = new ArrayList<>(shown);
        Collections.sort(nearestFirst);
        // The shown order must already be ascending, nearest first.
        assertEquals(nearestFirst, shown);
    }

    @Test
    public void goingOnDutyTellsTheServerAndShowsItsMessage() {
        Context context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().setFleetStatus(context, false);  // the agent went off duty earlier
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity activity = loaded(null);
        // While the agent is off duty, Home shows the fleet-status layout; going on duty must hide
        // it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fleet_status).getVisibility());

        ((CompoundButton) activity.findViewById(R.id.switchFleetStatus)).setChecked(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The same status change is sent to the server again to learn its pop-up message, and the
        // dialog must show that text.
        String serverSays = call("changeFleetStatus", "is_available", "1").getAsJsonObject("data")
                .getAsJsonObject("pop_up_message").get("message").getAsString();
        assertEquals(serverSays, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(AppManager.getInstance().getFleetStatus(context));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fleet_status).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG pictures
    public void theFaceCheckRefusesAFaceUnlikeTheProfilePictureAndTakesTheAgentsOwn() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppManager.getInstance().getFleetInfo().setFace_authentication(1); // the fleet asks for the face before duty
        fleetInfo.setFace_authentication(1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra(FleetInfo.class.getName(), fleetInfo)).setup().get();
        profile.findViewById(R.id.profileRl).performClick();  // with no profile picture yet: the camera
        // The profile picture: the left half has shade 40 and the right half 210. The later
        // pictures are compared with this one.
        takePhoto(profile, 40, true);
        // Waits until the server's fleet record holds a picture, meaning the upload has finished.
        waitFor(() -> !call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject()
                .get("fleet_image").getAsString().isEmpty());

        fleetInfo = AppTestSupport.signedIn().getFleetInfo().get(0);  // the next login brings the picture's flag
        AppManager.getInstance().getFleetInfo().setFace_authentication(1);
        fleetInfo.setFace_authentication(1);
        // Off duty again, so turning the switch on starts the face check. A location fix is stored
        // before Home opens.
        AppManager.getInstance().setFleetStatus(context, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5076);
        fix.setLongitude(13.3904);
        LocationUtils.saveLocation(context, fix);
        HomeActivity activity = loaded(null);
        CompoundButton duty = activity.findViewById(R.id.switchFleetStatus);
        duty.setChecked(true);
        takePhoto(activity, 40, false);  // someone else: the same shades the other way round
        waitFor(() -> "Your face did not match. Please contact support.".equals(snackbar(activity)));
        // The mismatch leaves the agent off duty.
        assertFalse(AppManager.getInstance().getFleetStatus(context));

        // Switching off and then on again starts a new face check.
        duty.setChecked(false);
        duty.setChecked(true);
        takePhoto(activity, 52, true);  // the agent again, in other light
        waitFor(() -> AppManager.getInstance().getFleetStatus(context));
        // The server's fleet record must also show the agent as available.
        assertEquals("1", call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject()
                .get("is_available").getAsString());
    }

    /** The camera app: a picture, dark on one side and light on the other, to the file the app asked for. */
    private static void takePhoto(Activity activity, int dark, boolean darkLeft) throws IOException {
        // Each waitFor try idles half a second until the activity has started a camera intent. The
        // intent is kept in a one-element array because the lambda cannot assign a local.
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            camera[0] = shadowOf(activity).getNextStartedActivityForResult();
            return camera[0] != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(camera[0].intent.getAction());
        });
        Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        // The background shade is dark + 170 in every channel, e.g. 210 for dark 40. darkLeft
        // decides which half of the 240-pixel width, x 0 to 120 or 120 to 240, gets the dark
        // shade.
        picture.eraseColor(Color.rgb(dark + 170, dark + 170, dark + 170));
        Paint shade = new Paint();
        shade.setColor(Color.rgb(dark, dark, dark));
        new Canvas(picture).drawRect(darkLeft ? 0 : 120, 0, darkLeft ? 120 : 240, 320, shade);
        // The file is image.jpg in the app's external Pictures folder, where the test expects the
        // app to look after the camera returns.
        try (OutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the app takes one tap a second
        // The camera answers RESULT_OK with no data, so the app must read the picture from the
        // file.
        shadowOf(activity).receiveResult(camera[0].intent, Activity.RESULT_OK, null);
    }

    @Test
    public void goingOffDutyWithATaskInProgressIsRefusedAndTheSwitchStaysOn() {
        // Creates at the server a task dated 30 days ahead and sets it to job_status 1, so the
        // agent has a task in progress.
        String jobId = call("createTask", "layout_type", "0", "deliveries", "[{\"address\":\"7 Park Lane, Berlin\",\"latitude\":\"52.525\","
                + "\"longitude\":\"13.401\",\"name\":\"Parkside Clinic\",\"time\":\"" + LocalDate.now().plusDays(30) + " 10:00:00\"}]")
                .getAsJsonObject("data").getAsJsonArray("job_ids").get(0).getAsString();
        call("changeJobStatus", "job_id", jobId, "job_status", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity activity = loaded(null);
        // The switch must start checked, with the agent on duty.
        CompoundButton duty = activity.findViewById(R.id.vFleetStatus);
        assertTrue(duty.isChecked());

        duty.setChecked(false);
        waitFor(() -> snackbar(activity) != null);
        // The expected text is the server's reply message to the same off-duty request, fetched
        // directly. Both the switch and the stored status must stay on.
        assertEquals(call("changeFleetStatus", "is_available", "0").get("message").getAsString(), snackbar(activity));
        assertTrue(duty.isChecked());
        assertTrue(AppManager.getInstance().getFleetStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theTravelSummaryShowsTheServersPathOfTheDayAndLocationPingsAreLimited() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity activity = loaded(null);
        activity.findViewById(R.id.btnTravelSummary).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5123);
        fix.setLongitude(13.4011);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is what the app reports, so the path fetched later must contain its
        // latitude, 52.5123.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The progress bar turning INVISIBLE marks the summary as loaded, and three more seconds
        // let pending posts run.
        waitFor(() -> activity.findViewById(R.id.pbtravelSummary).getVisibility() == View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JsonObject path = call("getPathForDate", "date", LocalDate.now().toString()).getAsJsonObject("data");
        assertEquals(path.get("completedTasks").getAsString(), text(activity, R.id.tvTasks));
        assertTrue(path.getAsJsonArray("pathHistory").toString().contains("52.5123"));

        // The first manual ping. The second one, just over a second later, must be refused with
        // the limit message.
        click(activity.findViewById(R.id.lastUpdateLocationIV));
        long pinged = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - pinged > 1000);  // the app counts whole seconds
        click(activity.findViewById(R.id.lastUpdateLocationIV));
        // Turns the limit message, formatted with 0, into a regex by putting 2\d in place of every
        // 0, so it matches a wait from 20 to 29. This holds only while the message has no other 0.
        String limit = activity.getString(R.string.location_update_limit, 0L).replace("0", "2\\d");
        waitFor(() -> {  // a snackbar still showing from the first ping goes first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return snackbar(activity) != null && snackbar(activity).matches(limit);
        });
    }

    @Test
    public void historyShowsTheFinishedTasksOfTheDayWithOnlyTheFinalStatusFilters() {
        HomeActivity activity = loaded(null);
        // The history entry of the side menu starts HomeActivity again, with
        // opened_from_home_side_menu set.
        activity.findViewById(R.id.llHistory).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), history.getComponent().getClassName());
        assertTrue(history.getBooleanExtra("opened_from_home_side_menu", false));

        LocalDate day = LocalDate.now().minusDays(2);  // the day Home showed before the side menu was opened
        // The first Home is destroyed here; open() then stores the history Home in home, and
        // close() destroys that one.
        home.pause().stop().destroy();
        // open() adds the history intent's extras, with selected_date among them, over the usual
        // login extras.
        HomeActivity past = open(history.putExtra("selected_date", day.toString()).getExtras());
        Set<String> finished = onServer(day, true, t -> true);
        // A day with no finished tasks would make the comparisons pass without checking anything,
        // so the seed data must have some two days back.
        assertFalse(finished.isEmpty());
        waitFor(() -> shown(past).equals(finished));
        // The day's history must equal the tasks of that day's normal list that are not active.
        assertEquals(onServer(day, false, ACTIVE.negate()), finished);
        // Only final-status filters are offered: the assign row is hidden and the failed row is
        // visible.
        assertEquals(View.GONE, past.findViewById(R.id.rlFilterAssign).getVisibility());
        assertEquals(View.VISIBLE, past.findViewById(R.id.rlFilterFailed).getVisibility());
    }

    @Test
    public void aScannedCodeTakesTheTaskOverAndOffersToScanAnother() {
        HomeActivity activity = loaded(null);
        click(activity.findViewById(R.id.btnScanTasks));
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), scanner.getComponent().getClassName());

        // The scanner is answered with the code ORD-8001 under SCAN_RESULT. The dialog message
        // must name the task and end with the prompt to scan another code.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ORD-8001"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(message.startsWith("Task ORD-8001 ") && message.endsWith(Restring.getString(activity, R.string.another_code)));
        // The server must then list the signed-in agent as the fleet of job 8001.
        JsonObject task = call("viewTaskViaId", "job_id", "8001").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(fleetInfo.getFleet_id(), task.get("fleet_id").getAsString());

        // OK on the dialog opens the scanner again.
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(CustomScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTutorialRunsOnTheFirstOpenStepByStepAndNotAgain() {
        HomeActivity activity = loaded(null);
        View tutorial = activity.findViewById(R.id.rlTutorialsParent);
        TextView next = activity.findViewById(R.id.tvTutorialsNext);
        // Three seconds of looper time let each delayed tutorial step appear before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        String done = Restring.getString(activity, R.string.done_text);
        for (int step = 2; step <= 6; step++) {  // six steps, the last one pointing at the new-task button
            // Before the last step, the next button must not read Done.
            assertNotEquals(done, next.getText().toString());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnTutorialNewOrder).getVisibility());
        assertEquals(done, next.getText().toString());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, tutorial.getVisibility());

        home.pause().stop().destroy();
        // A new Home in the same test must not show the tutorial, so finishing it is remembered
        // beyond the activity.
        assertEquals(View.GONE, loaded(null).findViewById(R.id.rlTutorialsParent).getVisibility());
    }

    // ---------------------------------------------------------------- how the test reaches the app

    /** Home as LoginDataParser opens it after the login (extras: as the side menu opens it for history). */
    private HomeActivity open(Bundle extras) {
        // The extras hold the fleet info, button_type 0 and is_first_time_home_open. Extras passed
        // in are added last, so they replace any of the same keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra(FleetInfo.class.getName(), fleetInfo);
        intent.putExtra("button_type", 0);
        intent.putExtra("is_first_time_home_open", true);
        if (extras != null) intent.putExtras(extras);
        // The controller is kept in home so that close() can destroy it; calling open() again
        // without destroying the first Home leaves that Home running.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return home.get();
    }

    private HomeActivity loaded(Bundle extras) {
        HomeActivity activity = open(extras);
        // Loaded means the list shows at least one task, so on a day with nothing to show this
        // waits the full 10 s and fails.
        waitFor(() -> !shown(activity).isEmpty());
        return activity;
    }

    /** Taps that the app lets through once a second. */
    private static void click(View view) {
        // Idling a second first also moves the clock that the app's tap guard reads, so two
        // click() calls in a row come a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    private static void search(HomeActivity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.etSearch)).setText(keyword);
        activity.findViewById(R.id.btnApplyFilter).performClick();
    }

    private static void tapDay(GridView grid, LocalDate day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DateInfo info = (DateInfo) grid.getAdapter().getItem(i);
            // Cells marked extra are skipped. The first other cell with the day's number is tapped
            // through a view the adapter builds for it, and a day with no such cell fails the
            // test.
            if (!info.isExtra() && info.getDateItem().getDay() == day.getDayOfMonth()) {
                grid.getAdapter().getView(i, null, grid).performClick();
                return;
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    private static Set<String> shown(HomeActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        Set<String> ids = new TreeSet<>();
        // Ids count as shown only while frameBottomSheet is visible. Otherwise the set is empty,
        // and loaded() waits for that to change.
        if (list.getAdapter() != null && activity.findViewById(R.id.frameBottomSheet).getVisibility() == View.VISIBLE)
            for (Task task : ((TasksAsListAdapter) list.getAdapter()).getTasksList()) ids.add(task.getJob_id());
        return ids;
    }

    /** Tasks not finished: the ones Home lists when the fleet shows active tasks only. */
    private static final Predicate<JsonObject> ACTIVE = t -> !Set.of(2, 3, 5, 8, 9).contains(t.get("job_status").getAsInt());

    /** The agent's tasks of a day at the server (its history list if asked) that pass the test. */
    private static Set<String> onServer(LocalDate day, boolean history, Predicate<JsonObject> test) {
        Set<String> ids = new TreeSet<>();
        // The server groups the tasks as an array of arrays under data.data; every inner array
        // goes into one sorted set of job ids, the same form that shown() returns.
        for (JsonElement group : call("viewTaskForDate", "date", day.toString(), "show_history", history ? "1" : "0")
                .getAsJsonObject("data").getAsJsonArray("data"))
            for (JsonElement e : group.getAsJsonArray())
                if (test.test(e.getAsJsonObject())) ids.add(e.getAsJsonObject().get("job_id").getAsString());
        return ids;
    }

    private static Location at(double latitude, double longitude) {
        // A Location carrying only coordinates, so distanceTo compares the two positions alone.
        Location place = new Location("place");
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        return place;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
