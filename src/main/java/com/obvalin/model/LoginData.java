package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The login answer: the agent's fleet info (first entry) and the update prompt.
 */
public class LoginData {

    @SerializedName("fleet_info")
    private ArrayList<FleetInfo> fleetInfo;
    private Popup popup;

    public ArrayList<FleetInfo> getFleetInfo() {
        return fleetInfo;
    }

    public Popup getPopup() {
        return popup;
    }
}
