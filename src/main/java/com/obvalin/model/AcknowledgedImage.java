package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image the customer acknowledged on a task (`acknowledged_images`). No field of it is read by the app, so it carries none through a Parcel.
 */
public class AcknowledgedImage implements Parcelable {

    public static final Creator<AcknowledgedImage> CREATOR = new Creator<AcknowledgedImage>() {
        @Override
        public AcknowledgedImage createFromParcel(Parcel in) {
            return new AcknowledgedImage();
        }

        @Override
        public AcknowledgedImage[] newArray(int size) {
            return new AcknowledgedImage[size];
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
