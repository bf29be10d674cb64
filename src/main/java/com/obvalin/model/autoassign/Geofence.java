/*
 * Holds the geofence_job_type setting read by Gson; the field stays -1 when the JSON omits that
 * key.
 */
package com.obvalin.model.autoassign;

import com.google.gson.annotations.SerializedName;

public class Geofence {

    @SerializedName("geofence_job_type")
    private int geofenceJobType = -1;

    public void setGeofenceJobType(int geofenceJobType) {
        this.geofenceJobType = geofenceJobType;
    }

    public int getGeofenceJobType() {
        return geofenceJobType;
    }
}
