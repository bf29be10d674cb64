/*
 * The @Before signs in, builds the heat map screen with heatMap_type 0 and waits for its progress
 * bar to hide. Each test then reads the loaded state. One compares the map camera's target with
 * the last point getJobsLatLngForHeatMap returns for today, and the date label with today. The
 * other steps back four days and expects the no-data snackbar.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvalin.AppTestSupport;
import com.obvalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

/** The heat map of the day's task locations from getJobsLatLngForHeatMap; an empty day says so. */
@RunWith(RobolectricTestRunner.class)
public class HeatMapActivityTest {
    private HeatMapActivity activity;

    @Before
    public void openTheHeatMap() {
        AppTestSupport.signedIn();
        activity = Robolectric.buildActivity(HeatMapActivity.class, new Intent().putExtra("heatMap_type", 0)).setup().get();
        // The progress bar turning GONE marks the screen's request as done.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void showsTodaysTaskLocations() {
        JsonArray points = AppTestSupport.call("getJobsLatLngForHeatMap", "start_date", LocalDate.now().toString(),
                "end_date", LocalDate.now().toString(), "heatMap_type", "0").getAsJsonArray("data");
        JsonObject last = points.get(points.size() - 1).getAsJsonObject();
        // without the location permission the map zooms to the last task's place
        LatLng target = ReflectionHelpers.<GoogleMap>getField(activity, "googleMap").getCameraPosition().target;
        // A tolerance of 1e-6 degrees is well under a metre.
        assertEquals(last.get("job_latitude").getAsDouble(), target.latitude, 1e-6);
        assertEquals(last.get("job_longitude").getAsDouble(), target.longitude, 1e-6);
        // The first ten characters of the label are its ISO date part, which must equal today's
        // LocalDate text.
        assertEquals(LocalDate.now().toString(), ((TextView) activity.findViewById(R.id.tvCurrentWeek)).getText().toString().substring(0, 10));
    }

    @Test
    public void aDayWithoutTasksSaysNoDataFound() {
        // Four taps back, each followed by a wait for its own load, reach a day the test expects
        // to have no tasks.
        for (int day = 1; day <= 4; day++) {
            activity.findViewById(R.id.ivPreWeek).performClick();
            AppTestSupport.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        }
        // Searching from the decor view reaches the snackbar's text wherever in the window the
        // snackbar was attached.
        TextView snackbar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_data_found), snackbar.getText().toString());
    }
}
