/*
 * Drives the task details screen under Robolectric against a running test server. Each test makes
 * its own task at the server with newTask and may advance it with move. It then opens the screen
 * with open, which reads the task back through the app's REST client and makes it current before
 * building the activity. Actions go through slide, menu, fieldView and fill, which hand the
 * activity what its widgets would. Results are checked on screen and at the server through
 * serverTask, serverStatus and serverField, with waitFor polling because the app's requests finish
 * later. The earnings, taxi and verification tests reuse these static helpers and this sign-in, so
 * changing them affects those classes too.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.snackbar;
import static com.obvalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

/** What the agent does on the task screen, each on a task of its own made at the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Shared setup: the other test classes call this method through a new instance instead of
     * repeating it.
     */
    @Before
    public void signIn() {
        AppTestSupport.signedIn();
        // what the agent granted the app on the phone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Forgets any service started while signing in, so getNextStartedService in a test returns
        // only the services that test starts, such as the export's download.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @Test
    public void theScreenShowsTheServersTaskAndCallsAndNavigatesToIt() throws IOException {
        // The task carries the name, address, phone and description written by newTask, which the
        // first four assertions read back.
        String jobId = newTask("Parcel Delivery");
        TaskDetailsActivity activity = open(jobId);
        assertEquals(jobId, text(activity, R.id.tvTaskId));
        assertEquals("Mia Fischer", text(activity, R.id.tvName));
        assertEquals("48 Linden Avenue, Berlin", text(activity, R.id.tvAddress));
        assertEquals("Deliver two parcels", text(activity, R.id.tvDescription));

        // newTask gives the phone as "+49 30 5550202". Only the "tel:" prefix and the last digits
        // are checked, so any formatting the app applies in between still passes.
        activity.findViewById(R.id.rlCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(uri(dial).startsWith("tel:") && uri(dial).endsWith("5550202"));
        // Overlay drawing is allowed before the address tap. The started intent is then expected
        // to carry the task's latitude 52.517 from newTask.
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.rlAddress).performClick();
        assertTrue(uri(shadowOf(activity).getNextStartedActivity()).contains("52.517"));
    }

    @Test
    public void slidingMovesTheTaskThroughItsStatusesAtTheServer() throws IOException {
        String jobId = newTask("Parcel Delivery");
        TaskDetailsActivity activity = open(jobId);
        // Pairs each server status with the label the screen shows after that slide: 7 with
        // acknowledged, 1 with started, 4 with arrived. The arrays must stay the same length and
        // order.
        int[] statuses = {7, 1, 4};
        int[] shown = {R.string.acknowledged_text, R.string.started_text, R.string.arrived_text};
        for (int i = 0; i < statuses.length; i++) {
            slide(activity, 100);
            String status = Restring.getString(activity, shown[i]);
            // The label is awaited before the server is read, because the status request finishes
            // after slide returns.
            waitFor(() -> status.equals(text(activity, R.id.tvTaskStatus)));
            assertEquals(statuses[i], serverStatus(jobId));
        }
    }

    @Test
    public void successWaitsForTheRequiredFieldsThenOpensTheEarnings() throws IOException {
        String jobId = newTask("Parcel Delivery");
        // Starts from arrived (7, 1, 4), so the next slide to 100 asks for success.
        move(jobId, 7, 1, 4);
        TaskDetailsActivity activity = open(jobId);
        slide(activity, 100);
        idle();
        // Success is held back while the required "Packages" field is empty. A dialog names the
        // field, and the server status stays at 4.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        assertTrue(message.getText().toString().contains("Packages"));
        assertEquals(4, serverStatus(jobId));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAction).performClick();
        View packages = fieldView(activity, "Packages");
        fill(packages, "2");
        // The field's progress view goes away once its save request has answered. Reading the
        // server before that could still find the old value.
        waitFor(() -> packages.findViewById(R.id.vProgress).getVisibility() != View.VISIBLE);
        assertEquals("2", serverField(jobId, "Packages"));
        slide(activity, 100);
        // The success request answers later, so the test waits until an activity start is recorded
        // before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskEarningDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Status 2 is what the server holds once the slide to success went through.
        assertEquals(2, serverStatus(jobId));
        assertEquals(jobId, next.getStringExtra("job_id"));
    }

    @Test
    public void failingTakesAReasonFromTheFleetsList() throws IOException {
        String jobId = newTask("Parcel Delivery");
        Dialog reasons = reasonsForFailing(jobId);
        ViewGroup list = reasons.findViewById(R.id.dialog_radio_buttons_rv_list);
        // Child 1 is the second entry of the fleet's reasons. The server is expected to record it
        // as "Wrong address".
        list.getChildAt(1).performClick();
        reasons.findViewById(R.id.dialog_radio_buttons_btn_ok).performClick();
        assertEquals("Wrong address", reasonSent(jobId));
    }

    @Test
    public void failingWithAnotherReasonSendsTheTypedOneAndClosesTheList() throws IOException {
        String jobId = newTask("Parcel Delivery");
        Dialog reasons = reasonsForFailing(jobId);
        ViewGroup list = reasons.findViewById(R.id.dialog_radio_buttons_rv_list);
        // The last entry is the one that takes a typed reason in etOther, filled in before OK.
        list.getChildAt(list.getChildCount() - 1).performClick();
        ((EditText) reasons.findViewById(R.id.etOther)).setText("Gate locked");
        reasons.findViewById(R.id.dialog_radio_buttons_btn_ok).performClick();
        assertEquals("Gate locked", reasonSent(jobId));
        assertFalse(reasons.isShowing());
    }

    /** The reasons list that sliding a started and arrived task to fail opens. */
    private static Dialog reasonsForFailing(String jobId) throws IOException {
        // The task is advanced to arrived at the server before opening, so a slide to 0 asks to
        // fail it.
        move(jobId, 7, 1, 4);
        slide(open(jobId), 0);
        idle();
        Dialog reasons = ShadowDialog.getLatestDialog();
        // A RecyclerView has no child views until it is measured and laid out. Without this,
        // getChildAt in the callers returns null.
        layout(reasons.findViewById(R.id.dialog_radio_buttons_rv_list));
        return reasons;
    }

    /** The reason of the failure the server holds, once it holds the task as failed. */
    private static String reasonSent(String jobId) {
        // Waits for status 3, the failed status, so the history read below already holds the
        // reason. The last history entry with a "reason" wins through reduce((a, b) -> b). If
        // there is none, get() throws NoSuchElementException.
        waitFor(() -> serverStatus(jobId) == 3);
        return serverTask(jobId).getAsJsonArray("task_history").asList().stream()
                .filter(h -> h.getAsJsonObject().has("reason")).reduce((a, b) -> b).get().getAsJsonObject().get("reason").getAsString();
    }

    @Test
    public void theMenuSetsAnyStatus() throws IOException {
        String jobId = newTask("Parcel Delivery");
        TaskDetailsActivity activity = open(jobId);
        menu(activity, R.id.menu_change_status);
        Dialog statuses = ShadowDialog.getLatestDialog();
        ViewGroup list = statuses.findViewById(R.id.dialog_buttons_rv_list);
        layout(list);
        // Child 2 of the status list is expected to be acknowledged, which the server holds as 7
        // and the screen shows as the acknowledged label.
        list.getChildAt(2).performClick();
        statuses.findViewById(R.id.dialog_buttons_btn_ok).performClick();
        String acknowledged = Restring.getString(activity, R.string.acknowledged_text);
        waitFor(() -> acknowledged.equals(text(activity, R.id.tvTaskStatus)));
        assertEquals(7, serverStatus(jobId));
    }

    @Test
    public void aNoteIsSavedToTheTasksHistory() throws IOException {
        String jobId = newTask("Parcel Delivery");
        // Notes are used on a started task (7, 1).
        move(jobId, 7, 1);
        TaskDetailsActivity activity = open(jobId);
        // The tap adds an empty note row at index 0 of llNotes. Typing and saving it send the note
        // into the server's task history.
        activity.findViewById(R.id.rlAddNote).performClick();
        ViewGroup notes = activity.findViewById(R.id.llNotes);
        ((EditText) notes.getChildAt(0).findViewById(R.id.etCustomFieldValue)).setText("Gate code 4711");
        notes.getChildAt(0).findViewById(R.id.rlSaveDelete).performClick();
        waitFor(() -> serverTask(jobId).getAsJsonArray("task_history").toString().contains("Gate code 4711"));

        // Two taps in a row: the second comes while the note row just added is still empty, and a
        // snackbar asks for a value instead of adding another.
        activity.findViewById(R.id.rlAddNote).performClick();
        activity.findViewById(R.id.rlAddNote).performClick();
        idle();
        assertEquals(Restring.getString(activity, R.string.please_enter_note_value), snackbar(activity));
    }

    @Test
    public void aCustomFieldIsSavedAtTheServer() throws IOException {
        String jobId = newTask("Parcel Delivery");
        move(jobId, 7, 1, 4);
        TaskDetailsActivity activity = open(jobId);
        // fieldView matches the label the screen shows, while serverField matches the server's
        // label. Here "Other phone" on screen is "Alt_Phone" at the server.
        View phone = fieldView(activity, "Other phone");
        fill(phone, "+49 30 1234567");
        waitFor(() -> phone.findViewById(R.id.vProgress).getVisibility() != View.VISIBLE);
        assertEquals("+49 30 1234567", serverField(jobId, "Alt_Phone"));
    }

    @Test
    public void aCustomFieldRefusesAValueOfTheWrongKind() throws IOException {
        String jobId = newTask("Parcel Delivery");
        move(jobId, 7, 1, 4);
        TaskDetailsActivity activity = open(jobId);
        // "two" in a numeric field is refused locally with a snackbar, so nothing is sent.
        fill(fieldView(activity, "Packages"), "two");
        idle();
        assertEquals(Restring.getString(activity, R.string.enter_numeric_values_only), snackbar(activity));
        // Lets the first snackbar time out so the next assertion reads the second one, not the one
        // still showing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the snackbar's time runs out
        fill(fieldView(activity, "Contact e-mail"), "mia-at-example");
        idle();
        assertEquals(Restring.getString(activity, R.string.please_enter_valid_email_text), snackbar(activity));
        // serverField returns "" for a missing or JSON-null value, so both fields were never
        // saved.
        assertEquals("", serverField(jobId, "Packages"));
        assertEquals("", serverField(jobId, "Contact_Email"));
    }

    /** A date-time field weighs the whole picked minute against now: an earlier day at a later hour is not in the future, a later day at an earlier hour not in the past. */
    @Test
    public void aDateTimeFieldRefusesAMomentOnTheWrongSideOfNow() throws IOException {
        // The "Field Service" template carries the date-time fields used here.
        String jobId = newTask("Field Service");
        move(jobId, 7, 1, 4);
        TaskDetailsActivity activity = open(jobId);
        // yesterday at 23:59: a later hour than now's (or, from 23:00 on, the same hour and a later minute)
        pickDateTime(activity, "Follow-up at", LocalDate.now().minusDays(1), 23, 59);
        // The refusal shows as a snackbar on the details screen after the time picker's OK.
        assertEquals(Restring.getString(activity, R.string.please_select_future_date_time), snackbar(activity));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the snackbar's time runs out
        // tomorrow at 00:00: an hour below now's (or, in the hour after midnight, not above it); the day after near midnight
        pickDateTime(activity, "Reported at", LocalDateTime.now().plusMinutes(2).toLocalDate().plusDays(1), 0, 0);
        assertEquals(Restring.getString(activity, R.string.please_select_past_date_time), snackbar(activity));
        // Neither refused moment reaches the server.
        assertEquals("", serverField(jobId, "Follow_Up_At"));
        assertEquals("", serverField(jobId, "Reported_At"));
    }

    /** Taps the date field, hands the day to its date picker's listener as the picker does, then sets the time on the time picker it opens. */
    private static void pickDateTime(TaskDetailsActivity activity, String field, LocalDate day, int hour, int minute) {
        // The tap opens a DatePickerFragment under the tag "CustomFieldCalendarView", which the
        // lookup below relies on.
        fieldView(activity, field).findViewById(R.id.rootCustomFieldCalendar).performClick();
        idle();
        // The listener below takes a zero-based month, as DatePicker does, hence getMonthValue() -
        // 1: March becomes 2.
        DatePickerFragment dates = (DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomFieldCalendarView");
        // the day is handed over directly: the picker itself keeps to its bounds around now
        dates.getListener().onDateSet(((DatePickerDialog) dates.getDialog()).getDatePicker(), day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        idle();
        // Setting the date opens a time picker, which is the latest dialog.
        TimePickerDialog times = (TimePickerDialog) ShadowDialog.getLatestDialog();
        times.updateTime(hour, minute);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the date fragment removes it, so a later call's lookup by tag finds the
        // fragment its own tap opens, not this one.
        dates.dismiss();
        idle();
    }

    @Test
    public void exportingDownloadsTheServersPdf() throws IOException {
        // Export is tried with storage read access granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String jobId = newTask("Parcel Delivery");
        TaskDetailsActivity activity = open(jobId);
        menu(activity, R.id.menu_export_task);
        // A one-element array holds the intent, because the lambda below cannot assign a local
        // variable.
        Intent[] download = new Intent[1];
        waitFor(() -> (download[0] = shadowOf(activity).getNextStartedService()) != null);
        assertEquals(DownloadService.class.getName(), download[0].getComponent().getClassName());
        // The download's extras name the file as the job id plus ".pdf", for example "1234.pdf".
        assertTrue(download[0].getExtras().toString().contains(jobId + ".pdf"));
    }

    @Test
    public void theMenuShowsTheRelatedPickup() throws IOException {
        JsonObject r = call("createTask", "layout_type", "0",
                "pickups", "[{\"address\":\"12 Harbor Street, Berlin\",\"latitude\":\"52.5076\",\"longitude\":\"13.3904\",\"name\":\"Depot\","
                        + "\"time\":\"" + LocalDate.now() + " 17:00:00\",\"template_name\":\"Taxi Ride\"}]",
                "deliveries", "[{\"address\":\"48 Linden Avenue, Berlin\",\"latitude\":\"52.517\",\"longitude\":\"13.3889\",\"name\":\"Mia\","
                        + "\"time\":\"" + LocalDate.now() + " 18:00:00\",\"template_name\":\"Taxi Ride\"}]");
        String pickup = r.getAsJsonObject("data").getAsJsonArray("job_ids").get(0).getAsString();
        String delivery = r.getAsJsonObject("data").getAsJsonArray("job_ids").get(1).getAsString();
        TaskDetailsActivity activity = open(delivery);
        menu(activity, R.id.menu_related_task);
        // The related-task menu item switches the open screen to the pickup, so the test waits for
        // the pickup's id and then its address.
        waitFor(() -> pickup.equals(text(activity, R.id.tvTaskId)));
        assertEquals("12 Harbor Street, Berlin", text(activity, R.id.tvAddress));
    }

    @Test
    public void aChecklistItemTickedOnItsScreenIsSavedAtTheServer() throws IOException {
        String jobId = newTask("Parcel Delivery");
        move(jobId, 7, 1, 4);
        TaskDetailsActivity details = open(jobId);
        // The checklist field opens CheckListActivity, which the test builds from the very intent
        // the details screen started.
        fieldView(details, "Delivery checks").findViewById(R.id.rlCheckList).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(CheckListActivity.class.getName(), intent.getComponent().getClassName());
        CheckListActivity activity = Robolectric.buildActivity(CheckListActivity.class, intent).setup().get();
        ViewGroup items = activity.findViewById(R.id.rvCheckList);
        layout(items);
        // Item 1 is expected to be "Label readable"; it is ticked through its checkbox.
        items.getChildAt(1).findViewById(R.id.cbCheckListItem).performClick();
        waitFor(() -> serverField(jobId, "Delivery_Checks").contains("\"check\":\"true\""));
        // The regex needs "check":"true" within 20 characters after "Label readable", so the tick
        // landed on that item and not on another.
        assertTrue(serverField(jobId, "Delivery_Checks").matches(".*Label readable.{0,20}\"check\":\"true\".*"));
    }

    // ---------------------------------------------------------------- how the test reaches the app

    /** A new delivery task of the agent's, made at the server (as an admin would). */
    static String newTask(String template) {
        // Each task is booked for today at 18:00 with the given template and one delivery. The id
        // is the first of the returned job_ids.
        JsonObject r = call("createTask", "layout_type", "0", "deliveries",
                "[{\"address\":\"48 Linden Avenue, Berlin\",\"latitude\":\"52.517\",\"longitude\":\"13.3889\",\"name\":\"Mia Fischer\","
                        + "\"phone\":\"+49 30 5550202\",\"time\":\"" + LocalDate.now() + " 18:00:00\",\"template_name\":\"" + template
                        + "\",\"description\":\"Deliver two parcels\"}]");
        return r.getAsJsonObject("data").getAsJsonArray("job_ids").get(0).getAsString();
    }

    /** Moves the task at the server, as another device of the agent's would. */
    static void move(String jobId, int... statuses) {
        // The statuses are sent one by one, in order and synchronously, so 7, 1, 4 walks a task
        // through acknowledged and started to arrived before the screen opens.
        for (int status : statuses) call("changeJobStatus", "job_id", jobId, "job_status", String.valueOf(status));
    }

    /** Opens the task as the task list does: the task read from the server made current, its id in the extras. */
    static TaskDetailsActivity open(String jobId) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The task is read synchronously with the app's own client and access token. Index 0 is
        // the single task for that id.
        Task task = RestClient.getApiInterface(context).viewTaskViaId(new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(context)).add("job_id", jobId).build().getMap())
                .execute().body().toResponseModel(Task[].class)[0];
        // The task is made current before the activity is built, because the screen is opened as
        // the task list opens it.
        AppManager.getInstance().setCurrentTask(task);
        Intent intent = new Intent(context, TaskDetailsActivity.class).putExtra("job_id", jobId);
        TaskDetailsActivity activity = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup().get();
        // Runs work the activity posted while starting, so callers see the filled screen.
        idle();
        return activity;
    }

    static JsonObject serverTask(String jobId) {
        // Reads the task through the test's server call; the first element of "data" is the task.
        return call("viewTaskViaId", "job_id", jobId).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    static int serverStatus(String jobId) {
        // The status as a number, for example 4 after move(jobId, 7, 1, 4).
        return serverTask(jobId).get("job_status").getAsInt();
    }

    static String serverField(String jobId, String label) {
        // Labels must match exactly. The first field with the label is used.
        for (JsonElement f : serverTask(jobId).getAsJsonObject("fields").getAsJsonArray("custom_field"))
            if (f.getAsJsonObject().get("label").getAsString().equals(label)) {
                JsonElement value = f.getAsJsonObject().get("fleet_data");
                // A field that was never saved returns "". A label the task lacks throws an
                // AssertionError.
                return value == null || value.isJsonNull() ? "" : value.getAsString();
            }
        throw new AssertionError("no field " + label);
    }

    /**
     * setProgress alone does not reach the activity, since no touch is tracked, so the activity's
     * onStopTrackingTouch is called directly. In these tests 100 asks for the next step and 0 asks
     * to fail.
     */
    public static void slide(TaskDetailsActivity activity, int progress) {
        SeekBar slider = activity.findViewById(R.id.slider);
        slider.setProgress(progress);
        activity.onStopTrackingTouch(slider);
    }

    static void menu(TaskDetailsActivity activity, int itemId) {
        // The button is tapped first, as a person would, before the item is handed over.
        activity.findViewById(R.id.ivMoreOptions).performClick();
        // the menu the button shows is the app's R.menu.menu_task; its item is handed to the screen as the popup does
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.vHiddenView));
        popup.inflate(R.menu.menu_task);
        // Hands over the MenuItem from a popup that is never shown, anchored to vHiddenView, taken
        // from the same menu resource.
        activity.onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** The custom field's row, found by the name it shows. */
    static View fieldView(Activity activity, String name) {
        // Rows without a tvCustomFieldLabel are skipped. The first row whose label starts with the
        // name wins, so a shown label with text after the name still matches.
        ViewGroup fields = activity.findViewById(R.id.llCustomFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView label = fields.getChildAt(i).findViewById(R.id.tvCustomFieldLabel);
            if (label != null && label.getText().toString().startsWith(name)) return fields.getChildAt(i);
        }
        throw new AssertionError("no field " + name + " shown");
    }

    /** Edit, type, save: what the agent does on a text-like custom field. */
    static void fill(View field, String value) {
        // Edit must come first for the value field to be typed into. The save tap then starts the
        // request that callers await through vProgress.
        field.findViewById(R.id.rlEdit).performClick();
        ((EditText) field.findViewById(R.id.etCustomFieldValue)).setText(value);
        field.findViewById(R.id.llEditSave).performClick();
    }

    public static void layout(View view) {
        // The width is exactly 1080 and the height at most 1920, enough for the lists these tests
        // read to lay out their first children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 1920);
    }

    public static String text(TaskDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String uri(Intent intent) {
        // String.valueOf turns a missing URI into "null", so checks on it fail as assertions
        // instead of with a NullPointerException.
        return String.valueOf(intent.getData());
    }
}
