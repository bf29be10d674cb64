/*
 * Checks two input widgets used by agents. MaterialEditText keeps a validation error until its
 * text really changes. RecordButton, linked to a RecordView, reports start, too short, finish or
 * cancel to the view's OnRecordListener. The record test drives the button with synthetic touches
 * and moves Robolectric's shadow clock between press and release, so the reported recording time
 * is exact.
 */
package com.obvalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvalin.listener.OnRecordListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputViewsTest {

    @Test
    public void aFieldKeepsItsValidationErrorUntilTheAgentEditsIt() {
        MaterialEditText field = new MaterialEditText(RuntimeEnvironment.getApplication());
        field.setError("Invalid email");
        assertEquals("Invalid email", field.getError().toString());

        field.setText("");          // no edit: the error stays
        assertEquals("Invalid email", field.getError().toString());
        // A real change of text is what clears the error.
        field.setText("a@b.co");
        assertNull(field.getError());

        field.setError("");         // a blank error clears it
        assertNull(field.getError());
    }

    @Test
    public void holdingTheRecordButtonFinishesCancelsOrIsTooShort() {
        RecordView recordView = new RecordView(RuntimeEnvironment.getApplication());
        RecordButton button = new RecordButton(RuntimeEnvironment.getApplication());
        // The button reports its touches through the linked RecordView, whose listener is the one
        // set next, so the link must exist before any touch.
        button.setRecordView(recordView);
        List<String> events = new ArrayList<>();
        recordView.setOnRecordListener(new OnRecordListener() {
            public void onStart() { events.add("start"); }
            public void onCancel() { events.add("cancel"); }
            public void onFinish(long recordTime) { events.add("finish " + recordTime); }
            public void onLessThanSecond() { events.add("short"); }
        });

        // First press: held 400 ms, under a second, so the listener hears start and then short
        // instead of finish.
        touch(button, MotionEvent.ACTION_DOWN, 500);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        touch(button, MotionEvent.ACTION_UP, 500);

        touch(button, MotionEvent.ACTION_DOWN, 500);
        // Second press: the shadow clock moves exactly 2500 ms, which onFinish reports as the
        // recording time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        touch(button, MotionEvent.ACTION_UP, 500);

        touch(button, MotionEvent.ACTION_DOWN, 500);
        // The finger goes from x 500 to x 100, 400 pixels to the left.
        touch(button, MotionEvent.ACTION_MOVE, 100);   // slid left past the cancel distance
        touch(button, MotionEvent.ACTION_UP, 100);     // already over: no second report

        // Each press reports start first. Only one outcome follows it, and the order of the three
        // presses is kept.
        assertEquals(List.of("start", "short", "start", "finish 2500", "start", "cancel"), events);
    }

    /**
     * Both the down time and the event time are the shadow clock's current uptime. y stays at 10
     * and the meta state at 0, so only the action and x differ between touches.
     */
    private static void touch(RecordButton button, int action, float x) {
        long now = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }
}
