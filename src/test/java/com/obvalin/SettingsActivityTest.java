package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obvalin.activities.NewAgent;
import com.obvalin.model.FleetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vehicle set in Settings reaches the server (a bicycle has no plate or model) and goes back to Home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static JsonObject held() {
        return AppTestSupport.call("fleetAccessTokenLogin").getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject();
    }

    @Test
    public void aBicycleWithItsColourIsSavedWithoutPlateOrModel() {
        FleetInfo fleetInfo = NewAgent.signUp(); // an agent of its own: the test changes the vehicle
        Intent intent = new Intent(AppTestSupport.appPointedAtServer(), SettingsActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        activity.findViewById(R.id.rlEditVehicle).performClick();
        activity.findViewById(R.id.rlCycle).performClick();
        ((EditText) activity.findViewById(R.id.etColor)).setText("Red");
        activity.findViewById(R.id.btnSubmitVehicleType).performClick();
        AppTestSupport.waitFor(() -> "3".equals(held().get("transport_type").getAsString()));
        JsonObject held = held();
        assertEquals("Red", held.get("color").getAsString());
        assertEquals("", held.get("license").getAsString());
        assertEquals("", held.get("transport_desc").getAsString());

        AppTestSupport.waitFor(() -> { // back until the screen closes: first the vehicle panel, then the screen once saved
            activity.onBackPressed();
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3", ((FleetInfo) shadowOf(activity).getResultIntent().getParcelableExtra(FleetInfo.class.getName())).getTransport_type());
    }
}
