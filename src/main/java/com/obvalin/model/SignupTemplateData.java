package com.obvalin.model;

import java.util.ArrayList;

/**
 * The signup template of the agent (viewSignupFleet): its fields, its name, whether teams are
 * shown and whether the fields can still be edited.
 */
public class SignupTemplateData {

    private ArrayList<CustomField> signup_template_items;
    private String signup_template_name;
    private int is_team_enabled;
    private int is_editable;

    public ArrayList<CustomField> getSignup_template_items() {
        return signup_template_items;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public int getIsTeamEnabled() {
        return is_team_enabled;
    }

    public boolean isEditable() {
        return is_editable == 1;
    }
}
