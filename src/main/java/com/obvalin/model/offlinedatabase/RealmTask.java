package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task kept offline: the task as JSON, its id, date and linked-task relationship, and whether
 * it has changes still to be sent ({@code isPending}).
 */
public class RealmTask extends RealmObject {

    private String taskId;
    private String task;
    private String date;
    private String pickupDeliveryRelationship;
    private boolean isPending;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPickupDeliveryRelationship() {
        return pickupDeliveryRelationship;
    }

    public void setPickupDeliveryRelationship(String pickupDeliveryRelationship) {
        this.pickupDeliveryRelationship = pickupDeliveryRelationship;
    }

    public boolean getPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }
}
