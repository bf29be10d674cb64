package com.obvalin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-task offers (getNewTasks), grouped: the tasks of one group are linked (pickup and its
 * deliveries) and are accepted or declined together.
 */
public class NewTaskData {

    private ArrayList<List<NewTask>> newTasks;

    public ArrayList<List<NewTask>> getNewTasks() {
        return newTasks;
    }

    public void setNewTasks(ArrayList<List<NewTask>> newTasks) {
        this.newTasks = newTasks;
    }
}
