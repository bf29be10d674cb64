package com.obvalin.model;

import android.content.Context;

/**
 * A note of the task detail screen, new or read back from the task history ("text_added").
 */
public class AddNoteItem {

    private String id;
    private String note;
    private String information;
    private boolean uploaded;

    public AddNoteItem(String note) {
        this.note = note;
    }

    public AddNoteItem(TaskHistory taskHistory, Context context) {
        this.id = taskHistory.getId();
        this.note = taskHistory.getDescription() == null ? "" : taskHistory.getDescription();
        this.uploaded = true;
    }

    /**
     * @return the history entry recording this note as added now
     */
    public TaskHistory toTaskHistory() {
        return new TaskHistory(id, "text_added", note);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
