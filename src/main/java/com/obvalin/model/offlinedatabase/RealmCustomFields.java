/*
 * Holds one custom field of a job for the Realm offline database, with labels that place it in a
 * parent, child and item nesting and a link to its parent field. getParamsAccordingToLevel turns
 * that nesting into request parameters. It picks an effective level from conditionalLevel and
 * data_type, then adds label keys and the data to the CommonParamJson.Builder it is given. At
 * level 2 it wraps this field's own labels and data in an inner map under the parent field's
 * labels.
 */
package com.obvalin.model.offlinedatabase;

import com.obvalin.retrofit2.CommonParamJson;

import io.realm.RealmObject;

public class RealmCustomFields extends RealmObject {

    private String label,data,type,caption,childLabel,parentLabel,serverInsertId,insertId,jobId,data_type;
    /**
     * Nesting depth of the field. For the two conditional data types it counts one more than the
     * level used to build parameters.
     */
    private int conditionalLevel;
    /**
     * Read only for effective level 2, where it supplies the outer labels. It must be non-null
     * then, or the calls on it throw NullPointerException.
     */
    private RealmCustomFields parentCustomField;

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public RealmCustomFields() {

    }

    public RealmCustomFields getParentCustomField() {
        return parentCustomField;
    }

    public void setParentCustomField(RealmCustomFields parentCustomField) {
        this.parentCustomField = parentCustomField;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    public void setConditionalLevel(int conditionalLevel) {
        this.conditionalLevel = conditionalLevel;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    /**
     * Adds to and returns the same builder it was passed, with childData always ending up under a
     * "data" key. getData_type() is read only when conditionalLevel is above 0, because of the
     * short-circuit, so data_type must be non-null only in that case. For example,
     * "Conditional-Dropdown" at level 2 gives levelPosition 1, while a plain field at level 2
     * stays at 2.
     */
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder commonParams, Object childData){
        // conditional fields sit one level deeper than their effective nesting
        int levelPosition = (getConditionalLevel()>0 && (getData_type().equalsIgnoreCase("Conditional-Checkbox") || getData_type().equalsIgnoreCase("Conditional-Dropdown")))?getConditionalLevel()-1:getConditionalLevel();
        // Only 0, 1 and 2 add anything. A level of 3 or more, or a negative one, returns the
        // builder unchanged.
        switch (levelPosition){
            case 0:
                commonParams.add("custom_field_label", getLabel()).add("data",childData);
                break;

            case 1:
                commonParams.add("custom_field_label", getParentLabel())
                        .add("child_label",getChildLabel())
                        .add("item_label",getLabel())
                        .add("data",childData);

                break;

            case 2:
                // A fresh builder holds this field's child label, item label and data. Its built
                // map then becomes the "data" value of the parent field's entry.
                CommonParamJson.Builder grandChild = new CommonParamJson.Builder();
                grandChild.add("child_label",getChildLabel())
                        .add("item_label",getLabel())
                        .add("data",childData);
                commonParams.add("custom_field_label", getParentCustomField().getParentLabel())
                        .add("child_label",getParentCustomField().getChildLabel())
                        .add("item_label",getParentCustomField().getLabel())
                        .add("data",grandChild.build().getMap());
                break;
        }
        return commonParams;
    }
}
