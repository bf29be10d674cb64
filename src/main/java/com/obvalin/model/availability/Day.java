package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A day of the agent's schedule: its slots, whether the whole day is blocked, and the rights the
 * server gives on it ({@code edit}, {@code view}). {@code availableStatusChanged} marks a day whose
 * rights changed while it was being edited.
 */
public class Day implements Serializable {

    private String dateTime;
    private ArrayList<Slot> slots;
    private int isDayBlocked;
    public boolean edit;
    public boolean view;
    public boolean availableStatusChanged;

    public String getDateTime() {
        return dateTime;
    }

    public ArrayList<Slot> getSlots() {
        return slots;
    }

    public void setSlots(ArrayList<Slot> slots) {
        this.slots = slots;
    }

    public boolean isDayBlocked() {
        return isDayBlocked == 1;
    }

    public void setIsDayBlocked(int isDayBlocked) {
        this.isDayBlocked = isDayBlocked;
    }

    public boolean isEdit() {
        return edit;
    }

    public boolean isView() {
        return view;
    }

    public boolean isAvailableStatusChanged() {
        return availableStatusChanged;
    }
}
