package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * An image added to a task ("image_added"): the local path or URL, its caption, and the state of
 * its upload.
 */
public class AddImageItem {

    private String id = "";
    private String image;
    private String caption;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public AddImageItem() {
    }

    public AddImageItem(TaskHistory taskHistory) {
        this.id = taskHistory.getId();
        this.image = taskHistory.getDescription();
        this.caption = taskHistory.getExtra_fields();
        this.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    /**
     * @return the history entry recording this image as added now
     */
    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory(id, "image_added", image);
        taskHistory.setExtra_fields(caption);
        return taskHistory;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCaption() {
        return caption;
    }

    public String getCaptions() {
        return caption;
    }

    public void setCaptions(String caption) {
        this.caption = caption;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
