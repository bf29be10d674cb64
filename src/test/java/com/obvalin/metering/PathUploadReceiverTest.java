/*
 * Checks two paths through the agent's location tracking, each starting from the signed-in state
 * that signIn sets before every test. The upload test stores one path point in DatabaseMM and
 * fires the UPLOAD_PATH broadcast at PathUploadReceiver. It then waits until nothing is left to
 * upload and looks for the point in the server's path history for today. The boot test calls
 * BootCompletedReceiver directly and reads Robolectric's record of started services, once while
 * signed in and once after the saved token is replaced.
 */
package com.obvalin.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.obvalin.AppTestSupport;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.receiver.BootCompletedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

/** The tracked path, as the tracker stores it, uploaded by the UPLOAD_PATH alarm; a boot restarts tracking. */
@RunWith(RobolectricTestRunner.class)
public class PathUploadReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        AppTestSupport.signedIn();
    }

    @Test
    public void theUploadAlarmSendsTheStoredPathToTheServer() {
        DatabaseMM db = DatabaseMM.Companion.getInstance(app);
        // The test later searches the server's history for the second coordinate pair, 52.5311 and
        // 13.4011. The values 4.7, 3.25 and 40.5 are read back just below as accuracy, speed and
        // altitude.
        db.insertCurrentPathItem(-1, 52.5301, 13.4001, 52.5311, 13.4011, 130.0, 0, 0, System.currentTimeMillis(),
                0, 4.7, 1, 3.25, 40.5, 1, 80, 90f);
        CurrentPathItem stored = db.getCurrentPathItemsToUpload().get(0);  // what the upload sends as acc, spd and alt
        assertEquals(List.of(4.7, 3.25, 40.5), List.of(stored.getColAccuracy(), stored.getColSpeed(), stored.getColAltitude()));
        // setClass addresses the broadcast to PathUploadReceiver directly rather than by the
        // action alone.
        app.sendBroadcast(new Intent("com.mapmeter.UPLOAD_PATH").setClass(app, PathUploadReceiver.class));
        // The upload finishes asynchronously. An empty upload list is taken as the sign it is
        // done, so the server is queried only after that.
        AppTestSupport.waitFor(() -> db.getCurrentPathItemsToUpload().isEmpty());

        boolean held = false;
        // held is OR-ed over every returned point, so the check passes if any point matches, using
        // exact double equality against the values inserted above.
        for (JsonElement point : AppTestSupport.call("getPathForDate", "date", LocalDate.now().toString())
                .getAsJsonObject("data").getAsJsonArray("pathHistory"))
            held |= point.getAsJsonObject().get("lat").getAsDouble() == 52.5311 && point.getAsJsonObject().get("lng").getAsDouble() == 13.4011;
        assertTrue(held);
        // Besides sending the path, the receiver is expected to have recorded a positive
        // last-update time.
        assertTrue(PathUploadReceiver.getLastLocationUpdated(app) > 0);
    }

    @Test
    public void aBootRestartsTrackingOnlyForASignedInAgentOnDuty() {
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeteringService.class.getName(), started.getComponent().getClassName());

        // Clears the record so the second boot is judged only by the services it starts itself.
        shadowOf(app).clearStartedServices();
        Dependencies.saveAccessToken(app, "");
        // With the saved token replaced by an empty one, the same boot is expected to start no
        // service at all.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
