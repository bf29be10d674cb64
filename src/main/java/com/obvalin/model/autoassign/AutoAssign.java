/*
 * Holds auto-assignment settings that Gson reads from JSON. Most are kept as strings, and some
 * getters convert them to ints through Utils. An instance can nest another under the auto_assign
 * key. It passes between Android components as a Parcel: the nested settings go as a Parcelable,
 * teams and geofence go as Gson JSON strings, and the Parcel constructor reads everything back in
 * the order writeToParcel writes it.
 */
package com.obvalin.model.autoassign;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

public class AutoAssign implements Parcelable {


    /**
     * Same type as the enclosing class, so the settings can nest; a null here ends the chain.
     */
    @SerializedName("auto_assign")
    private AutoAssign autoAssign;
    @SerializedName("startingRadius")
    private String startingRadius;
    @SerializedName("geofence")
    private Geofence geofence;
    @SerializedName("acceptTime")
    private String acceptTime;
    @SerializedName("attemptLimit")
    private String attemptLimit;
    @SerializedName("retryLimit")
    private String retryLimit;
    @SerializedName("broadcast_type")
    private String broadcastType;
    @SerializedName("batchTime")
    private String batchTime;
    @SerializedName("is_enabled")
    private String isEnabled;
    @SerializedName("radiusLimit")
    private String radiusLimit;
    @SerializedName("offline_agents")
    private String offlineAgents;
    @SerializedName("batchSize")
    private String batchSize;
    @SerializedName("radius")
    private String radius;
    @SerializedName("expires_in")
    private String expiresIn;
    @SerializedName("tasks")
    private String tasks;
    /**
     * Declared as Object, so Gson fills it with its generic maps, lists, strings or numbers rather
     * than a typed model.
     */
    @SerializedName("teams")
    private Object teams;
    @SerializedName("incRadius")
    private String incRadius;
    /**
     * These three ints default to 0 when missing; the boolean getters treat only the value 1 as
     * enabled.
     */
    @SerializedName("isShortestTime")
    private int isShortestTime;
    @SerializedName("is_shortest_time_pool_enabled")
    private int is_shortest_time_pool_enabled;
    @SerializedName("shortest_same_pickup_radius")
    private int shortest_same_pickup_radius;


    /**
     * Only CREATOR calls this constructor. Field reads follow writeToParcel exactly, which is why
     * geofence comes last here although it is declared third.
     */
    protected AutoAssign(Parcel in) {
        // Reads the nested settings recursively through CREATOR, using this class's loader to
        // resolve the type.
        autoAssign = in.readParcelable(AutoAssign.class.getClassLoader());
        startingRadius = in.readString();
        acceptTime = in.readString();
        attemptLimit = in.readString();
        retryLimit = in.readString();
        broadcastType = in.readString();
        batchTime = in.readString();
        isEnabled = in.readString();
        radiusLimit = in.readString();
        offlineAgents = in.readString();
        batchSize = in.readString();
        radius = in.readString();
        expiresIn = in.readString();
        tasks = in.readString();
        incRadius = in.readString();
        // Teams come back as whatever Gson parses the JSON into, so a typed value that was written
        // in returns in Gson's generic form; JSON null yields null.
        teams = new Gson().fromJson(in.readString(), Object.class);
        isShortestTime = in.readInt();
        is_shortest_time_pool_enabled = in.readInt();
        shortest_same_pickup_radius = in.readInt();
        geofence = new Gson().fromJson(in.readString(), Geofence.class);
    }

    public void setAutoAssign(AutoAssign autoAssign) {
        this.autoAssign = autoAssign;
    }

    public AutoAssign getAutoAssign() {
        return autoAssign;
    }

    public void setStartingRadius(String startingRadius) {
        this.startingRadius = startingRadius;
    }

    public int getStartingRadius() {
        // Stored as a string from JSON; Utils.toInt turns it into the int that callers get.
        return Utils.toInt(startingRadius);
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
    }

    public Geofence getGeofence() {
        return geofence;
    }

    public String getAcceptTime() {
        return acceptTime;
    }

    public String getAttemptLimit() {
        return attemptLimit;
    }

    public String getRetryLimit() {
        return retryLimit;
    }

    public int getBroadcastType() {
        // Returns 1 when Utils.isEmpty reports the stored value empty, otherwise its Utils.toInt
        // conversion.
        return Utils.isEmpty(broadcastType) ? 1 : Utils.toInt(broadcastType);
    }

    public String getBatchTime() {
        return batchTime;
    }

    public int getIsEnabled() {
        return Utils.toInt(this.isEnabled);
    }

    public String getRadiusLimit() {
        return radiusLimit;
    }

    public String getOfflineAgents() {
        return offlineAgents;
    }

    public String getBatchSize() {
        return batchSize;
    }

    public String getRadius() {
        return radius;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getTasks() {
        return tasks;
    }

    public String getIncRadius() {
        return incRadius;
    }

    public Object getTeams() {
        return teams;
    }

    public boolean isShortestTime() {
        // Any value other than 1, including the default 0, reads as false.
        return isShortestTime == 1;
    }

    public boolean is_shortest_time_pool_enabled() {
        return is_shortest_time_pool_enabled == 1;
    }

    public int getShortest_same_pickup_radius() {
        return shortest_same_pickup_radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(autoAssign, flags);
        dest.writeString(startingRadius);
        dest.writeString(acceptTime);
        dest.writeString(attemptLimit);
        dest.writeString(retryLimit);
        dest.writeString(broadcastType);
        dest.writeString(batchTime);
        dest.writeString(isEnabled);
        dest.writeString(radiusLimit);
        dest.writeString(offlineAgents);
        dest.writeString(batchSize);
        dest.writeString(radius);
        dest.writeString(expiresIn);
        dest.writeString(tasks);
        dest.writeString(incRadius);
        // Object and Geofence do not implement Parcelable, so both are written as JSON text and
        // parsed again in the constructor.
        dest.writeString(new Gson().toJson(teams));
        dest.writeInt(isShortestTime);
        dest.writeInt(is_shortest_time_pool_enabled);
        dest.writeInt(shortest_same_pickup_radius);
        dest.writeString(new Gson().toJson(geofence));
    }

    /**
     * Android rebuilds AutoAssign objects through this CREATOR, which also serves the nested
     * auto_assign field.
     */
    public static final Creator<AutoAssign> CREATOR = new Creator<AutoAssign>() {
        @Override
        public AutoAssign createFromParcel(Parcel in) {
            return new AutoAssign(in);
        }

        @Override
        public AutoAssign[] newArray(int size) {
            return new AutoAssign[size];
        }
    };
}
