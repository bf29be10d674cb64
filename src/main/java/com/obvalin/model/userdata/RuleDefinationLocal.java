package com.obvalin.model.userdata;

import java.util.Map;

/**
 * The agent's access rules by action type, as saved on the device after login.
 */
public class RuleDefinationLocal {

    private Map<Integer, RuleDefinition> mapActionType;

    public Map<Integer, RuleDefinition> getMapActionType() {
        return mapActionType;
    }

    public void setMapActionType(Map<Integer, RuleDefinition> mapActionType) {
        this.mapActionType = mapActionType;
    }
}
