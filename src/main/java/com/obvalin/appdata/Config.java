/*
 * Picks the backend base URL the app talks to. In a release build the mode is fixed to the default
 * (APP, or BETA for an automated build) and is written back to preferences on each lookup. Other
 * builds read the mode name stored under obvalin_app_mode. A stored MANUAL name instead returns a
 * URL saved under obvalin_app_manual_mode.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.BuildConfig;
import com.obvalin.utility.Prefs;

public class Config {
    public static final boolean SAVE_LOG_FILES = false;
    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
    public static boolean isPunched = false;

    public static boolean isWhiteLabel = BuildConfig.IS_WHITELABEL_APP;

    private static final AppMode getDefaultAppMode() {
        return isAutomatedBuild() ? AppMode.BETA : AppMode.APP;

    }

    private static boolean isAutomatedBuild() {
        return BuildConfig.IS_AUTOMATED_BUILD;

    }

    /**
     * Resolves the mode and always persists its name, so after a release-build call the stored
     * mode is reset to the default even if another name had been saved.
     */
    private static final AppMode getCurrentAppMode(Context context) {
        AppMode appMode = getDefaultAppMode();
        if (! isRelease()) {
            appMode = getAppMode(context);
        }
        setAppMode(context, appMode.name());
        return appMode;
    }

    public static boolean isRelease() {
        // True when DEBUG is false, so only this BuildConfig flag decides the release path.
        return BuildConfig.DEBUG == !true;
    }

    public static String getServerUrl(Context context) {
        // Compares the stored name, not the resolved mode, ignoring case. A stored MANUAL yields
        // the saved manual URL, falling back to the default mode's URL when none is saved.
        if (getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name()))
            return Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().getServerUrl());
        else
            return getCurrentAppMode(context).getServerUrl();
    }

    public enum AppMode {
        APP("https://api.fleetapp.example/", "app"),
        BETA("https://node1-api.fleetapp.example:444/", "beta"),
        NADEEM("https://dev1-api.fleetapp.example:444/", "test"),
        ANKITA("https://dev2-api-8061.fleetapp.example:444", "test"),
        NEHA("https://api-2702.fleetapp.example:444/", "test"),
        VAIBHAW("https://api-7033.fleetapp.example:444/","test"),
        TEST_8099("https://test-api-8099.fleetapp.example:444/", "test"),
        TEST_7009("https://test-api-7009.fleetapp.example:444/", "test"),
        TEST_2220("https://test-api-2220.fleetapp.example:444/", "test"),
        TEST_3022("https://test-api-3022.fleetapp.example:444/", "test"),
        TEST_3027("https://test-api-3027.fleetapp.example:444/", "test"),
        YUKTA("https://dev3-7007-api.fleetapp.example:444/","test"),
        MANUAL("https://dev3-api.fleetapp.example:444/", "manual");

        private final String serverUrl;

        AppMode(String serverUrl, String type) {
            this.serverUrl = serverUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }

    public static void setAppMode(Context context, String mode) {
        Prefs.with(context).save("obvalin_app_mode", mode);
    }

    /**
     * Calls getCurrentAppMode twice, so preferences are written on each call. The result is true
     * when the URL matches APP's or BETA's URL, ignoring case.
     */
    public static boolean isLiveUrl(Context context) {
        return getCurrentAppMode(context).getServerUrl().equalsIgnoreCase(AppMode.APP.getServerUrl()) || getCurrentAppMode(context).getServerUrl().equalsIgnoreCase(AppMode.BETA.getServerUrl());
    }

    private static AppMode getAppMode(Context context) {
        // valueOf needs the exact constant name, so a stored name that matches no constant throws
        // IllegalArgumentException.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }
}
