package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The agent's schedule for the coming days (getWeekAvailability), and whether it may be edited.
 */
public class AvailabilityData implements Serializable {

    private ArrayList<Day> days;
    private int edit_status;

    public ArrayList<Day> getDays() {
        return days;
    }

    public boolean isEdit() {
        return edit_status == 1;
    }

    public void setEditStatus(int editStatus) {
        this.edit_status = editStatus;
    }
}
