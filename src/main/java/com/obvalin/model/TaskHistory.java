package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.location.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One entry of a task's history: a status change, or a note, barcode, image or signature added,
 * updated or deleted ({@code type}). {@code description} holds the text, the barcode or the
 * image path/URL; {@code extra_fields} holds an image's caption.
 */
public class TaskHistory implements Parcelable {

    private String id;
    private String type;
    private String description;
    private String extra_fields;
    private String creation_datetime;
    private String latitude;
    private String longitude;

    public TaskHistory() {
    }

    /**
     * An entry made on this device now: stamped with the current UTC time and the last known
     * location, which the offline sync sends with it.
     */
    TaskHistory(String id, String type, String description) {
        this.id = id;
        this.type = type;
        this.description = description;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.creation_datetime = format.format(new Date());
        this.latitude = String.valueOf(LocationUtils.LATITUDE);
        this.longitude = String.valueOf(LocationUtils.LONGITUDE);
    }

    private TaskHistory(Parcel in) {
        id = in.readString();
        type = in.readString();
        description = in.readString();
        extra_fields = in.readString();
        creation_datetime = in.readString();
        latitude = in.readString();
        longitude = in.readString();
    }

    public static final Creator<TaskHistory> CREATOR = new Creator<TaskHistory>() {
        @Override
        public TaskHistory createFromParcel(Parcel in) {
            return new TaskHistory(in);
        }

        @Override
        public TaskHistory[] newArray(int size) {
            return new TaskHistory[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    String getExtra_fields() {
        return extra_fields;
    }

    void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(extra_fields);
        dest.writeString(creation_datetime);
        dest.writeString(latitude);
        dest.writeString(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
