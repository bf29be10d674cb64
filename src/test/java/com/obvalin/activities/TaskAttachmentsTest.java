/*
 * Runs TaskDetailsActivity on a task created and moved through the TaskDetailsActivityTest
 * helpers. It feeds the task screen gallery photos, scanner results and touch strokes, as activity
 * results or events, then polls the test server's task_history for the entry each attachment
 * should leave. The helpers chain together: pickFromGallery answers the gallery intent,
 * captionScreen catches the EditImageActivity intent that follows, and captioned runs that screen
 * and gives the result that receiveResult hands back. entry finds the newest server entry of a
 * type, and stored fetches the file that entry names to show the bytes reached storage.
 */
package com.obvalin.activities;

import static com.obvalin.AppTestSupport.call;
import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.snackbar;
import static com.obvalin.AppTestSupport.waitFor;
import static com.obvalin.activities.TaskDetailsActivityTest.layout;
import static com.obvalin.activities.TaskDetailsActivityTest.move;
import static com.obvalin.activities.TaskDetailsActivityTest.newTask;
import static com.obvalin.activities.TaskDetailsActivityTest.open;
import static com.obvalin.activities.TaskDetailsActivityTest.serverTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.TaskHistory;
import com.obvalin.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Images, barcodes and signature on a started task of the test's own, each saved at the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskAttachmentsTest {
    @Before
    public void signIn() {
        // Uses the same sign-in as TaskDetailsActivityTest, so the helpers borrowed from it work
        // on the same session.
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void aGalleryImageIsUploadedWithItsCaption() throws IOException {
        String jobId = startedTask();
        TaskDetailsActivity activity = open(jobId);
        Intent captions = captionScreen(activity);
        // Hands the caption screen's result back to the task screen as though that screen had
        // returned, which starts the upload.
        shadowOf(activity).receiveResult(captions, Activity.RESULT_OK, captioned(captions, "Left at the door"));

        waitFor(() -> entry(jobId, "image_added") != null);
        assertEquals("Left at the door", entry(jobId, "image_added").get("extra_fields").getAsString());
        // A size above 0 shows the file itself was stored; stored() gives -1 when the fetch
        // doesn't answer 200.
        assertTrue(stored(entry(jobId, "image_added")) > 0);
    }

    @Test
    public void aScannedBarcodeIsSavedAtTheServer() throws IOException {
        String jobId = startedTask();
        TaskDetailsActivity activity = open(jobId);
        activity.findViewById(R.id.rlBarCode).performClick();
        ViewGroup barcodes = activity.findViewById(R.id.llBarcode);
        barcodes.getChildAt(0).findViewById(R.id.llSaveDelete).performClick(); // the camera icon of the new row
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // Intents.Scan.RESULT is the ZXing key under which a scanner returns the scanned text.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "PKG-0042"));

        waitFor(() -> entry(jobId, "barcode_added") != null);
        assertEquals("PKG-0042", entry(jobId, "barcode_added").get("description").getAsString());
        // The scanned text must also appear in the row's own field, not only at the server.
        assertEquals("PKG-0042", ((EditText) barcodes.getChildAt(0).findViewById(R.id.etCustomFieldValue)).getText().toString());
    }

    @Test
    public void aSignatureDrawnOnThePadIsUploadedAsAnImage() throws IOException {
        String jobId = startedTask();
        TaskDetailsActivity activity = open(jobId);
        activity.findViewById(R.id.rlAddSignature).performClick();
        View pad = activity.findViewById(R.id.spSignaturePad);
        // Laying out gives the pad a size, so the stroke's points fall inside it.
        layout(activity.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        float[][] stroke = {{100, 300}, {200, 260}, {300, 340}, {400, 280}};
        // Sends one stroke 20 ms per step: DOWN at t, MOVE at t+20 and t+40, and UP at t+60 for
        // the last point.
        for (int i = 0; i < stroke.length; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlUploadSignature).getVisibility());
        activity.findViewById(R.id.rlUploadSignature).performClick();

        waitFor(() -> entry(jobId, "signature_image_added") != null);
        assertTrue(stored(entry(jobId, "signature_image_added")) > 0);
    }

    /** An image the server refuses to delete (already gone there) stays on the list, ready to be deleted again. */
    @Test
    public void anImageTheServerRefusesToDeleteStaysOnTheList() throws IOException {
        String jobId = arrivedTask();
        // The image is at the server before the screen opens, so the screen loads it into its
        // list.
        String front = imageAtServer(jobId, "Front door");
        TaskDetailsActivity activity = open(jobId);
        // Deleting at the server after the screen has loaded leaves the screen still listing an
        // entry the server no longer has.
        call("deleteTaskDetail", "job_id", jobId, "type", "image_deleted", "id", front); // from another device of the agent's
        RecyclerView thumbnails = activity.findViewById(R.id.rvImages);
        layout(activity.getWindow().getDecorView());

        Dialog confirm = delete(thumbnails.getChildAt(0));
        // The screen's own delete is refused, and the test waits for the server's message shown as
        // a snackbar.
        waitFor(() -> "That entry is not on this task".equals(snackbar(activity)));
        assertEquals("the images row is shown (0 = VISIBLE)", View.VISIBLE, activity.findViewById(R.id.llImages).getVisibility());
        layout(activity.getWindow().getDecorView());
        // After the refusal the thumbnail is still there, laid out again as the only child.
        assertEquals(1, thumbnails.getChildCount());
        thumbnails.getChildAt(0).findViewById(R.id.llDeleteImage).performClick();
        idle();
        // A dialog other than the first confirm shows the delete control answers again and has not
        // been left disabled.
        assertNotSame("the delete control asks again", confirm, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Two images sent while both uploads run: the first fails at the storage, the second ends on the list alone with its server id. */
    @Test
    public void aFailedUploadLeavesTheLaterImageSavedWithItsServerId() throws Exception {
        String jobId = startedTask();
        TaskDetailsActivity activity = open(jobId);
        // Both caption results are prepared before any upload, so the two can be delivered back to
        // back.
        Intent frontScreen = captionScreen(activity);
        Intent front = captioned(frontScreen, "Front door");
        Intent backScreen = captionScreen(activity);
        Intent back = captioned(backScreen, "Back door");
        Context context = RuntimeEnvironment.getApplication();

        // the storage can't be reached while the first image goes up
        Prefs.with(context).save("obvalin_storage_url", "http://127.0.0.1:1/");
        // With the storage address pointing where nothing answers, the upload of this first image
        // fails.
        shadowOf(activity).receiveResult(frontScreen, Activity.RESULT_OK, front);
        // its failure waits on the main thread, not handled yet, when the second image is sent
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        // Gives background work a further 200 ms of real time before the storage address is
        // restored.
        Thread.sleep(200);
        // The second upload goes to the working storage again.
        Prefs.with(context).save("obvalin_storage_url", AppTestSupport.server().baseUrl());
        shadowOf(activity).receiveResult(backScreen, Activity.RESULT_OK, back);

        waitFor(() -> entry(jobId, "image_added") != null);
        String id = entry(jobId, "image_added").get("id").getAsString();
        assertEquals("Back door", entry(jobId, "image_added").get("extra_fields").getAsString());
        // Waits until the list holds exactly one item that has finished processing, so the failed
        // first image has been dropped.
        waitFor(() -> activity.getAddImageItems().size() == 1 && !activity.getAddImageItems().get(0).getEvent().isProcessing());
        assertEquals("Back door", activity.getAddImageItems().get(0).getCaption());
        assertEquals(id, activity.getAddImageItems().get(0).getId());
        List<String> history = new ArrayList<>();
        // The task's local history must hold one image_added entry with the server's id; a
        // leftover entry for the failed image, or a duplicate, would make the list differ.
        for (TaskHistory h : activity.currentTask.getTask_history())
            if ("image_added".equals(h.getType())) history.add(h.getId());
        assertEquals(List.of(id), history);
    }


    /** The caption screen, recreated (as on rotation) after the caption was typed, sends the image with that caption. */
    @Test
    public void theCaptionScreenSendsItsImageAfterItIsRecreated() throws IOException {
        TaskDetailsActivity activity = open(startedTask());
        Intent captions = captionScreen(activity);
        // The image URL is taken before the screen exists, to compare it with what is sent after
        // recreation.
        String image = captions.<ImageListItem>getParcelableArrayListExtra("image_list_items").get(0).getImageUrl();
        ActivityController<EditImageActivity> screen = Robolectric.buildActivity(EditImageActivity.class, captions).setup();
        // Laying out and idling let the screen finish its setup before the caption is typed.
        layout(screen.get().getWindow().getDecorView());
        idle();
        ((EditText) screen.get().findViewById(R.id.etCaptions)).setText("Left at the door");

        // recreate() destroys the activity and builds a new one from saved state, as a rotation
        // does, so the typed caption must survive that.
        screen.recreate();
        // get() now gives the new instance, and the old one is destroyed, so all later calls go
        // through this reference.
        EditImageActivity edit = screen.get();
        layout(edit.getWindow().getDecorView());
        idle();
        edit.findViewById(R.id.fabSend).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        List<ImageListItem> sent = shadowOf(edit).getResultIntent().getParcelableArrayListExtra("image_list_items");
        assertEquals(1, sent.size());
        // The same image must be sent, not one reloaded or lost in recreation.
        assertEquals(image, sent.get(0).getImageUrl());
        assertEquals("Left at the door", sent.get(0).getCaption());
    }

    private static String startedTask() {
        String jobId = newTask("Parcel Delivery");
        move(jobId, 7, 1);
        return jobId;
    }

    /** The caption screen the task screen opens for a photo picked from the gallery. */
    private static Intent captionScreen(TaskDetailsActivity activity) throws IOException {
        // The photo is written to the cache first, so the gallery result points at a real file.
        pickFromGallery(activity, activity.findViewById(R.id.rlAddImages), photo("door.jpg"));

        Intent[] captions = new Intent[1];
        // Each getNextStartedActivity call consumes one recorded intent, so the loop passes over
        // intents started for other screens; the null check covers intents with no component.
        waitFor(() -> (captions[0] = shadowOf(activity).getNextStartedActivity()) != null
                && EditImageActivity.class.getName().equals(captions[0].getComponent() == null ? null : captions[0].getComponent().getClassName()));
        return captions[0];
    }

    /** Taps the add control, chooses the gallery and hands back the photo, as the gallery does. */
    static void pickFromGallery(Activity activity, View add, File photo) {
        add.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "from the gallery"
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // Confirms the dialog choice started a GET_CONTENT request before answering it.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers with a file Uri as the data, the way a picker returns its choice.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** What the caption screen hands back once the caption is typed and sent. */
    private static Intent captioned(Intent captions, String caption) {
        // A separate EditImageActivity is built from the intent, and its result is read through
        // its shadow rather than delivered by Android.
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, captions).setup().get();
        layout(edit.getWindow().getDecorView());
        idle();
        ((EditText) edit.findViewById(R.id.etCaptions)).setText(caption);
        edit.findViewById(R.id.fabSend).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return shadowOf(edit).getResultIntent();
    }

    /** Taps the thumbnail's delete control and confirms; gives the confirming dialog. */
    private static Dialog delete(View thumbnail) {
        // The control shows a confirm dialog; idling lets it appear before it is fetched.
        thumbnail.findViewById(R.id.llDeleteImage).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        idle();
        return confirm;
    }

    /** An image added to the task at the server, as another device of the agent's adds it; gives its entry's id. */
    private static String imageAtServer(String jobId, String caption) throws IOException {
        // Spaces become underscores, so "Front door" is stored as Front_door.jpg under
        // acknowledgement_images.
        String url = AppTestSupport.server().baseUrl() + "obvalin/acknowledgement_images/" + caption.replace(' ', '_') + ".jpg";
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), photo("door.jpg"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        // The server's insertedID is the entry id that the later deleteTaskDetail call uses.
        return call("addTaskDetails", "job_id", jobId, "type", "image_added", "image", url, "extra_fields", caption)
                .getAsJsonObject("data").get("insertedID").getAsString();
    }

    /** A task the agent has arrived at: its images are shown. */
    private static String arrivedTask() {
        String jobId = newTask("Parcel Delivery");
        move(jobId, 7, 1, 4);
        return jobId;
    }

    /** A photo in the phone's storage, as the gallery hands it over. */
    static File photo(String name) throws IOException {
        // A 64×48 image filled with blue, written as JPEG at quality 90; a file of the same name
        // is overwritten each time.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The task's last history entry of the type, as the server holds it. */
    private static JsonObject entry(String jobId, String type) {
        // Each match overwrites found, so the last matching entry wins; null when the task has
        // none of that type.
        JsonObject found = null;
        for (JsonElement h : serverTask(jobId).getAsJsonArray("task_history"))
            if (h.getAsJsonObject().get("type").getAsString().equals(type)) found = h.getAsJsonObject();
        return found;
    }

    /** The size of the file the entry points at, fetched from the server's storage. */
    private static long stored(JsonObject entry) throws IOException {
        // For these entries the description holds the stored file's URL.
        String url = entry.get("description").getAsString();
        // The URL is the assertion message, so a failure shows where it pointed.
        assertTrue(url, url.startsWith(AppTestSupport.server().baseUrl()));
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertNotNull(r.body());
            // Non-200 answers give -1, so the callers' size-above-0 checks fail.
            return r.code() == 200 ? r.body().bytes().length : -1;
        }
    }
}
