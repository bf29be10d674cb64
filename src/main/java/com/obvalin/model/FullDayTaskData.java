package com.obvalin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A day's tasks (viewTaskForDate): groups of linked tasks, routed groups with their encoded
 * polylines, and the pending new-task offers.
 */
public class FullDayTaskData {

    private List<ArrayList<Task>> data;
    private List<ArrayList<Task>> routed_tasks;
    private ArrayList<String> polylines;
    private ArrayList<List<NewTask>> newTasks;
    private int newTaskCount;

    public List<ArrayList<Task>> getData() {
        return data;
    }

    public List<ArrayList<Task>> getRouted_tasks() {
        return routed_tasks;
    }

    public ArrayList<String> getPolylines() {
        return polylines;
    }

    public ArrayList<List<NewTask>> getNewTasks() {
        return newTasks;
    }

    public int getNewTaskCount() {
        return newTaskCount;
    }
}
