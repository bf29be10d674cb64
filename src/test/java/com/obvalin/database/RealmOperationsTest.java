/*
 * Drives the offline store end to end. A task's status change made with no network is written
 * locally and queued as a pending action, and the queue is sent to the test server once
 * HomeActivity loads with the network back. The server's copy, read through viewTaskViaId, shows
 * whether a change arrived. A refused sync leaves the action pending, sets
 * RealmOperations.syncingFail and shows the sync_error dialog. Each test must assign app, because
 * the @After hook clears the offline data for that context and resets the static flag.
 */
package com.obvalin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaskDetailsActivityTest;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmCustomFields;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.realm.Realm;

/** A change made offline is kept and queued, and synced when Home loads online. */
@RunWith(RobolectricTestRunner.class)
public class RealmOperationsTest {
    private Context app;

    @After
    public void forgetOfflineData() {
        RealmOperations.clearOfflineData(app);
        // syncingFail is static, so it is reset here; otherwise the next test's wait on it would
        // pass at once.
        RealmOperations.syncingFail = false;
    }

    @Test
    public void aTaskStartedOfflineIsQueuedAndReachesTheServerBackOnline() {
        HomeActivity home = AppTestSupport.homeAfterSignIn("routes@obvalin.test");
        app = home.getApplicationContext();
        // The list must be laid out before its first child can be clicked.
        RecyclerView list = home.findViewById(R.id.recyclerview);
        TaskDetailsActivityTest.layout(list);
        // The network is cut after Home has loaded the tasks, so the task opens from local data
        // and its status change has to be queued.
        online(false);
        list.getChildAt(0).findViewById(R.id.rlTask).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The job id travels in the intent Home started, so the same task can be looked up on the
        // server later.
        String jobId = opened.getStringExtra("job_id");
        TaskDetailsActivity task = Robolectric.buildActivity(TaskDetailsActivity.class, opened).setup().get();
        AppTestSupport.idle();
        // Sliding to 100 performs the status change; the screen shows the acknowledged text once
        // the change is stored.
        TaskDetailsActivityTest.slide(task, 100);
        String acknowledged = Restring.getString(task, R.string.acknowledged_text);
        AppTestSupport.waitFor(() -> acknowledged.equals(TaskDetailsActivityTest.text(task, R.id.tvTaskStatus)));
        assertTrue(RealmOperations.isPending(app));
        // The server still reports status 0, so the change exists only locally.
        assertEquals("0", serverTask(jobId).get("job_status").getAsString());

        // Back online, Home gets the details screen's result and the pending action is sent, as
        // the wait below shows.
        online(true);
        task.onBackPressed();
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, shadowOf(task).getResultIntent());
        AppTestSupport.waitFor(() -> !RealmOperations.isPending(app));
        // After the sync the server reports status 7, the status the slide produced.
        assertEquals("7", serverTask(jobId).get("job_status").getAsString());
    }

    @Test
    public void aSignatureKeptOfflineLeavesTheImageKeptBeforeIt() {
        AppTestSupport.signedIn();
        app = AppTestSupport.appPointedAtServer();
        // An image and then a signature are stored for job 5002; two rows must remain, so the
        // signature does not overwrite the earlier image row.
        RealmOperations.INSTANCE.insertImage(app, null, "custom_field_image_added", "5002", "/x/a.jpg", "", "");
        RealmOperations.INSTANCE.updateSignature(app, "signature_image_added", "5002", "/x/sig.png", "");
        // Realm.getDefaultInstance opens an instance that must be closed, so it is closed after
        // the count.
        Realm realm = Realm.getDefaultInstance();
        assertEquals(2, realm.where(RealmCustomFields.class).equalTo("jobId", "5002").findAll().size());
        realm.close();
    }

    @Test
    public void aChangeTheServerRefusesStaysPendingAndHomeOffersARetry() {
        AppTestSupport.signedIn();
        app = AppTestSupport.appPointedAtServer();
        AppManager.getInstance().setCaching(app, true);
        // Status 2 is queued for job 5002; the server refuses it, as the unchanged status 0 below
        // shows.
        keptOffline("5002", 2);
        openHome();
        AppTestSupport.waitFor(() -> RealmOperations.syncingFail);
        // The dialog appears asynchronously, so the wait checks that a dialog exists, has a
        // tvMessage view, and shows the sync_error text.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString().equals(app.getString(R.string.sync_error)));
        assertTrue(RealmOperations.isPending(app));
        assertEquals("0", serverTask("5002").get("job_status").getAsString());
    }

    /** A task whose status was changed offline, stored as TaskDetailsActivity stores it. */
    private Task keptOffline(String jobId, int status) {
        // Starts from the server's own JSON for the task so every other field matches; only
        // job_status is changed.
        Task task = new Gson().fromJson(serverTask(jobId), Task.class);
        task.setJob_status(String.valueOf(status));
        RealmOperations.updateRealmDatabase(app, task);
        // Both the local copy and the pending action are written; the pending action is what a
        // later sync sends.
        RealmOperations.insertPendingAction(app, jobId, status, "");
        return task;
    }

    private void online(boolean on) {
        // The ConnectivityManager shadow reports a Wi-Fi network as connected or disconnected,
        // which is what the app reads as online or offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static JsonObject serverTask(String jobId) {
        // Takes the first entry of the data array returned by the viewTaskViaId call.
        return AppTestSupport.call("viewTaskViaId", "job_id", jobId).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private void openHome() {
        // Builds the intent Home gets on first open: the current FleetInfo, button_type 0 and
        // is_first_time_home_open true.
        Intent intent = new Intent(app, HomeActivity.class).putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo())
                .putExtra("button_type", 0).putExtra("is_first_time_home_open", true);
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }
}
