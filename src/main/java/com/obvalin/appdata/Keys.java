package com.obvalin.appdata;

public interface Keys {

    /**
     * The agent's on/off settings (AppManager.saveSetting / getSetting), each with the value it
     * has until the agent changes it.
     */
    enum Setting {
        TRAFFIC_ON_MAP(false),
        KEEP_SCREEN_ON(false),
        POWER_SAVING(false),
        NOTIFICATIONS(true),
        REPEAT_NOTIFICATIONS(false),
        ALWAYS_ON_NOTIFICATIONS(true);

        final boolean defaultValue;

        Setting(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
