package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Appointment details the fleet added to a task (`job_details_by_fleet`). No field of it is read by the app, so it carries none through a Parcel.
 */
public class AppointmentDetails implements Parcelable {

    public static final Creator<AppointmentDetails> CREATOR = new Creator<AppointmentDetails>() {
        @Override
        public AppointmentDetails createFromParcel(Parcel in) {
            return new AppointmentDetails();
        }

        @Override
        public AppointmentDetails[] newArray(int size) {
            return new AppointmentDetails[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
