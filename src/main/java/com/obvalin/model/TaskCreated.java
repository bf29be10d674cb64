/*
 * Collects what the agent enters for one point of a new task, through plain setters: contact
 * details, address and coordinates, template, description, and start and end dates. It also maps
 * the layout the point was added in to a TaskType. No input is validated here; each field stays
 * null or 0 until its setter is called. The linked status is stored once and read through two
 * getters that return the same value.
 */
package com.obvalin.model;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.TaskType;

/**
 * A point (pickup, delivery, appointment or field task) the agent adds on the create-task screen
 * before the whole set is sent with createTask.
 */
public class TaskCreated {

    private String name;
    private String address;
    private LatLng latlng;
    private String phone;
    private String email;
    private String templateName;
    private String description;
    private String date;
    private String endDate;
    /**
     * This stays null until setTaskType is called. After that call it is never null, because any
     * unknown layout falls to NONE.
     */
    private TaskType taskType;
    private int linkedStatus;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    /**
     * @param layoutType the layout the point is added in: 3 a pickup and 4 a delivery (of the
     *                   pickup-and-delivery layout), 1 an appointment, 2 a field task
     */
    public void setTaskType(int layoutType) {
        // For example, a point added in the DELIVERY layout becomes TaskType.DELIVERY. Any value
        // not listed, such as 0, becomes TaskType.NONE rather than keeping the earlier type.
        switch (layoutType) {
            case Constants.AddNewTaskLayoutType.PICKUP:
                taskType = TaskType.PICK_UP;
                break;
            case Constants.AddNewTaskLayoutType.DELIVERY:
                taskType = TaskType.DELIVERY;
                break;
            case Constants.AddNewTaskLayoutType.APPOINTMENT:
                taskType = TaskType.APPOINTMENT;
                break;
            case Constants.AddNewTaskLayoutType.FOS:
                taskType = TaskType.MOBILE_WORKFORCE;
                break;
            default:
                taskType = TaskType.NONE;
        }
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * Returns the same field as getLinkedStatus. Both names read the one linkedStatus value that
     * setLinkedLineStatus writes.
     */
    public int getLinkedLineStatus() {
        return linkedStatus;
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }
}
