package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * A quarter-hour slot of a day's schedule: its time and status ({@code Constants.AvailableStatus}:
 * 0 available, 1 unavailable, 2 busy, plus the selected states while editing).
 */
public class Slot implements Serializable {

    private String slotTimming;
    private int availableStatus;

    public String getSlotTimming() {
        return slotTimming;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }
}
