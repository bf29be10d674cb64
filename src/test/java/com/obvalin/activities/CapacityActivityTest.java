/*
 * Checks that the capacity screen, built for a signed-in agent, shows exactly the strings the
 * getFleetCapacity call returns for total and available capacity. The sign-in in the @Before runs
 * before the screen is built, so the screen has an agent to load for.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The capacity screen shows the agent's total and available capacity from the server. */
@RunWith(RobolectricTestRunner.class)
public class CapacityActivityTest {
    @Before
    public void signIn() {
        AppTestSupport.signedIn();
    }

    @Test
    public void showsTheServersTotalAndAvailableCapacity() {
        CapacityActivity activity = Robolectric.buildActivity(CapacityActivity.class).setup().get();
        TextView total = activity.findViewById(R.id.tvTotalCapacityText);
        TextView available = activity.findViewById(R.id.tvAvailableCapacityText);
        // The fields fill after the screen is set up, so the test waits for the total to be
        // non-empty before it reads either field. The available field is read after that same
        // wait.
        AppTestSupport.waitFor(() -> total.getText().length() > 0);
        // The first element of the data array is taken as the agent's record, so an empty array
        // fails here.
        JsonObject held = AppTestSupport.call("getFleetCapacity").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(held.get("total_capacity").getAsString(), total.getText().toString());
        assertEquals(held.get("available_capacity").getAsString(), available.getText().toString());
    }
}
