/*
 * Holds one configurable form field, as parsed by Gson from JSON and passed between Android
 * components as a Parcelable. Flags such as required, before_start and app_side arrive as strings
 * and are turned into booleans through Utils.toInt or text comparison. isInComplete combines these
 * flags with the stored data, fleet_data and edited updatedValue to decide whether the field still
 * blocks completion. Rendering and status come from an attached Listener, which is transient and
 * not parcelled, so it must be set again after the object is recreated. Conditional fields carry a
 * reduced parent copy, labels and a level, which choose the shape of the request parameters built
 * by getParamsAccordingToLevel.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.model.verifybarcode.Datum;
import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomField implements Parcelable {

    /**
     * Raw server values kept as text; flags such as required, before_start and app_side are only
     * interpreted when read, through the boolean helpers below.
     */
    private String label, display_name, value, required, data_type, app_side, template_id;
    private String updatedTimestamp, before_start, expiry_date;
    private String childLabel, parentLabel; // Conditional Custom Fields
    private ArrayList<CustomFieldDropDownItem> dropdown;
    private ArrayList<Caption> caption;
    /**
     * Typed as Object because Gson may fill them with either a string or a parsed JSON structure;
     * parseValue turns them back into text according to data_type.
     */
    private Object input, data, fleet_data, appCheck;
    @SerializedName("child_items")
    private ArrayList<ChildItem> childItemList;      // Parse Child Items
    private ArrayList<ImageListItem> imageListItems; // To display Images in CF

    /**
     * Edited value held only in memory; being transient, Gson skips it, and writeToParcel does not
     * write it either, so it is lost when the field is parcelled.
     */
    private transient String updatedValue;
    public boolean needsUpdate;  // custom field data update needed??
    public boolean needsSync;
    private int attribute;
    private boolean isReadableFromProfile;
    /**
     * Not written to the parcel, so a CustomField rebuilt from a Parcel has no listener, and
     * getView, render and getStatus return null or do nothing until setListener is called.
     */
    private transient Listener listener;
    private CustomField parentCustomField; //Stores the parent node of the child items
    /**
     * Stays 0 for an ordinary field; setConditionalLevel and setConditionalValues set it, and
     * getParamsAccordingToLevel uses it to pick the parameter layout.
     */
    private int conditionalLevel = 0;  // Checks Conditional level of field

    public CustomField() {
    }

    @Override
    public String toString() {
        return "label: " + label + ", value: " + value + ", required: " + required + ", data_type: " + data_type +
                ", data: " + data + ", fleet_data: " + fleet_data + ", app_side: " + app_side + ", dropdown: " +
                (dropdown == null ? null : dropdown.toString()) + ", updatedValue: " + updatedValue + ", needsUpdate: " + needsUpdate;
    }

    public boolean isMandatory() {
        return Utils.toInt(this.required) == 1;
    }

    public boolean isBeforeStart() {
        return Utils.toInt(before_start) == 1;
    }

    /**
     * A field is read-only for either of two app_side texts, "Read Only" or "0", or whenever
     * isReadableFromProfile is set, whatever app_side holds.
     */
    public boolean isReadOnly() {
        String appSide = Utils.assign(app_side);
        return (appSide.equals("Read Only")
                || appSide.equals("0")
                || isReadableFromProfile);
    }

    /**
     * Hidden only when app_side converts to 2 through Utils.toInt, so the shown check and the
     * read-only check are independent of each other.
     */
    public boolean isShow() {
        return Utils.toInt(app_side) != 2;
    }


    /**
     * Delegates to the attached Listener and returns null when none is set, for example after the
     * field was rebuilt from a Parcel.
     */
    public Object getView() {
        if (listener != null) {
            return listener.getView();
        }

        return null;
    }

    /**
     * Passes the given field, which need not be this one, to the listener's render; the returned
     * View is discarded, and nothing happens without a listener.
     */
    public void render(CustomField customField) {
        if (this.listener != null) {
            this.listener.render(customField);
        }
    }

    /**
     * Returns template_id, the same value as getTemplate_id.
     */
    public String getTemplateName(){
        return template_id;
    }

    public String getTemplate_id() {
        return template_id;
    }

    public Constants.ActionEvent getStatus() {
        if (listener != null) {
            return listener.getStatus();
        } else {
            return null;
        }
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        return dropdown;
    }

    public String getRequired() {
        return required;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    /**
     * Decides whether the field still blocks completion. A listener status that is processing
     * counts as incomplete, and so does a mandatory field marked needsUpdate whose updatedValue is
     * null or empty. Otherwise the result depends on data_type, and every branch requires the
     * field to be shown, mandatory and editable before it can report incomplete.
     */
    public boolean isInComplete() {
        Constants.ActionEvent status = getStatus();
        if (status != null && status.isProcessing()) {
            return true;
        }

        if (isMandatory() && needsUpdate) {
            String valueForSent = Utils.assign(updatedValue);
            if (valueForSent.isEmpty()) {
                return true;
            }
        }

        boolean isShow = isShow(),
                isMandatory = isMandatory(),
                isEditable = !isReadOnly();

        switch (data_type) {
            // Barcode data comes from fleet_data if it is valid JSON, else from data; with
            // neither, or with an empty JSON array, the field counts as verified.
            case "BarcodeVerification": {
                String datum = "";
                if (Utils.isJSONValid(getFleet_data())) {
                    datum = getFleet_data();
                } else if (Utils.isJSONValid(getData())) {
                    datum = getData();
                }
                boolean isVerified = true;
                if (!Utils.isEmpty(datum) && !datum.equalsIgnoreCase("[]")) {
                    // Every entry must have isVerified above 0; a single unverified entry marks
                    // the field unverified. Example: entries with isVerified 1 and 0 give
                    // isVerified false, so a shown, mandatory, editable field reports incomplete.
                    List<Datum> datumList = new Gson().fromJson(datum, new TypeToken<List<Datum>>() {
                    }.getType());
                    isVerified = !Utils.isEmpty(datumList);
                    for (int i = 0; i < datumList.size(); i++) {
                        boolean eachVerified = datumList.get(i).getIsVerified() > 0;
                        if (!eachVerified) {
                            isVerified = false;
                            break;
                        }
                    }
                }
                return isShow && isMandatory && isEditable && !isVerified;
            }

            // A checklist is complete once at least one item is checked; fleet_data is preferred
            // over data whenever it is non-empty.
            case "Checklist": {
                boolean isChecked = false;
                try {
                    ArrayList<CustomFieldCheckListItem> listItems;

                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        listItems = new Gson().fromJson(getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                        }.getType());
                    } else {
                        listItems = new Gson().fromJson(data != null ? data.toString() : "", new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                        }.getType());
                    }

                    for (CustomFieldCheckListItem item : listItems) {
                        if (item.getCheck()) {
                            isChecked = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only logged and leaves isChecked false, so a shown,
                    // mandatory, editable checklist with unreadable data reports incomplete.
                    e.printStackTrace();
                }

                return isShow && isMandatory && isEditable && !isChecked;
            }
            case "Table": {
                boolean isFilled = true;
                try {
                    TableData tableData;
                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        tableData = new Gson().fromJson(getFleet_data(), TableData.class);
                    } else {
                        tableData = new Gson().fromJson(getData(), TableData.class);
                    }
                    // i is the column index, so each head is matched to the cell at the same
                    // position in every body row.
                    int i = 0;
                    for (Head head : tableData.getHead()) {
                        // True when this column is both mandatory and editable and so must have a
                        // value in every row.
                        boolean isFilled1 = head.isMandatory() && head.isEditable();
                        for (List<Body> setList : tableData.getBody()) {
                            // Status columns shown in the app (app_side 1) treat a value of "0" as
                            // unfilled, not only an empty one.
                            if (head.getApp_side() == Utils.toInt("1") && head.getType().equalsIgnoreCase("status")) {
                                if (setList.get(i).getVal("").equalsIgnoreCase("0") || setList.get(i).getVal("").equalsIgnoreCase("")) {
                                    isFilled = false;
                                    break;
                                }
                            } else if (isFilled1 && setList.get(i).getVal("").isEmpty()) {
                                isFilled = false;
                            }
                            // After a gap is found the outer loop still runs, but later columns
                            // can only keep isFilled false.
                            if (!isFilled) {
                                break;
                            }
                        }
                        i = i + 1;
                    }
                } catch (Exception e) {
                    // A parse failure or a row shorter than the head list is only logged and keeps
                    // the result reached so far, so a table where no gap was found before the
                    // failure counts as filled.
                    e.printStackTrace();
                }
                return isShow && isMandatory && isEditable && !isFilled;
            }
            default: {
                // Any other type is incomplete only when data, fleet_data and updatedValue are all
                // empty; these locals shadow the fields of the same names.
                String data = this.data != null ? this.data.toString() : "",
                        fleetData = getFleet_data(),
                        updatedValue = this.updatedValue;
                return isShow && isMandatory && isEditable
                        && Utils.assign(data).isEmpty() && Utils.assign(fleetData).isEmpty() &&
                        Utils.assign(updatedValue).isEmpty();
            }
        }


    }

    public int getApp_side() {
        return Utils.toInt(app_side);
    }

    public String getApp_sideString() {
        return app_side;
    }

    public void setApp_side(String app_side) {
        this.app_side = app_side;
    }

    public String getLabel() {
        return Utils.assign(label);
    }

    /**
     * Prefers display_name, then label with underscores shown as spaces, so "Delivery_note"
     * becomes "Delivery note", and finally falls back to the custom_field_text string resource.
     */
    public String getLabelName(Context mContext) {
        if (!Utils.isEmpty(display_name)) {
            return display_name;
        } else if (!Utils.isEmpty(label)) {
            return label.replace('_', ' ');
        } else {
            return Restring.getString(mContext, R.string.custom_field_text);
        }
    }

    /**
     * Unlike getLabelName, keeps underscores in the label and has no resource fallback.
     */
    public String getDisplayName() {
        if (display_name == null || display_name.isEmpty()) {
            return Utils.assign(this.label);
        } else {
            return display_name;
        }
    }

    public String getData_type() {
        return data_type;
    }

    public ArrayList<Caption> getCaption() {
        return caption;
    }

    public int getAttribute() {
        return attribute;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isReadableFromProfile() {
        return isReadableFromProfile;
    }

    public void setReadableFromProfile(boolean readableFromProfile) {
        isReadableFromProfile = readableFromProfile;
    }

    /**
     * Like getData and getFleet_data, converts the stored Object through parseValue, so data_type
     * must already be set.
     */
    public String getInput() {
        return parseValue(input);
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getFleet_data() {
        return parseValue(fleet_data);
    }

    public String getData() {
        return parseValue(data);
    }

    public Object getAppCheck() {
        return appCheck;
    }

    public String getValue() {
        return value;
    }

    /**
     * For Table, BarcodeVerification and Checklist a string is returned as is, and any other
     * object is serialised back to JSON with Gson, so a value Gson parsed into a list or map comes
     * back as JSON text; null gives an empty string. For other types the text "[]" is treated as
     * no value. getData_type must not be null here, since equalsIgnoreCase is called on it.
     */
    private String parseValue(Object value) {
        if (getData_type().equalsIgnoreCase("Table")
                || getData_type().equalsIgnoreCase("BarcodeVerification")
                || getData_type().equalsIgnoreCase("Checklist")) {
            if (value instanceof String) {
                return value.toString();
            } else {
                return value != null ? new Gson().toJson(value) : "";
            }
        } else {
            if (value != null && value.equals("[]")) {
                value = "";
            }
            return value != null ? value.toString() : "";
        }
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, whose read order must match
     * writeToParcel exactly.
     */
    public static final Parcelable.Creator<CustomField> CREATOR = new Parcelable.Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them; adding or moving a value on one
     * side only would shift every later read. updatedValue and listener are not read, so they
     * start out null.
     */
    protected CustomField(Parcel in) {
        label = in.readString();
        display_name = in.readString();
        value = in.readString();
        required = in.readString();
        data_type = in.readString();
        app_side = in.readString();
        template_id = in.readString();
        updatedTimestamp = in.readString();
        attribute = in.readInt();
        isReadableFromProfile = in.readByte() != 0;
        dropdown = in.createTypedArrayList(CustomFieldDropDownItem.CREATOR);
        caption = in.createTypedArrayList(Caption.CREATOR);
        needsUpdate = in.readByte() != 0;
        needsSync = in.readByte() != 0;
        before_start = in.readString();
        // These four use readValue because they may hold either a string or a parsed structure,
        // matching writeValue on the writing side.
        input = in.readValue(getClass().getClassLoader());
        data = in.readValue(getClass().getClassLoader());
        fleet_data = in.readValue(getClass().getClassLoader());
        appCheck = in.readValue(getClass().getClassLoader());
        expiry_date = in.readString();
        childItemList = in.createTypedArrayList(ChildItem.CREATOR); // Conditional Custom Field Child Item/// Parcelable
        parentLabel = in.readString(); // Conditional Custom Field
        // The parent copy is read as a nested Parcelable, which runs this constructor again for
        // it.
        parentCustomField = in.readParcelable(Fields.class.getClassLoader());
        conditionalLevel = in.readInt();
        childLabel = in.readString();
        imageListItems = in.createTypedArrayList(ImageListItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(display_name);
        dest.writeString(value);
        dest.writeString(required);
        dest.writeString(data_type);
        dest.writeString(app_side);
        dest.writeString(template_id);
        dest.writeString(updatedTimestamp);
        dest.writeInt(attribute);
        dest.writeByte((byte) (isReadableFromProfile ? 1 : 0));
        dest.writeTypedList(dropdown);
        dest.writeTypedList(caption);
        dest.writeByte((byte) (needsUpdate ? 1 : 0));
        dest.writeByte((byte) (needsSync ? 1 : 0));
        dest.writeString(before_start);
        dest.writeValue(input);
        dest.writeValue(data);
        dest.writeValue(fleet_data);
        dest.writeValue(appCheck);
        dest.writeString(expiry_date);
        dest.writeTypedList(childItemList); // Conditional Custom Field Child Item/// Parcelable
        dest.writeString(parentLabel); // Conditional Custom Field
        dest.writeParcelable(parentCustomField, flags); // Conditional Custom Field
        dest.writeInt(conditionalLevel); // Conditional Custom Field
        dest.writeString(childLabel); // Conditional Custom Field
        dest.writeTypedList(imageListItems);
    }

    // Conditional Custom Fields
    public ArrayList<ChildItem> getChildItemList() {
        // Returns a fresh empty list rather than null when there are no child items, so additions
        // to that returned list are not stored in this field.
        if (Utils.isEmpty(childItemList)) {
            return new ArrayList<>();
        }

        return childItemList;
    }


    public ArrayList<ImageListItem> getImageListItems() {
        return imageListItems;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    private void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    private void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }

    public void setImageListItems(ArrayList<ImageListItem> imageListItems) {
        this.imageListItems = imageListItems;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    /**
     * Implemented by the view side that renders a field; this class calls render, getView and
     * getStatus, while reflect and getItemView are not called here.
     */
    public interface Listener {
        View render(CustomField field);

        void reflect(CustomField field);

        Object getView();

        Constants.ActionEvent getStatus();

        View getItemView();
    }


    // Get the Parent CustomField
    public CustomField getParentCustomField() {
        return parentCustomField;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    // Levels of Conditional Values
    public void setConditionalLevel() {
        // With no parent, the field becomes the root of a conditional chain: its own label is the
        // parent label, its current fleet_data the chosen child label, and its level is 1. With a
        // parent, the parent's level is raised by one and this field takes that same level;
        // reassigning parentCustomField to itself changes nothing. Example: a parent at level 1
        // becomes level 2, and this field becomes level 2 too.
        if (getParentCustomField() == null) {
            // First level of conditional field
            setParentLabel(Utils.assign(getLabel()));
            setChildLabel(Utils.assign(getFleet_data()));
            conditionalLevel = 1;
        } else {
            // next level of the conditional field
            getParentCustomField().conditionalLevel = getParentCustomField().getConditionalLevel() + 1;
            parentCustomField = getParentCustomField();
            conditionalLevel = getParentCustomField().getConditionalLevel();
        }
    }

    // Used to set the conditional values
    public void setConditionalValues(CustomField parentCustomField, String
            parentLabel, String childLabel) {
        // Stores a reduced copy of the parent holding only its parent label, child label, label
        // and level, so later changes to the parent are not seen here; this field takes the
        // parent's level unchanged. parentCustomField must not be null.
        CustomField oldParentCustomField = new CustomField();
        oldParentCustomField.setParentLabel(Utils.assign(parentCustomField.getParentLabel()));
        oldParentCustomField.setChildLabel(Utils.assign(parentCustomField.getChildLabel()));
        oldParentCustomField.setLabel(Utils.assign(parentCustomField.getLabel()));
        oldParentCustomField.conditionalLevel = parentCustomField.getConditionalLevel();
        this.parentCustomField = oldParentCustomField;
        this.conditionalLevel = parentCustomField.getConditionalLevel();
        setParentLabel(parentLabel);
        setChildLabel(childLabel);
    }

    // Get Params According To Conditional Custom Field Level
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder builder, Object data) {
        // Chooses the request shape from the conditional level; Conditional-Checkbox and
        // Conditional-Dropdown fields count one level lower, and any level other than 0, 1 or 2
        // leaves the builder unchanged. Example: a Conditional-Dropdown at level 1 uses shape 0
        // and sends only its own label and data, while a plain field at level 1 sends the parent
        // label, the chosen child label and its own label.
        int getConditionalLevel = getConditionalLevel();
        if (getConditionalLevel > 0) {
            if (getData_type().equalsIgnoreCase("Conditional-Checkbox")
                    || getData_type().equalsIgnoreCase("Conditional-Dropdown")) {
                getConditionalLevel -= 1;
            }
        }
        switch (getConditionalLevel) {
            case 2:
                CommonParamJson.Builder childItemBuilder = new CommonParamJson.Builder();
                childItemBuilder.add("child_label", getChildLabel());
                childItemBuilder.add("item_label", getLabel());
                childItemBuilder.add("data", data);

                // Level 2 reads its outer labels from the parent copy, which must have been set by
                // setConditionalValues or setConditionalLevel, and nests this field's labels and
                // data as a map under data.
                builder.add("custom_field_label", getParentCustomField().getParentLabel())
                        .add("child_label", getParentCustomField().getChildLabel())
                        .add("item_label", getParentCustomField().getLabel())
                        .add("data", childItemBuilder.build().getMap());
                break;
            case 1:
                builder.add("custom_field_label", getParentLabel())
                        .add("child_label", getChildLabel())
                        .add("item_label", getLabel())
                        .add("data", data);
                break;
            case 0:
                builder.add("custom_field_label", getLabel()).add("data", data);
        }
        return builder;
    }

    // Get Params According To Conditional Custom Field Level
    public JSONObject getParamsAccordingToLevel(JSONObject jsonObject, Object data) {
        // Same level rules and key layout as the builder version, but written into a JSONObject,
        // with level 2 nesting a JSONObject instead of a map; a JSONException is only logged and
        // the object is returned with whatever keys were already put.
        int getConditionalLevel = getConditionalLevel();
        if (getConditionalLevel > 0) {
            if (getData_type().equalsIgnoreCase("Conditional-Checkbox")
                    || getData_type().equalsIgnoreCase("Conditional-Dropdown")) {
                getConditionalLevel -= 1;
            }
        }
        switch (getConditionalLevel) {
            case 2:
                JSONObject childItemJSON = new JSONObject();
                try {
                    childItemJSON.put("child_label", getChildLabel());
                    childItemJSON.put("item_label", getLabel());
                    childItemJSON.put("data", data);

                    jsonObject.put("custom_field_label", getParentCustomField().getParentLabel())
                            .put("child_label", getParentCustomField().getChildLabel())
                            .put("item_label", getParentCustomField().getLabel())
                            .put("data", childItemJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    jsonObject.put("custom_field_label", getParentLabel())
                            .put("child_label", getChildLabel())
                            .put("item_label", getLabel())
                            .put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 0:
                try {
                    jsonObject.put("custom_field_label", getLabel()).put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return jsonObject;
    }

}
