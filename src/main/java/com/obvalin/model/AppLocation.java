/*
 * Holds one fix as plain fields with getters and setters. The Location constructor copies time,
 * position, accuracy, speed and altitude, and the four device-state fields are set afterwards by
 * their own setters.
 */
package com.obvalin.model;

import android.location.Location;

/**
 * A location fix stored locally until it is sent, with the device state at the time.
 */
public class AppLocation {

    /**
     * Milliseconds since the epoch in UTC, as Location.getTime returns it.
     */
    private long timestamp;
    private double latitude;
    private double longitude;
    /**
     * Accuracy and altitude are in metres and speed in metres per second, as Location reports
     * them; a fix that lacks one of these gives 0.
     */
    private float accuracy;
    private float speed;
    private double altitude;
    /**
     * Nothing in a Location fills these four, so they stay false or 0 until their setters are
     * called.
     */
    private boolean isMock;
    private boolean isHighAccuracy;
    private boolean isInternetAvailable;
    private int batteryLevel;

    /**
     * Leaves every field at 0 or false, to be filled by the setters.
     */
    public AppLocation() {
    }

    public AppLocation(Location location) {
        timestamp = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        altitude = location.getAltitude();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public boolean isMock() {
        return isMock;
    }

    /**
     * The setter names keep the field's "is" prefix, unlike the getter isMock.
     */
    public void setIsMock(boolean isMock) {
        this.isMock = isMock;
    }

    public boolean isHighAccuracy() {
        return isHighAccuracy;
    }

    public void setIsHighAccuracy(boolean isHighAccuracy) {
        this.isHighAccuracy = isHighAccuracy;
    }

    public boolean isInternetAvailable() {
        return isInternetAvailable;
    }

    public void setIsInternetAvailable(boolean isInternetAvailable) {
        this.isInternetAvailable = isInternetAvailable;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
