package com.obvalin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J50: changes kept offline (a status and a custom field, as the task screen keeps them) are synced when Home loads online. */
@RunWith(RobolectricTestRunner.class)
public class RealmOperationsTest {
    private Context app;

    @Before
    public void signInWithCaching() {
        AppTestSupport.signedIn();
        app = AppTestSupport.appPointedAtServer();
        AppManager.getInstance().setCaching(app, true);
    }

    @After
    public void forgetOfflineData() {
        RealmOperations.clearOfflineData(app);
        RealmOperations.syncingFail = false;
    }

    @Test
    public void offlineChangesReachTheServerWhenHomeLoads() {
        Task task = keptOffline("6001", 1);
        for (CustomField field : task.getFields().getCustom_field())
            if (field.getLabel().equals("Rooms")) {
                field.setFleet_data("5");
                field.setNeedsSync(true);
            }
        RealmOperations.updateRealmDatabase(app, task);
        openHome();
        AppTestSupport.waitFor(() -> !RealmOperations.isPending(app));
        JsonObject held = serverTask("6001");
        assertEquals("1", held.get("job_status").getAsString());
        for (JsonElement field : held.getAsJsonObject("fields").getAsJsonArray("custom_field"))
            if (field.getAsJsonObject().get("label").getAsString().equals("Rooms"))
                assertEquals("5", field.getAsJsonObject().get("fleet_data").getAsString());
    }

    @Test
    public void aChangeTheServerRefusesStaysPendingAndHomeOffersARetry() {
        keptOffline("5002", 2);
        openHome();
        AppTestSupport.waitFor(() -> RealmOperations.syncingFail);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString().equals(app.getString(R.string.sync_error)));
        assertTrue(RealmOperations.isPending(app));
        assertEquals("0", serverTask("5002").get("job_status").getAsString());
    }

    /** A task whose status was changed offline, stored as TaskDetailsActivity stores it. */
    private Task keptOffline(String jobId, int status) {
        Task task = new Gson().fromJson(serverTask(jobId), Task.class);
        task.setJob_status(String.valueOf(status));
        RealmOperations.updateRealmDatabase(app, task);
        RealmOperations.insertPendingAction(app, jobId, status, "");
        return task;
    }

    private static JsonObject serverTask(String jobId) {
        return AppTestSupport.call("viewTaskViaId", "job_id", jobId).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private void openHome() {
        Intent intent = new Intent(app, HomeActivity.class).putExtra(FleetInfo.class.getName(), AppManager.getInstance().getFleetInfo())
                .putExtra("button_type", 0).putExtra("is_first_time_home_open", true);
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }
}
