package com.obvalin.model.verifybarcode;

import com.google.gson.annotations.SerializedName;

/**
 * A barcode a "BarcodeVerification" custom field expects ({@code data}), the one scanned
 * ({@code fleet_data}) and whether they matched ({@code is_verified} 1).
 */
public class Datum {

    private String data;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("fleet_data")
    private String fleetData;
    @SerializedName("is_verified")
    private int isVerified;

    public String getData() {
        return data;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFleetData() {
        return fleetData;
    }

    public void setFleetData(String fleetData) {
        this.fleetData = fleetData;
    }

    public int getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }
}
