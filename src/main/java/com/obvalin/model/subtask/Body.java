/*
 * Holds one value cell of a subtask: its value, location text, heading, id, dropdown options and
 * position. Two transient fields hold client-side editing state. getVal(String) turns the stored
 * value into display text, and serialises it as JSON when the type is a location. Only id, head,
 * loc and position go through the parcel, with the id preceded by a presence byte.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class Body implements Parcelable {

    /**
     * Typed as Object because the two setVal overloads store either a String or any object.
     * getVal(String) decides how to render it.
     */
    private Object val;
    private String loc;
    private String head;
    private Integer id;
    private ArrayList<String> dropdown;
    private int position;

    /**
     * Marked transient, so Gson leaves these two fields out of serialisation and deserialisation.
     */
    private transient String updatedValue;
    private transient boolean isEditable;

    public Body() {

    }

    protected Body(Parcel in) {
        // A leading byte of 0 means the id was null and no int follows. Any other value means an
        // int follows. This must match writeToParcel.
        id = in.readByte() == 0 ? null : in.readInt();
        head = in.readString();
        loc = in.readString();
        position = in.readInt();
    }

    /**
     * Returns "" when val is null, when Utils.hasData rejects its text, or when type is null. When
     * type equals "location", ignoring case, it returns Gson's JSON for val, so a String value abc
     * becomes "abc" with the quotes included. Any other type returns val.toString().
     */
    public String getVal(String type) {

        if (val != null && Utils.hasData(val.toString()) && type != null) {
            if (type.equalsIgnoreCase("location")) {
                return new Gson().toJson(val);
            }
            return val.toString();
        }
        return "";
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public Object getVal() {
        return val;
    }

    public Integer getId() {
        return id;
    }

    /**
     * A String argument selects this overload instead of setVal(Object). Both store into the same
     * field.
     */
    public void setVal(String val) {
        this.val = val;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public static final Creator<Body> CREATOR = new Creator<Body>() {
        @Override
        public Body createFromParcel(Parcel in) {
            return new Body(in);
        }

        @Override
        public Body[] newArray(int size) {
            return new Body[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the presence byte before the id so a null Integer survives the trip. For example,
        // id 12 is written as byte 1 then int 12, and a null id as byte 0 alone.
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(id);
        }
        dest.writeString(head);
        dest.writeString(loc);
        dest.writeInt(position);
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ArrayList<String> getDropdown() {
        return dropdown;
    }

    public void setDropdown(ArrayList<String> dropdown) {
        this.dropdown = dropdown;
    }
}
