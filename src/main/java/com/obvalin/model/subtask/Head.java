/*
 * Describes one column heading of a subtask: label, display name, type, arth, id, flags and
 * dropdown options. The Integer flags app_side and required are read as booleans through
 * isEditable and isMandatory. Those treat only the value 1 as true, and a null as false.
 * writeToParcel writes the four strings, then each nullable Integer as a presence byte followed by
 * its int when present, then the dropdown list. The Parcel constructor reads them back in that
 * same order.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Head implements Parcelable {
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private String label;
    private String type;
    private String arth;
    private String display_name;
    private Integer id;
    private Integer show;
    private Integer app_side;
    private Integer required;
    private ArrayList<String> dropdown;

    /**
     * Reads fields in the exact order writeToParcel writes them. Note that display_name comes
     * before type here, unlike the declaration order. A mismatch would shift every later value.
     */
    protected Head(Parcel in) {
        label = in.readString();
        display_name = in.readString();
        type = in.readString();
        arth = in.readString();
        // A byte of 0 means the Integer was null and nothing else was written for it. Otherwise
        // the next int is its value.
        id = in.readByte() == 0 ? null : in.readInt();
        show = in.readByte() == 0 ? null : in.readInt();
        app_side = in.readByte() == 0 ? null : in.readInt();
        required = in.readByte() == 0 ? null : in.readInt();
        dropdown = in.createStringArrayList();
    }

    public static final Creator<Head> CREATOR = new Creator<Head>() {
        @Override
        public Head createFromParcel(Parcel in) {
            return new Head(in);
        }

        @Override
        public Head[] newArray(int size) {
            return new Head[size];
        }
    };

    public Head() {

    }

    /**
     * Returns label passed through Utils.assign rather than the raw field. setLabel and
     * writeToParcel use the raw field.
     */
    public String getLabel() {
        return Utils.assign(label);
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArth() {
        return arth;
    }

    public void setArth(String arth) {
        this.arth = arth;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getShow() {
        return show;
    }

    public void setShow(Integer show) {
        this.show = show;
    }

    public Integer getApp_side() {
        return app_side;
    }

    public void setApp_side(Integer app_side) {
        this.app_side = app_side;
    }

    public Integer getRequired() {
        return required;
    }

    public void setRequired(Integer required) {
        this.required = required;
    }

    /**
     * The null check comes first because comparing a null Integer with 1 would unbox it and throw.
     * For example, app_side 1 gives true, while 0, 2 or null gives false.
     */
    public boolean isEditable() {
        return app_side != null && app_side == 1;
    }

    /**
     * Follows the same rule as isEditable, but for required. Only a non-null value equal to 1
     * counts as mandatory.
     */
    public boolean isMandatory() {
        return required != null && required == 1;
    }

    public ArrayList<String> getDropdown() {
        return dropdown;
    }

    public void setDropdown(ArrayList<String> dropdown) {
        this.dropdown = dropdown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(display_name);
        dest.writeString(type);
        dest.writeString(arth);

        // Each of the four Integers gets its own presence byte, so a null can be told apart from
        // 0. For example, show 0 is written as byte 1 then int 0, and a null show as byte 0 only.
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(id);
        }

        if (show == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(show);
        }

        if (app_side == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(app_side);
        }

        if (required == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(required);
        }
        // Written last, after the four Integer blocks. The constructor reads it back last with
        // createStringArrayList.
        dest.writeStringList(dropdown);
    }
}
