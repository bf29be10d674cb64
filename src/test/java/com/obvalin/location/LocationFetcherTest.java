/*
 * Checks LocationFetcher against Robolectric's LocationManager shadow. One test covers fix
 * delivery with fine location granted, stopping on destroy and resuming on connect. The other
 * covers what the listener receives when no fix can be had. fetch builds a fetcher with 1000L and
 * 2, the latter coming back as the priority, and records each listener call in order.
 */
package com.obvalin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationFetcherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final List<Location> fixes = new ArrayList<>();
    private final List<Integer> priorities = new ArrayList<>();

    private LocationFetcher fetch() {
        // The listener records every call, null locations included, so tests can count calls as
        // well as fixes.
        return new LocationFetcher(app, 1000L, 2, (location, priority) -> {
            fixes.add(location);
            priorities.add(priority);
        });
    }

    private void gpsFix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(76.8);
        locationManager.simulateLocation(fix);
        // Simulated fixes are delivered through the main looper, so it is idled before the lists
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHighAccuracyFetchGetsGpsFixesUntilItIsDestroyed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationFetcher fetcher = fetch();
        gpsFix(30.7);
        assertEquals(1, fixes.size());
        assertEquals(30.7, fixes.get(0).getLatitude(), 0);
        assertEquals(2, (int) priorities.get(0));

        // After destroy the next fix is not delivered, so the count stays at 1.
        fetcher.destroy();
        gpsFix(31.0);
        assertEquals(1, fixes.size());
        // connecting again resumes the fixes
        fetcher.connect();
        gpsFix(31.0);
        assertEquals(2, fixes.size());
    }

    @Test
    public void withoutPermissionOrAProviderTheListenerGetsNoFix() {
        // Without the permission the listener is called once with null as soon as the fetcher is
        // built.
        fetch();
        assertNull(fixes.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With both GPS and network providers disabled, a second fetcher also reports null, making
        // the second recorded entry.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fetch();
        assertEquals(2, fixes.size());
        assertNull(fixes.get(1));
    }
}
