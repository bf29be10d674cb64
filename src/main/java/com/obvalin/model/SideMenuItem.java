package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the side menu the server configures (`app_side_menu`). No field of it is read by the app, so it carries none through a Parcel.
 */
public class SideMenuItem implements Parcelable {

    public static final Creator<SideMenuItem> CREATOR = new Creator<SideMenuItem>() {
        @Override
        public SideMenuItem createFromParcel(Parcel in) {
            return new SideMenuItem();
        }

        @Override
        public SideMenuItem[] newArray(int size) {
            return new SideMenuItem[size];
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
