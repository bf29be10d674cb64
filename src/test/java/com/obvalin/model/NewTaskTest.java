/*
 * Checks how a task offer, read from server JSON with Gson, decides whether its timer has run out
 * and which statuses its two buttons send. The timer test needs both the parent job timer and the
 * seconds left. The button test varies only accept_button between "0", "1" and "2".
 */
package com.obvalin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants.TaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewTaskTest {

    /**
     * Gson fills fields by their JSON names, such as job_id, time_left_in_seconds and
     * accept_button. Any key left out keeps the field's default value.
     */
    private static NewTask offer(String json) {
        return new Gson().fromJson(json, NewTask.class);
    }

    @Test
    public void anOfferWithATimerExpiresWhenItsTimeIsUp() {
        NewTask timed = offer("{\"job_id\":\"11\",\"time_left_in_seconds\":30}");
        // A parent timer of 30 makes the offer timed. With 30 seconds left it has not expired, and
        // setting the seconds left to 0 then expires it.
        timed.setParentJobTimer(30);
        assertFalse(timed.isTimerExpired());
        timed.setTime_left_in_seconds(0);
        assertTrue(timed.isTimerExpired());

        // without a timer the offer stays until answered, unless marked expired
        NewTask untimed = offer("{\"job_id\":\"12\"}");
        // Without a parent timer, zero seconds left does not count as expiry; only the explicit
        // flag set next does.
        assertFalse(untimed.isTimerExpired());
        untimed.setTimerExpired(true);
        assertTrue(untimed.isTimerExpired());
    }

    @Test
    public void theButtonsSetTheStatusesTheAcceptButtonAsksFor() {
        // The mapping checked here: "1" gives ACCEPTED and DECLINED, "2" gives OK and CANCELED,
        // and "0" gives ACKNOWLEDGED with no negative status.
        NewTask accept = offer("{\"accept_button\":\"1\"}");
        assertEquals(TaskStatus.ACCEPTED.value, accept.getNextPositiveStatusNotification());
        assertEquals(TaskStatus.DECLINED.value, accept.getNextNegativeStatusNotification());

        NewTask ok = offer("{\"accept_button\":\"2\"}");
        assertEquals(TaskStatus.OK.value, ok.getNextPositiveStatusNotification());
        assertEquals(TaskStatus.CANCELED.value, ok.getNextNegativeStatusNotification());

        NewTask acknowledge = offer("{\"accept_button\":\"0\"}");
        assertEquals(TaskStatus.ACKNOWLEDGED.value, acknowledge.getNextPositiveStatusNotification());
        assertEquals(TaskStatus.NONE.value, acknowledge.getNextNegativeStatusNotification());
    }
}
