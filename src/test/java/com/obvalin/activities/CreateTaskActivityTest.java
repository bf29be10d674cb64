/*
 * Drives the task creation screen through Robolectric the way a user would: it taps views, builds
 * each screen a tap starts, and hands that screen's result back. It then checks the task the
 * server ends up holding, found through viewTaskForDate. The helpers must run in the order opened,
 * pick, returned. opened taps and builds the next screen, pick waits for a list row and taps it,
 * and returned delivers the closed screen's result to the screen that started it. The @Before
 * saves a phone location, which gives the address field its starting value. find walks any JSON
 * tree to the task for a customer name.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.waitFor;
import static com.obvalin.activities.TaskDetailsActivityTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.utility.placeapi.PlaceSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.time.LocalDateTime;

/** A task made on the create screen, its address looked up on the map API and its template picked; an appointment. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskActivityTest {
    @Before
    public void phoneLocated() {
        Location here = new Location("gps"); // the phone is at the Harbor Depot
        here.setLatitude(52.5076);
        here.setLongitude(13.3904);
        // This is saved before any screen is built, so the create screen already finds it when it
        // pre-fills the address.
        LocationUtils.saveLocation(RuntimeEnvironment.getApplication(), here);
    }

    /**
     * The full path: a template is picked first, then the map screen's search replaces the
     * pre-filled address, and then the point is saved and the order created.
     */
    @Test
    public void aDeliveryIsCreatedAtTheServerWithTheLookedUpAddressAndPickedTemplate() {
        CreateTaskActivity activity = openForDelivery();
        assertEquals("12 Harbor Street, Berlin", text(activity, R.id.metAddress)); // reverse geocoded from where the phone is
        ((EditText) activity.findViewById(R.id.metUserName)).setText("Lena Braun");
        ((EditText) activity.findViewById(R.id.metPhone)).setText("+49 30 5550240");

        Activity templates = opened(activity, R.id.et_template, SearchTemplateActivity.class);
        pick(templates, R.id.rvTemplate, 0);
        // Activities built separately do not pass results to each other under Robolectric, so
        // without this step the picked template never reaches the create screen.
        returned(activity, templates);
        assertEquals("Parcel Delivery", text(activity, R.id.et_template));
        Activity map = opened(activity, R.id.metAddress, GetAddress.class);
        Activity search = opened(map, com.RescueMate.Driver.R.id.tvAddress, PlaceSearchActivity.class);
        ((EditText) search.findViewById(R.id.etSearch)).setText("station");
        pick(search, R.id.rvSearchList, 0);
        returned(map, search);
        // Confirming the location closes the map screen, and its result is then handed back to the
        // create screen.
        map.findViewById(R.id.btnPickThisLocation).performClick();
        returned(activity, map);
        assertEquals("Central Station, 1 Station Plaza, Berlin", text(activity, R.id.metAddress));
        // Save details first puts the point into the list of points, as
        // aSavedPointOpensAgainForEditing shows. Only after that is create order tapped.
        click(activity, R.id.btnSaveDetails);
        click(activity, R.id.btnCreateOrder);

        // The test waits for the screen to finish before it reads the result intent and queries
        // the server.
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("reload_tasks_list", false));
        // The date queried is that of a moment fifteen minutes from now, so a task starting then
        // is found on the right day even just before midnight. find searches the whole response
        // for the name, so the nesting of tasks in it does not matter.
        JsonObject task = find(call("viewTaskForDate", "date", LocalDateTime.now().plusMinutes(15).toLocalDate().toString()), "Lena Braun");
        assertEquals("Central Station, 1 Station Plaza, Berlin", task.get("job_address").getAsString());
        // A tolerance of 1e-4 degrees, about 11 metres of latitude, lets small rounding of the
        // stored coordinate pass.
        assertEquals(52.5251, task.get("job_latitude").getAsDouble(), 1e-4);
        // The first custom field's template_id is expected to hold the picked template's name.
        assertEquals("Parcel Delivery", task.getAsJsonObject("fields").getAsJsonArray("custom_field").get(0).getAsJsonObject().get("template_id").getAsString());
    }

    /**
     * Each field is tried in turn, and the previous field is given a valid value each time, so
     * only one rule fails per tap. At the end the review area must still be hidden.
     */
    @Test
    public void aPointWithABadPhoneOrEmailOrNoAddressIsNotSaved() {
        CreateTaskActivity activity = openForDelivery();
        EditText phone = activity.findViewById(R.id.metPhone), email = activity.findViewById(R.id.metEmail), address = activity.findViewById(R.id.metAddress);
        phone.setText("12");
        click(activity, R.id.btnSaveDetails);
        assertEquals(Restring.getString(activity, R.string.invalid_phone_number), String.valueOf(phone.getError()));
        phone.setText("+49 30 5550240");
        email.setText("lena-at-example");
        click(activity, R.id.btnSaveDetails);
        assertEquals(Restring.getString(activity, R.string.invalid_email), String.valueOf(email.getError()));
        email.setText("lena@example.com");
        // Clearing the reverse-geocoded address leaves the field empty, which must raise the
        // required error.
        address.setText("");
        click(activity, R.id.btnSaveDetails);
        assertEquals(Restring.getString(activity, R.string.required), String.valueOf(address.getError()));
        // The review area stays hidden after all three refused saves.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.layoutReviewDetails).getVisibility());
    }

    @Test
    public void aSavedPointOpensAgainForEditing() {
        CreateTaskActivity activity = openForDelivery();
        ((EditText) activity.findViewById(R.id.metUserName)).setText("Lena Braun");
        ((EditText) activity.findViewById(R.id.metPhone)).setText("+49 30 5550240");
        click(activity, R.id.btnSaveDetails);
        RecyclerView points = activity.findViewById(R.id.rvTasks);
        // Without a measure and layout pass the RecyclerView creates no child rows, and
        // getChildAt(0) would return null.
        layout(points);
        points.getChildAt(0).findViewById(R.id.rlTask).performClick();  // a delivery has no end time
        assertEquals("Lena Braun", text(activity, R.id.metUserName));
        // The delete control is expected to be visible for a reopened point.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llDelete).getVisibility());
    }

    @Test
    public void aFleetOfAppointmentsMakesAnAppointmentFromHomesSideMenu() {
        // Signing in as this seed agent and opening from Home's side menu uses the intent Home
        // builds, not one made by the test.
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        Activity activity = opened(home, R.id.btnCreateTaskSideMenu, CreateTaskActivity.class);
        waitFor(() -> !text(activity, R.id.metAddress).isEmpty());  // the details straight away, with an end time
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llEndTime).getVisibility());
        ((EditText) activity.findViewById(R.id.metUserName)).setText("Dr. Jonas Weber");
        Activity templates = opened(activity, R.id.et_template, SearchTemplateActivity.class);
        pick(templates, R.id.rvTemplate, 0);
        returned(activity, templates);
        assertEquals("Field Service", text(activity, R.id.et_template));
        click(activity, R.id.btnSaveDetails);
        click(activity, R.id.btnCreateOrder);

        waitFor(activity::isFinishing);
        JsonObject task = find(call("viewTaskForDate", "date", LocalDateTime.now().plusMinutes(15).toLocalDate().toString()), "Dr. Jonas Weber");
        assertEquals(3, task.get("job_type").getAsInt());  // an appointment, from the start to the end time
        // The server returns these datetimes with a space between date and time, so the space is
        // replaced by T for LocalDateTime.parse. The 30 asserted is the span in minutes from
        // pickup to delivery.
        assertEquals(30, Duration.between(LocalDateTime.parse(task.get("job_pickup_datetime").getAsString().replace(' ', 'T')),
                LocalDateTime.parse(task.get("job_delivery_datetime").getAsString().replace(' ', 'T'))).toMinutes());
        // This test never opens the map, so the address stays the one reverse-geocoded from the
        // saved phone location.
        assertEquals("12 Harbor Street, Berlin", task.get("job_address").getAsString());
    }

    /** Opened as the side menu opens it (with the agent's fleet info), then "Delivery" chosen. */
    private static CreateTaskActivity openForDelivery() {
        // The sign-in must come first, because the intent carries the fleet info AppManager holds
        // after it.
        AppTestSupport.signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateTaskActivity.class)
                .putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo());
        // setup takes the activity through create, start and resume.
        CreateTaskActivity activity = Robolectric.buildActivity(CreateTaskActivity.class, intent).setup().get();
        // Settling runs the screen's posted work before the delivery button is tapped.
        settle();
        click(activity, R.id.btnDelivery);
        // The address is filled after the tap, so returning only once it is non-empty lets callers
        // rely on its starting value.
        waitFor(() -> !text(activity, R.id.metAddress).isEmpty());
        return activity;
    }

    /** Taps the view and builds the screen it starts, as the phone would. */
    private static Activity opened(Activity from, int viewId, Class<? extends Activity> screen) {
        click(from, viewId);
        // getNextStartedActivity hands back the oldest started intent and removes it. If the tap
        // started nothing it returns null, and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The real started intent is reused, so the new screen gets the extras the app put in it.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps a row of the screen's list once the list shows it; the screen closes with its pick. */
    private static void pick(Activity screen, int listId, int row) {
        RecyclerView list = screen.findViewById(listId);
        settle(); // the search waits for typing to pause
        // The wait is for more items than the row index, so row 0 needs at least one item.
        waitFor(() -> list.getAdapter().getItemCount() > row);
        layout(list);
        // Some rows keep the click on an rlParent child and others on the row itself, so the tap
        // goes to whichever of the two exists.
        android.view.View item = list.getChildAt(row), tappable = item.findViewById(R.id.rlParent);
        (tappable != null ? tappable : item).performClick();
        // A pick closes the screen that offered it, so returning only after it finishes lets
        // returned read its result.
        waitFor(screen::isFinishing);
    }

    /** The closed screen's result, handed to the screen that started it. */
    private static void returned(Activity to, Activity closed) {
        waitFor(closed::isFinishing);
        // Passing the closed screen's own intent as the request lets Robolectric match the result
        // to the request made with it. The code and data are whatever the closed screen set.
        shadowOf(to).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        // Settling runs the receiving screen's handling of the result before the caller's next
        // assertion.
        settle();
    }

    /**
     * Searches depth first and returns the first object anywhere in the tree whose
     * customer_username equals the name, or null when none matches, so the caller's next get
     * throws. For {"data":[{"customer_username":"Lena Braun"}]} it goes into the object, then the
     * array, then matches.
     */
    private static JsonObject find(JsonElement e, String customer) {
        if (e.isJsonObject() && e.getAsJsonObject().has("customer_username")
                && customer.equals(e.getAsJsonObject().get("customer_username").getAsString())) return e.getAsJsonObject();
        // Objects are searched through their values and arrays through their elements. Primitives
        // and JSON null get an empty list, which ends the recursion.
        Iterable<JsonElement> children = e.isJsonObject() ? e.getAsJsonObject().asMap().values() : e.isJsonArray() ? e.getAsJsonArray() : java.util.List.of();
        for (JsonElement child : children) {
            JsonObject found = find(child, customer);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity activity, int id) {
        // Settling on both sides lets the previous tap's guard run out before this tap, and then
        // runs whatever this tap posted.
        settle();
        activity.findViewById(id).performClick();
        settle();
    }

    /** The screen's animations and delayed posts run, and the tap guard's 0.9 s pass. */
    private static void settle() {
        // The main looper runs on Robolectric's fake clock for one second, which is longer than
        // the guard's interval.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static String text(Activity activity, int id) {
        // The cast expects an EditText, so an id of any other kind of view throws
        // ClassCastException.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
