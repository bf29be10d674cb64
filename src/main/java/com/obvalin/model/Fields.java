/*
 * Groups a form's custom fields with a list of reference image strings, optional app fields,
 * extras, an auto-assign setting and two integer flags, and carries them between Android
 * components as a Parcelable. The Parcel constructor reads in the same order writeToParcel writes,
 * and each CustomField in the list is rebuilt through CustomField.CREATOR, so their listeners and
 * edited values are not kept.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.model.autoassign.AutoAssign;

import java.util.ArrayList;

public class Fields implements Parcelable {

    /**
     * Public and also returned by getCustom_field, so every caller shares and can change this same
     * list.
     */
    public ArrayList<CustomField> custom_field;
    private ArrayList<String> ref_images;
    private ArrayList<AppOptionalField> app_optional_fields;
    private Extras extras; // parcelable
    private int is_rating_comment_enabled;
    private AutoAssign auto_assign; // parcelable
    private int verify_barcode_at_delivery;

    /**
     * Package-private, so code outside this package gets instances through CREATOR; the read order
     * must match writeToParcel: custom fields, optional fields, image strings, extras, the two
     * flags, then auto_assign.
     */
    Fields(Parcel in) {
        custom_field = in.createTypedArrayList(CustomField.CREATOR);
        app_optional_fields = in.createTypedArrayList(AppOptionalField.CREATOR);
        ref_images = in.createStringArrayList();
        extras = in.readParcelable(Extras.class.getClassLoader());
        is_rating_comment_enabled = in.readInt();
        verify_barcode_at_delivery = in.readInt();
        auto_assign = in.readParcelable(AutoAssign.class.getClassLoader());
    }


    public ArrayList<String> getRef_images() {
        return ref_images;
    }

    public ArrayList<AppOptionalField> getApp_optional_fields() {
        return app_optional_fields;
    }

    public ArrayList<CustomField> getCustom_field() {
        return custom_field;
    }

    /**
     * Only the value 1 enables barcode verification at delivery; any other number reads as false.
     */
    public boolean getVerify_barcode_at_delivery() {
        return verify_barcode_at_delivery == 1;
    }

    public static final Creator<Fields> CREATOR = new Creator<Fields>() {
        @Override
        public Fields createFromParcel(Parcel in) {
            return new Fields(in);
        }

        @Override
        public Fields[] newArray(int size) {
            return new Fields[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public boolean hasExtras() {
        return extras != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(custom_field);
        dest.writeTypedList(app_optional_fields);
        dest.writeStringList(ref_images);
        dest.writeParcelable(extras, flags);
        dest.writeInt(is_rating_comment_enabled);
        dest.writeInt(verify_barcode_at_delivery);
        dest.writeParcelable(auto_assign, flags);
    }

    public int get_is_rating_comment_enabled() {
        return is_rating_comment_enabled;
    }

    public AutoAssign getAutoAssign() {
        return auto_assign;
    }
}
