package com.obvalin.model;

import java.util.ArrayList;

/**
 * The task list filters: search keyword, sorting ({@code Constants.TaskSortingFilter} code),
 * templates, and the statuses shown on the home and history lists. A status list that was never
 * set reads as empty.
 */
public class Filters {

    private String keyword;
    private int taskSorting;
    private ArrayList<Template> templateList;
    private ArrayList<String> homeTaskStatusList;
    private ArrayList<String> historyTaskStatusList;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getTaskSorting() {
        return taskSorting;
    }

    public void setTaskSorting(int taskSorting) {
        this.taskSorting = taskSorting;
    }

    public ArrayList<Template> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(ArrayList<Template> templateList) {
        this.templateList = templateList;
    }

    public ArrayList<String> getHomeTaskStatusList() {
        return homeTaskStatusList == null ? new ArrayList<>() : homeTaskStatusList;
    }

    public void setHomeTaskStatusList(ArrayList<String> homeTaskStatusList) {
        this.homeTaskStatusList = homeTaskStatusList;
    }

    public ArrayList<String> getHistoryTaskStatusList() {
        return historyTaskStatusList == null ? new ArrayList<>() : historyTaskStatusList;
    }

    public void setHistoryTaskStatusList(ArrayList<String> historyTaskStatusList) {
        this.historyTaskStatusList = historyTaskStatusList;
    }
}
