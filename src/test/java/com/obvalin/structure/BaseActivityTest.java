/*
 * Checks overlay blocking in the app's base activity on a real screen, CapacityActivity. The fleet
 * setting block_overlay is set by reflection on the shared AppManager's fleet info. The test sends
 * two synthetic touches that differ only in tool type: a finger touch must leave no Snackbar,
 * while an unknown-origin touch must be refused and show the overlay warning.
 */
package com.obvalin.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obvalin.AppTestSupport;
import com.obvalin.R;
import com.obvalin.activities.CapacityActivity;
import com.obvalin.appdata.AppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** With overlay blocking on, touches that an overlay app could forge are refused with a warning; a finger's pass. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @After
    public void overlaysAllowedAgain() {
        // AppManager is a singleton shared by every test in the run, so the blocking flag is reset
        // here. Otherwise the next test would start with overlays blocked.
        ReflectionHelpers.setField(AppManager.getInstance().getFleetInfo(), "block_overlay", 0);
    }

    @Test
    public void touchesOfUnknownOriginAreRefusedWhenTheFleetBlocksOverlays() {
        AppTestSupport.signedIn();
        // the fleet's setting, as the server gives it in fleet_info.block_overlay
        ReflectionHelpers.setField(AppManager.getInstance().getFleetInfo(), "block_overlay", 1);
        Activity screen = Robolectric.buildActivity(CapacityActivity.class).setup().get();

        // A finger touch passes through, and after the main looper idles there is still no
        // Snackbar text.
        screen.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_FINGER));
        AppTestSupport.idle();
        assertNull(screen.getWindow().getDecorView().findViewById(R.id.snackbar_text));

        // dispatchTouchEvent returns false, showing the touch was not handled.
        assertFalse(screen.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_UNKNOWN)));
        AppTestSupport.idle();
        // The expected warning is the string resource with "Agent" replaced by the name this fleet
        // uses for its agents.
        assertEquals(screen.getString(R.string.please_disable_external_overlay_apps)
                        .replace("Agent", AppManager.getInstance().getFleetInfo().getCallFleetAs(screen)),
                ((TextView) screen.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString());
    }

    /**
     * The full obtain overload is used because it takes PointerProperties, where toolType is set.
     * The result is one pointer going down at (10, 10), with its down time and event time both at
     * the current uptime.
     */
    private static MotionEvent touch(int toolType) {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = toolType;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 10;
        at.y = 10;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{finger},
                new MotionEvent.PointerCoords[]{at}, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
