package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A task option the fleet sets per template (`app_optional_fields`): notes, images, signature,
 * barcode, arrival, sliders and so on. {@code value} holds the setting ("1" = on for the switches);
 * {@code required} makes the matching input mandatory, and an {@code app_side} of 2 hides it.
 */
public class AppOptionalField implements Parcelable {

    private String label;
    private String value;
    private String required;
    private String app_side;

    private AppOptionalField(Parcel in) {
        label = in.readString();
        value = in.readString();
        required = in.readString();
        app_side = in.readString();
    }

    public static final Creator<AppOptionalField> CREATOR = new Creator<AppOptionalField>() {
        @Override
        public AppOptionalField createFromParcel(Parcel in) {
            return new AppOptionalField(in);
        }

        @Override
        public AppOptionalField[] newArray(int size) {
            return new AppOptionalField[size];
        }
    };

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isMandatory() {
        return "1".equals(required);
    }

    public boolean isShow() {
        return !"2".equals(app_side);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(required);
        dest.writeString(app_side);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
