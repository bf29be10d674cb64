/*
 * Checks how ResponseResolver sorts real server answers into success or failure. Every test
 * enqueues a Retrofit call with an anonymous resolver bound to a freshly built activity. The test
 * then blocks until one of the two callbacks has stored its argument. Some non-plain statuses,
 * PICK_UP_INCOMPLETE and TASK_DELETED, still arrive at success, while EXECUTION_ERROR and
 * INVALID_ACCESS_TOKEN arrive at failure with their data. An unknown token also ends the session,
 * and a refused connection becomes NETWORK_ERROR.
 */
package com.obvalin.retrofit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.model.APIError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The envelope and status handling every call rests on: ResponseResolver, through real calls to
 * the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseResolverTest {

    /**
     * A new activity is built for each test. The resolver is bound to it, and the test reads the
     * activities it started from it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Aims the app's REST client at the test server before any call is built.
        AppTestSupport.appPointedAtServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the call through a ResponseResolver; gives the body (success) or the APIError (failure). */
    private Object resolve(Call<CommonResponse> call) {
        // A one-element array, because the anonymous resolver can only capture an effectively
        // final local. It ends up holding either the CommonResponse or the APIError, and the
        // caller tells them apart by casting.
        Object[] outcome = new Object[1];
        call.enqueue(new ResponseResolver<CommonResponse>(activity) {
            @Override
            protected void success(CommonResponse commonResponse) {
                outcome[0] = commonResponse;
            }

            @Override
            protected void failure(APIError apiError) {
                outcome[0] = apiError;
            }
        });
        // enqueue returns at once and the callback comes later, so the test waits until either
        // callback has filled the slot.
        AppTestSupport.waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    /**
     * Login parameters for the one call made in this class. Only the map's shape matters there,
     * since that request never reaches a server.
     */
    private CommonParams.Builder login(String password) {
        return new CommonParams.Builder().add("email", "agent@obvalin.test").add("password", password)
                .add("device_type", 3402).add("device_token", "test-device");
    }

    /**
     * A job status change as these tests send it, with a null reason and version "v2".
     */
    private CommonParams.Builder changeJobStatus(String token, long jobId, int jobStatus) {
        return new CommonParams.Builder().add("access_token", token).add("job_id", jobId)
                .add("job_status", jobStatus).add("reason", null).add("version", "v2");
    }

    @Test
    public void acceptedStatusesReachSuccessWithTheirData() {
        ApiInterface api = RestClient.getApiInterface(activity);
        // starting a delivery whose pickup is not done: PICK_UP_INCOMPLETE names the pickup
        CommonResponse pickUpFirst = (CommonResponse) resolve(api.changeJobStatus(
                changeJobStatus("seed-token-agent-1001", 4002, 1).build().getMap()));
        assertEquals(Codes.StatusCode.PICK_UP_INCOMPLETE.getStatusCode(), pickUpFirst.getStatus());
        assertEquals(4001, pickUpFirst.toResponseModel(JsonObject.class).get("job_id").getAsLong());

        // Job 99 does not exist for this agent. The status change answers TASK_DELETED, which also
        // reaches success.
        CommonResponse deleted = (CommonResponse) resolve(api.changeJobStatus(
                changeJobStatus("seed-token-agent-1001", 99, 1).build().getMap()));
        assertEquals(Codes.StatusCode.TASK_DELETED.getStatusCode(), deleted.getStatus());
    }

    @Test
    public void otherStatusesReachFailureWithTheirStatusAndData() {
        // Viewing the same missing job answers EXECUTION_ERROR, which goes to failure. The
        // APIError still carries the response data, here remove_job equal to 1.
        APIError<?> gone = (APIError<?>) resolve(RestClient.getApiInterface(activity).viewTaskViaId(new CommonParams.Builder()
                .add("access_token", "seed-token-agent-1001").add("job_id", 99).build().getMap()));
        assertEquals(Codes.StatusCode.EXECUTION_ERROR.getStatusCode(), gone.getStatusCode());
        assertEquals(1, gone.toResponseModel(JsonObject.class).get("remove_job").getAsInt());
    }

    @Test
    public void anUnknownTokenFailsAndEndsTheSession() {
        // The bad token is saved first so there is a session for the resolver to end.
        Dependencies.saveAccessToken(activity, "expired-token");
        APIError<?> error = (APIError<?>) resolve(RestClient.getApiInterface(activity).viewTaskForDate(new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity)).add("date", "2024-01-01").build().getMap()));
        assertEquals(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), error.getStatusCode());

        // the resolver ends the session after failure(), through the main thread
        Intent[] launcher = new Intent[1];
        // The session ends on the main thread after failure() returns, so the test polls. The
        // lambda stores each non-null started activity so it can be checked after the wait.
        AppTestSupport.waitFor(() -> (launcher[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.obvalin.LauncherActivity", launcher[0].getComponent().getClassName());
        // Ending the session also removes the saved token.
        assertNull(Dependencies.getAccessToken(activity));
    }

    @Test
    public void aServerThatDoesNotAnswerIsANetworkError() {
        // a closed port of this machine
        ApiInterface api = new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface.class);
        APIError<?> error = (APIError<?>) resolve(api.fleetLogin(login("secret123").build().getMap()));
        assertEquals(Codes.StatusCode.NETWORK_ERROR.getStatusCode(), error.getStatusCode());
    }
}
