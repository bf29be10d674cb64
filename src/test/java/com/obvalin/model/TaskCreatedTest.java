package com.obvalin.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obvalin.appdata.Constants.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskCreatedTest {

    /** createTask sends each point as a pickup, a delivery or an appointment by this type. */
    @Test
    public void aPointTakesItsTypeFromTheLayoutItWasAddedIn() {
        int[] layouts = {3, 4, 1, 2, 0};
        TaskType[] types = {TaskType.PICK_UP, TaskType.DELIVERY, TaskType.APPOINTMENT, TaskType.MOBILE_WORKFORCE, TaskType.NONE};
        for (int i = 0; i < layouts.length; i++) {
            TaskCreated point = new TaskCreated();
            point.setTaskType(layouts[i]);
            assertEquals(types[i], point.getTaskType());
        }
    }
}
