/*
 * Tests the verification screen for an agent freshly signed up through NewAgent whose phone is
 * already verified by the code texted to it. Each test opens the screen with the FleetInfo set
 * locally to registration status 3, the sign-up template, or 7, an approved agent. The form test
 * checks that required empty fields are named and that the server stays at 3. The image test puts
 * SlowStorage between the app and the server's storage and holds back the first upload's answer,
 * to check that two uploads answering out of order both stay in the field. The approval test
 * checks that continuing goes home and leaves the server at status 1.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.utility.Prefs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The sign-up template (registration_status 3) and the acknowledgement of an approved one (7). */
@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {
    /**
     * A new agent for each test, made in the setup before it.
     */
    private FleetInfo fleetInfo;

    @Before
    public void agentWithAVerifiedPhone() {
        fleetInfo = NewAgent.signUp();
        AppTestSupport.call("verifyOTP", "otp", AppTestSupport.codeTextedTo(fleetInfo.getPhone()));
        // The status is changed only on the local copy passed to the screen. statusOnServer reads
        // the server's own.
        fleetInfo.setRegistration_status(3);
    }

    private VerificationActivity open() {
        Intent intent = new Intent(AppTestSupport.appPointedAtServer(), VerificationActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        return Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
    }

    static int statusOnServer() {
        // Logs in again with the access token and takes registration_status from the first
        // fleet_info entry.
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info")
                .get(0).getAsJsonObject().get("registration_status").getAsInt();
    }

    @Test
    public void theTemplateFormListsTheRequiredFieldsLeftEmptyAndSendsNothing() {
        VerificationActivity activity = open();
        activity.findViewById(R.id.btnStartVerification).performClick();
        ViewGroup form = activity.findViewById(R.id.llCustomFields);
        // The template's four fields are shown once loaded; the form is used only after that.
        AppTestSupport.waitFor(() -> form.getChildCount() == 4);

        activity.findViewById(R.id.btnUploadDocuments).performClick();
        String listed = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        // The message is passed as the assertion text, so a failure shows what was listed.
        assertTrue(listed, listed.contains("Driving licence") && listed.contains("Vehicle type") && listed.contains("Date of birth"));
        // "About me" is not required, so it is not listed.
        assertFalse(listed.contains("About me"));
        // Nothing was sent, so the server still holds 3.
        assertEquals(3, statusOnServer());
    }

    /** Two images added to a document field one after the other both show, and the field keeps both uploaded URLs even when the second upload answers first. */
    @Test
    public void twoImagesAddedToADocumentFieldBothShowAndBothAreKept() throws IOException {
        VerificationActivity activity = open();
        // Grants storage and camera access before images are added.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnStartVerification).performClick();
        ViewGroup form = activity.findViewById(R.id.llCustomFields);
        AppTestSupport.waitFor(() -> form.getChildCount() == 4);
        View licence = TaskDetailsActivityTest.fieldView(activity, "Driving licence");
        RecyclerView thumbnails = licence.findViewById(R.id.rvImages);

        // Closing always releases a held answer and stops the storage server, even when an
        // assertion fails inside.
        try (SlowStorage storage = new SlowStorage()) {
            addImage(activity, licence, "front.jpg");
            // The first upload has reached the storage, which is holding its answer.
            AppTestSupport.waitFor(() -> storage.urls.size() == 1); // the first upload reached the storage, which holds its answer
            addImage(activity, licence, "back.jpg");
            TaskDetailsActivityTest.layout(activity.getWindow().getDecorView());
            // Both images show while the first upload is still pending.
            assertEquals(2, thumbnails.getChildCount());

            // Waits until the second upload has answered and its URL is in the field, all while
            // the first is held.
            AppTestSupport.waitFor(() -> storage.urls.size() == 2 && uploaded().contains(storage.urls.get(1)));
            // Releases the held first answer.
            storage.answerFirst.countDown();
            AppTestSupport.waitFor(() -> uploaded().contains(storage.urls.get(0)));
            // The storage records URLs in arrival order, so equality means the field keeps
            // front.jpg's URL first, although it answered last.
            assertEquals(storage.urls, uploaded());
            TaskDetailsActivityTest.layout(activity.getWindow().getDecorView());
            assertEquals(2, thumbnails.getChildCount());
        }
    }

    /** Adds a new image file to the field from the gallery. */
    private static void addImage(VerificationActivity activity, View field, String name) throws IOException {
        SystemClock.sleep(5); // the app names each image by the millisecond it is added
        // Picks from the gallery through TaskAttachmentsTest, as the agent would.
        TaskAttachmentsTest.pickFromGallery(activity, field.findViewById(R.id.rlAddImages), TaskAttachmentsTest.photo(name));
    }

    /** The uploaded URLs the driving licence field of the agent's template holds, as the form sends them. */
    private static List<String> uploaded() {
        // Reads the field labelled "Driving_Licence" in the app's in-memory FleetInfo, not at the
        // server.
        for (CustomField field : AppManager.getInstance().getFleetInfo().getSignup_template_data())
            if (field.getLabel().equals("Driving_Licence")) {
                List<String> urls = new ArrayList<>();
                String data = field.getFleet_data();
                // Data that is not a JSON array, or is null, gives an empty list. Null entries in
                // the array are skipped.
                if (data != null && data.startsWith("["))
                    for (JsonElement url : JsonParser.parseString(data).getAsJsonArray()) if (!url.isJsonNull()) urls.add(url.getAsString());
                return urls;
            }
        // A template without that field fails the test.
        throw new AssertionError("no Driving_Licence field");
    }

    /** File storage in front of the server's that keeps back its answer to the first upload until told: the second one answers first. */
    private static final class SlowStorage implements AutoCloseable {
        /**
         * Handler threads add while the test thread polls, hence a list safe for concurrent reads.
         */
        final List<String> urls = new CopyOnWriteArrayList<>();
        /**
         * Counted down by the test or by close. Until then the first upload's answer is held.
         */
        final CountDownLatch answerFirst = new CountDownLatch(1);
        private final HttpServer http;
        private final OkHttpClient client = new OkHttpClient();

        SlowStorage() throws IOException {
            // Port 0 takes any free port on loopback, which is saved below.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets the second upload run while the first one blocks. On a single
            // thread the second would wait behind it and the test would time out.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", this::upload);
            http.start();
            // Points the app's uploads at this server through the "obvalin_storage_url"
            // preference.
            Prefs.with(RuntimeEnvironment.getApplication()).save("obvalin_storage_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        }

        private void upload(HttpExchange exchange) throws IOException {
            try (exchange) {
                // The request body is forwarded as a PUT to the server's base URL plus the same
                // path without its leading slash, for example "/a/b.jpg" to base + "a/b.jpg".
                byte[] file = exchange.getRequestBody().readAllBytes();
                String answer;
                try (Response stored = client.newCall(new Request.Builder().url(AppTestSupport.server().baseUrl() + exchange.getRequestURI().getRawPath().substring(1))
                        .put(RequestBody.create(MediaType.parse("image/jpeg"), file)).build()).execute()) {
                    // The server's answer is kept unchanged, to be returned to the app below.
                    answer = stored.body().string();
                }
                boolean first;
                // The lock makes checking for empty and adding one step, so only one request can
                // see an empty list and count as first.
                synchronized (urls) {
                    first = urls.isEmpty();
                    // The URL comes from data.url in the server's answer.
                    urls.add(JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("url").getAsString());
                }
                // The first request waits at most 9 seconds, so a test that never releases it
                // still finishes.
                if (first) answerFirst.await(9, TimeUnit.SECONDS);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length is in bytes of the UTF-8 answer, not in characters.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. No answer is sent then, and closing the exchange
                // ends the request.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() {
            // Releases a held first upload before stopping, so its handler thread does not sit out
            // the 9 seconds.
            answerFirst.countDown();
            http.stop(0);
            ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        }
    }

    @Test
    public void anApprovedAgentAcknowledgesAndGoesHome() {
        // Submits the template with its three required fields filled at the server, before the
        // screen opens.
        AppTestSupport.call("submitSignUpTemplate", "template_name", "Agent onboarding", "fields",
                "[{\"label\":\"Driving_Licence\",\"data\":\"http://x/l.pdf\",\"expiry_date\":\"2030-01-01\"},"
                        + "{\"label\":\"Vehicle_Type\",\"data\":\"Car\"},{\"label\":\"Date_Of_Birth\",\"data\":\"1990-05-01\"}]");
        // Only the local copy is marked as 7, which makes the screen show the acknowledgement.
        fleetInfo.setRegistration_status(7);
        VerificationActivity activity = open();
        assertTrue(activity.findViewById(R.id.layoutVerificationSuccessful).isShown());

        activity.findViewById(R.id.btnContinue).performClick();
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda. peek leaves it recorded.
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        // Continuing moves the server to status 1, read after the home screen was started.
        assertEquals(1, statusOnServer());
    }
}
