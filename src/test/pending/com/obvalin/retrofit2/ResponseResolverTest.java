package com.obvalin.retrofit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import stubserver.StubServer;

/**
 * The envelope and status handling every call rests on: ResponseResolver, through real calls to
 * the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseResolverTest {

    /** One server for the run: in a release build RestClient keeps the first Retrofit it makes. */
    private static StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = StubServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.with(activity).save("obvalin_app_mode", "MANUAL");
        Prefs.with(activity).save("obvalin_app_manual_mode", server.baseUrl());
    }

    /** Runs the call through a ResponseResolver; gives the body (success) or the APIError (failure). */
    private Object resolve(Call<CommonResponse> call) throws InterruptedException {
        Object[] outcome = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        call.enqueue(new ResponseResolver<CommonResponse>(activity) {
            @Override
            protected void success(CommonResponse commonResponse) {
                outcome[0] = commonResponse;
                done.countDown();
            }

            @Override
            protected void failure(APIError apiError) {
                outcome[0] = apiError;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return outcome[0];
    }

    private CommonParams.Builder login(String password) {
        return new CommonParams.Builder().add("email", "agent@obvalin.test").add("password", password)
                .add("device_type", 3402).add("device_token", "test-device");
    }

    private CommonParams.Builder changeJobStatus(String token, long jobId, int jobStatus) {
        return new CommonParams.Builder().add("access_token", token).add("job_id", jobId)
                .add("job_status", jobStatus).add("reason", null).add("version", "v2");
    }

    @Test
    public void acceptedStatusesReachSuccessWithTheirData() throws Exception {
        ApiInterface api = RestClient.getApiInterface(activity);
        CommonResponse loggedIn = (CommonResponse) resolve(api.fleetLogin(login("secret123").build().getMap()));
        JsonObject agent = loggedIn.toResponseModel(JsonObject.class).getAsJsonArray("fleet_info").get(0).getAsJsonObject();
        assertEquals("seed-token-agent-1001", agent.get("access_token").getAsString());

        // starting a delivery whose pickup is not done: PICK_UP_INCOMPLETE names the pickup
        CommonResponse pickUpFirst = (CommonResponse) resolve(api.changeJobStatus(
                changeJobStatus("seed-token-agent-1001", 4002, 1).build().getMap()));
        assertEquals(Codes.StatusCode.PICK_UP_INCOMPLETE.getStatusCode(), pickUpFirst.getStatus());
        assertEquals(4001, pickUpFirst.toResponseModel(JsonObject.class).get("job_id").getAsLong());

        CommonResponse deleted = (CommonResponse) resolve(api.changeJobStatus(
                changeJobStatus("seed-token-agent-1001", 99, 1).build().getMap()));
        assertEquals(Codes.StatusCode.TASK_DELETED.getStatusCode(), deleted.getStatus());
    }

    @Test
    public void otherStatusesReachFailureWithTheStatusMessageAndData() throws Exception {
        ApiInterface api = RestClient.getApiInterface(activity);
        APIError<?> refused = (APIError<?>) resolve(api.fleetLogin(login("wrong").build().getMap()));
        assertEquals(Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode(), refused.getStatusCode());
        assertEquals("Incorrect password", refused.getMessage());

        APIError<?> gone = (APIError<?>) resolve(api.viewTaskViaId(new CommonParams.Builder()
                .add("access_token", "seed-token-agent-1001").add("job_id", 99).build().getMap()));
        assertEquals(Codes.StatusCode.EXECUTION_ERROR.getStatusCode(), gone.getStatusCode());
        assertEquals(1, gone.toResponseModel(JsonObject.class).get("remove_job").getAsInt());
    }

    @Test
    public void anUnknownTokenFailsAndEndsTheSession() throws Exception {
        Dependencies.saveAccessToken(activity, "expired-token");
        APIError<?> error = (APIError<?>) resolve(RestClient.getApiInterface(activity).viewTaskForDate(new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity)).add("date", "2024-01-01").build().getMap()));
        assertEquals(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), error.getStatusCode());

        // the resolver ends the session after failure(), through the main thread
        Intent launcher = null;
        for (long end = System.currentTimeMillis() + 5000; launcher == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            launcher = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("com.obvalin.LauncherActivity", launcher.getComponent().getClassName());
        assertNull(Dependencies.getAccessToken(activity));
    }

    @Test
    public void aServerThatDoesNotAnswerIsANetworkError() throws Exception {
        ApiInterface api = RestClient.getApiInterface(activity);
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        try {
            APIError<?> error = (APIError<?>) resolve(api.fleetLogin(login("secret123").build().getMap()));
            assertEquals(Codes.StatusCode.NETWORK_ERROR.getStatusCode(), error.getStatusCode());
        } finally {
            server = StubServer.start(port);
        }
    }
}
