package com.obvalin.model;

/**
 * A point of the path the agent travelled on a day.
 */
public class PathHistory {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
