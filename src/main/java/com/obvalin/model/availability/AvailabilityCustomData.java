package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * A cell of the schedule grid: one hour of one day, made of its four slot statuses.
 */
public class AvailabilityCustomData {

    private int availableStatus;
    private ArrayList<AvailabilityCustomData> availabilityCustomDatas;

    public AvailabilityCustomData(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    public AvailabilityCustomData(ArrayList<AvailabilityCustomData> availabilityCustomDatas) {
        this.availabilityCustomDatas = availabilityCustomDatas;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public ArrayList<AvailabilityCustomData> getAvailabilityCustomDatas() {
        return availabilityCustomDatas;
    }
}
