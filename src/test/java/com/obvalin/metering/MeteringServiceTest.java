/*
 * Runs MeteringService through its lifecycle under Robolectric. Starting it makes it a foreground
 * service with the metering notification, a simulated GPS fix becomes the stored last location,
 * and two repeating alarms are set, a location check and a path upload. Firing the check after
 * seven minutes without a good fix records GREATER_SIX as the GPS state, and destroying the
 * service cancels every alarm. alarmFor finds an alarm by the action and receiver class in its
 * saved intent.
 */
package com.obvalin.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Codes;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeteringServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void theServiceFollowsTheFixesAndKeepsItsAlarmsUntilItStops() {
        // what the tracker sends goes to a closed port of this machine
        Prefs.with(app).save("obvalin_app_manual_mode", "http://127.0.0.1:9/");
        // Manual mode makes the saved URL the server URL, as ConfigTest shows.
        com.obvalin.appdata.Config.setAppMode(app, "MANUAL");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // create, then startCommand with flags 0 and start id 1, as the system would start it.
        ServiceController<MeteringService> service = Robolectric.buildService(MeteringService.class).create().startCommand(0, 1);
        assertEquals(Codes.NotificationType.METERING_NOTIFICATION, shadowOf(service.get()).getLastForegroundNotificationId());

        // a GPS fix reaches the tracker, which keeps it as the agent's location
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.7);
        fix.setLongitude(76.8);
        fix.setAccuracy(5);
        // The fix carries the current time and 5 m accuracy, so it is a fresh, precise reading.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(30.7, 76.8), LocationUtils.getLastLatLng(app));

        // the location check every minute, and the path upload at the location mode's frequency
        ShadowAlarmManager.ScheduledAlarm check = alarmFor("com.mapmeter.CHECK_LOCATION", MeteringAlarmReceiver.class);
        assertEquals(60_000, check.getIntervalMs());
        ShadowAlarmManager.ScheduledAlarm upload = alarmFor("com.mapmeter.UPLOAD_PATH", PathUploadReceiver.class);
        assertEquals(30_000, upload.getIntervalMs());

        // no good fix for seven minutes: the check that the alarm sends notices it
        GpsDistanceCalculator.Companion.setLastGoodLocationTime(System.currentTimeMillis() - 7 * 60_000);
        alarms.fireAlarm(check);
        shadowOf(Looper.getMainLooper()).idle();
        // The state is stored as the enum's ordinal under gps_state; the -1 default makes a
        // missing value fail the assert.
        assertEquals(GpsState.GREATER_SIX.ordinal(), Prefs.with(app).getInt("gps_state", -1));

        service.destroy();
        // Both alarms are cancelled on destroy, leaving the shadow's list empty.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(String action, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // shadowOf on the PendingIntent recovers the intent it was created with.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        // Throwing here makes a missing alarm fail with its action named.
        throw new AssertionError("no alarm for " + action);
    }
}
