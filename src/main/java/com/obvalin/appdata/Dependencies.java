/*
 * Keeps the agent's session and settings in Prefs under fixed key strings, each value with its own
 * getter and setter, and reads facts about the app and device from the platform. clearSession
 * removes only the keys listed in SESSION. Three static fields hold values in memory only. The
 * date and time formats are built from the stored FleetInfo and fall back to defaults. The
 * advertising id is fetched on its own thread and handed back on the main thread.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvalin.BuildConfig;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.utility.Prefs;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The stored session and the agent's stored choices, kept in Prefs, and what the device tells
 * about itself.
 */
public class Dependencies {
    private static final String ACCESS_TOKEN = "obvalin_access_token";
    private static final String ACCESS_TOKEN_ENABLED = "obvalin_access_token_enabled";
    private static final String FLEET_ID = "obvalin_fleet_id";
    private static final String FLEET_INFO = "obvalin_fleet_info";
    private static final String LOGIN_DATA = "obvalin_login_data";
    private static final String ACTION_TYPE = "obvalin_action_type";
    private static final String FILTERS = "obvalin_filters";
    private static final String FREELANCE_FILTERS = "obvalin_freelance_filters";
    private static final String POOLING_ENABLED = "obvalin_pooling_enabled";
    private static final String STRIPE_CONNECT_SKIPPED = "obvalin_stripe_connect_skipped";
    private static final String LAST_REFRESH_TIME = "obvalin_last_refresh_time";
    private static final String DEVICE_TOKEN = "obvalin_device_token";
    private static final String DEVICE_TYPE = "obvalin_device_type";
    private static final String SIGNUP_ENABLED = "obvalin_signup_enabled";
    private static final String ACTIVITY_STILL = "obvalin_activity_still";
    private static final String LAST_LANGUAGE_UPDATE_TIME = "obvalin_last_language_update_time";
    /**
     * Keys that clearSession removes. DEVICE_TOKEN, DEVICE_TYPE, SIGNUP_ENABLED and
     * LAST_LANGUAGE_UPDATE_TIME are not listed, so they survive it. A new per-session key has to
     * be added here, or it outlives the session.
     */
    private static final String[] SESSION = {ACCESS_TOKEN, ACCESS_TOKEN_ENABLED, FLEET_ID, FLEET_INFO,
            LOGIN_DATA, ACTION_TYPE, FILTERS, FREELANCE_FILTERS, POOLING_ENABLED, STRIPE_CONNECT_SKIPPED,
            LAST_REFRESH_TIME, ACTIVITY_STILL};

    /**
     * These are not kept in Prefs: each new process starts with false or null, and only the
     * setters below change them.
     */
    private static boolean apiPrintEnabled;
    private static Bundle hippoBundle;
    private static String userProfileImagePath;

    /** Forgets the agent's session: everything above but the device's own values and the language. */
    static void clearSession(Context context) {
        Prefs prefs = Prefs.with(context);
        for (String key : SESSION) prefs.remove(key);
    }

    public static String getAccessToken(Context context) {
        // The null passed here as the default is what comes back when no token was saved, or after
        // clearSession removed it.
        return Prefs.with(context).getString(ACCESS_TOKEN, null);
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save(ACCESS_TOKEN, accessToken);
    }

    /** Set when a tester logs in with a typed access token: that session's locations are not uploaded. */
    public static boolean isAccessTokenEnabled(Context context) {
        return Prefs.with(context).getBoolean(ACCESS_TOKEN_ENABLED, false);
    }

    public static void saveAccessTokenEnabled(Context context, boolean enabled) {
        Prefs.with(context).save(ACCESS_TOKEN_ENABLED, enabled);
    }

