package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.BuildConfig;
import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.database.NotificationOperations;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.NotificationDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.Meter;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Translation;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.AutoStartPermissionHelper;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import facecompare.FaceComparer;
import io.realm.Realm;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Callback;

/**
 * The running app: the screen in front, the agent's fleet and duty status, his settings, the
 * new-task offers and their timers, location tracking, file uploads and the end of the session.
 */
public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();
    private static final String LAUNCHER_ACTIVITY = "com.obvalin.LauncherActivity";
    private static final int NEW_TASK_REQUEST = 540;
    private static final String LOGGED_IN = "obvalin_logged_in";
    private static final String FLEET_STATUS = "obvalin_fleet_status";
    private static final String LOCATION_MODE = "obvalin_location_mode";
    private static final String ROUTING = "obvalin_routing";
    private static final String INVOICING_MODULE = "obvalin_invoicing_module";
    private static final String CACHING = "obvalin_caching";
    private static final String UDP = "obvalin_udp";
    private static final String SETTING = "obvalin_setting_";
    private static final String MAP_STYLE = "obvalin_map_style";
    private static final String NAVIGATION_APP = "obvalin_navigation_app";
    private static final String NOTIFICATION_TONE = "obvalin_notification_tone";
    private static final String NOTIFICATION_TONE_NAME = "obvalin_notification_tone_name";
    private static final String NOTIFICATION_VIBRATION = "obvalin_notification_vibration";
    private static final String SAVED_EMAIL = "obvalin_saved_email";
    private static final String AUTO_START_ASKED = "obvalin_auto_start_asked";
    static final String STORAGE_URL = "obvalin_storage_url";

    private static AppManager instance;
    private static File obvalinDataDir;

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Context appContext;
    private Constants.AppStatus appStatus;
    private FleetInfo fleetInfo;
    private Task currentTask;
    private boolean firebasePush;
    private NewTaskData globalNewTaskData;
    private boolean newTaskAvailable;
    private HashMap<String, CountDownTimer> timerList = new HashMap<>();
    private boolean taskInProgress;
    private NotificationDialog notificationDialog;
    private AlertDialog mockLocationDialog;
    private OkHttpClient storageClient;

    /** Hears the similarity (0-100) that compareTwoFace finds between two faces. */
    public interface FaceCompareListener {
        void onCompared(float similarity);
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    /** The folder the app keeps its files in, as a path. */
    public static String getObvalinDataDir() {
        return obvalinDataDir == null ? null : obvalinDataDir.getPath();
    }

    public static void setObvalinDataDir(File dataDir) {
        obvalinDataDir = dataDir;
    }

    // ---------------------------------------------------------------- the screen in front

    public void resume(Activity activity) {
        this.activity = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
        appStatus = Constants.AppStatus.IN_FOREGROUND;
        if (fleetInfo == null) fleetInfo = Dependencies.getFleetInfo(activity);
        keepScreenOnSetting(getSetting(activity, Keys.Setting.KEEP_SCREEN_ON), activity);
    }

    public void pause(Activity activity) {
        if (activity == getActivity()) appStatus = Constants.AppStatus.IN_BACKGROUND;
    }

    public Activity getActivity() {
        return activity.get();
    }

    /** Null until a screen has been shown. */
    public Constants.AppStatus getAppStatus() {
        return appStatus;
    }

    public boolean isFirebasePush() {
        return firebasePush;
    }

    public void setFirebasePush(boolean firebasePush) {
        this.firebasePush = firebasePush;
    }

    public void keepScreenOnSetting(boolean keepScreenOn, Activity activity) {
        if (keepScreenOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Asks for the permissions not granted yet, after showing why when Android says to; true when all are granted. */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String rationale, int requestCode) {
        return askUserToGrantPermission(activity, permissions, rationale, requestCode, false);
    }

    public boolean askUserToGrantPermission(Activity activity, String permission, String rationale, int requestCode) {
        return askUserToGrantPermission(activity, new String[]{permission}, rationale, requestCode, false);
    }

    /** With askAtOnce the system's request comes without the rationale first. */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String rationale, int requestCode, boolean askAtOnce) {
        boolean showRationale = false;
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) return true;
        if (showRationale && !askAtOnce && rationale != null) {
            Utils.snackBar(activity, rationale, activity.getWindow().getDecorView().findViewById(android.R.id.content), Codes.SnackBarType.ERROR,
                    Restring.getString(activity, R.string.ok_text), v -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return false;
    }

    /**
     * Whether locations can be fetched (the location permission); on Android 10 and later an
     * agent on duty is also asked to let locations be fetched in the background.
     */
    public boolean checkBackgroundLocationGranted(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getFleetStatus(activity))
            askUserToGrantPermission(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    Restring.getString(activity, R.string.please_grant_permission_location_text), Codes.Request.LOCATION_ACCESS_REQUEST);
        return true;
    }

    /** Once per install, opens the phone maker's auto-start setting where the phone has one, so tracking survives restarts. */
    public void autoStartBackgroundEnableForDevice(Activity activity) {
        Prefs prefs = Prefs.with(activity);
        if (prefs.getBoolean(AUTO_START_ASKED, false)) return;
        prefs.save(AUTO_START_ASKED, true);
        AutoStartPermissionHelper helper = AutoStartPermissionHelper.getInstance();
        if (helper.isAutoStartPermissionAvailable(activity)) helper.getAutoStartPermission(activity);
    }

    public void logFirebaseEvent(String event) {
        logFirebaseEvent(event, null);
    }

    public void logFirebaseEvent(Context context, String event) {
        logFirebaseEvent(event, null);
    }

    /** Records the agent's action in the crash reports' log. */
    public void logFirebaseEvent(String event, Bundle bundle) {
        String entry = bundle == null ? event : event + " " + bundle;
        Log.i(TAG, entry);
        try {
            FirebaseCrashlytics.getInstance().log(entry);
        } catch (Exception e) {
            Log.e(TAG, "Event not recorded: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- fleet and session

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public FleetInfo getFleetInfo(Context context) {
        if (fleetInfo == null) fleetInfo = Dependencies.getFleetInfo(context);
        return fleetInfo;
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public boolean isLoggedIn(Context context) {
        return Prefs.with(context).getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(Context context, boolean loggedIn) {
        Prefs.with(context).save(LOGGED_IN, loggedIn);
    }

    /** The fleet's word for a task ("task" unless the fleet names it). */
    public String callTaskas(Context context) {
        return fleetInfo != null ? fleetInfo.getTaskName(context) : Restring.getString(context, R.string.task);
    }

    /** The e-mail the agent last logged in with, for the login form. */
    public void saveCredentials(Context context, String email) {
        Prefs.with(context).save(SAVED_EMAIL, email);
    }

    public void loadCredentials(Context context, EditText etEmail) {
        String email = Prefs.with(context).getString(SAVED_EMAIL, null);
        if (!TextUtils.isEmpty(email)) etEmail.setText(email);
    }

    /** After the agent confirms, logs out on the server (fleetLogout) and ends the session. */
    public void askUserToLogout(Activity activity) {
        logFirebaseEvent("logout");
        if (!NetworkUtils.isDeviceOnline(activity)) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR);
            return;
        }
        new OptionsDialog.Builder(activity)
                .title(R.string.logout)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        CommonParams params = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(activity))
                                .build();
                        RestClient.getApiInterface(activity).fleetLogout(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                            @Override
                            protected void success(CommonResponse commonResponse) {
                                invalidateSession(activity, false);
                            }

                            @Override
                            protected void failure(APIError apiError) {
                                // still logged in: the resolver shows the error
                            }
                        });
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                        logFirebaseEvent("logout_no");
                    }
                }).build().show();
    }

    /**
     * Ends the session on this device: stops tracking and the offer timers, forgets the stored
     * session, the offline tasks and the notifications, and opens the launcher (login) screen.
     * When the server ended it (sessionExpired), the agent is told to log in again.
     */
    public void invalidateSession(Activity activity, boolean sessionExpired) {
        Context context = activity != null ? activity : appContext;
        if (context == null) return;
        runOnMainThread(() -> {
            stopFleetTracker(context);
            Prefs.with(context).save(FLEET_STATUS, false);
            clearAllTimer();
            globalNewTaskData = null;
            newTaskAvailable = false;
            fleetInfo = null;
            currentTask = null;
            taskInProgress = false;
            setLoggedIn(context, false);
            Dependencies.clearSession(context);
            RealmOperations.clearOfflineData(context);
            new NotificationOperations(context).deleteAllNotifications();
            AppNotification.resetNotification(context);
            MyFirebaseMessagingService.clearNotification(context);
            if (sessionExpired)
                Toast.makeText(context, Restring.getString(context, R.string.please_login_via_email_password_text), Toast.LENGTH_LONG).show();
            Intent intent = new Intent().setClassName(context, LAUNCHER_ACTIVITY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            if (activity != null) activity.finishAffinity();
        });
    }

    // ---------------------------------------------------------------- settings

    public void saveSetting(Context context, Keys.Setting setting, boolean enabled) {
        Prefs.with(context).save(SETTING + setting.name(), enabled);
    }

    public boolean getSetting(Context context, Keys.Setting setting) {
        return Prefs.with(context).getBoolean(SETTING + setting.name(), setting.defaultValue);
    }

    /** Constants.MapStyleApps code. */
    public int getMapStyleApp(Context context) {
        return Prefs.with(context).getInt(MAP_STYLE, Constants.MapStyleApps.DAY_VIEW.getCode());
    }

    public void setMapStyleApp(Context context, int code) {
        Prefs.with(context).save(MAP_STYLE, code);
    }

    /** Constants.NavigationApps code. */
    public int getNavigationApp(Context context) {
        return Prefs.with(context).getInt(NAVIGATION_APP, Constants.NavigationApps.GOOGLEMAP.getCode());
    }

    public void setNavigationApp(Context context, int code) {
        Prefs.with(context).save(NAVIGATION_APP, code);
    }

    /** The chosen ringtone's URI; null for the app's own sound. */
    public String getNotificationTone(Context context) {
        return Prefs.with(context).getString(NOTIFICATION_TONE, null);
    }

    public void setNotificationTone(Context context, String uri) {
        Prefs.with(context).save(NOTIFICATION_TONE, uri);
    }

    public String getNotificationToneName(Context context) {
        return Prefs.with(context).getString(NOTIFICATION_TONE_NAME, null);
    }

    public void setNotificationToneName(Context context, String name) {
        Prefs.with(context).save(NOTIFICATION_TONE_NAME, name);
    }

    /** Constants.VibrationLevel code. */
    public int getNotificationVibration(Context context) {
        return Prefs.with(context).getInt(NOTIFICATION_VIBRATION, Constants.VibrationLevel.LONG.getCode());
    }

    public void setNotificationVibration(Context context, int level) {
        Prefs.with(context).save(NOTIFICATION_VIBRATION, level);
    }

    public String getLanguage(Context context) {
        return Dependencies.getStringLocale(context);
    }

    public boolean isEnglishLanguage(Context context) {
        return Constants.AppLanguage.ENGLISH.getCode().equals(getLanguage(context));
    }

    /** Keeps the server's strings of a language (Restring reads them) and makes it the agent's language. */
    public void setLanguageStrings(Context context, Translation translation, String languageCode) {
        Prefs prefs = Prefs.with(context);
        prefs.save(Restring.STRINGS + languageCode, new Gson().toJson(translation));
        prefs.save(Restring.LANGUAGE, languageCode);
    }

    // ---------------------------------------------------------------- fleet options

    public void setRouting(Context context, boolean enabled) {
        Prefs.with(context).save(ROUTING, enabled);
    }

    public boolean isRoutingEnabled(Context context) {
        return Prefs.with(context).getBoolean(ROUTING, false);
    }

    public void setInvoicingModule(Context context, boolean enabled) {
        Prefs.with(context).save(INVOICING_MODULE, enabled);
    }

    public boolean isInVoicingModuleEnabled(Context context) {
        return Prefs.with(context).getBoolean(INVOICING_MODULE, false);
    }

    public void setUdpMode(Context context, boolean enabled) {
        Prefs.with(context).save(UDP, enabled);
    }

    public boolean isUdpEnable(Context context) {
        return Prefs.with(context).getBoolean(UDP, false);
    }

    /** Offline mode: the fleet lets tasks be worked without a connection and synced later. */
    public void setCaching(Context context, boolean enabled) {
        Prefs.with(context).save(CACHING, enabled);
    }

    public boolean isCachingEnable(Context context) {
        return Prefs.with(context).getBoolean(CACHING, false);
    }

    /** True when the task's change is to be kept on the device: offline mode on and no connection. */
    public boolean isCachingRequiredForTask(Context context) {
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /** The same after a failed call: also when the call failed for want of a connection. */
    public boolean isCachingRequiredForTask(Context context, int statusCode) {
        return isCachingEnable(context) && (statusCode == Codes.StatusCode.NETWORK_ERROR.getStatusCode() || !NetworkUtils.isDeviceOnline(context));
    }

    /** Whether a task's file can be handled now (online, or offline mode); tells the agent when not. */
    public boolean isNetworkOrCacheEnableForTask(Activity activity) {
        if (NetworkUtils.isDeviceOnline(activity) || isCachingEnable(activity)) return true;
        Utils.snackBar(activity, Restring.getString(activity, R.string.not_connected_to_internet_text));
        return false;
    }

    // ---------------------------------------------------------------- tasks

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    /** The task with this id: the one open now, else the stored one (null when there is none). */
    public Task getCurrentTask(Context context, String jobId) {
        if (currentTask != null && String.valueOf(currentTask.getJob_id()).equals(jobId)) return currentTask;
        return RealmOperations.getTaskViaId(context, jobId);
    }

    /** The unfinished stored tasks linked to this one (same route or pickup-delivery group). */
    public ArrayList<Task> getRelatedTaskList(Context context, Task task) {
        ArrayList<Task> related = RealmOperations.getRelatedTask(context, task);
        return related != null ? related : new ArrayList<>();
    }

    /** Asks the home screen to reload its tasks ("home_refresh_data"). */
    public void refreshHomeData(Context context, String channelId, int extraLimit) {
        Intent intent = new Intent("home_refresh_data")
                .putExtra("home_refresh", channelId)
                .putExtra("task_refresh_extra_limit", extraLimit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Keeps whether one of the agent's stored tasks is being worked (accepted, started,
     * arrived): while one is, locations are fetched at high accuracy (getLocationMode).
     */
    public void updateTaskStatus(LatLng latLng) {
        if (appContext == null || latLng == null) return;
        Realm realm = RealmOperations.getRealmInstance(appContext);
        if (realm == null) return;
        boolean inProgress = false;
        try {
            Gson gson = new Gson();
            for (RealmTask realmTask : realm.where(RealmTask.class).findAll()) {
                inProgress |= gson.fromJson(realmTask.getTask(), Task.class).isInProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        taskInProgress = inProgress;
    }

    // ---------------------------------------------------------------- new-task offers

    public NewTaskData getGlobalNewTaskData() {
        return globalNewTaskData;
    }

    public void setGlobalNewTaskData(NewTaskData globalNewTaskData) {
        this.globalNewTaskData = globalNewTaskData;
    }

    /** Offers that came while away from the home screen, to show when it is back. */
    public boolean isNewTaskAvailable() {
        return newTaskAvailable;
    }

    public void setNewTaskAvailable(boolean newTaskAvailable) {
        this.newTaskAvailable = newTaskAvailable;
    }

    public HashMap<String, CountDownTimer> getTimerList() {
        return timerList;
    }

    public void setTimerList(HashMap<String, CountDownTimer> timerList) {
        this.timerList = timerList;
    }

    /** Seconds left to answer the offer: its time when it came less the time since. */
    public long getTimeLeftInSeconds(NewTask task) {
        long elapsed = (System.currentTimeMillis() - task.getPush_time()) / 1000;
        return Math.max(0, task.getParentJobTimer() - elapsed);
    }

    /** Adds a pushed offer's tasks to the offers as one group; false when the push carries none. */
    public boolean setNewTaskInGlobalTaskFromNotification(AppNotification notification) {
        List<NewTask> jobs = notification.getJobs();
        if (jobs == null || jobs.isEmpty()) return false;
        for (NewTask task : jobs) {
            task.setPush_time(System.currentTimeMillis());
            task.setParentJobTimer(task.getTime_left_in_seconds());
        }
        if (globalNewTaskData == null) globalNewTaskData = new NewTaskData();
        if (globalNewTaskData.getNewTasks() == null) globalNewTaskData.setNewTasks(new ArrayList<>());
        globalNewTaskData.getNewTasks().add(new ArrayList<>(jobs));
        newTaskAvailable = true;
        return true;
    }

    /**
     * Runs a timer for each offered task, keeping its time left; when one runs out, the groups
     * with a task out of time are dropped and "task_timer_finish" is sent.
     */
    public void startTaskTimer(Context context) {
        clearAllTimer();
        if (globalNewTaskData == null || globalNewTaskData.getNewTasks() == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        for (List<NewTask> group : globalNewTaskData.getNewTasks()) {
            for (NewTask task : group) {
                CountDownTimer timer = new CountDownTimer(getTimeLeftInSeconds(task) * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        task.setTime_left_in_seconds(millisUntilFinished / 1000);
                    }

                    @Override
                    public void onFinish() {
                        timerList.remove(task.getJob_id());
                        dropExpiredTasks();
                        broadcastManager.sendBroadcast(new Intent("task_timer_finish"));
                    }
                };
                timerList.put(task.getJob_id(), timer);
            }
        }
        for (CountDownTimer timer : new ArrayList<>(timerList.values())) timer.start();
    }

    private void dropExpiredTasks() {
        if (globalNewTaskData == null || globalNewTaskData.getNewTasks() == null) return;
        ArrayList<List<NewTask>> expired = new ArrayList<>();
        for (List<NewTask> group : globalNewTaskData.getNewTasks()) {
            for (NewTask task : group) {
                if (getTimeLeftInSeconds(task) == 0) {
                    expired.add(group);
                    break;
                }
            }
        }
        globalNewTaskData.getNewTasks().removeAll(expired);
    }

    public void clearAllTimer() {
        for (CountDownTimer timer : timerList.values()) {
            if (timer != null) timer.cancel();
        }
        timerList.clear();
    }

    public void showNewTaskActivity() {
        Activity activity = getActivity();
        if (activity == null || activity instanceof NewTaskActivity) return;
        Intent intent = new Intent(activity, NewTaskActivity.class).putExtra("is_from_home", true);
        activity.startActivityForResult(intent, NEW_TASK_REQUEST);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    // ---------------------------------------------------------------- pushes in the foreground

    /** Whether the home list must be fetched again for this push (task reassigned, deleted, changed, or an offer it doesn't carry). */
    public boolean checkHomeApiRequiredForNotification(AppNotification notification) {
        switch (notification.getFlag()) {
            case Constants.NotificationFlags.REASSIGN:
            case Constants.NotificationFlags.JOB_DELETED:
            case Constants.NotificationFlags.TASK_UPDATE:
                return true;
            case Constants.NotificationFlags.JOB_ASSIGN:
                return notification.getJobs() == null || notification.getJobs().isEmpty();
            default:
                return false;
        }
    }

    /**
     * Shows a push over the screen in front (a silent refresh shows nothing) and tells that
     * screen of it; an offer is added to the new-task offers first.
     */
    public void showNotification(AppNotification notification) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (notification.getFlag() == Constants.NotificationFlags.JOB_ASSIGN)
                setNewTaskInGlobalTaskFromNotification(notification);
            if (notification.getFlag() != Constants.NotificationFlags.SILENT_REFRESH) {
                dismissNotificationDialog();
                notificationDialog = new NotificationDialog();
                notificationDialog.showDialog(activity, notification);
            }
            if (activity instanceof TaskNotificationDialog.Listener) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AppNotification.class.getName(), notification);
                ((TaskNotificationDialog.Listener) activity).onTaskStatusChanged(notification.getFlag(), bundle);
            }
        });
    }

    public void dismissNotificationDialog() {
        if (notificationDialog != null) notificationDialog.dismissDialog();
        notificationDialog = null;
    }

    // ---------------------------------------------------------------- duty and location

    public boolean getFleetStatus(Context context) {
        return Prefs.with(context).getBoolean(FLEET_STATUS, false);
    }

    /** Keeps the duty status; on duty the location tracker runs, off duty it stops. */
    public void setFleetStatus(Context context, boolean onDuty) {
        Prefs.with(context).save(FLEET_STATUS, onDuty);
        if (!onDuty) {
            stopFleetTracker(context);
        } else if (!Dependencies.getActivityStillStatus(context) && !isTrackerRunning(context)) {
            new Meter(context).start();
        }
    }

    /** Stops the location tracker, the duty status staying as it is (the agent stands still). */
    public void stopFleetTracker(Context context) {
        if (isTrackerRunning(context)) new Meter(context).stop();
    }

    /** Starts the location tracker again for an agent on duty, so it takes the current settings. */
    public void restartLocationUpdateService(Context context) {
        if (isLoggedIn(context) && getFleetStatus(context)) new Meter(context).start();
    }

    private boolean isTrackerRunning(Context context) {
        return "on".equals(Prefs.with(context).getString("meteringstate", "off"));
    }

    public void setLocationMode(Context context, int locationModeType) {
        Prefs.with(context).save(LOCATION_MODE, locationModeType);
    }

    /**
     * How locations are fetched: in the foreground only with power saving on, at high accuracy
     * while a task is being worked, else as the fleet set it.
     */
    public Constants.LocationMode getLocationMode(Context context) {
        if (getSetting(context, Keys.Setting.POWER_SAVING)) return Constants.LocationMode.FOREGROUND_MODE;
        if (taskInProgress) return Constants.LocationMode.HIGH_ACCURACY;
        return Constants.LocationMode.getLocationMode(Prefs.with(context).getInt(LOCATION_MODE, 1));
    }

    public boolean isTimeAutomatic(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /** What going on duty needs: the location permission, GPS on and a connection. */
    public boolean validatePreRequisites(Activity activity) {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (!askUserToGrantPermission(activity, permissions, Restring.getString(activity, R.string.please_grant_permission_location_text), Codes.Permission.LOCATION))
            return false;
        int message = 0;
        if (!LocationUtils.isGPSEnabled(activity)) message = R.string.gps_disabled_text;
        else if (!NetworkUtils.isDeviceOnline(activity)) message = R.string.not_connected_to_internet_text;
        if (message != 0) Utils.snackBar(activity, Restring.getString(activity, message));
        return message == 0;
    }

    /** Sends the agent's last location to the server at once (updateFleetLocation), as "online". */
    public void sendOnlineStatus(Context context) {
        Location location = LocationUtils.getLastLocation(context);
        if (Dependencies.isAccessTokenEnabled(context) || (location.getLatitude() == 0 && location.getLongitude() == 0))
            return;
        JSONArray points = new JSONArray();
        try {
            points.put(new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("tm_stmp", System.currentTimeMillis())
                    .put("acc", location.getAccuracy())
                    .put("alt", location.getAltitude())
                    .put("spd", location.getSpeed())
                    .put("mock", LocationUtils.isMockLocation(context, location) ? 1 : 0)
                    .put("gps", LocationUtils.isGPSEnabled(context) ? 1 : 0)
                    .put("net", 1)
                    .put("bat_lvl", Utils.getBatteryLevel(context))
                    .put("d_acc", 1)
                    .put("bearing", location.getBearing()));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("location", points)
                .add("fleet_id", Dependencies.getFleetId(context))
                .build();
        RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation(params.getMap()).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(retrofit2.Call<CommonResponse> call, retrofit2.Response<CommonResponse> response) {
                CommonResponse body = response.body();
                if (body == null) return;
                if (body.getStatus() == Codes.StatusCode.ACTION_COMPLETE.getStatusCode()) {
                    PathUploadReceiver.setLastLocationUpdated(context, System.currentTimeMillis());
                    if (PathUploadReceiver.getLocationUpdateListener() != null)
                        PathUploadReceiver.setLocationUpdateListener(context, PathUploadReceiver.getLocationUpdateListener());
                } else if (body.getStatus() == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                    invalidateSession(getActivity(), true);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
                Log.e(TAG, "Location not sent: " + t.getMessage());
            }
        });
    }

    /** After a new fix on going on duty: the server gets it at once. */
    public void updateCurrentLocation(Context context) {
        sendOnlineStatus(context);
    }

    /** Tells the agent that mock locations are on (until they are off), with the way to the developer settings. */
    public void showMockLocationDialog() {
        Activity activity = getActivity();
        if (activity == null || appStatus != Constants.AppStatus.IN_FOREGROUND) return;
        activity.runOnUiThread(() -> {
            if (mockLocationDialog != null && mockLocationDialog.isShowing()) return;
            mockLocationDialog = new AlertDialog.Builder(activity)
                    .message(Restring.getString(activity, R.string.fake_locations_text))
                    .button(R.string.ok_text)
                    .listener((purpose, backpack) -> Utils.redirectToDeveloperSetting(activity))
                    .build();
            mockLocationDialog.show();
        });
    }

    public void dismissMockLocationDialog() {
        AlertDialog dialog = mockLocationDialog;
        Activity activity = getActivity();
        if (dialog == null || activity == null || !dialog.isShowing()) return;
        activity.runOnUiThread(dialog::dismiss);
        mockLocationDialog = null;
    }

    // ---------------------------------------------------------------- files and faces

    /**
     * Uploads the file to the storage bucket BuildConfig.S3_BUCKET, in the given folder
     * (Constants.AWSFolder), and gives the stored file's URL to the listener (on the main thread).
     * The storage's address is the Prefs setting obvalin_storage_url, else the app's server.
     */
    public void updateImage(Context context, String filePath, String folder, AWSUploadListener listener) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            runOnMainThread(() -> listener.onError(Restring.getString(context, R.string.problem_in_fetching_image)));
            return;
        }
        HttpUrl base = HttpUrl.parse(Prefs.with(context).getString(STORAGE_URL, Config.getServerUrl(context)));
        if (base == null) {
            runOnMainThread(() -> listener.onError(Restring.getString(context, R.string.some_error_occurred)));
            return;
        }
        HttpUrl url = base.newBuilder()
                .addPathSegment(BuildConfig.S3_BUCKET)
                .addPathSegment(folder)
                .addPathSegment(System.currentTimeMillis() + "_" + file.getName())
                .build();
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = RequestBody.create(MediaType.parse(contentType != null ? contentType : "application/octet-stream"), file);
        if (storageClient == null) storageClient = new OkHttpClient();
        storageClient.newCall(new Request.Builder().url(url).put(body).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnMainThread(() -> listener.onError(Restring.getString(context, R.string.internet_connectivity_issue_text)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String uploaded = null;
                String message = Restring.getString(context, R.string.some_error_occurred);
                try {
                    JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (envelope.has("message") && !envelope.get("message").isJsonNull())
                        message = envelope.get("message").getAsString();
                    if (response.isSuccessful() && envelope.get("status").getAsInt() == Codes.StatusCode.ACTION_COMPLETE.getStatusCode())
                        uploaded = envelope.getAsJsonObject("data").get("url").getAsString();
                } catch (Exception e) {
                    Log.e(TAG, "Upload answer not read: " + e.getMessage());
                } finally {
                    response.close();
                }
                String result = uploaded, error = message;
                runOnMainThread(() -> {
                    if (result != null) listener.onUploaded(result);
                    else listener.onError(error);
                });
            }
        });
    }

    /** How alike the faces in the two pictures are (0-100), given to the listener. */
    public void compareTwoFace(String input, String imagePath, FaceCompareListener listener) {
        Bitmap source = BitmapFactory.decodeFile(input);
        Bitmap target = BitmapFactory.decodeFile(imagePath);
        listener.onCompared(source == null || target == null ? 0f : FaceComparer.compare(source, target));
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }
}
