/*
 * Stores one offline status change as a Realm object, with Realm persisting the private fields.
 * Callers fill it through the setters and read it back through the getters.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A status change made offline, kept until the task is synced.
 */
public class PendingActions extends RealmObject {

    private String jobId;
    /**
     * Holds the target status as a plain int code; this class applies no check on it.
     */
    private int intendedStatus;
    private String reason;
    private String timeStamp;
    /**
     * Latitude and longitude are kept as strings, so no parsing or rounding of the coordinates
     * happens here.
     */
    private String latitude;
    private String longitude;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getIntendedStatus() {
        return intendedStatus;
    }

    public void setIntendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
