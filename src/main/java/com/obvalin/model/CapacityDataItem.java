package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

/**
 * The agent's vehicle capacity: what is free and the total.
 */
public class CapacityDataItem {

    @SerializedName("available_capacity")
    private int availableCapacity;
    @SerializedName("total_capacity")
    private int totalCapacity;

    public int getAvailableCapacity() {
        return availableCapacity;
    }

    public int getTotalCapacity() {
        return totalCapacity;
    }
}
