package com.obvalin.model;

/**
 * A task template of the filter, and whether it is selected (1) or not (0).
 */
public class Template {

    private String templateName;
    private int isSelected;

    public String getTemplateName() {
        return templateName;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }
}
