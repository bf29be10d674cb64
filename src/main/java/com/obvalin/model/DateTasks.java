package com.obvalin.model;

/**
 * The task counts of one day of the month (viewTasksForMonth).
 */
public class DateTasks {

    private String total_tasks;
    private String incomplete_tasks;

    public String getTotal_tasks() {
        return total_tasks;
    }

    public String getIncomplete_tasks() {
        return incomplete_tasks;
    }
}
