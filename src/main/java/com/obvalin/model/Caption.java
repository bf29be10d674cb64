/*
 * Carries an image or document URL with its caption through a Parcel, writing and reading the two
 * strings in the same order.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The caption given to one uploaded image or document of a custom field.
 */
public class Caption implements Parcelable {

    private String image_url;
    private String caption_data;

    /**
     * This constructor is reachable only through CREATOR. It reads image_url then caption_data to
     * match writeToParcel; changing either order would swap the two values.
     */
    private Caption(Parcel in) {
        image_url = in.readString();
        caption_data = in.readString();
    }

    public static final Creator<Caption> CREATOR = new Creator<Caption>() {
        @Override
        public Caption createFromParcel(Parcel in) {
            return new Caption(in);
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };

    public String getImage_url() {
        return image_url;
    }

    public String getCaption_data() {
        return caption_data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_url);
        dest.writeString(caption_data);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }
}
