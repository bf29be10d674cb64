package com.obvalin.activities;

import static com.obvalin.AppTestSupport.idle;
import static com.obvalin.AppTestSupport.waitFor;
import static com.obvalin.activities.TaskDetailsActivityTest.layout;
import static com.obvalin.activities.TaskDetailsActivityTest.move;
import static com.obvalin.activities.TaskDetailsActivityTest.newTask;
import static com.obvalin.activities.TaskDetailsActivityTest.open;
import static com.obvalin.activities.TaskDetailsActivityTest.serverTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.obvalin.AppTestSupport;
import com.obvalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Images, barcodes and signature on a started task of the test's own, each saved at the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskAttachmentsTest {
    @Before
    public void signIn() {
        new TaskDetailsActivityTest().signIn();
    }

    @Test
    public void aGalleryImageIsUploadedWithItsCaption() throws IOException {
        String jobId = startedTask();
        TaskDetailsActivity activity = open(jobId);
        activity.findViewById(R.id.rlAddImages).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "from the gallery"
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));

        Intent[] captions = new Intent[1];
        waitFor(() -> (captions[0] = shadowOf(activity).getNextStartedActivity()) != null
                && EditImageActivity.class.getName().equals(captions[0].getComponent() == null ? null : captions[0].getComponent().getClassName()));
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, captions[0]).setup().get();
        layout(edit.getWindow().getDecorView());
        idle();
        ((EditText) edit.findViewById(R.id.etCaptions)).setText("Left at the door");
        edit.findViewById(R.id.fabSend).performClick();
        shadowOf(activity).receiveResult(captions[0], shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        waitFor(() -> entry(jobId, "image_added") != null);
        assertEquals("Left at the door", entry(jobId, "image_added").get("extra_fields").getAsString());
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
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "PKG-0042"));

        waitFor(() -> entry(jobId, "barcode_added") != null);
        assertEquals("PKG-0042", entry(jobId, "barcode_added").get("description").getAsString());
        assertEquals("PKG-0042", ((EditText) barcodes.getChildAt(0).findViewById(R.id.etCustomFieldValue)).getText().toString());
    }

    @Test
    public void aSignatureDrawnOnThePadIsUploadedAsAnImage() throws IOException {
        String jobId = startedTask();
        TaskDetailsActivity activity = open(jobId);
        activity.findViewById(R.id.rlAddSignature).performClick();
        View pad = activity.findViewById(R.id.spSignaturePad);
        layout(activity.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        float[][] stroke = {{100, 300}, {200, 260}, {300, 340}, {400, 280}};
        for (int i = 0; i < stroke.length; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlUploadSignature).getVisibility());
        activity.findViewById(R.id.rlUploadSignature).performClick();

        waitFor(() -> entry(jobId, "signature_image_added") != null);
        assertTrue(stored(entry(jobId, "signature_image_added")) > 0);
    }

    private static String startedTask() {
        String jobId = newTask("Parcel Delivery");
        move(jobId, 7, 1);
        return jobId;
    }

    /** A photo in the phone's storage, as the gallery hands it over. */
    private static File photo() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "door.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The task's last history entry of the type, as the server holds it. */
    private static JsonObject entry(String jobId, String type) {
        JsonObject found = null;
        for (JsonElement h : serverTask(jobId).getAsJsonArray("task_history"))
            if (h.getAsJsonObject().get("type").getAsString().equals(type)) found = h.getAsJsonObject();
        return found;
    }

    /** The size of the file the entry points at, fetched from the server's storage. */
    private static long stored(JsonObject entry) throws IOException {
        String url = entry.get("description").getAsString();
        assertTrue(url, url.startsWith(AppTestSupport.server().baseUrl()));
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertNotNull(r.body());
            return r.code() == 200 ? r.body().bytes().length : -1;
        }
    }
}
