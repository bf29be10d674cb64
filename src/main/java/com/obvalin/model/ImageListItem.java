/*
 * Holds one image entry with an image URL, a server URL, a caption, an upload event and a list
 * position. It passes between Android components as a Parcel, and it compares by URL, so two items
 * with the same image match.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

/**
 * a model class to hold the image items.
 */

public class ImageListItem implements Parcelable {

    private String imageUrl;
    /**
     * Starts equal to imageUrl in every public constructor; setServerUrl can change it later.
     */
    private String serverUrl;
    private String caption;
    private Constants.ActionEvent event;
    /**
     * No constructor sets this, so it stays 0 until setPosition is called; it travels through the
     * Parcel but plays no part in equals or hashCode.
     */
    private int position;

    /**
     * Defaults the event to SUCCESSFULLY_UPLOADED and the caption to an empty string.
     */
    public ImageListItem(String url) {
        this.imageUrl = url;
        this.serverUrl = url;
        this.caption = "";
        this.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    public ImageListItem(String url, Constants.ActionEvent event) {
        this.imageUrl = url;
        this.serverUrl = url;
        this.caption = "";
        this.event = event;
    }

    public ImageListItem(String imageUrl, String caption, Constants.ActionEvent event) {
        this.imageUrl = imageUrl;
        this.serverUrl = imageUrl;
        this.caption = caption;
        this.event = event;
    }

    /**
     * Reads fields in the order writeToParcel writes them: position, imageUrl, serverUrl, event,
     * caption; changing one side without the other mixes up the values.
     */
    private ImageListItem(Parcel in) {
        this.position = in.readInt();
        this.imageUrl = in.readString();
        this.serverUrl = in.readString();
        this.event = (Constants.ActionEvent) in.readSerializable();
        this.caption = in.readString();
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Passes the caption through Utils.assign, while getCaptionText below returns the stored field
     * unchanged.
     */
    public String getCaption() {
        return (Utils.assign(caption));
    }

    public String getCaptionText() {
        return this.caption;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        // Serializes every field, including position and event, to JSON with Gson.
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Null never equals an item here, since this is not null.
        if (obj == null) {
            return this == obj;
        } else if (!imageUrl.isEmpty()) {
            return imageUrl.equals(((ImageListItem) obj).imageUrl);
        } else if (!serverUrl.isEmpty()) {
            return serverUrl.equals(((ImageListItem) obj).serverUrl);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            return imageUrl.hashCode();
        } else if (serverUrl != null && !serverUrl.isEmpty()) {
            return serverUrl.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.position);
        dest.writeString(this.imageUrl);
        dest.writeString(this.serverUrl);
        dest.writeSerializable(this.event);
        dest.writeString(this.caption);
    }

    public static final Creator<ImageListItem> CREATOR = new Creator<ImageListItem>() {
        @Override
        public ImageListItem createFromParcel(Parcel source) {
            return new ImageListItem(source);
        }

        @Override
        public ImageListItem[] newArray(int size) {
            return new ImageListItem[size];
        }
    };
}