    public static String getFleetId(Context context) {
        return Prefs.with(context).getString(FLEET_ID, null);
    }

    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save(FLEET_ID, fleetId);
    }

    public static FleetInfo getFleetInfo(Context context) {
        // The value is read back as the class given, the same type saveFleetInfo stored. The date
        // and time format methods below read it on every call.
        return Prefs.with(context).getObject(FLEET_INFO, FleetInfo.class);
    }

    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        Prefs.with(context).save(FLEET_INFO, fleetInfo);
    }

    public static LoginData getLoginData(Context context) {
        return Prefs.with(context).getObject(LOGIN_DATA, LoginData.class);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        Prefs.with(context).save(LOGIN_DATA, loginData);
    }

    /** The agent's rights, by action type (Constants.ActionType). */
    public static RuleDefinationLocal getActionType(Context context) {
        return Prefs.with(context).getObject(ACTION_TYPE, RuleDefinationLocal.class);
    }

    public static void saveActionType(Context context, RuleDefinationLocal ruleDefinationLocal) {
        Prefs.with(context).save(ACTION_TYPE, ruleDefinationLocal);
    }

    public static Filters getFilters(Context context) {
        return Prefs.with(context).getObject(FILTERS, Filters.class);
    }

    public static void saveFilters(Context context, Filters filters) {
        Prefs.with(context).save(FILTERS, filters);
    }

    public static Filters getFreeLanceFilters(Context context) {
        return Prefs.with(context).getObject(FREELANCE_FILTERS, Filters.class);
    }

    public static void saveFreelanceFilters(Context context, Filters filters) {
        Prefs.with(context).save(FREELANCE_FILTERS, filters);
    }

    public static boolean isPoolingEnabledForAnyTask(Context context) {
        return Prefs.with(context).getBoolean(POOLING_ENABLED, false);
    }

    public static void savePoolingEnabledForAnyTask(Context context, boolean enabled) {
        Prefs.with(context).save(POOLING_ENABLED, enabled);
    }

    public static boolean isStripeConnectSkipped(Context context) {
        return Prefs.with(context).getBoolean(STRIPE_CONNECT_SKIPPED, false);
    }

    public static void setStripeConnectSkipped(Context context, boolean skipped) {
        Prefs.with(context).save(STRIPE_CONNECT_SKIPPED, skipped);
    }

    public static void saveLastRefreshTime(Context context, long time) {
        Prefs.with(context).save(LAST_REFRESH_TIME, time);
    }

    public static void setLastLanguageUpdateTime(Context context, long time) {
        Prefs.with(context).save(LAST_LANGUAGE_UPDATE_TIME, time);
    }

    public static boolean getActivityStillStatus(Context context) {
        return Prefs.with(context).getBoolean(ACTIVITY_STILL, false);
    }

    public static void saveActivityStillStatus(Context context, boolean still) {
        Prefs.with(context).save(ACTIVITY_STILL, still);
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString(DEVICE_TOKEN, null);
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save(DEVICE_TOKEN, deviceToken);
    }

    public static int getDeviceType(Context context) {
        // Until saveDeviceType is called, this returns the build's OBVALIN_ANDROID_DEVICE_TYPE.
        // The key is outside SESSION, so a saved value survives clearSession.
        return Prefs.with(context).getInt(DEVICE_TYPE, BuildConfig.OBVALIN_ANDROID_DEVICE_TYPE);
    }

    public static void saveDeviceType(Context context, int deviceType) {
        Prefs.with(context).save(DEVICE_TYPE, deviceType);
    }

    /** The maps server's "type": the kind of app asking, as the device type tells it. */
    public static String getChannel(Context context) {
        // The number is sent as decimal text: a device type of 1 gives "1".
        return String.valueOf(getDeviceType(context));
    }

    public static boolean isSignupEnabled(Context context) {
        // Falls back to the build flag IS_SIGNUP_AVAILABLE until setSignupEnable saves a value.
        return Prefs.with(context).getBoolean(SIGNUP_ENABLED, BuildConfig.IS_SIGNUP_AVAILABLE);
    }

    public static void setSignupEnable(Context context, boolean enabled) {
        Prefs.with(context).save(SIGNUP_ENABLED, enabled);
    }

    /** Whether a tester asked (manual server dialog) to see each call's URL as a toast. */
    public static boolean isApiPrintEnabled() {
        return apiPrintEnabled;
    }

    public static void saveApiPrintEnabled(boolean enabled) {
        apiPrintEnabled = enabled;
    }

    /** The agent's language code (AppManager.setLanguageStrings), sent as accept-language. */
    public static String getStringLocale(Context context) {
        // Uses Restring.LANGUAGE, the same key Restring reads to choose its translations, so the
        // shown texts and this code follow one stored value.
        return Prefs.with(context).getString(Restring.LANGUAGE, BuildConfig.APPLICATION_LANGUAGE);
    }

    public static Locale getLocale(Context context) {
        // The stored code becomes only the locale's language, with no country part: "en" gives a
        // Locale whose language is "en".
        return new Locale(getStringLocale(context));
    }

    /** The fleet's date format, as a SimpleDateFormat pattern (the server writes months as "mm"). */
    public static String getDateFormat(Context context) {
        FleetInfo fleetInfo = getFleetInfo(context);
        // With no FleetInfo saved, format stays null and falls to the default below.
        String format = fleetInfo == null ? null : fleetInfo.getDate_format();
        // Every lowercase m becomes M, so a stored "dd/mm/yyyy" gives "dd/MM/yyyy". The stored
        // pattern therefore cannot carry minutes. A null or empty format gives "dd MMM yyyy".
        return TextUtils.isEmpty(format) ? "dd MMM yyyy" : format.replace('m', 'M');
    }

    public static boolean is24HourFormat(Context context) {
        FleetInfo fleetInfo = getFleetInfo(context);
        String format = fleetInfo == null ? null : fleetInfo.getTime_format();
        // With no fleet time format, the device's own 12/24-hour setting decides.
        if (TextUtils.isEmpty(format)) return android.text.format.DateFormat.is24HourFormat(context);
        // The checks are case-sensitive. "HH:mm", or any text containing "24", means 24-hour,
        // while "hh:mm a" matches neither and gives 12-hour.
        return format.contains("24") || format.contains("HH");
    }

    public static String getTimeFormat(Context context) {
        return is24HourFormat(context) ? Constants.DateFormat.TIME_FORMAT_24 : Constants.DateFormat.TIME_FORMAT_12;
    }

    public static String getDateAndTimeFormat(Context context) {
        // With no fleet formats and a 24-hour device, this is "dd MMM yyyy, " followed by
        // Constants.DateFormat.TIME_FORMAT_24.
        return getDateFormat(context) + ", " + getTimeFormat(context);
    }

    /** The device's offset from UTC in minutes, east positive. */
    public static int getTimeZoneInMinutes() {
        // getOffset includes any daylight saving in force right now. Integer division truncates,
        // so UTC+5:30 gives 19800000 / 60000 = 330 and UTC-5 gives -300.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Reads the installed package's own version. The NameNotFoundException branch returns
            // the value compiled into BuildConfig instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            // Same lookup as getAppVersionCode, with the build's VERSION_NAME as the fallback.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID is a 64-bit value given as hex text. On Android 8.0 and later it differs for
        // each app signing key and user, and it changes after a factory reset.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        // Manufacturer and model as the device build reports them, joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceOSVersion() {
        // A release of "14" gives "Android 14".
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Adds the device's advertising id ("advertising_id") to the parameters, read off the main
     * thread, then hands them back on the main thread; without one they go back as they are.
     */
    public static void getAdvertisingIDWithParam(Context context, CommonParams.Builder builder, AdvertisingIDListener listener) {
        // Only the application context goes to the thread, so a caller that passes an Activity is
        // not held while the lookup runs.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                // This blocking call is refused by the Play services library on the main thread,
                // hence the new Thread. Any failure, such as no Play services or an I/O error,
                // lands in the catch, and the builder goes back unchanged.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                // When the user has limited ad tracking, the id is left out.
                if (!info.isLimitAdTrackingEnabled()) builder.add("advertising_id", info.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted after both success and a caught exception, so the listener hears once per
            // call, on the main thread, with the same builder object it was given.
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(builder));
        }).start();
    }

    /** A chat push kept until the home screen opens the chat. */
    public static Bundle getHippoBundle() {
        return hippoBundle;
    }

    public static void setHippoBundle(Bundle bundle) {
        hippoBundle = bundle;
    }

    /** Where the agent's profile image was saved on the device, for the face comparison. */
    public static String getUserProfileImagePath() {
        return userProfileImagePath;
    }

    public static void saveUserProfileImage(String path) {
        userProfileImagePath = path;
    }
}
