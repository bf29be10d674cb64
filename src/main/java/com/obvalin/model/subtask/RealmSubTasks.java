/*
 * Stores one offline table-cell edit as a Realm object, with Realm persisting the private fields.
 * Callers set the field label, cell position, value and time through the setters.
 */
package com.obvalin.model.subtask;

import io.realm.RealmObject;

/**
 * A table-field cell edited offline: the field, the cell (row, col) and its new value.
 */
public class RealmSubTasks extends RealmObject {

    private String jobId;
    private String label;
    /**
     * Row and column are kept as strings, so a caller must convert them before using them as
     * indexes.
     */
    private String row;
    private String col;
    private String value;
    /**
     * The edit time is kept as text, in whatever format the caller supplies.
     */
    private String timestamp;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
