/*
 * Checks Utils.openNavigationApp when Google Maps is installed, with and without the right to draw
 * overlays. With the right, it starts a navigation intent for Maps and the floating GeanieView
 * service. Without it, no activity starts and a dialog with a positive action is shown instead.
 * The setup signs in, installs a package entry for Maps and clears earlier service starts so only
 * those from this call are seen.
 */
package com.obvalin.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.services.GeanieView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Navigating to a place opens Google Maps and the floating bubble; without the overlay right the bubble's tutorial comes first. */
@RunWith(RobolectricTestRunner.class)
public class NavigationAppTest {
    private Activity screen;

    @Before
    public void mapsInstalled() {
        AppTestSupport.signedIn();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // The package entry is enough for the app to find Maps installed.
        shadowOf(screen.getPackageManager()).installPackage(maps);
        // Clears services started during setup, so the next started service is the one this call
        // starts.
        shadowOf(screen.getApplication()).clearStartedServices();
    }

    @Test
    public void navigationOpensGoogleMapsAndTheBubble() {
        ShadowSettings.setCanDrawOverlays(true);
        Utils.openNavigationApp(screen, new LatLng(52.517, 13.3889));
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The destination goes into a google.navigation URI as latitude,longitude. The mode
        // parameter follows, but its value is not checked here.
        assertTrue(maps.getData().toString().startsWith("google.navigation:q=52.517,13.3889&mode="));
        assertEquals(GeanieView.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheOverlayRightTheTutorialComesFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        Utils.openNavigationApp(screen, new LatLng(52.517, 13.3889));
        // Maps must not open before the overlay right is granted.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.llPositiveAction) != null);
    }
}
