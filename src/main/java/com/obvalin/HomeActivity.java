/*
 * Runs the agent's main task screen, and the same screen in a history mode when it is launched
 * with the opened_from_home_side_menu flag. loadTasksFor requests one day's tasks.
 * updateLatestData and getLinkTaskStatus merge and group them into timeSortedTasksList.
 * performSearch, filterTaskByStatus and filterTaskBySorting then narrow and order that list before
 * renderUI fills the bottom-sheet list and draws markers and route lines on the map. When the
 * device is offline with caching on, showSavedTask rebuilds the same list from locally stored
 * rows. Duty switches, face checks, the month calendar, the travel summary, the side menu and the
 * tutorial overlay share these fields, and local broadcasts and activity results trigger reloads.
 */
package com.obvalin;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.DateInfo;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.plugin.MyGridView;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.EndlessScrolling;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Timer;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.hippo.AdditionalInfo;
import com.hippo.CaptureUserData;
import com.hippo.HippoColorConfig;
import com.hippo.HippoConfig;
import com.hippo.HippoConfigAttributes;
import com.hippo.HippoInitCallback;
import com.hippo.HippoNotificationConfig;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.DynamicSideMenuView;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.ViewUtils;
import java.util.HashMap;
import java.util.Locale;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import com.hippo.UnreadCount;
import com.obvalin.appdata.AccessControl;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.OnSwipeTouchListener;
import com.obvalin.utility.Transition;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.appdata.Keys;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.utility.NetworkUtils;
import io.realm.RealmResults;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import android.view.animation.RotateAnimation;
import com.google.zxing.integration.android.IntentIntegrator;
import com.hippo.MobileCampaignBuilder;
import com.obvalin.activities.AgentIncentivesActivity;
import com.obvalin.activities.AgentWalletActivity;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.FreeLancerTaskActivity;
import com.obvalin.activities.HeatMapActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.PayoutActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.StripeHistoryActivity;
import java.util.concurrent.TimeUnit;
import android.animation.Animator;
import com.obvalin.activities.CapacityActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.model.NewTask;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.Codes;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.Toaster;
import android.graphics.PorterDuff;
import android.location.Location;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import com.obvalin.model.ChangeFleetStatus;
import com.obvalin.model.CustomField;
import com.obvalin.model.PopUpMessage;
import java.lang.reflect.Type;
import com.obvalin.database.NotificationOperations;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.model.PathHistory;
import com.obvalin.model.PathHistoryData;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;
import com.obvalin.model.UniversalPojo;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import androidx.annotation.Nullable;

/**
 * Use to display the list of all the {@link Task} assigned to {@link FleetInfo}
 * Use to display the current location of {@link FleetInfo} on {@link GoogleMap}
 * Use to change the current status of {@link FleetInfo} online to offline and vice versa
 * Use to display the list of all the {@link Task} on {@link GoogleMap}
 * Use to perform different actions on {@link Task} according to their status
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {


    private final String TAG = HomeActivity.class.getName();
    /**
     * Agent profile and feature flags that decide which menu entries and behaviours appear.
     * onCreate takes it from saved state or the launch extras, otherwise from AppManager, and
     * getFleetInfo refills it lazily when it is null.
     */
    private FleetInfo fleetInfo;
    /**
     * Built by populateMarkers with one slot per task, in list order, and null where a task has no
     * coordinates. Index i here therefore matches row i of the list, and scrollTaskToPosition
     * relies on that pairing.
     */
    private ArrayList<Marker> markerList;
    /**
     * The two switches sit in the off-duty banners shown with and without tasks; vFleetStatus sits
     * in the side menu. setFleetStatus and toggleFleetStatus keep all three checked the same way.
     */
    private SwitchCompat switchFleetStatus, switchFleetStatusNoTask;
    private SwitchCompat vFleetStatus;
    /**
     * Day last requested, held as a date without a time. setDateText and isDateSelected append '
     * 00:00:00' to parse it. onSaveInstanceState stores it so that a recreated screen reloads the
     * same day.
     */
    private String currentDate;
    /**
     * Day picked in the calendar; onDateSelected stores it as yyyy-MM-dd. loadTasksFor sets both
     * day fields to the day it loads, so they differ only while another calendar day is picked but
     * not yet viewed.
     */
    private String selectedDate;
    private DateUtils dateUtils;

    private RelativeLayout rlStatusArrow;
    private View vStatus;
    private View vTopColor;
    private Button btnApplyFilter;
    private LinearLayout llBack;
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Stops duty-status and server face-compare requests from overlapping. It is set before the
     * request goes out and cleared in both the success and the failure callback.
     */
    private boolean isFleetStatusInProgress = false;


    private GoogleMap googleMap;
    /**
     * Set from the settings screen result. closeSideMenu re-applies setMapView once when it is 1
     * and then resets it to 0.
     */
    private int isMapStyleChanged;

    /**
     * Static, so one timer is shared by every instance of this screen.
     * cancelLocationUpdateListener cancels it and sets it to null, and lastUpdateLocationText
     * creates a new one, because a cancelled java.util.Timer cannot schedule again.
     */
    static Timer locationUpdateTimer = new Timer();
    /**
     * Pending delayed camera start for the face check. onCheckedChanged removes it before doing
     * anything else, so quick repeated toggles open the camera only once.
     */
    private Runnable cameraRunnable;
    private final Handler cameraHandler = new Handler();

    /**
     * Marker drawn with the selected icon for currentTask. Its icon is set back to the normal one
     * before another marker is highlighted.
     */
    private Marker currentMarker;
    /**
     * Indefinite 'waiting for location' snackbar. showLocationSnackbar does not stack a second one
     * while this one is shown.
     */
    private Snackbar snackbar;
    /**
     * Only one fetcher is kept. Every place that creates a fetcher destroys the previous one
     * first, and the callbacks destroy it after the first usable fix.
     */
    private LocationFetcher locationFetcher;
    private ImageUtils imageUtils;
    /**
     * Wall-clock time in ms of the last manual location push. It starts at 0, so the first tap in
     * locationUpdateToServer always passes the 30-second limit.
     */
    private long lastLocationUpdate;


    /**
     * Time of the last pull-to-refresh that reloaded the list. A new pull within 6 seconds of it
     * only refreshes the new-task count.
     */
    private long lastSwipeRefreshTime;
    /**
     * True while a viewTaskForDate request is in flight. While it is set, loadTasksFor returns at
     * once, and openSideMenu and both pull-to-refresh handlers do nothing.
     */
    private boolean isRefreshing;
    /**
     * Set by a pull-to-refresh. loadTasksFor then keeps the progress bar hidden, and renderUI
     * refreshes the existing adapter instead of replacing it; renderUI also clears the flag.
     */
    private boolean isPullToRefreshing;

    /**
     * Keeps onRequestPermissionsResult from showing a second settings dialog while one is open.
     * Both dialog buttons reset it.
     */
    private boolean isPermissionDialogShowing;



    /**
     * Navigation and my-location buttons. setUI, changeRecyclerViewHeight and getPathFromServer
     * change their bottom margins so they sit above the sheet, the new-order button or the travel
     * summary.
     */
    private FloatingActionButton fabCurrentLocation, fabNavigation;
    private CoordinatorLayout.LayoutParams locationFabParams;

    /**
     * Label naming what triggered the next request. loadTasksFor and updateNewTaskCount send it as
     * android_channel_id when it is not empty, and each caller overwrites it first.
     */
    private String channelId;

    /**
     * Set when a refresh broadcast arrives while this screen is not the foreground activity.
     * onResume then runs the refresh 500 ms later and clears the flag.
     */
    private boolean postTaskRefresh;
    /**
     * Whole task list for the loaded day, after linking and grouping. It is the base for search,
     * status filters, counts, sorting and the offline copy. Fresh loads replace it and pagination
     * appends to it.
     */
    private ArrayList<Task> timeSortedTasksList;
    /**
     * Copy of the list last passed to renderUI, in the same order as markerList and the adapter
     * rows. It maps a marker title or a row index back to its Task.
     */
    private ArrayList<Task> renderedTasks;
    private TasksAsListAdapter tasksAdapter;
    /**
     * Index of the task shown in the collapsed one-row list. scrollTaskToPosition clamps it to the
     * adapter's range.
     */
    private int taskPosition;
    /**
     * Holds the new, not yet accepted tasks from the last day load. On the home screen it is
     * published to AppManager as the global new-task data.
     */
    private NewTaskData newTaskData;
    private View layoutMapView;
    private LinearLayout llPaymentPayouts;
    private LinearLayout llTemplateParent;
    private LinearLayout llTemplateBar;
    private TextView tvHours, tvAgentIncentives, tvAgentWallet, tvMilesCovered, tvPendingTasksValue, tvTotalTasksValue;
    private ImageView imgSunFace;
    private ImageView lastUpdateLocationIV;
    private TextView lastUpdateLocationTV;
    private LinearLayout lastUpdateLocationLL;
    private TextView tvAvailable;
    private View layoutTravelSummary, layoutSideMenu, vVerticalSeparator;
    private LinearLayout llAvailableSideMenu;
    private ProgressBar pbTravelSummary;
    private Button btnCreateTaskSideMenu, btnTravelSummary;
    private Button btnTutorialNewOrder;
    private TextView tvTasks;
    private TextView tvOnlineStatus, tvDate;
    private TextView tvHistoryHeader;
    /**
     * Handler created with the activity, on the thread that builds it, which runs the debounced
     * taskRefreshRunnable.
     */
    private final Handler handler = new Handler();
    /**
     * Delay in ms between a refresh broadcast and the reload. A later broadcast inside this window
     * removes and reposts the runnable, so a burst of broadcasts causes one request.
     */
    private final int TASK_REFRESH_INTERVAL = 1000;
    private final int SWIPE_TASK_REFRESH_INTERVAL = 6 * 1000;
    /**
     * Number of tasks announced by refresh broadcasts since the last broadcast-driven reload. It
     * is added to the current list size to form the request limit; for example, 20 loaded plus 2
     * announced asks for 22.
     */
    private int taskRefreshExtraLimit;
    /**
     * Built on first use and kept, so repeated sync failures reuse one dialog.
     */
    private AlertDialog syncAlertDialog;


    private RelativeLayout llFilter, llAnnouncement, rlTutorialParent;
    private RelativeLayout rlTemplateArrow;
    private TextView tvMonthYear;
    private ImageView ivCalendarOverlay;
    private RelativeLayout rlClearStatus;
    private TextView tvFilterAssigned;
    private TextView tvFilterAccepted;
    private TextView tvFilterStarted;
    private TextView tvFilterArrived;
    private TextView tvFilterSuccessful;
    private TextView tvFilterFailed;
    private TextView tvCancelledCount;
    private TextView tvFilterCancelled;
    private ProgressBar progressBar;
    private RelativeLayout rlClearTemplate;
    private ImageView imgDot;
    private TextView tvAnnouncementChat, tvAnnouncementCount, tvAssignedCount, tvAcceptedCount, tvStartedCount, tvArrivedCount, tvSuccessfulCount, tvFailedCount, tvNotificationsCount, tvHippoChatCount, tvAllClear;

    private MyGridView gvCalendar;
    private CalendarAdapter calendarAdapter;
    /**
     * Month and year shown in the calendar. month is 0-based like Calendar.MONTH, so 0 is January
     * and 11 is December. Both start at 0, so the first renderCurrentMonth always renders.
     */
    private int month, year;
    /**
     * Grid cells for the shown month: 42 entries, made of the month's days plus extra cells from
     * the neighbouring months.
     */
    private ArrayList<DateInfo> dateInfoList;
    private TextView tvSortingDistance, tvSortingTime;
    private LinearLayout rlSortingPool;
    private View vSorting;
    private RelativeLayout rlClearKeyword;
    private RelativeLayout rlClearSorting;
    private RelativeLayout rlSortingArrow;
    private Button btnViewTasks;
    private FrameLayout frameNoTask;
    private TextView tvNoTaskMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshNoTask;
    private FrameLayout frameBottomSheet;
    private ImageView imgNextTask;
    private EditText etSearch;
    private ScrollView svFilter;

    /**
     * Last parsed day response. Its new-task count decides whether the side-menu animations move
     * the new-order button, and a failed load sets it to null.
     */
    private FullDayTaskData fullDayTaskData;
    /**
     * Task focused in the list and on the map. The navigation button uses its coordinates, and
     * clearView sets it to null.
     */
    private Task currentTask;
    private View layoutFleetStatus, layoutFleetStatusNoTask;
    private CoordinatorLayout.LayoutParams fabParams;

    private TextView tvTaskStatus, tvTaskTimeAndType, tvSortingPool, tvTaskAddress;
    private ImageView imgSlide, imgTickAssign, imgTickAccepted, imgTickStarted, imgTickArrived, imgTickSuccessful, imgTickFailed, imgTickCancelled;
    private RelativeLayout rlTask;
    private ImageView imgTutorialMenu, imgTutorialFilter, imgTutorialNewTaskArrow, imgTutorialCalenderArrow, imgTutorialSlideArrow, imgTutorialMenuArrow, imgTutorialFilterArrow, imgTutorialTaskArrow, imgTickDistance, imgTickPool;
    private TextView tvSchedules, tvCapacityManagement, tvPaymentMode;
    private TextView tvDistanceLabel;
    private ImageView imgSortingTime, imgFilterIcon;
    private TextView tvTutorialCalender, tvTutorialFilter, tvTutorialMenu, tvTutorialNewTask, tvTutorialSwipe, tvTutorialTaskDetail, tvTutorialsNext, tvDateTutorials;
    private LinearLayout llTutorialSlide, llIndicators;
    private RelativeLayout rlBottomTutorial;
    /**
     * Tutorial step from 0 to 5, written by manageTutorialUi when a step animation finishes. At
     * step 5 the next button and a tap finish the tutorial instead of advancing.
     */
    private int tutorialSwitch = 0;
    private View rlSlide, layoutCalender;
    /**
     * Behaviour of the task list sheet. The states 3 and 4 used in the switches below are the
     * library's STATE_EXPANDED and STATE_COLLAPSED.
     */
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Encoded route lines from the last response. getLinkTaskStatus may remove entries so that
     * routes and lines stay paired, and populatePolylines draws what remains.
     */
    private ArrayList<String> polylines = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar pbLoadingCalendar;
    /**
     * True when this instance was opened as the history screen. It then offers only the
     * final-status filters, sends show_history, keeps the duty banners hidden and leaves the
     * new-task timers alone.
     */
    private Boolean isHistoryScreen = false;
    private ImageView imgBurgerButton;
    private AppManager appManager;
    /**
     * Copy of the should_api_hit extra from the last task or taxi screen result.
     */
    private boolean shouldAPiHit = false;
    /**
     * elapsedRealtime of the last load accepted by checkHitTimer. A load within 1000 ms of it is
     * rejected.
     */
    private long lastClickTime = 0;
    private ImageView imgPreviousTask;
    /**
     * Current paging scroll listener. setEndlessScrolling swaps it, so only one is attached at a
     * time.
     */
    private EndlessScrolling endlessScrolling = null;
    private Button buttonNewOrder;
    private final int iClearSorting = com.RescueMate.Driver.R.id.rlClearSorting;
    /**
     * Number of tasks already loaded, sent as the request offset. updateLatestData sets it to the
     * list size after each response, and setEndlessScrolling resets it to 0 for fresh loads.
     */
    private int offset = 0;
    /**
     * Layout manager shared with every EndlessScrolling instance, which is built on it to detect
     * when to load the next page.
     */
    private final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManagerWithSmoothScroller(this);
    /**
     * Saved filter state (keyword, status lists, sorting, templates) from Dependencies. Null means
     * none was ever saved, and then loaded lists go straight to renderUI without filtering.
     */
    private Filters filters;

    // Reloads the task list, widening the limit by the extra tasks announced since the last refresh.
    private final Runnable taskRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The loaded day is preferred over the picked one. For example, 20 tasks loaded and
            // broadcasts announcing 2 more give a limit of 22; the fresh call resets the offset to
            // 0, so the whole day comes back in one page.
            loadTasksFor(currentDate != null ? currentDate : selectedDate, false, true, (timeSortedTasksList == null ? 0 : timeSortedTasksList.size()) + taskRefreshExtraLimit);
            // Cleared after the call is issued, so the next broadcast counts from zero.
            taskRefreshExtraLimit = 0;
        }
    };

    /**
     * Payout transfer mode chosen for the agent. 0 means none, and the payout screen result can
     * replace it.
     */
    private int selectedMode = 0;

    /**
     * True once any keyword, status, sorting or template filter is active. getLinkTaskStatus and
     * renderUI then mark routed tasks as filtered, and route numbering is skipped.
     */
    private boolean isFilterEnabled = false;

    /**
     * Templates for the filter panel, with their selection flags. updateTemplates rebuilds it, and
     * setTemplateList shares it with filters.
     */
    private ArrayList<Template> templateList;
    /**
     * Handles local 'home_refresh_data' broadcasts. It records the sender's channel label, adds
     * the announced extra count, and either schedules a debounced reload or leaves the reload to
     * onResume.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                channelId = intent.getStringExtra("home_refresh");
                taskRefreshExtraLimit += intent.getIntExtra("task_refresh_extra_limit", 0);
                // Removing any pending run first means several broadcasts within
                // TASK_REFRESH_INTERVAL cause a single reload.
                handler.removeCallbacks(taskRefreshRunnable);
                // Reloads now only if the app is in the foreground and the current activity is an
                // instance of this screen; otherwise postTaskRefresh defers the reload to
                // onResume.
                if(AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND && AppManager.getInstance().getActivity() instanceof HomeActivity){
                    postTaskRefresh = false;
                    handler.postDelayed(taskRefreshRunnable, TASK_REFRESH_INTERVAL);
                }
                else
                    postTaskRefresh = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    private ImageView ivBack;

    /**
     * Handles local 'task_timer_finish' broadcasts. It rewrites the new-order button from the
     * global new-task data and hides it when no groups remain.
     */
    private final BroadcastReceiver mTaskTimerFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.e("BroadcastReceiver", "-- mTaskTimerFinish --");
                NewTaskData taskData = getAppManager().getGlobalNewTaskData();
                if (taskData == null || Utils.isEmpty(taskData.getNewTasks())) {

                    buttonNewOrder.setVisibility(View.GONE);
                } else {
                    String btnText;
                    // One group uses the singular label. More groups put the count in front; for
                    // example, 3 groups show '3 ' followed by the plural label.
                    if (taskData.getNewTasks().size() == 1) {
                        btnText = getAppManager().isEnglishLanguage(HomeActivity.this) ?
                                Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this) :
                                Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                    } else {
                        btnText = getAppManager().isEnglishLanguage(HomeActivity.this) ?
                                Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) +
                                        Restring.getString(HomeActivity.this, R.string.s_word) :
                                Restring.getString(HomeActivity.this, R.string.new_tasks);
                        btnText = taskData.getNewTasks().size() + " " + btnText;
                    }
                    buttonNewOrder.setText(btnText);

                    buttonNewOrder.setEnabled(true);

                    // The button appears only while neither the side menu nor the travel summary
                    // covers the bottom of the screen.
                    if (layoutSideMenu.getVisibility() == View.GONE && layoutTravelSummary.getVisibility() == View.GONE)
                        buttonNewOrder.setVisibility(View.VISIBLE);
                }


                // Once the button is gone, its reserved bottom space is no longer needed, so the
                // list margins are recomputed for the current sheet state.
                if (buttonNewOrder.getVisibility() == View.GONE) {
                    changeRecyclerViewHeight(mBottomSheetBehavior.getState());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Both receivers are unregistered in onDestroy, so they stay active for the whole life of
        // the activity, in the background too.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("home_refresh_data"));
        LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(mTaskTimerFinish, new IntentFilter("task_timer_finish"));
        tvDate = findViewById(com.RescueMate.Driver.R.id.tvDate);
        tvHistoryHeader = findViewById(R.id.tvHistoryHeader);
        appManager = getAppManager();
        isMapStyleChanged = 0;
        imageUtils = new ImageUtils(this);
        FleetInfo mFleetInfo;
        // Fleet info comes from saved state on recreation and from the launch extras otherwise.
        // Any exception here, such as missing extras, falls back to AppManager's copy.
        try {
            mFleetInfo = (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState).getParcelable(FleetInfo.class.getName());
            appManager.setFleetInfo(mFleetInfo);
        } catch (Exception e) {
            mFleetInfo = appManager.getFleetInfo();
        }
        this.fleetInfo = mFleetInfo;
        // Restoring the day lets the first loadTasksFor reload the same date after recreation.
        if (savedInstanceState != null) {
            currentDate = savedInstanceState.getString("current_date");
        }
        layoutTravelSummary = findViewById(R.id.layout_travel_summary);
        tvTasks = findViewById(R.id.tvTasks);
        TextView tvTasksCompleted = findViewById(R.id.tvTasksCompleted);
        // In English the label is built from the configured task word plus the plural suffix;
        // other languages use a fixed translated string. The same pattern repeats for several
        // labels below.
        tvTasksCompleted.setText(appManager.isEnglishLanguage(this) ? (getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word) + " " + Restring.getString(this, R.string.completed)) : Restring.getString(this, R.string.task_completed));
        tvMilesCovered = findViewById(R.id.tvDistanceCovered);

        lastUpdateLocationTV = findViewById(R.id.lastUpdateLocationTV);
        lastUpdateLocationLL = findViewById(R.id.lastUpdateLocationLL);
        lastUpdateLocationIV = findViewById(R.id.lastUpdateLocationIV);
        tvHours = findViewById(R.id.tvHours);
        layoutFleetStatus = findViewById(R.id.layout_fleet_status);
        vTopColor = findViewById(R.id.vTopColor);
        LinearLayout llDynamicMenuOptions = findViewById(R.id.llDynamicMenuOptions);
        TextView tvTasksLabel = findViewById(R.id.tvTasksLabel);
        layoutFleetStatusNoTask = findViewById(R.id.layout_fleet_status_no_task);
        swipeRefreshNoTask = findViewById(com.RescueMate.Driver.R.id.swipeRefreshNoTask);

        tvTasksLabel.setText(appManager.isEnglishLanguage(this) ? getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word) : Restring.getString(this, R.string.tasks));
        tvTaskTimeAndType = findViewById(com.RescueMate.Driver.R.id.tvTimeAndType);
        tvTaskAddress = findViewById(com.RescueMate.Driver.R.id.tvAddress);
        TextView tvHippoChat = findViewById(R.id.tvHippoChat);
        tvTaskStatus = findViewById(R.id.tvTaskStatus);
        btnTravelSummary = findViewById(R.id.btnTravelSummary);
        llAvailableSideMenu = findViewById(R.id.llAvailable);
        tvAvailable = findViewById(R.id.tvAvailable);
        vVerticalSeparator = findViewById(R.id.vSeparator);
        imgDot = findViewById(R.id.imgDotPickup);


        tvTutorialNewTask = findViewById(R.id.tvTutorialNewTask);
        String strTutorialNewTask = getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.you_can_get_your) + "\n" +
                Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(appManager.getLanguage(this)))
                + " " + Restring.getString(this, R.string.from_here) : Restring.getString(this, R.string.tutorial_new_task);
        tvTutorialNewTask.setText(strTutorialNewTask);


        rlBottomTutorial = findViewById(R.id.rlBottomTutorial);
        imgTutorialNewTaskArrow = findViewById(R.id.imgTutorialNewTaskArrow);
        btnTutorialNewOrder = findViewById(R.id.btnTutorialNewOrder);
        String taskOne = getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.one_new) + " " + getAppManager().callTaskas(this) : Restring.getString(this, R.string.one_new_task_text);
        btnTutorialNewOrder.setText(taskOne);

        llTutorialSlide = findViewById(R.id.llTutorialSlide);
        rlTask = findViewById(R.id.rlTask);
        rlTutorialParent = findViewById(R.id.rlTutorialsParent);
        imgTutorialMenu = findViewById(R.id.imgTutorialMenu);
        imgTutorialFilter = findViewById(R.id.imgTutorialFilter);
        llIndicators = findViewById(R.id.llIndicators);
        TextView tvTutorialSkip = findViewById(R.id.tvTutorialSkip);
        imgTutorialMenuArrow = findViewById(R.id.imgTutorialMenuArrow);
        imgTutorialTaskArrow = findViewById(R.id.imgTutorialTaskArrow);
        imgTutorialFilterArrow = findViewById(R.id.imgTutorialFilterArrow);
        imgTutorialCalenderArrow = findViewById(R.id.imgTutorialCalendarArrow);
        imgTutorialSlideArrow = findViewById(R.id.imgTutorialSlideArrow);
        tvTutorialCalender = findViewById(R.id.tvTutorialCalender);
        tvTutorialFilter = findViewById(R.id.tvTutorialFilter);

        ivBack = findViewById(R.id.ivBack);
        // Right-to-left layouts get mirrored arrow images for the menu and filter tutorial steps.
        if (ViewUtils.isRTL(this)) {
            imgTutorialFilterArrow.setImageResource(R.mipmap.left_arrow_tutorial);
            imgTutorialMenuArrow.setImageResource(R.mipmap.right_arrow);
        }


        String filterStr = getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.you_can_filter_your) + " " +
                getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))
                + Restring.getString(this, R.string.s_word) + " " + Restring.getString(this, R.string.from_here) : Restring.getString(this, R.string.tutorial_message_filter);
        tvTutorialFilter.setText(filterStr);

        tvTutorialSwipe = findViewById(R.id.tvTutorialSwipe);
        String strTutorialSwipe = getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.you_can_swipe_down_the)
                + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))
                + Restring.getString(this, R.string.s_word) + " " + Restring.getString(this, R.string.lists_from_here_to_see_a_bigger_map) : Restring.getString(this, R.string.tutorial_message_swipe_down);

        tvTutorialSwipe.setText(strTutorialSwipe);
        tvTutorialMenu = findViewById(R.id.tvTutorialMenu);
        tvTutorialTaskDetail = findViewById(R.id.tvTutorialTaskDetail);
        String str = getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.to_see_the_details_of_a) + " " +
                getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))
                + ",\n" + Restring.getString(this, R.string.simply_tap_on_it) : Restring.getString(this, R.string.tutorial_Task_details);
        tvTutorialTaskDetail.setText(str);

        imgBurgerButton = findViewById(R.id.imgBurgerButton);

        layoutSideMenu = findViewById(R.id.layout_side_menu);
        tvOnlineStatus = findViewById(R.id.tvOnlineStatus);
        tvNotificationsCount = findViewById(R.id.tvNotificationsCount);
        tvSchedules = findViewById(R.id.tvSchedules);
        tvTutorialsNext = findViewById(R.id.tvTutorialsNext);
        LinearLayout llHistory = findViewById(R.id.llHistory);
        // The history entry shows only when the agent's active-task flag is on; with that flag,
        // getLinkTaskStatus removes finished tasks from the home list.
        llHistory.setVisibility(fleetInfo != null && fleetInfo.isActiveTask() ? View.VISIBLE : View.GONE);
        layoutMapView = findViewById(R.id.layout_map_view);
        frameNoTask = findViewById(com.RescueMate.Driver.R.id.frameNoTask);
        imgSunFace = findViewById(com.RescueMate.Driver.R.id.imgSunFace);
        tvAllClear = findViewById(com.RescueMate.Driver.R.id.tvAllClear);
        tvNoTaskMessage = findViewById(com.RescueMate.Driver.R.id.tvNoTaskMessage);
        tvNoTaskMessage.setText(getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.looks_like_you_have_no) + " " + getAppManager().callTaskas(this).toLowerCase() + Restring.getString(this, R.string.s_word).toLowerCase() + " " + Restring.getString(this, R.string.for_this_day) : Restring.getString(this, R.string.no_task_message));
        pbTravelSummary = findViewById(R.id.pbtravelSummary);
        tvAgentWallet = findViewById(R.id.tvAgentWallet);
        tvAgentIncentives = findViewById(R.id.tvAgentIncentives);
        // A null fleet info hides every feature entry. Incentives need both the wallet and the
        // incentive add-on.
        findViewById(R.id.llAgentWallet).setVisibility(fleetInfo != null && fleetInfo.isFleetWalletEnable() ? View.VISIBLE : View.GONE);
        findViewById(R.id.llAgentIncentives).setVisibility(fleetInfo != null && (fleetInfo.isFleetWalletEnable()
                && fleetInfo.isAgentIncentiveAddonEnabled()) ? View.VISIBLE : View.GONE);
        tvAgentWallet.setText(fleetInfo != null ? fleetInfo.getCallFleetAs(this) + " " + Restring.getString(this, R.string.wallet) :
                Restring.getString(this, R.string.agent_wallet));
        tvAgentIncentives.setText(Restring.getString(this, R.string.incentives));
        TextView tvHeatMaps = findViewById(R.id.tvHeatMaps);
        findViewById(R.id.llHeatMaps).setVisibility(fleetInfo != null && fleetInfo.isHeatMapEnabled() ? View.VISIBLE : View.GONE);
        tvHeatMaps.setText(Restring.getString(this, R.string.heatmap));

        TextView tvFilterTaskBy = findViewById(com.RescueMate.Driver.R.id.tvFilterTaskBy);
        tvFilterTaskBy.setText(getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.filter_text) + " " + getAppManager().callTaskas(this).toUpperCase() + " " + Restring.getString(this, R.string.by_text) : Restring.getString(this, R.string.filter_task_by));

        manageNotificationBadge();
        TextView tvSettings = findViewById(R.id.tvSettings);
        tvCapacityManagement = findViewById(R.id.tvCapacityManagement);
        llPaymentPayouts = findViewById(R.id.llPaymentPayout);
        tvPaymentMode = findViewById(R.id.tvSelectedPaymentMode);
        LinearLayout llCapacityManagement = findViewById(R.id.llCapacityManagement);
        // White-label builds show the app name instead of the logo.
        if (Config.isWhiteLabel) {
            findViewById(R.id.imgInAppLogo).setVisibility(View.GONE);
            findViewById(R.id.tvAppName).setVisibility(View.VISIBLE);
        }
        TextView tvTutorialSideMenu = findViewById(R.id.tvTutorialSideMenu);
        TextView tvSupport = findViewById(R.id.tvSupport);
        LinearLayout llEarnings = findViewById(R.id.llEarnings);
        RelativeLayout llHippoChat = findViewById(R.id.llHippoChat);
        btnCreateTaskSideMenu = findViewById(R.id.btnCreateTaskSideMenu);
        String strTask = getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.create_task) + " " +
                getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) : Restring.getString(this, R.string.create_task_text);
        btnCreateTaskSideMenu.setText(strTask);
        Button btnScanTasks = findViewById(R.id.btnScanTasks);

        swipeRefreshLayout = findViewById(com.RescueMate.Driver.R.id.swipeRefreshLayout);

        llAnnouncement = findViewById(R.id.llAnnouncement);
        ((TextView) findViewById(R.id.tvAnnouncementChat)).setText(Restring.getString(this,R.string.announcement));
        tvAnnouncementCount = findViewById(R.id.tvAnnouncementCount);
        tvAnnouncementCount.setVisibility(View.GONE);
        // Shows the schedule and create-task entries only when access control allows them.
        setAccessControl();


        // The scan entry appears when task scanning or automatic barcodes are enabled. Its result
        // arrives in the default branch of onActivityResult.
        if (fleetInfo != null && (fleetInfo.isScanTaskEnable() || getFleetInfo().getAutomatic_barcode())) {
            btnScanTasks.setVisibility(View.VISIBLE);
        }

        if (fleetInfo != null && (fleetInfo.isEarningsEnable() || fleetInfo.isAgentHourlyEarningAddonEnabled())) {
            llEarnings.setVisibility(View.VISIBLE);
        }

        if (fleetInfo != null && fleetInfo.getCapacity_management()) {
            llCapacityManagement.setVisibility(View.VISIBLE);
        }
        if (fleetInfo != null && fleetInfo.isFreelancerEnable()
                && fleetInfo.showFreelancerTask()) {
            llAvailableSideMenu.setVisibility(View.VISIBLE);
        }
        // A transfer mode of 0 means none was chosen and shows 'not selected'. Any other value is
        // shown by its payout method label and kept in selectedMode.
        if (fleetInfo != null && fleetInfo.getPaytmAddon()) {
            if (fleetInfo.getPaytm_transfer_mode() != 0) {
                selectedMode = fleetInfo.getPaytm_transfer_mode();
                tvPaymentMode.setText(Constants.PayoutMethods.getPayoutMethods(fleetInfo.getPaytm_transfer_mode()).label);
            } else {
                tvPaymentMode.setText(Restring.getString(this, R.string.not_selected));
            }
            // Merchant agents see payouts only when agent commission is enabled.
            if (fleetInfo.isMerchant()) {
                llPaymentPayouts.setVisibility(fleetInfo.getPaytmAgentCommision() ? View.VISIBLE : View.GONE);
            }
        } else {
            llPaymentPayouts.setVisibility(View.GONE);
        }


        // The chat and announcement entries stay hidden until the Hippo callbacks below report
        // that the user was registered or has data.
        llHippoChat.setVisibility(View.GONE);
        llAnnouncement.setVisibility(View.GONE);
        if (fleetInfo != null && fleetInfo.isHippoChatEnable()) {
            // Without a chat token the SDK is not set up, and debug builds say so in a snackbar.
            if (Utils.hasData(fleetInfo.getHippoToken())) {

                // Registers the unread-count listener so the chat and announcement badges update.
                updateAdminHippoCount();
                tvHippoChat.setText(fleetInfo.getHippoChatName(this));
                HashMap<String, String> customAttributes = new HashMap<>();
                customAttributes.put("role", "" + 0);
                customAttributes.put("device_type", String.valueOf(3402));
                customAttributes.put("app_name", getString(R.string.app_name));

                // Identifies the agent to the chat SDK by a 'driver' key built from the numeric
                // fleet id, together with contact details and the last saved coordinates.
                CaptureUserData captureUserData = new CaptureUserData.Builder()
                        .userUniqueKey("driver" + Utils.toInt(fleetInfo.getFleet_id()))
                        .fullName(fleetInfo.getName())
                        .email(fleetInfo.getEmail())
                        .phoneNumber(fleetInfo.getPhone())
                        .latitude(LocationUtils.LATITUDE)
                        .longitude(LocationUtils.LONGITUDE)
                        .customAttributes(customAttributes)
                        .build();

                HippoColorConfig colorConfig = new HippoColorConfig.Builder().hippoActionBarBg("#ffffff")
                        .hippoActionBarText("#000000")
                        .hippoBgMessageYou("#ffffff")
                        .hippoBgMessageFrom("#f5f5f5")
                        .hippoPrimaryTextMsgYou("#000000")
                        .hippoMessageRead("#282964")
                        .hippoPrimaryTextMsgFrom("#000000")
                        .hippoSecondaryTextMsgYou("#8e8e8e")
                        .hippoSecondaryTextMsgFrom("#8e8e8e")
                        .hippoTextColorPrimary("#000000")
                        .hippoChannelDateText("#c7c7c7")
                        .hippoChatBg("#ffffff")
                        .hippoBorderColor("#c7c7c7")
                        .hippoChatDateText("#7c7c7c")
                        .hippoThemeColorPrimary("#282964")
                        .hippoThemeColorSecondary("#282964")
                        .hippoTypeMessageBg("#ffffff")
                        .hippoTypeMessageHint("#c7c7c7")
                        .hippoTypeMessageText("#2c2333")
                        .hippoChannelBg("#ffffff")
                        .build();

                // The app type is the user id followed by a fixed suffix.
                String appType = fleetInfo.getUser_id() + "340201";
                Log.i("user_id", "==" + fleetInfo.getUser_id());
                Log.e(TAG, "apptype :: " + appType);
                AdditionalInfo additionalInfo = new AdditionalInfo.Builder()
                        .hasChannelPager(true)
                        .hasCreateNewChat(false)
                        .replyOnFeedback(false)
                        .isAnnouncementCount(true)
                        .build();

                HippoConfig.initHippoConfig(this, new HippoConfigAttributes.Builder()
                                .setAppType(appType)
                                .setResellerToken(fleetInfo.getHippoToken())
                                .setReferenceId(fleetInfo.getUser_id())
                                .setCaptureUserData(captureUserData)
                                .setEnvironment(Config.isRelease() ? "live" : "live")
                                .setProvider("com.RescueMate.Driver.provider")
                                .setUnreadCount(true)
                                .setDeviceToken(Dependencies.getDeviceToken(this))
                                .setColorConfig(colorConfig)
                                .setShowLog(!Config.isRelease())
                                .setAdditionalInfo(additionalInfo)
                                .isShareAllFileTypes(true).build(),
                        new HippoInitCallback() {
                            @Override
                            public void onPutUserResponse() {
                                llHippoChat.setVisibility(View.VISIBLE);
                                llAnnouncement.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void hasData() {
                                llHippoChat.setVisibility(View.VISIBLE);
                                llAnnouncement.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onErrorResponse() {
                                if (!Config.isRelease())
                                    Utils.snackBar(HomeActivity.this, "Hippo failure");

                            }
                        }, Dependencies.getHippoBundle());
                // Any stored push bundle is passed to the SDK and then cleared, so a later
                // onCreate does not handle the same push again.
                HippoNotificationConfig.handleHippoPushNotification(this, Dependencies.getHippoBundle());
                Dependencies.setHippoBundle(null);

            } else if (!Config.isRelease()) Utils.snackBar(this, "Hippo token is null");
        }

        tvHippoChatCount = findViewById(R.id.tvHippoChatCount);
        tvHippoChatCount.setVisibility(View.GONE);
        vFleetStatus = findViewById(R.id.vFleetStatus);


        switchFleetStatus = findViewById(R.id.switchFleetStatus);
        switchFleetStatusNoTask = findViewById(R.id.switchFleetStatusNoTask);


        // Both banner switches route to onCheckedChanged. vFleetStatus is wired only after its
        // stored state is applied further down.
        switchFleetStatus.setOnCheckedChangeListener(this);
        switchFleetStatusNoTask.setOnCheckedChangeListener(this);


        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Filters
        LinearLayout llFilterIcon = findViewById(com.RescueMate.Driver.R.id.llFilterIcon);
        imgFilterIcon = findViewById(com.RescueMate.Driver.R.id.imgFilterIcon);

        LinearLayout llCloseFilters = findViewById(com.RescueMate.Driver.R.id.llCloseFilters);
        svFilter = findViewById(R.id.svFilter);
        etSearch = findViewById(R.id.etSearch);
        rlClearKeyword = findViewById(com.RescueMate.Driver.R.id.rlClearKeyword);
        btnApplyFilter = findViewById(com.RescueMate.Driver.R.id.btnApplyFilter);
        // Typing shows the clear and apply buttons. An empty box hides the clear button, and hides
        // apply only when no other filter section shows a clear button.
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty.
                String text = s.toString().trim();
                if (text.length() > 0) {
                    rlClearKeyword.setVisibility(View.VISIBLE);
                    btnApplyFilter.setVisibility(View.VISIBLE);
                } else {
                    rlClearKeyword.setVisibility(View.GONE);
                    setApplyButtonVisibility();
                }
            }
        });
        llFilter = findViewById(R.id.llFilter);
        vStatus = findViewById(com.RescueMate.Driver.R.id.vStatus);
        rlStatusArrow = findViewById(com.RescueMate.Driver.R.id.rlStatusArrow);
        LinearLayout llStatusBar = findViewById(com.RescueMate.Driver.R.id.llStatusBar);
        rlClearSorting = findViewById(com.RescueMate.Driver.R.id.rlClearSorting);
        vSorting = findViewById(com.RescueMate.Driver.R.id.vSorting);
        rlSortingArrow = findViewById(com.RescueMate.Driver.R.id.rlSortingArrow);
        LinearLayout llSortingBar = findViewById(R.id.llSortingBar);


        LinearLayout rlSortingTime = findViewById(com.RescueMate.Driver.R.id.rlSortingTime);
        imgSortingTime = findViewById(com.RescueMate.Driver.R.id.imgSortingTime);
        tvSortingTime = findViewById(com.RescueMate.Driver.R.id.tvSortingTime);


        LinearLayout rlSortingDistance = findViewById(com.RescueMate.Driver.R.id.rlSortingDistance);
        imgTickDistance = findViewById(com.RescueMate.Driver.R.id.imgTickDistance);
        tvSortingDistance = findViewById(com.RescueMate.Driver.R.id.tvSortingDistance);

        rlSortingPool = findViewById(R.id.rlSortingPool);
        imgTickPool = findViewById(R.id.imgTickPool);
        tvSortingPool = findViewById(R.id.tvSortingPool);

        llTemplateBar = findViewById(com.RescueMate.Driver.R.id.llTemplateHeader);
        rlTemplateArrow = findViewById(com.RescueMate.Driver.R.id.rlTemplateArrow);
        rlClearStatus = findViewById(com.RescueMate.Driver.R.id.rlClearStatus);
        RelativeLayout rlFilterAssign = findViewById(R.id.rlFilterAssign);

        imgTickAssign = findViewById(R.id.imgTickAssign);
        tvFilterAssigned = findViewById(R.id.tvFilterAssigned);
        tvAssignedCount = findViewById(R.id.tvAssignedCount);
        // Every status option starts unticked. setFilterUI also shows the apply button, which the
        // filter icon click hides again when the panel opens.
        setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);

        RelativeLayout rlFilterAccepted = findViewById(R.id.rlFilterAccepted);
        imgTickAccepted = findViewById(R.id.imgTickAccepted);
        tvFilterAccepted = findViewById(R.id.tvFilterAccepted);
        tvAcceptedCount = findViewById(R.id.tvAcceptedCount);
        setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);

        RelativeLayout rlFilterStarted = findViewById(R.id.rlFilterStarted);
        imgTickStarted = findViewById(R.id.imgTickStarted);
        tvFilterStarted = findViewById(R.id.tvFilterStarted);
        tvStartedCount = findViewById(R.id.tvStartedCount);
        setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);

        RelativeLayout rlFilterArrived = findViewById(R.id.rlFilterArrived);
        imgTickArrived = findViewById(R.id.imgTickArrived);
        tvFilterArrived = findViewById(R.id.tvFilterArrived);
        tvArrivedCount = findViewById(R.id.tvArrivedCount);
        setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);

        RelativeLayout rlFilterSuccessful = findViewById(R.id.rlFilterSuccessful);
        imgTickSuccessful = findViewById(R.id.imgTickSuccessful);
        tvFilterSuccessful = findViewById(R.id.tvFilterSuccessful);
        tvSuccessfulCount = findViewById(R.id.tvSuccessfulCount);
        setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);

        RelativeLayout rlFilterFailed = findViewById(R.id.rlFilterFailed);
        imgTickFailed = findViewById(R.id.imgTickFailed);
        tvFilterFailed = findViewById(R.id.tvFilterFailed);
        tvFailedCount = findViewById(R.id.tvFailedCount);
        setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);

        RelativeLayout rlFilterCancelled = findViewById(R.id.rlFilterCancelled);
        imgTickCancelled = findViewById(R.id.imgTickCancelled);
        tvFilterCancelled = findViewById(R.id.tvFilterCancelled);
        tvCancelledCount = findViewById(R.id.tvCancelledCount);
        setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
        llTemplateParent = findViewById(com.RescueMate.Driver.R.id.llTemplateParent);
        rlClearTemplate = findViewById(com.RescueMate.Driver.R.id.rlClearTemplate);


        imgNextTask = findViewById(R.id.imgNextTask);
        imgPreviousTask = findViewById(R.id.imgPreviousTask);

        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        rlSlide = findViewById(R.id.rlSlide);
        imgSlide = findViewById(R.id.imgSlide);
        recyclerView = findViewById(R.id.recyclerview);
        tvDistanceLabel = findViewById(R.id.tvDistanceLabel);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The sheet behaviour belongs to the frame two levels above the slide handle.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) rlSlide.getParent().getParent());


        TextView tvTodayDate = findViewById(com.RescueMate.Driver.R.id.tvTodayDate);
        tvTodayDate.setText(DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this)));
        LinearLayout llToday = findViewById(com.RescueMate.Driver.R.id.llToday);


        // Sheet height is the screen height less 92 dp; for example, a 1920 px screen at density 3
        // gives 1920 − 276 = 1644 px.
        int height = getResources().getDisplayMetrics().heightPixels;

        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 92);
        frameBottomSheet.requestLayout();
        if (mBottomSheetBehavior != null) {
            // Each settled or changing sheet state re-lays the list and moves the floating
            // buttons.
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    changeRecyclerViewHeight(newState);
                    setUI(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // Flips the arrow with the drag: an offset of 0 (collapsed) gives 0° and an
                    // offset of 1 (expanded) gives −180°.
                    imgSlide.setRotationX(-1 * slideOffset * 180);
                }
            });
        }

        // A pull reloads from offset 0 only when more than 6 s have passed since the last reload,
        // or on the history screen. For example, a pull 4 s later only refreshes the new-task
        // count. Pulls are ignored while a load runs.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            {
                if (!isRefreshing) {
                    channelId = "home_refresh_swipe";

                    long currentTimeMillis = System.currentTimeMillis();
                    long millis = 6000L;
                    long durationBetweenLastRefresh = currentTimeMillis - lastSwipeRefreshTime;
                    if (durationBetweenLastRefresh > millis || isHistoryScreen) {
                        lastSwipeRefreshTime = System.currentTimeMillis();
                        isPullToRefreshing = true;
                        offset = 0;
                        setEndlessScrolling();
                        loadTasksFor(selectedDate, true, true, offset);
                    } else {
                        // Update my new tasks
                        updateNewTaskCount();
                    }
                }
            }
        });

        // Same rules as the list's pull-to-refresh, applied to the no-task view.
        swipeRefreshNoTask.setOnRefreshListener(() -> {
            if (!isRefreshing) {
                channelId = "home_refresh_swipe";
                long currentTimeMillis = System.currentTimeMillis();
                long millis = 6000L;
                long durationBetweenLastRefresh = currentTimeMillis - lastSwipeRefreshTime;

                if (durationBetweenLastRefresh > millis || isHistoryScreen) {
                    lastSwipeRefreshTime = System.currentTimeMillis();
                    isPullToRefreshing = true;
                    offset = 0;
                    setEndlessScrolling();
                    loadTasksFor(selectedDate, true, true, offset);
                } else {
                    // Update my new tasks
                    updateNewTaskCount();
                }
            }
        });

        // Starts expanded, with the arrow already turned to match.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);

        fabNavigation = findViewById(R.id.fabNavigation);
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
        // The navigation button sits at the bottom end, 82 dp up, and the location button at the
        // bottom start, 120 dp up. Both start hidden until a collapsed sheet shows them.
        fabParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        fabParams.setMargins(Utils.dpToPx(this, 28), 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fabParams.setMarginEnd(Utils.dpToPx(this, 28));
        }
        fabParams.gravity = Gravity.END | Gravity.BOTTOM;
        fabNavigation.setLayoutParams(fabParams);

        locationFabParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            locationFabParams.setMarginStart(Utils.dpToPx(this, 28));
        }
        locationFabParams.gravity = Gravity.START | Gravity.BOTTOM;
        fabCurrentLocation.setLayoutParams(locationFabParams);
        fabCurrentLocation.hide();
        fabNavigation.hide();
        buttonNewOrder = findViewById(R.id.btnNewOrder);
        buttonNewOrder.setVisibility(View.GONE);
        tvDateTutorials = findViewById(R.id.tvDateTutorials);
        layoutCalender = findViewById(R.id.layout_calendar_view);
        layoutCalender.setVisibility(View.GONE);
        ivCalendarOverlay = findViewById(com.RescueMate.Driver.R.id.ivCalendarOverlay);
        ivCalendarOverlay.setVisibility(View.GONE);
        tvTotalTasksValue = findViewById(com.RescueMate.Driver.R.id.tvTotalTasksValue);
        tvPendingTasksValue = findViewById(com.RescueMate.Driver.R.id.tvPendingTasksValue);
        tvMonthYear = findViewById(com.RescueMate.Driver.R.id.tvMonthYear);
        llBack = findViewById(com.RescueMate.Driver.R.id.llBack);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container); //Shimmer View
        // Loading placeholder that repeats 1-second shimmer cycles until renderUI stops it.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // The history flag replaces the burger button with back, opens on the date passed by
            // the home screen, and offers only the successful, failed and cancelled filters.
            isHistoryScreen = bundle.getBoolean("opened_from_home_side_menu");
            if (isHistoryScreen) {
                // History shows only finished tasks, so only the final status filters are offered
                findViewById(R.id.llBurgerButton).setVisibility(View.GONE);
                llBack.setVisibility(View.VISIBLE);
                currentDate = bundle.getString("selected_date");
                Utils.setVisibility(View.GONE, rlFilterAssign, rlFilterAccepted, rlFilterStarted, rlFilterArrived);
                Utils.setVisibility(View.VISIBLE, rlFilterCancelled, rlFilterFailed, rlFilterSuccessful);
            } else {
                // The home screen offers only the open statuses and uses a larger date header
                // without the history title.
                Utils.setVisibility(View.GONE, rlFilterCancelled, rlFilterFailed, rlFilterSuccessful);
                Utils.setVisibility(View.VISIBLE, rlFilterAssign, rlFilterAccepted, rlFilterStarted, rlFilterArrived);
                tvDate.setTextSize(18);
                ViewUtils.setPadding(tvDate,16 ,16, 16, 16 );
                tvHistoryHeader.setVisibility(View.GONE);

            }

        }else {
            tvDate.setTextSize(18);
            ViewUtils.setPadding(tvDate,16 ,16, 16, 16 );
            tvHistoryHeader.setVisibility(View.GONE);
        }

        // Applies the stored duty status to all switches. vFleetStatus gets its listener only
        // afterwards, so this restore is not treated as a toggle from it.
        setFleetStatus(AppManager.getInstance().getFleetStatus(this));
        vFleetStatus.setOnCheckedChangeListener(this);

        btnViewTasks = findViewById(R.id.btnViewTasks);

        // The payment details entry shows for agents with a connected payment account.
        if (fleetInfo != null && fleetInfo.isStripeConnect()) {
            TextView tvPaymentDetails = findViewById(R.id.tvPaymentDetails);
            Utils.setVisibility(View.VISIBLE, tvPaymentDetails, findViewById(R.id.vPaymentDetails));
            tvPaymentDetails.setOnClickListener(this);
        }


        btnViewTasks.setText(getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.view_text) + " " + getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word) : Restring.getString(this, R.string.view_tasks));
        // Every listed view routes its taps to onClick below.
        Utils.setOnClickListener(this, imgNextTask, imgPreviousTask, fabNavigation, buttonNewOrder, llFilterIcon,
                llCloseFilters, llStatusBar, llSortingBar, llTemplateBar,
                rlSlide, findViewById(R.id.llBurgerButton), findViewById(R.id.llCloseMenu),
                findViewById(com.RescueMate.Driver.R.id.llProfile), findViewById(R.id.rlNotifications),
                tvSchedules, tvSettings,tvHeatMaps, tvTutorialSideMenu, llEarnings, llHippoChat,
                tvSupport, btnCreateTaskSideMenu, btnScanTasks,
                findViewById(com.RescueMate.Driver.R.id.llCloseCalender), btnViewTasks,
                llToday, ivCalendarOverlay, rlFilterAssign, rlFilterAccepted,
                rlFilterArrived, rlFilterStarted, rlFilterSuccessful, rlFilterCancelled,
                rlFilterFailed, rlSortingDistance, rlSortingTime,
                btnApplyFilter, rlClearStatus, rlClearSorting,
                rlClearTemplate, rlTutorialParent, tvTutorialsNext,
                fabCurrentLocation, rlClearKeyword,
                llFilter, tvTutorialSkip, btnTravelSummary, llHistory,
                llBack, findViewById(com.RescueMate.Driver.R.id.llDate), tvAgentWallet,
                llAvailableSideMenu, tvCapacityManagement, rlSortingPool, llPaymentPayouts, tvAgentIncentives,llAnnouncement,lastUpdateLocationIV);

        // The map loads asynchronously. Until onMapReady runs, renderUI still fills the list, but
        // populateMarkers and populatePolylines draw nothing.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);
        filters = Dependencies.getFilters(HomeActivity.this);
        // Agents with sequential tasks cannot sort. Any saved non-default sorting is reset and
        // saved, and the sorting section is hidden.
        if (getFleetInfo() != null && getFleetInfo().isSequentialTask()) {
            if (filters != null && filters.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
                filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
                Dependencies.saveFilters(this, filters);
            }
            Utils.setVisibility(View.GONE, vSorting, llSortingBar, findViewById(R.id.vSortingDivider));
        }
        // Templates, saved filter ticks and the calendar are prepared before the first load, so
        // the first results are filtered with the saved choices.
        getTemplates();
        setStatusUI();
        setSortingUI();
        initCalendar();
        newTaskData = new NewTaskData();
        channelId = "home_refresh";

        // currentDate is null on a fresh start, so loadTasksFor falls back to today.
        loadTasksFor(currentDate, false, true, 0);
        startTutorialTouchListener();

        // The tutorial runs once: the flag is cleared before it starts.
        if (Prefs.with(this).getBoolean("FIRST_LOGIN", true)) {
            Prefs.with(this).save("FIRST_LOGIN", false);
            startTutorial();
        }
        if (fleetInfo != null && fleetInfo.isAppWebViewEnable()) {
            // Adds one side-menu row per configured web view option.
            for (DynamicMenuOptions dynamicMenuOptions : fleetInfo.getApp_web_view_token()) {
                llDynamicMenuOptions.addView(new DynamicSideMenuView(this).render(dynamicMenuOptions));
            }
        }
        Config.isPunched = fleetInfo != null && fleetInfo.isPunched();

        // Agents who must pass a face check but have no profile image are asked to add one first.
        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
            profileImageError();
        }

        // Runs after the texts set above, so its translated strings replace any earlier text on
        // the same views, such as the swipe tutorial line.
        setStrings();

        AppManager.getInstance().autoStartBackgroundEnableForDevice(this);
    }

    /**
     * Resets paging. The offset goes back to 0, and a fresh scroll listener replaces the old one
     * so only one pager is attached.
     */
    private void setEndlessScrolling() {
        offset = 0;
        if (endlessScrolling != null) recyclerView.removeOnScrollListener(endlessScrolling);
        endlessScrolling = new EndlessScrolling(mLinearLayoutManager) {
            @Override
            public void onLoadMore() {
                // Only ask for the next page when the loaded list filled a whole page
                if ((timeSortedTasksList != null ? timeSortedTasksList.size() : 0) >= getFleetInfo().getPaginationLimit()) {
                    // The next page is requested only if the loaded list fills at least a page.
                    // With a page size of 20, 20 loaded tasks request more from offset 20, while
                    // 15 mean the day fit in one page.
                    swipeRefreshLayout.setRefreshing(true);
                    // A limit of 0 means the page size, and a non-fresh call keeps the offset and
                    // appends the results.
                    loadTasksFor(selectedDate, false, false, 0);
                }
            }
        };
        recyclerView.addOnScrollListener(endlessScrolling);
    }

    /**
     * Shows the schedule and create-task entries according to the agent's access rights.
     */
    private void setAccessControl() {
        tvSchedules.setVisibility(AccessControl.isReadSchedule(HomeActivity.this) ? View.VISIBLE : View.GONE);
        btnCreateTaskSideMenu.setVisibility(AccessControl.isCreateTask(HomeActivity.this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies translated texts from Restring to the fixed labels of the layout.
     */
    private void setStrings() {
        tvTutorialMenu.setText(Restring.getString(this, R.string.tutorial_message_menu));
        tvTutorialCalender.setText(Restring.getString(this, R.string.tutorial_message_calendar));
        tvTutorialSwipe.setText(Restring.getString(this, R.string.tutorial_message_swipe_down));
        tvTaskStatus.setText(Restring.getString(this, R.string.tutorial_task_status));
        tvFilterAssigned.setText(Restring.getString(this, R.string.assigned_text));
        tvFilterAccepted.setText(Restring.getString(this, R.string.accepted_acknowledged_text));
        tvFilterStarted.setText(Restring.getString(this, R.string.started_text));
        tvFilterArrived.setText(Restring.getString(this, R.string.arrived_text));
        tvFilterSuccessful.setText(Restring.getString(this, R.string.successful_text));
        tvFilterCancelled.setText(Restring.getString(this, R.string.canceled_text));
        tvFilterFailed.setText(Restring.getString(this, R.string.failed_text));
        tvSortingTime.setText(Restring.getString(this, R.string.time_text));
        tvSortingDistance.setText(Restring.getString(this, R.string.distance_text));
        tvTutorialsNext.setText(Restring.getString(this, R.string.next_text));
        btnApplyFilter.setText(Restring.getString(this, R.string.apply));
        tvDistanceLabel.setText(Restring.getString(this, R.string.miles_covered_text));
        btnTravelSummary.setText(Restring.getString(this, R.string.travel_summary));
        ((TextView) findViewById(R.id.tvClear)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tvSorting)).setText(Restring.getString(this, R.string.sorting));
        ((TextView) findViewById(R.id.tvClearSorting)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tvTemplate)).setText(Restring.getString(this, R.string.template));
        ((TextView) findViewById(R.id.tvTodayDateLabel)).setText(Restring.getString(this, R.string.today));
        ((TextView) findViewById(R.id.tvCalendar)).setText(Restring.getString(this, R.string.calendar));
        ((TextView) findViewById(R.id.tvSunday)).setText(Restring.getString(this, R.string.s));
        ((TextView) findViewById(R.id.tvMonday)).setText(Restring.getString(this, R.string.m));
        ((TextView) findViewById(R.id.tvTuesday)).setText(Restring.getString(this, R.string.t));
        ((TextView) findViewById(R.id.tvWednesday)).setText(Restring.getString(this, R.string.w));
        ((TextView) findViewById(R.id.tvThursday)).setText(Restring.getString(this, R.string.t));
        ((TextView) findViewById(R.id.tvFriday)).setText(Restring.getString(this, R.string.f));
        ((TextView) findViewById(R.id.tvSaturday)).setText(Restring.getString(this, R.string.s));
        ((TextView) findViewById(R.id.tvPendingLabel)).setText(Restring.getString(this, R.string.pending_tasks));
        ((TextView) findViewById(R.id.tvCompleteLabel)).setText(Restring.getString(this, R.string.complete));
        ((TextView) findViewById(R.id.tvTutorialSkip)).setText(Restring.getString(this, R.string.skip_text));
        ((TextView) findViewById(R.id.tvTutorialsNext)).setText(Restring.getString(this, R.string.next_text));
        ((EditText) findViewById(R.id.etSearch)).setHint(Restring.getString(this, R.string.filter_search));
        ((TextView) findViewById(R.id.tvStatusLabel)).setText(Restring.getString(this, R.string.status));
        ((TextView) findViewById(R.id.tvNotifications)).setText(Restring.getString(this, R.string.notifications_text));
        ((TextView) findViewById(R.id.tvHistory)).setText(Restring.getString(this, R.string.history));
        ((TextView) findViewById(R.id.tvSchedules)).setText(Restring.getString(this, R.string.schedule_text));
        ((TextView) findViewById(R.id.tvEarning)).setText(Restring.getString(this, R.string.earnings));
        ((TextView) findViewById(R.id.tvSettings)).setText(Restring.getString(this, R.string.settings));
        ((TextView) findViewById(R.id.tvTutorialSideMenu)).setText(Restring.getString(this, R.string.tutorial));
        ((TextView) findViewById(R.id.tvSupport)).setText(Restring.getString(this, R.string.support));
        ((Button) findViewById(R.id.btnScanTasks)).setText(Restring.getString(this, R.string.scan_to_assign));
        ((TextView) findViewById(R.id.tvHoursLabel)).setText(Restring.getString(this, R.string.hours_text));
        ((TextView) findViewById(com.RescueMate.Driver.R.id.tvAllClear)).setText(Restring.getString(this, R.string.all_clear));
        ((TextView) findViewById(R.id.tvClearTemplate)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tvSwitchOnDutyNoTaskLabel)).setText(Restring.getString(this, R.string.switch_on_your_duty));
        ((TextView) findViewById(R.id.tvSwitchOnDutyLabel)).setText(Restring.getString(this, R.string.switch_on_your_duty));
        tvAvailable.setText(getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(this, R.string.available) + " " + Utils.toCamelCase(getAppManager().callTaskas(HomeActivity.this)) : Restring.getString(this, R.string.available_tasks));
    }

    /**
     * Listens for unread counts from the chat SDK. Each update is posted to the UI thread, and a
     * count of 0 hides its badge.
     */
    private void updateAdminHippoCount() {
        try {
            HippoConfig.getInstance().setCallbackListener(new UnreadCount() {
                @Override
                public void count(int count) {
                    runOnUiThread(() -> {
                        tvHippoChatCount.setText(String.valueOf(count));
                        tvHippoChatCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    });
                }

                // Per-channel counts are not shown on this screen.
                @Override
                public void unreadCountFor(int channelId) {
                }

                @Override
                public void unreadAnnouncementsCount(int count) {
                    runOnUiThread(() -> {
                        tvAnnouncementCount.setText(String.valueOf(count));
                        tvAnnouncementCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to open the profile screen so the agent can add the image the face check needs.
     * Cancel does nothing.
     */
    private void profileImageError() {
        new OptionsDialog.Builder(HomeActivity.this).message(Restring.getString(this, R.string.profile_image_error_1) + "\n" + Restring.getString(this, R.string.profile_image_error_2)).positiveButton(Restring.getString(this, R.string.proceed)).negativeButton(Restring.getString(this, R.string.cancel)).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int dialogId, Bundle bundleInfo) {
                openProfileScreen();
            }

            @Override
            public void performNegativeAction(int dialogId, Bundle bundleInfo) {
            }
        }).build().show();
    }

    /**
     * Shows a message with a start-chat option. Accepting lowers the sheet to a 30 dp peek and
     * opens the support conversations.
     */
    private void chatWithAdminDiolog(String message) {
        new OptionsDialog.Builder(HomeActivity.this).message(message).positiveButton(Restring.getString(this, R.string.start_chat)).negativeButton(Restring.getString(this, R.string.cancel)).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int dialogId, Bundle bundleInfo) {
                mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
                HippoConfig.getInstance().showConversations(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.support));
            }

            @Override
            public void performNegativeAction(int dialogId, Bundle bundleInfo) {
            }
        }).build().show();
    }

    /**
     * Detaches the swipe and next handlers while a step animation runs. The slide animations
     * re-attach them when they end, so a quick second swipe cannot start an overlapping
     * transition.
     */
    private void stopTutorialTouchListener() {
        rlTutorialParent.setOnTouchListener(null);
        tvTutorialsNext.setOnClickListener(null);
    }

    /**
     * Swipe left steps back, and swipe right or a tap steps forward. A tap on the last step (5)
     * ends the tutorial.
     */
    private void startTutorialTouchListener() {
        tvTutorialsNext.setOnClickListener(HomeActivity.this);
        rlTutorialParent.setOnTouchListener(new OnSwipeTouchListener(HomeActivity.this) {
            public void onSwipeLeft() {
                swipeLeftTutorials();
                super.onSwipeLeft();
            }

            public void onSwipeRight() {
                swipeRightTutorials();
                super.onSwipeRight();
            }

            public void onClick() {
                if (tutorialSwitch == 5) skipTutorial();
                else swipeRightTutorials();
                super.onClick();
            }
        });
    }

    /**
     * One animation object moves every arrow 10 px down and back, 500 ms each way, until
     * clearTutorialImageAnimation stops it.
     */
    private void setTutorialImageAnimation() {
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0, 10.0f);
        anim.setDuration(500);
        anim.setRepeatCount(TranslateAnimation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new LinearInterpolator());
        imgTutorialMenuArrow.setAnimation(anim);
        imgTutorialCalenderArrow.setAnimation(anim);
        imgTutorialFilterArrow.setAnimation(anim);
        imgTutorialSlideArrow.setAnimation(anim);
        imgTutorialTaskArrow.setAnimation(anim);
        imgTutorialNewTaskArrow.setAnimation(anim);
    }

    private void clearTutorialImageAnimation() {
        imgTutorialMenuArrow.clearAnimation();
        imgTutorialCalenderArrow.clearAnimation();
        imgTutorialFilterArrow.clearAnimation();
        imgTutorialSlideArrow.clearAnimation();
        imgTutorialTaskArrow.clearAnimation();
        imgTutorialNewTaskArrow.clearAnimation();
    }

    /**
     * Looks up the calendar views, wires the month navigation and the month title, then renders
     * the current month with its counts.
     */
    private void initCalendar() {
        dateUtils = DateUtils.getInstance();
        tvMonthYear = findViewById(com.RescueMate.Driver.R.id.tvMonthYear);
        pbLoadingCalendar = findViewById(R.id.pbLoadingCalendar);
        gvCalendar = findViewById(com.RescueMate.Driver.R.id.gvCalendar);
        findViewById(com.RescueMate.Driver.R.id.btnPrevious).setOnClickListener(HomeActivity.this);
        findViewById(com.RescueMate.Driver.R.id.btnNext).setOnClickListener(HomeActivity.this);
        tvMonthYear.setOnClickListener(HomeActivity.this);

        Dependencies.getLocale(HomeActivity.this);
        LinearLayout llWeekDays = findViewById(R.id.llWeekDays);


        renderCurrentMonth();
    }

    /**
     * Adjusts the screen for a new sheet state. Collapsed (4) turns the arrow back to 0°. Expanded
     * (3) turns it to 180°, shows the map, and sets a 160 dp peek when the new-order button or
     * travel summary occupies the bottom, otherwise 110 dp, moving the floating buttons to match.
     */
    private void setUI(int layoutCount) {
        switch (layoutCount) {
            case 4:
                imgSlide.setRotationX(0f);
                break;

            case 3:
                imgSlide.setRotationX(180f);
                layoutMapView.setVisibility(View.VISIBLE);
                if (buttonNewOrder.getVisibility() == View.VISIBLE || layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    fabParams.setMargins(0, 0, Utils.dpToPx(HomeActivity.this, 28), Utils.dpToPx(HomeActivity.this, 132));
                    locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28), 0, 0, Utils.dpToPx(HomeActivity.this, 170));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 160));
                } else {
                    fabParams.setMargins(0, 0, Utils.dpToPx(HomeActivity.this, 28), Utils.dpToPx(HomeActivity.this, 82));
                    fabNavigation.setLayoutParams(fabParams);
                    locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28), 0, 0, Utils.dpToPx(HomeActivity.this, 120));
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 110));
                }
                break;
        }
    }

    /**
     * Re-lays the list for a sheet state, using the library's values 1 dragging, 2 settling, 3
     * expanded and 4 collapsed.
     */
    private void changeRecyclerViewHeight(int layoutType) {
        ViewGroup.LayoutParams llparams = recyclerView.getLayoutParams();
        ViewGroup.MarginLayoutParams swipeParams = (ViewGroup.MarginLayoutParams) swipeRefreshLayout.getLayoutParams();
        switch (layoutType) {
            case 1:
            // Dragging or expanded: the travel summary and side menu close and the list wraps its
            // content. The bottom margin leaves 70 dp for the new-order button when it shows, and
            // the floating buttons and arrows hide.
            case 3:
                layoutTravelSummary.setVisibility(View.GONE);
                cancelLocationUpdateListener();
                if (layoutSideMenu.getVisibility() == View.VISIBLE) closeSideMenu();
                if (buttonNewOrder.getVisibility() == View.VISIBLE) {
                    swipeParams.setMargins(0, 0, 0, Utils.dpToPx(HomeActivity.this, 70));
                    llparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    swipeParams.setMargins(0, 0, 0, 0);
                    llparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                recyclerView.setLayoutParams(llparams);
                recyclerView.setLayoutParams(swipeParams);
                fabNavigation.hide();
                fabCurrentLocation.hide();

                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                break;

            // Settling: the floating buttons hide while the peek height and their margins are set
            // for the coming state.
            case 2:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                if (buttonNewOrder.getVisibility() == View.VISIBLE || layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    fabParams.setMargins(0, 0, Utils.dpToPx(HomeActivity.this, 28), Utils.dpToPx(HomeActivity.this, 132));
                    locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28), 0, 0, Utils.dpToPx(HomeActivity.this, 170));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 160));
                } else {
                    fabParams.setMargins(0, 0, Utils.dpToPx(HomeActivity.this, 28), Utils.dpToPx(HomeActivity.this, 82));
                    locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28), 0, 0, Utils.dpToPx(HomeActivity.this, 120));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 110));
                }
                break;

            case 4:
                // A peek of 30 dp or less means another panel pushed the sheet down. The one-row
                // preview (70 dp high, first task focused) is therefore set up only above that
                // peek and only while the side menu is closed.
                if (mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(HomeActivity.this, 30) && layoutSideMenu.getVisibility() == View.GONE) {
                    llparams.height = Utils.dpToPx(HomeActivity.this, 70);
                    recyclerView.setLayoutParams(llparams);
                    taskPosition = 0;
                    scrollTaskToPosition(false);
                    // The next arrow shows only when there is more than one task.
                    if (tasksAdapter != null && tasksAdapter.getItemCount() > 1 && layoutTravelSummary.getVisibility() != View.VISIBLE)
                        imgNextTask.setVisibility(View.VISIBLE);
                    if (frameNoTask.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }
                    swipeParams.setMargins(0, 0, 0, 0);
                    recyclerView.setLayoutParams(swipeParams);
                }
                // While the travel summary is open, the sheet keeps a 30 dp peek and navigation
                // stays hidden.
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
                    fabNavigation.hide();
                }
                break;
        }
    }

    /**
     * Closes the topmost panel first, in this order: side menu, calendar, filters, travel summary.
     */
    @Override
    public void onBackPressed() {
        if (layoutSideMenu.getVisibility() == View.VISIBLE) closeSideMenu();
        else if (layoutCalender.getVisibility() == View.VISIBLE) manageCalenderVisibility(true);
        else if (llFilter.getVisibility() == View.VISIBLE) showFiltersLayout(false);
        else if (layoutTravelSummary.getVisibility() == View.VISIBLE) rlSlide.performClick();
        else if (findViewById(com.RescueMate.Driver.R.id.llBack).getVisibility() == View.VISIBLE) {
            // History screen: returns the selected date and asks the home screen to reload.
            Bundle bundle = new Bundle();
            bundle.putString("selected_date", selectedDate);
            bundle.putBoolean("should_api_hit", true);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.INSTANCE.exit(HomeActivity.this);
        } else if (!moveTaskToBack(true)) {
            // The home screen is sent to the background rather than finished. If that fails, the
            // launcher home intent is started, and if even that throws, the default back action
            // runs.
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception ae) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Keeps the map, turns on the location dot when permission is held, and applies the saved map
     * style.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            if (checkLocationPermissions()) {
                try {
                    this.googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            setMapView();

            final LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Without either location permission, marker clicks, traffic and the initial camera
            // are left unset.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            this.googleMap.setMyLocationEnabled(true);

            this.googleMap.setOnMarkerClickListener(this);
            googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            // Starts centred on the last saved coordinates at zoom 13 with a 41.25° tilt, the same
            // view moveToCurrentPosition uses.
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(13).tilt(41.25f).build()));
        }
    }

    /**
     * Finds the task whose job id equals the marker's title, swaps the highlighted icon, scrolls
     * the list to that task and centres the map. Returning true consumes the click, so the map's
     * own info window and camera move do not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        int position = 0;

        // No current task means nothing is rendered (clearView just ran), so the click is left to
        // the map.
        if (currentTask == null)
            return false;

        // The previous highlight gets its normal icon back; at this point currentTask still refers
        // to that marker's task.
        if (currentMarker != null)
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));

        String markerTitle = marker.getTitle();
        if (renderedTasks == null)
            return false;

        // When no job id matches, position stays 0 and currentTask is unchanged.
        for (int i = 0; i < renderedTasks.size(); i++) {
            Task task = renderedTasks.get(i);
            if (task.getJob_id().equals(markerTitle)) {
                currentTask = task;
                position = i;
                break;
            }
        }

        currentMarker = marker;
        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getSelectedMarkerIcon()));
        // Scrolling only when the position changed prevents a loop, because scrollTaskToPosition
        // can call back into this method.
        if (position != taskPosition) {
            taskPosition = position;
            scrollTaskToPosition(false);
        }

        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
        }
        return true;
    }

    /**
     * Returns whether both location permissions are granted, checked through AppManager with a
     * rationale message and the location request code.
     */
    private boolean checkLocationPermissions() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString(this, R.string.please_grant_permission_location_text), Codes.Permission.LOCATION);
    }

    /**
     * Throttle for loadTasksFor: returns false if the last accepted call was less than 1000 ms
     * ago. For example, calls at 0 ms and 600 ms reject the second, while one at 1200 ms passes.
     * elapsedRealtime is not affected by clock changes.
     */
    private boolean checkHitTimer() {
        Log.e(TAG, "Hit Difference ::  " + (SystemClock.elapsedRealtime() - lastClickTime));
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * True if any loaded task uses broadcast type 4 with both shortest-time and pooling on. A true
     * result is also stored, so the pool sorting option stays visible on later loads. Expects
     * timeSortedTasksList to be set.
     */
    private boolean isPoolingEnabledForAnyTask() {
        for (Task task : timeSortedTasksList) {
            if (task.getFields() != null && task.getFields().getAutoAssign() != null && task.getFields().getAutoAssign().getBroadcastType() == 4 && task.getFields().getAutoAssign().isShortestTime() && task.getFields().getAutoAssign().is_shortest_time_pool_enabled()) {
                Dependencies.savePoolingEnabledForAnyTask(this, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Offline path: rebuilds the day's tasks from the locally stored rows whose date equals the
     * given day. It then runs the same linking, pool, filter and render steps as a server load.
     */
    private void showSavedTask(String date) {
        RealmResults<RealmTask> realmResults = RealmOperations.getRealmInstance(this).where(RealmTask.class).equalTo("date", date).findAll();
        if (realmResults != null && realmResults.size() != 0) {
            try {
                // Each row holds one task as JSON text. The rows are collected into an array and
                // converted to Task objects with Gson.
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (RealmTask realmTask : realmResults) {
                    jsonArray.put(new JSONObject(realmTask.getTask()));
                    Log.i("realm task", "==" + realmTask.getTask());
                }
                jsonObject.put("data", jsonArray);
                JSONArray data = jsonObject.getJSONArray("data");
                timeSortedTasksList = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<Task>>() {
                }.getType());
                timeSortedTasksList = getLinkTaskStatus(timeSortedTasksList);
                boolean isPoolingEnable = isPoolingEnabledForAnyTask();
                rlSortingPool.setVisibility(isPoolingEnable || Dependencies.isPoolingEnabledForAnyTask(this) ? View.VISIBLE : View.GONE);
                // When pooling appears and no filters were ever saved, pool sorting is ticked and
                // saved, so performSearch below already sorts by pool.
                if (isPoolingEnable && filters == null) {
                    rlSortingPool.performClick();
                    filters = new Filters();
                    filters.setTaskSorting(Constants.TaskSortingFilter.POOL.code);
                    filters.setKeyword(etSearch.getText().toString());
                    filters.setTemplateList(templateList);
                    Dependencies.saveFilters(this, filters);
                }
                if (filters != null) {
                    performSearch(filters.getKeyword());
                } else {
                    renderUI(timeSortedTasksList);
                    toggleFilter(false);
                }
                updateOnDemandTasks();
            } catch (Exception e) {
                // A malformed row stops the whole rebuild and leaves the previous list on screen.
                e.printStackTrace();
            }
        } else {
            // With no stored rows for the day, the list is emptied and the no-task view is shown.
            timeSortedTasksList = null;
            renderUI(null);
        }
    }

    /**
     * Decides whether the server load is skipped, returning true in three cases. Offline with
     * caching on shows the stored tasks; a failed sync shows the retry dialog; pending offline
     * actions start a sync. Returns false otherwise or on an exception, and reads currentDate,
     * which loadTasksFor sets first.
     */
    private boolean checkCachingStatus() {
        try {
            if (AppManager.getInstance().isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
                Utils.snackBar(this, getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.not_connected_to_internet_text) + "\n" + Restring.getString(this, R.string.you_can_still_update_the) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + " " + Restring.getString(this, R.string.in_offline_mode) : Restring.getString(this, R.string.still_update_in_offline_mode), getWindow().getDecorView().findViewById(android.R.id.content), Codes.SnackBarType.MESSAGE);
                showSavedTask(currentDate);
                return true;
            } else if (RealmOperations.syncingFail) {
                showSyncingErrorDialog();
                return true;
            } else if (RealmOperations.isPending(getApplicationContext())) {
                RealmOperations.syncPendingTask(HomeActivity.this, false, "");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Retry syncs only when online; otherwise it only reports the connection problem.
     */
    private void showSyncingErrorDialog() {
        if (syncAlertDialog == null) {
            syncAlertDialog = new AlertDialog.Builder(this).message(Restring.getString(this, R.string.sync_error)).button(R.string.retry_text).listener((dialog, which) -> {
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(this, getString(R.string.internet_connectivity_issue_text));
                } else {
                    RealmOperations.syncPendingTask(HomeActivity.this, false, "");
                }
            }).build();
        }

        if (!syncAlertDialog.isShowing()) {
            syncAlertDialog.show();
        }
    }

    /**
     * Draws a task list in the sheet and on the map. Null or empty shows the no-task view and
     * stops. Otherwise the list is copied to renderedTasks, the map is cleared and refilled, the
     * adapter is created or refreshed, and the first task is focused.
     */
    private void renderUI(ArrayList<Task> tasks) {
        if (fleetInfo == null) {
            fleetInfo = appManager.getFleetInfo();
        }

        // While filtering, routed tasks are marked as filtered, matching what getLinkTaskStatus
        // does for them.
        if (isFilterEnabled && tasks != null) {
            for (Task task : tasks) {
                if (task.isRoutedTask()) {
                    task.setIsFilterEnabled(1);
                }
            }
        }
        // Badge counts always come from the full day list, not the list passed in, so they show
        // the day's totals while a filter is applied.
        setFilterStatusCounts();

        if (Utils.isEmpty(tasks)) {
            frameBottomSheet.setVisibility(View.GONE);
            // The pulse plays only when the view changes from hidden to shown.
            if (frameNoTask.getVisibility() != View.VISIBLE) {
                frameNoTask.setVisibility(View.VISIBLE);
                fabCurrentLocation.hide();
                fabNavigation.hide();
                YoYo.with(Techniques.Pulse).duration(300).playOn(frameNoTask);
            }
            shimmerFrameLayout.stopShimmerAnimation();
            shimmerFrameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        } else {
            renderedTasks = new ArrayList<>();
            renderedTasks.addAll(tasks);
            frameNoTask.setVisibility(View.GONE);
            frameBottomSheet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            clearView();
            populateMarkers(tasks);
            populatePolylines();
            if (fleetInfo != null) {
                // An existing adapter is refreshed in place when the refresh ran over a visible
                // list or came from pull-to-refresh, which keeps the user's scroll. Otherwise a
                // new adapter replaces it.
                if (progressBar.getVisibility() == View.VISIBLE || isPullToRefreshing) {
                    if (tasksAdapter == null) {
                        tasksAdapter = new TasksAsListAdapter(this, tasks, isHistoryScreen);
                        recyclerView.setAdapter(tasksAdapter);
                    } else {
                        tasksAdapter.refreshAdapterDataSet(tasks, isHistoryScreen);
                    }
                } else {
                    tasksAdapter = new TasksAsListAdapter(this, tasks, isHistoryScreen);
                    recyclerView.setAdapter(tasksAdapter);
                }
            }
            if (!Utils.isEmpty(tasks)) {
                currentTask = tasks.get(0);
            }
        }
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Selecting the first marker focuses the first task. If that task has no coordinates, its
        // slot is null and nothing is selected.
        if (markerList != null && markerList.get(0) != null)
            onMarkerClick(markerList.get(0));

        if (recyclerView.getAdapter() == null && tasksAdapter != null) {
            recyclerView.setAdapter(tasksAdapter);
        }
        isPullToRefreshing = false;
        progressBar.setVisibility(View.INVISIBLE);
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
        // Re-lays the list for the sheet's state after the expansion above.
        changeRecyclerViewHeight(mBottomSheetBehavior.getState());
    }

    /**
     * Fills the tutorial's sample card from the first loaded task. Does nothing when no tasks are
     * loaded.
     */
    private void setTutorialTask() {
        if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            Task task = timeSortedTasksList.get(0);

            final Constants.TaskType taskType = task.getTaskType();
            // Pickup and delivery tasks show the time and the type; other types show the time in
            // lower case.
            if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
                tvTaskTimeAndType.setText(task.getTimeOfTask(this) + " - " + task.getTaskTypeText(this));
            } else {
                tvTaskTimeAndType.setText(task.getTimeOfTask(this).toLowerCase());
            }

            if (task.getCustomerName().isEmpty()) {
                tvTaskAddress.setText(task.getJobAddress().replaceAll("\\n", ""));
            } else {
                tvTaskAddress.setText(task.getCustomerName() + ", " + task.getJobAddress().replaceAll("\\n", ""));
            }
            tvTaskStatus.setText(Restring.getString(this, task.getTaskStatusDescription()));
            tvTaskStatus.setTextColor(ContextCompat.getColor(this, task.getTaskStatus().colorResourceId));
            vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);

            // The dot and the dotted line show the task's place in its linked group. Alone: no
            // line and a filled dot. First: a line and a filled dot. Last: no line and a hollow
            // dot. Middle: a line and a hollow dot.
            switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {

                case ONLY_TASK:
                    vVerticalSeparator.setVisibility(View.GONE);
                    imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    break;
                case FIRST_TASK:
                    vVerticalSeparator.setVisibility(View.VISIBLE);
                    imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    break;
                case LAST_TASK:
                    vVerticalSeparator.setVisibility(View.GONE);
                    imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    break;
                default:
                    vVerticalSeparator.setVisibility(View.VISIBLE);
                    imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    break;
            }
        }
    }

    /**
     * Counts tasks per status over the full day list. Accepted and acknowledged share one counter,
     * so 2 accepted and 1 acknowledged show 3. Other statuses are not counted.
     */
    private void setFilterStatusCounts() {
        int acceptedCount = 0, arrivedCount = 0, assignedCount = 0, startedCount = 0, successfulCount = 0, failedCount = 0, cancelledCount = 0;
        if (timeSortedTasksList != null && timeSortedTasksList.size() > 0) {
            for (Task task : timeSortedTasksList) {
                switch (task.getTaskStatus()) {
                    case ACCEPTED:
                    case ACKNOWLEDGED:
                        acceptedCount += 1;
                        break;
                    case ASSIGNED:
                        assignedCount += 1;
                        break;
                    case ARRIVED:
                        arrivedCount += 1;
                        break;
                    case SUCCESSFUL:
                        successfulCount += 1;
                        break;
                    case STARTED:
                        startedCount += 1;
                        break;
                    case FAILED:
                        failedCount += 1;
                        break;
                    case CANCELED:
                        cancelledCount += 1;
                        break;
                    default:
                        break;
                }
            }
        }
        tvAcceptedCount.setText(String.format(Locale.getDefault(), "%d", acceptedCount));
        tvArrivedCount.setText(String.format(Locale.getDefault(), "%d", arrivedCount));
        tvAssignedCount.setText(String.format(Locale.getDefault(), "%d", assignedCount));
        tvStartedCount.setText(String.format(Locale.getDefault(), "%d", startedCount));
        tvSuccessfulCount.setText(String.format(Locale.getDefault(), "%d", successfulCount));
        tvFailedCount.setText(String.format(Locale.getDefault(), "%d", failedCount));
        tvCancelledCount.setText(String.format(Locale.getDefault(), "%d", cancelledCount));
    }

    /**
     * Draws each encoded route in the next colour of multipleRoutesColor, wrapping to the first
     * after index 9, so an 11th route reuses colour 0. Null entries and lines that decode to no
     * points are skipped without using a colour. Assumes the array holds at least 10 entries.
     */
    private void populatePolylines() {
        String[] colorArray = getResources().getStringArray(R.array.multipleRoutesColor);
        if (googleMap == null) {
            return;
        }

        if (polylines != null && !polylines.isEmpty()) {
            int j = 0;
            for (String polyline : polylines) {
                if (polyline == null) {
                    continue;
                }
                List<LatLng> list = PolylineOperations.decode(polyline);
                if (list != null && (list.size() > 0)) {
                    // cycle through the route colours
                    if (j > 9) {
                        j = 0;
                    }
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .width(8)
                            .color(Color.parseColor(colorArray[j]))
                            .geodesic(true);
                    for (int i = 0; i < list.size(); i++) {
                        LatLng latLng = list.get(i);
                        polylineOptions.add(latLng);
                    }
                    googleMap.addPolyline(polylineOptions);
                    j++;
                }
            }
        }
    }

    /**
     * Removes all markers and lines and forgets the selection. onMarkerClick then returns early
     * until renderUI sets currentTask again.
     */
    private void clearView() {
        if (googleMap != null)
            googleMap.clear();
        currentTask = null;
        currentMarker = null;
    }

    /**
     * Adds a marker per task with the job id as its title, which onMarkerClick matches against.
     * Tasks without coordinates get a null slot so indexes stay aligned. Nothing changes while the
     * map is not ready.
     */
    private void populateMarkers(ArrayList<Task> taskArrayList) {
        if (googleMap != null) {
            if (taskArrayList != null) {
                markerList = new ArrayList<>();
                for (Task task : taskArrayList) {
                    if (task.getLatLng() != null) {
                        MarkerOptions markerOptions = new MarkerOptions().position(task.getLatLng()).title(task.getJob_id()).snippet(task.getJobAddress()).icon(BitmapDescriptorFactory.fromResource(task.getMarkerIcon()));
                        Marker marker = googleMap.addMarker(markerOptions);
                        markerList.add(marker);
                    } else {
                        markerList.add(null);
                    }
                }
            }
        }
    }

    // Sends the online status at most once every 30 seconds
    private void locationUpdateToServer() {
        // A tap 12 s after the last push shows the limit message with 18 s remaining. A tap at 30
        // s or later spins the icon for 6 turns of 1 s each and sends the status when online.
        long timeDiff = System.currentTimeMillis() - lastLocationUpdate;
        long timeDiffInSec = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
        if (timeDiffInSec >= 30) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(5);
            rotate.setInterpolator(new LinearInterpolator());

            lastUpdateLocationIV.startAnimation(rotate);

            if (NetworkUtils.isDeviceOnline(this)) {
                AppManager.getInstance().sendOnlineStatus(HomeActivity.this);
            }

            // The time is recorded whether or not the device was online.
            lastLocationUpdate = System.currentTimeMillis();
        } else {
            Utils.snackBar(HomeActivity.this, getResources().getString(R.string.location_update_limit, 30 - timeDiffInSec));
        }
    }

    /**
     * One handler for every registered view, dispatched on the view id. Several entries use
     * Utils.isClickable to ignore rapid repeat taps.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBurgerButton:
                openSideMenu();
                break;

            // Closing the panel, or tapping its background, hides it and re-reads the saved
            // filters, so the sorting ticks return to the last applied choice.
            case com.RescueMate.Driver.R.id.llCloseFilters:
            case R.id.llFilter:
                onFilterClicked();
                break;

            // Opening the panel closes the travel summary and syncs the ticks and templates with
            // the saved filters. Apply stays hidden until something changes, since those
            // setFilterUI calls made it visible.
            case com.RescueMate.Driver.R.id.llFilterIcon:
                layoutTravelSummary.setVisibility(View.GONE);
                cancelLocationUpdateListener();
                showFiltersLayout(true);
                setStatusUI();
                setSortingUI();
                setUI();
                btnApplyFilter.setVisibility(View.GONE);
                break;

            case R.id.rlFilterAssign:
                AppManager.getInstance().logFirebaseEvent("filter_status_assigned");
                // Each status row toggles: a hidden tick means the row becomes selected.
                boolean isAssignSelected = imgTickAssign.getVisibility() != View.VISIBLE;
                setFilterUI(isAssignSelected, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterAccepted:
                AppManager.getInstance().logFirebaseEvent("filter_status_accepted");
                boolean isAcceptedSelected = imgTickAccepted.getVisibility() != View.VISIBLE;
                setFilterUI(isAcceptedSelected, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterArrived:
                AppManager.getInstance().logFirebaseEvent("filter_status_arrived");
                boolean isArrivedSelected = imgTickArrived.getVisibility() != View.VISIBLE;
                setFilterUI(isArrivedSelected, imgTickArrived, tvFilterArrived, tvArrivedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterStarted:
                AppManager.getInstance().logFirebaseEvent("filter_status_started");
                boolean isStartedSelected = imgTickStarted.getVisibility() != View.VISIBLE;
                setFilterUI(isStartedSelected, imgTickStarted, tvFilterStarted, tvStartedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterSuccessful:
                AppManager.getInstance().logFirebaseEvent("filter_status_successful");
                boolean isSuccessfulSelected = imgTickSuccessful.getVisibility() != View.VISIBLE;
                setFilterUI(isSuccessfulSelected, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterFailed:
                AppManager.getInstance().logFirebaseEvent("filter_status_failed");
                boolean isFailedSelected = imgTickFailed.getVisibility() != View.VISIBLE;
                setFilterUI(isFailedSelected, imgTickFailed, tvFilterFailed, tvFailedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterCancelled:
                AppManager.getInstance().logFirebaseEvent("filter_status_cancelled");
                boolean isCancelledSelected = imgTickCancelled.getVisibility() != View.VISIBLE;
                setFilterUI(isCancelledSelected, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                checkForClearStatusButton();
                break;

            // Sorting options exclude each other, so the other ticks are cleared before this one
            // toggles.
            case com.RescueMate.Driver.R.id.rlSortingTime:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_time");
                imgTickDistance.setVisibility(View.INVISIBLE);
                imgTickPool.setVisibility(View.INVISIBLE);
                boolean isTimeCheck = imgSortingTime.getVisibility() != View.VISIBLE;
                setFilterUI(isTimeCheck, imgSortingTime, tvSortingTime, null);
                checkForClearSortingButton();
                break;

            case com.RescueMate.Driver.R.id.rlSortingDistance:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_distance");
                imgSortingTime.setVisibility(View.INVISIBLE);
                imgTickPool.setVisibility(View.INVISIBLE);
                boolean isDistanceCheck = imgTickDistance.getVisibility() != View.VISIBLE;
                setFilterUI(isDistanceCheck, imgTickDistance, tvSortingDistance, null);
                checkForClearSortingButton();
                break;

            case R.id.rlSortingPool:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_pool");
                imgTickDistance.setVisibility(View.INVISIBLE);
                imgSortingTime.setVisibility(View.INVISIBLE);
                boolean isPoolCheck = imgTickPool.getVisibility() != View.VISIBLE;
                setFilterUI(isPoolCheck, imgTickPool, tvSortingPool, null);
                checkForClearSortingButton();
                break;

            // Any section that shows a clear button marks filtering as on. saveFilters then stores
            // the choices and runs the search again.
            case com.RescueMate.Driver.R.id.btnApplyFilter:
                if (rlClearKeyword.getVisibility() == View.VISIBLE ||
                        rlClearSorting.getVisibility() == View.VISIBLE ||
                        rlClearStatus.getVisibility() == View.VISIBLE ||
                        rlClearTemplate.getVisibility() == View.VISIBLE) {
                    isFilterEnabled = true;
                }
                saveFilters();
                showFiltersLayout(false);
                Utils.hideSoftKeyboard(this, etSearch);
                break;

            // The history screen returns its result through onBackPressed; the home screen simply
            // exits.
            case com.RescueMate.Driver.R.id.llBack:
                if (isHistoryScreen) {
                    onBackPressed();
                } else {
                    Transition.INSTANCE.exit(HomeActivity.this);
                }
                break;

            case R.id.llSortingBar:
                onSortingBarClicked();
                break;

            case com.RescueMate.Driver.R.id.llStatusBar:
                onStatusBarClicked();
                break;

            case R.id.rlSlide:
                onSlideClicked();
                break;

            case com.RescueMate.Driver.R.id.llTemplateHeader:
                onTemplateHeaderClicked();
                break;

            case R.id.rlNotifications:
                if (!Utils.isClickable()) {
                    return;
                }
                if (NetworkUtils.isDeviceOnline(HomeActivity.this)) {
                    onNotificationClicked();
                } else {
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR);
                }
                break;

            // Clearing the keyword keeps filtering on while other sections are still active. The
            // change is saved only when a filter object exists.
            case com.RescueMate.Driver.R.id.rlClearKeyword:
                etSearch.setText("");
                if (rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }
                if (filters != null) {
                    filters.setKeyword("");
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;

            case com.RescueMate.Driver.R.id.btnNext:
                renderNextMonth();
                break;

            case com.RescueMate.Driver.R.id.btnPrevious:
                renderPreviousMonth();
                break;

            case R.id.btnCreateTaskSideMenu:
                if (!Utils.isClickable()) {
                    return;
                }
                startCreateTaskActivity();
                break;

            // The global new-task data is cleared before the new-task screen opens; its result is
            // handled under OPEN_NEW_TASK_ACTIVITY.
            case R.id.btnNewOrder:
                if (!Utils.isClickable()) {
                    return;
                }
                appManager.setGlobalNewTaskData(null);
                Intent intent = new Intent(HomeActivity.this, NewTaskActivity.class);
                intent.putExtra("is_from_home", true);
                intent.putExtra("on_button_click", true);
                startActivityForResult(intent, Codes.Request.OPEN_NEW_TASK_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;

            case R.id.llPaymentPayout:
                openPaymentPayouts();
                break;

            // scrollTaskToPosition clamps the index, so stepping past either end stays on the last
            // or first task.
            case R.id.imgNextTask:
                if (!Utils.isClickable()) {
                    return;
                }
                taskPosition++;
                scrollTaskToPosition(true);
                break;

            case R.id.imgPreviousTask:
                if (!Utils.isClickable()) {
                    return;
                }
                taskPosition--;
                scrollTaskToPosition(true);
                break;

            case R.id.tvSettings:
                if (!Utils.isClickable()) {
                    return;
                }
                openSettingsScreen();
                break;

            case R.id.tvHeatMaps:
                if (!Utils.isClickable()) {
                    return;
                }
                openHeatMaps();
                break;

            // The button is hidden before the all-clear check so that the check sees it as gone.
            // Only the status list of the current screen kind is cleared.
            case com.RescueMate.Driver.R.id.rlClearStatus:
                rlClearStatus.setVisibility(View.GONE);
                if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }
                if (filters != null) {
                    if (isHistoryScreen) {
                        filters.setHistoryTaskStatusList(null);
                    } else {
                        filters.setHomeTaskStatusList(null);
                    }
                    setStatusUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;

            // Resets sorting to default and saves it when a filter object exists.
            case com.RescueMate.Driver.R.id.rlClearSorting:
                rlClearSorting.setVisibility(View.GONE);
                if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }
                if (filters != null) {
                    filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
                    setSortingUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;

            // Unticks every template and rebuilds the template rows. Filtering turns off only if
            // keyword, status and sorting are all clear.
            case com.RescueMate.Driver.R.id.rlClearTemplate:
                if (templateList != null) {
                    if (filters != null) {
                        if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE) {
                            isFilterEnabled = false;
                        }
                        for (Template template : templateList) {
                            template.setIsSelected(0);
                            filters.setTemplateList(templateList);
                        }
                        setUI();
                        saveFilters();
                    }
                }
                setApplyButtonVisibility();
                break;

            // Opens an external navigation app to the focused task, or reports that the task has
            // no location.
            case R.id.fabNavigation:
                if (!Utils.isClickable()) {
                    return;
                }
                if (currentTask == null || currentTask.getLatLng() == null) {
                    Utils.snackBar(HomeActivity.this, Restring.getString(this, R.string.no_location_found), Codes.SnackBarType.ERROR);
                    break;
                }

                Utils.openNavigationApp(HomeActivity.this, currentTask.getLatLng());
                break;

            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;

            case R.id.llHippoChat:
                if (!Utils.isClickable()) {
                    return;
                }
                onChatSupportClicked();
                break;

            // Opens the announcement list through the chat SDK, with translated titles and a date
            // pattern for its items.
            case R.id.llAnnouncement:
                MobileCampaignBuilder mobileCampaignBuilder = new MobileCampaignBuilder.Builder()
                        .setParseFormat("dd, MMM h:mm a")
                        .setNotificationTitle(Restring.getString(HomeActivity.this, R.string.announcement))
                        .setDeleteMessage(Restring.getString(HomeActivity.this, R.string.announcement_delete))
                        .setEmptyNotificationText(Restring.getString(HomeActivity.this, R.string.announcement_empty))
                        .hideDownloadBtn(false)
                        .setClearText(Restring.getString(HomeActivity.this, R.string.announcement_clear_all))
                        .build();
                HippoConfig.getInstance().openMobileCampaigns(this, mobileCampaignBuilder);
                break;

            case R.id.tvCapacityManagement:
                openCapacityScreen();
                break;

            case R.id.tvTutorialSideMenu:
                openTutorialsScreen();
                break;

            // Online only. Agents who still owe bank details, or whose account status is not 1, go
            // to account setup with button_type 1; others go to the payment history.
            case R.id.tvPaymentDetails:
                if (NetworkUtils.isDeviceOnline(this)) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    bundle.putBoolean("is_from_side_menu", true);
                    if (fleetInfo.isBankInfoRequired() || fleetInfo.getStripeDetails().getStatus() != 1) {
                        bundle.putInt("button_type", 1);
                        Transition.INSTANCE.transitForResult(HomeActivity.this, StripeActivity.class, Codes.Request.OPEN_KYC_ACTIVITY, bundle);
                    } else {
                        Transition.INSTANCE.transitForResult(HomeActivity.this, StripeHistoryActivity.class, Codes.Request.OPEN_KYC_ACTIVITY, bundle);
                    }
                } else
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text));
                break;

            case R.id.tvSupport:
                if (!Utils.isClickable()) {
                    return;
                }
                getSupportEmail();
                break;

            // History needs the network. The sheet drops to a 30 dp peek before the history
            // instance opens.
            case R.id.llHistory:
                if (NetworkUtils.isDeviceOnline(HomeActivity.this)) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
                    openHistoryScreen();
                } else {
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text));
                }
                break;

            case com.RescueMate.Driver.R.id.llProfile:
                openProfileScreen();
                break;

            case R.id.llCloseMenu:
                closeSideMenu();
                break;

            // The calendar needs the network, because opening it fetches the month's task counts.
            case com.RescueMate.Driver.R.id.llDate:
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR);
                    return;
                }
                manageCalenderVisibility(false);
                break;

            // If a day other than the loaded one was picked, the grid is refreshed before the
            // calendar closes.
            case com.RescueMate.Driver.R.id.llCloseCalender:
            case com.RescueMate.Driver.R.id.ivCalendarOverlay:
                if (selectedDate != null) {
                    if (!currentDate.equals(selectedDate)) {
                        calendarAdapter.notifyDataSetChanged();

                    }

                }
                manageCalenderVisibility(true);
                break;

            // Closes the calendar and loads today, since a null date means today in loadTasksFor.
            case com.RescueMate.Driver.R.id.llToday:
                manageCalenderVisibility(true);
                channelId = "home_refresh_today_button";
                loadTasksFor(null,false,true,0);
                calendarAdapter.notifyDataSetChanged();
                break;

            // Viewing the picked day closes the travel summary, makes that day current and
            // restarts paging before the load.
            case R.id.btnViewTasks:
                AppManager.getInstance().logFirebaseEvent("calender_view_tasks");
                layoutTravelSummary.setVisibility(View.GONE);
                cancelLocationUpdateListener();
                currentDate = selectedDate;
                channelId = "home_refresh_view_task_button";
                setEndlessScrolling();
                viewTasksForDate();
                break;

            case R.id.btnTravelSummary:
                openTravelSummary();
                break;

            case R.id.llEarnings:
                openEarningScreen();
                break;

            case com.RescueMate.Driver.R.id.tvMonthYear:
                renderCurrentMonth();
                break;

            // Starts a barcode scan in the custom capture screen with rotation allowed. The code
            // arrives in the default branch of onActivityResult.
            case R.id.btnScanTasks:
                if (!Utils.isClickable()) {
                    return;
                }
                IntentIntegrator qrIntegrator = new IntentIntegrator(HomeActivity.this);
                qrIntegrator.setOrientationLocked(false);
                qrIntegrator.setCaptureActivity(CustomScannerActivity.class);
                qrIntegrator.initiateScan();
                break;

            case R.id.tvAgentWallet:
                openAgentWallet();
                break;

            case R.id.tvAgentIncentives:
                openAgentIncentives();
                break;

            case R.id.lastUpdateLocationIV:
                if (!Utils.isClickable()) {
                    return;
                }
                locationUpdateToServer();
                break;

            // Opens the schedule screen for a result; closeSideMenu runs when it returns.
            case R.id.tvSchedules:
                if (!Utils.isClickable()) {
                    return;
                }
                AppManager.getInstance().logFirebaseEvent("hamburger_schedule");
                Bundle postBundle = new Bundle();
                postBundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                Transition.INSTANCE.transitForResult(HomeActivity.this, ScheduleActivity.class, Codes.Request.OPEN_AVAILABILITY_ACTIVITY, null);
                break;

            case R.id.tvTutorialsNext:
                if (tutorialSwitch == 5) {
                    skipTutorial();
                } else {
                    swipeRightTutorials();
                }
                break;

            case R.id.tvTutorialSkip:
                skipTutorial();
                break;

            // Opens the available tasks for the picked day. Returning from that screen reloads the
            // day.
            case R.id.llAvailable:
                Bundle b = new Bundle();
                b.putString("selected_date", selectedDate);
                Transition.INSTANCE.transitForResult(HomeActivity.this, FreeLancerTaskActivity.class, Codes.Request.OPEN_FREELANCER_ACTIVITY, b);
                break;
        }


    }

    /**
     * Opens heat maps with the agent's heat map type.
     */
    private void openHeatMaps() {
        Bundle bundle = new Bundle();
        bundle.putInt("heatMap_type", getFleetInfo().getHeatMapType());
        Transition.INSTANCE.transitForResult(HomeActivity.this, HeatMapActivity.class, Codes.Request.OPEN_HEATMAP_ACTIVITY, bundle);
    }

    private void openAgentWallet() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAgentHourlyEarningAddonEnabled", fleetInfo != null && fleetInfo.isAgentHourlyEarningAddonEnabled());
        Transition.INSTANCE.startActivity(HomeActivity.this, AgentWalletActivity.class, bundle);
    }

    private void openAgentIncentives() {
        Transition.INSTANCE.startActivity(HomeActivity.this, AgentIncentivesActivity.class);
    }

    /**
     * Passes the current transfer mode. The chosen mode comes back under OPEN_PAYOUT_ACTIVITY.
     */
    private void openPaymentPayouts() {
        Bundle bundle = new Bundle();
        bundle.putInt("transferMode", selectedMode);
        Transition.INSTANCE.transitForResult(HomeActivity.this, PayoutActivity.class, Codes.Request.OPEN_PAYOUT_ACTIVITY, bundle);
    }

    /**
     * Starts another instance of this activity in history mode for the picked day. Its result
     * arrives as OPENED_HISTORY_ACTIVITY.
     */
    private void openHistoryScreen() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("opened_from_home_side_menu", true);
        bundle.putString("selected_date", selectedDate);
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.INSTANCE.transitForResult(HomeActivity.this, HomeActivity.class, Codes.Request.OPENED_HISTORY_ACTIVITY, bundle);
    }

    /**
     * Hides the filter panel without applying it and reloads the saved filters.
     */
    private void onFilterClicked() {
        showFiltersLayout(false);
        filters = Dependencies.getFilters(HomeActivity.this);
        setSortingUI();
        Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
    }

    /**
     * Toggles the status section, with the arrow at 0° while open and 180° while closed. The next
     * two methods do the same for sorting and templates.
     */
    private void onStatusBarClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_status");
        boolean isVisible = vStatus.getVisibility() == View.VISIBLE;
        vStatus.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        rlStatusArrow.setRotation(isVisible ? 180 : 0);
        Utils.hideSoftKeyboard(this);
    }

    private void onSortingBarClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_sorting");
        boolean isVisible = vSorting.getVisibility() == View.VISIBLE;
        vSorting.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        rlSortingArrow.setRotation(isVisible ? 180 : 0);
        Utils.hideSoftKeyboard(this);
    }

    private void onTemplateHeaderClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_template");
        boolean isVisible = llTemplateParent.getVisibility() == View.VISIBLE;
        llTemplateParent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        rlTemplateArrow.setRotation(isVisible ? 180 : 0);
        // On opening, the scroll waits 300 ms so the template rows have been laid out and have a
        // height.
        if (!isVisible) {
            svFilter.postDelayed(() -> svFilter.smoothScrollTo(0, llTemplateParent.getHeight()), 300);
        }
        Utils.hideSoftKeyboard(this);
    }

    /**
     * From a collapsed sheet with the travel summary shown, the day's tasks are reloaded first.
     * Then the sheet toggles, and any state other than expanded goes to expanded.
     */
    private void onSlideClicked() {
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && layoutTravelSummary.getVisibility() == View.VISIBLE) {
            channelId = "home_refresh_side_button";
            viewTasksForDate();
        }
        mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Lowers the sheet to a 30 dp peek, then opens the support chat.
     */
    private void onChatSupportClicked() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        HippoConfig.getInstance().showConversations(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.support));
    }

    private void onNotificationClicked() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        openNotificationsScreen();
    }

    /**
     * Open the travel summary layout and fetch the path travelled by {@link FleetInfo} on the selected date
     */
    private void openTravelSummary() {
        // The calendar closes first. At the start of the bounce the summary appears, the sheet
        // collapses to a 30 dp peek, and the day's path is requested.
        manageCalenderVisibility(true);
        YoYo.with(Techniques.BounceInUp).duration(250).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                layoutTravelSummary.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // Uses the picked day, which may differ from the loaded one.
                getPathFromServer(selectedDate);
                mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30.0F));
                fabNavigation.hide();
                frameBottomSheet.setVisibility(View.VISIBLE);
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                buttonNewOrder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(layoutTravelSummary);
    }

    /**
     * Navigate the {@link FleetInfo} to Earnings Screen
     */
    private void openEarningScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAgentHourlyEarningAddonEnabled", fleetInfo != null && fleetInfo.isAgentHourlyEarningAddonEnabled());
        bundle.putBoolean("isTaskEarningsEnable", fleetInfo != null && fleetInfo.isEarningsEnable());
        Transition.INSTANCE.transitForResult(this, EarningsActivity.class, Codes.Request.OPEN_EARNING_ACTIVITY, bundle);
    }

    /**
     * Set the visibility of apply filters button
     */
    private void setApplyButtonVisibility() {
        // Only ever hides the apply button, and only when no filter section shows a clear button.
        if (rlClearKeyword.getVisibility() == View.GONE
                && rlClearStatus.getVisibility() == View.GONE
                && rlClearSorting.getVisibility() == View.GONE
                && rlClearTemplate.getVisibility() == View.GONE)
            btnApplyFilter.setVisibility(View.GONE);
    }

    /**
     * Show the clear status button only when at least one status filter is selected
     */
    private void checkForClearStatusButton() {
        // Final statuses count only on the history screen; the open statuses always count.
        boolean hasSelectedStatus = (isHistoryScreen && (isChecked(imgTickCancelled) || isChecked(imgTickFailed) || isChecked(imgTickSuccessful))) || isChecked(imgTickAssign) || isChecked(imgTickAccepted)
                || isChecked(imgTickArrived) || isChecked(imgTickStarted);

        rlClearStatus.setVisibility(hasSelectedStatus ? View.VISIBLE : View.GONE);
    }

    /**
     * Show the clear sorting button only when at least one sorting option is selected
     */
    private void checkForClearSortingButton() {
        // Clear sorting shows while any sorting option is ticked.
        boolean hasSelectedSorting = isChecked(imgTickDistance) || isChecked(imgSortingTime) || isChecked(imgTickPool);
        rlClearSorting.setVisibility(hasSelectedSorting ? View.VISIBLE : View.GONE);
    }

    /**
     * Show or hide the layout of filters to select the sorting, status, template and keyword used to filter the
     * tasks shown on {@link GoogleMap}
     */
    private void showFiltersLayout(boolean isShow) {
        // Opening collapses all three sections with their arrows at 180° and hides the floating
        // buttons.
        if (isShow) {
            vStatus.setVisibility(View.GONE);
            rlStatusArrow.setRotation(180);
            vSorting.setVisibility(View.GONE);
            rlSortingArrow.setRotation(180);
            llTemplateParent.setVisibility(View.GONE);
            rlTemplateArrow.setRotation(180);
            fabCurrentLocation.hide();
            fabNavigation.hide();
        }
        YoYo.with(isShow ? Techniques.BounceInDown : Techniques.SlideOutUp).duration(600).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (isShow) {
                    llFilter.setVisibility(View.VISIBLE);
                    fabCurrentLocation.hide();
                }
                // Opening or closing the panel while the travel summary is up reloads the day's
                // list and closes the summary.
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    channelId = "home_refresh_filter_button";
                    viewTasksForDate();
                    layoutTravelSummary.setVisibility(View.GONE);
                    cancelLocationUpdateListener();
                }
                // The search box takes focus and the keyboard at the start in both directions.
                // When closing, both are released again when the animation ends.
                etSearch.requestFocus();
                Utils.showSoftKeyboard(HomeActivity.this, etSearch);
                if (!isShow && frameNoTask.getVisibility() != View.VISIBLE) {
                    frameBottomSheet.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!isShow) {
                    AppManager.getInstance().logFirebaseEvent("close_filter");
                    llFilter.setVisibility(View.GONE);
                    etSearch.clearFocus();
                    Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
                }
                // Once the panel is open, the sheet is expanded but hidden behind it, unless the
                // no-task view is showing.
                if (isShow && frameNoTask.getVisibility() != View.VISIBLE) {
                    AppManager.getInstance().logFirebaseEvent("open_filter");
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    frameBottomSheet.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(llFilter);
    }

    /**
     * Set the View of a filter option according to whether it is selected or not
     */
    private void setFilterUI(boolean isSelected, ImageView imageView, TextView textView1, TextView textView2) {
        // Selected options get a visible tick and semibold text. Unselected ones get an invisible
        // tick, which keeps the row layout, and light text. Each call also shows the apply button.
        imageView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        textView1.setTextAppearance(this, isSelected ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        if (textView2 != null)
            textView2.setTextAppearance(this, !isSelected ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
        btnApplyFilter.setVisibility(View.VISIBLE);
    }

    /**
     * Manage the visibility of calender; passing true hides it, false shows it
     */
    private void manageCalenderVisibility(boolean isVisible) {
        // Showing: the month is rendered and its counts requested before the calendar bounces in
        // over a fading overlay.
        if (!isVisible) {
            renderAndFetch();
            YoYo.with(Techniques.BounceInDown).duration(500).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    fabCurrentLocation.hide();
                    fabNavigation.hide();
                    layoutCalender.setVisibility(View.VISIBLE);
                    ivCalendarOverlay.setVisibility(View.VISIBLE);
                    layoutTravelSummary.setVisibility(View.GONE);
                    cancelLocationUpdateListener();
                    YoYo.with(Techniques.FadeIn).duration(550).playOn(ivCalendarOverlay);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    AppManager.getInstance().logFirebaseEvent("open_calendar");
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(layoutCalender);
        } else {
            YoYo.with(Techniques.SlideOutUp).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    YoYo.with(Techniques.FadeOut).duration(350).playOn(ivCalendarOverlay);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    layoutCalender.setVisibility(View.GONE);
                    ivCalendarOverlay.setVisibility(View.GONE);
                    AppManager.getInstance().logFirebaseEvent("close_calendar");
                    // After hiding, the floating buttons return only for a collapsed sheet whose
                    // peek is above 30 dp.
                    if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(HomeActivity.this, 30.0F)) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(layoutCalender);
        }
    }

    /**
     * View the list of {@link Task} for selected date
     */
    private void viewTasksForDate() {
        // Closes the calendar and loads the picked day from offset 0.
        manageCalenderVisibility(true);
        loadTasksFor(selectedDate, false, true, 0);
    }

    /**
     * Initiate the displaying of tutorials screen
     */
    private void openTutorialsScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        closeSideMenu();
        startTutorial();
        AppManager.getInstance().logFirebaseEvent("hamburger_tutorial");
    }

    /**
     * Opens an email app with the agent id in the subject. The body is prefilled with the agent
     * id, the app version name and the last saved coordinates, ending at an 'ISSUE:' line for the
     * user. Any exception shows a no-app message instead.
     */
    private void sendEmail(String emailText) {
        try {
            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_support");
            String agentId = fleetInfo.getFleet_id();
            String subject = "Support Request [" + agentId + "]";

            Utils.openEmailApp(
                    this,
                    subject,
                    emailText,
                    "Agent ID: " + agentId + "\n"
                            + "Android: " + Dependencies.getAppVersionName(this) + "\n"
                            + "Current Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE
                            + "\n-------------------------------\n"
                            + "\nISSUE: "
            );

            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        } catch (Exception e) {
            Utils.snackBar(this, Restring.getString(this, R.string.no_app_found_to_open_the_link), findViewById(R.id.rlParent), Codes.SnackBarType.MESSAGE);
        }
    }

    /**
     * Navigate the {@link FleetInfo} to profile screen
     */
    private void openProfileScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        AppManager.getInstance().logFirebaseEvent("hamburger_profile");
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.INSTANCE.transitForResult(this, ProfileActivity.class, Codes.Request.OPEN_PROFILE_ACTIVITY, bundle);
    }

    /**
     * Navigate the {@link FleetInfo} to Settings screen
     */
    private void openSettingsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_settings");
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.INSTANCE.transitForResult(this, SettingsActivity.class, Codes.Request.OPEN_SETTINGS_ACTIVITY, bundle);
    }

    private void openCapacityScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        Transition.INSTANCE.transitForResult(this, CapacityActivity.class, Codes.Request.OPEN_CAPACITY_MANAGEMENT, null);
    }

    /**
     * Navigate the {@link FleetInfo} to Notification screen
     */
    private void openNotificationsScreen() {
        // The badge is hidden as soon as the notifications screen opens.
        AppManager.getInstance().logFirebaseEvent("hamburger_notificatons");
        Transition.INSTANCE.transitForResult(this, NotificationsActivity.class, Codes.Request.OPEN_NOTIFICATION_ACTIVITY, null);
        tvNotificationsCount.setVisibility(View.GONE);
    }

    /**
     * Scroll the tasks to a particular position in {@link List}
     */
    private void scrollTaskToPosition(boolean isTaskRefreshed) {
        // Clamps taskPosition to the adapter's rows, sets the arrows (hidden while the travel
        // summary is up), scrolls there and selects the matching marker. For example, 5 rows and
        // position 7 give position 4, with the next arrow hidden and the previous one shown.
        Log.i("Position", "" + taskPosition);
        // Nothing can be scrolled before the first render.
        if (tasksAdapter == null || timeSortedTasksList == null) {
            return;
        }
        if (taskPosition <= 0) {
            taskPosition = 0;
            imgPreviousTask.setVisibility(View.GONE);
        } else {
            if (layoutTravelSummary.getVisibility() != View.VISIBLE)
                imgPreviousTask.setVisibility(View.VISIBLE);
        }
        if (taskPosition >= tasksAdapter.getItemCount()) {
            taskPosition = tasksAdapter.getItemCount() - 1;
        }
        if (taskPosition >= tasksAdapter.getItemCount() - 1) {
            imgNextTask.setVisibility(View.GONE);
        } else {
            if (layoutTravelSummary.getVisibility() != View.VISIBLE)
                imgNextTask.setVisibility(View.VISIBLE);
        }
        try {
            recyclerView.scrollToPosition(taskPosition);
            if (markerList == null) {
                return;
            }
            // If this row's marker is not already highlighted, onMarkerClick does the selection
            // and the camera move, and the method ends.
            Marker marker = markerList.get(taskPosition);
            if (marker != null) {
                if (currentMarker == null || !currentMarker.getTitle().equals(marker.getTitle())) {
                    onMarkerClick(marker);
                    return;
                }
            }
            // Otherwise, for arrow taps, the focused task follows the row, the highlighted marker
            // gets a normal icon and the camera returns to the agent's position.
            if (renderedTasks != null && isTaskRefreshed) {
                currentTask = renderedTasks.get(taskPosition);
                if (currentMarker != null) {
                    currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                    currentMarker = marker;
                }
                moveToCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the selected date on the Home Screen and the tutorials layout
     */
    private void setDateText(String date) {
        // Shown as the full month name and two-digit day ('MMMM dd') in the app's locale. The
        // parser needs a time part, hence the appended ' 00:00:00'.
        date = DateUtils.getInstance().parseDateAs(date + " 00:00:00"
                , "MMMM dd", Dependencies.getLocale(this), this);
        tvDate.setText(date);
        tvDateTutorials.setText(date);
    }

    /**
     * Catches up after the screen was hidden. It fetches a location when background access is
     * granted but no fix is saved (latitude exactly 0), re-syncs the switches, runs a deferred
     * refresh, and opens the new-task screen if tasks are waiting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppManager.getInstance().checkBackgroundLocationGranted(this) && LocationUtils.LATITUDE == 0.0d) {
            fetchLocation(null);
        }
        setFleetStatus(getAppManager().getFleetStatus(this));
        if (layoutSideMenu.getVisibility() == View.VISIBLE) {
            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        }
        Log.e(TAG, HomeActivity.class.getName() + " :: onResume");
        if (postTaskRefresh) {
            try {
                handler.removeCallbacks(taskRefreshRunnable);
                postTaskRefresh = false;
                // The deferred refresh runs 500 ms after resuming.
                handler.postDelayed(taskRefreshRunnable, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (checkNewTaskAvailable()) {
            getAppManager().setNewTaskAvailable(false);
            getAppManager().showNewTaskActivity();
        }
        Utils.hideSoftKeyboard(this);
    }

    /**
     * Drop the new tasks whose timer has expired and update the new order button;
     * returns true if new tasks are still pending to be shown
     */
    private boolean checkNewTaskAvailable() {
        NewTaskData globalNewTaskData = getAppManager().getGlobalNewTaskData();
        if (globalNewTaskData != null && !Utils.isEmpty(globalNewTaskData.getNewTasks())) {
            // When AppManager flags new tasks, each sub-task's remaining time is recomputed, and
            // any expired sub-task drops its whole group. For example, groups [A, B] and [C] with
            // B expired leave [C], and the method returns true.
            if (getAppManager().isNewTaskAvailable()) {
                int isTimerIsrunning = 0;
                ArrayList<List<NewTask>> newTaskList = new ArrayList<>();
                for (List<NewTask> newTask : globalNewTaskData.getNewTasks()) {
                    for (NewTask subTask : newTask) {
                        long updateSeconds = getAppManager().getTimeLeftInSeconds(subTask);
                        subTask.setTime_left_in_seconds(updateSeconds);
                        Log.e(TAG, "After Calculation :: " +  subTask.getJob_id() + "  " + subTask.isTimerExpired());
                        if (subTask.isTimerExpired()) {
                            isTimerIsrunning++;
                        }
                    }

                    if (isTimerIsrunning != 0) {
                        newTaskList.add(newTask);
                        isTimerIsrunning = 0;
                    }
                }

                globalNewTaskData.getNewTasks().removeAll(newTaskList);
                newTaskList.clear();
                getAppManager().setGlobalNewTaskData(globalNewTaskData);

                return globalNewTaskData.getNewTasks().size() > 0;
            } else {
                // Without the flag, the button text is rebuilt from the group count and the timers
                // restart; this path returns false.
                String text;
                if (globalNewTaskData.getNewTasks().size() == 1) {
                    text = getAppManager().isEnglishLanguage(this)
                            ? new StringBuilder(Restring.getString(this, R.string.one_new)).append(" ").append(getAppManager().callTaskas(this)).toString()
                            : Restring.getString(this, R.string.one_new_task_text);
                } else {
                    String textValue = getAppManager().isEnglishLanguage(this) ?
                            new StringBuilder(Restring.getString(this, R.string.new_text))
                                    .append(" ").append(getAppManager().callTaskas(this)).append(Restring.getString(this, R.string.s_word)).toString()
                            : Restring.getString(this, R.string.new_tasks);
                    text = globalNewTaskData.getNewTasks().size() + " " + textValue;
                }

                buttonNewOrder.setText(text);
                buttonNewOrder.setEnabled(true);
                if (layoutSideMenu.getVisibility() == View.GONE && layoutTravelSummary.getVisibility() == View.GONE) {
                    buttonNewOrder.setVisibility(View.VISIBLE);
                }
                getAppManager().startTaskTimer(this);
            }
        } else {
            buttonNewOrder.setVisibility(View.GONE);
        }
        // A hidden button means nothing is counting down, so all timers stop and the list margins
        // are recomputed.
        if (buttonNewOrder.getVisibility() == View.GONE) {
            getAppManager().clearAllTimer();
            changeRecyclerViewHeight(mBottomSheetBehavior.getState());
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.hideSoftKeyboard(this);
        dismissSnackbar();
        Log.e(TAG, HomeActivity.class.getName() + " :: onPause");
    }

    @Override
    public void onTaskStatusChanged(int purpose, Bundle bundle) {
        // A new assignment opens the new-task screen. Reassignment, deletion, an update or a
        // silent refresh reloads the day with room for the current tasks plus any announced ones.
        if (purpose == Constants.NotificationFlags.JOB_ASSIGN) {
            appManager.showNewTaskActivity();

        } else if (purpose == Constants.NotificationFlags.REASSIGN || purpose == Constants.NotificationFlags.JOB_DELETED || purpose == Constants.NotificationFlags.TASK_UPDATE || purpose == Constants.NotificationFlags.SILENT_REFRESH) {
            channelId = "home_refresh_task_update_request";
            loadTasksFor(currentDate, false, true, ((timeSortedTasksList == null ? 0 : timeSortedTasksList.size()) + taskRefreshExtraLimit));
        }
    }

    public boolean isNewTaskBtnVisible() {
        // True exactly when the new-order button is visible.
        return !(buttonNewOrder.getVisibility() != View.VISIBLE);
    }

    /**
     * Requests one day's tasks; a null date means today. isLoadingShow is true for
     * pull-to-refresh, whose spinner replaces the shimmer and the sheet reset. isFreshCallRequired
     * restarts paging and replaces the list instead of appending to it, and a limit of 0 means the
     * page size.
     */
    private void loadTasksFor(String date, boolean isLoadingShow, boolean isFreshCallRequired, int
            limit) {
        // Only one request runs at a time. A throttled call also stops the pull-to-refresh
        // spinners, since no response will arrive to stop them.
        if (isRefreshing) {
            Log.e(TAG, "Hit in progress");
            return;
        } else {
            if (!checkHitTimer()) {
                Log.e(TAG, "Not Clickable");
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
                return;
            }
        }
        // Set before the cache check so nothing starts a second load meanwhile. The early return
        // below clears it again.
        isRefreshing = true;
        if (date == null) {
            date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        }
        // Both day fields follow the request, and the header shows the day before the response
        // arrives.
        currentDate = date;
        selectedDate = date;
        setDateText(date);
        // The offline, failed-sync and pending-sync cases are handled by checkCachingStatus and
        // skip the request.
        if (checkCachingStatus()) {
            isRefreshing = false;
            ProgressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }
        // Except for pull-to-refresh, the sheet is shown and expanded and the new-order button is
        // disabled until the response.
        if (!isLoadingShow) {
            frameBottomSheet.setVisibility(View.VISIBLE);
            frameNoTask.setVisibility(View.GONE);
            buttonNewOrder.setEnabled(false);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // Over an existing list a slim progress bar shows; for an empty list, outside
        // pull-to-refresh, a shimmer placeholder replaces the list.
        if (timeSortedTasksList != null && timeSortedTasksList.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (!isLoadingShow) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmerAnimation();
            recyclerView.setVisibility(View.GONE);
        }
        if (isPullToRefreshing) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // A fresh call resets the offset to 0 before the parameters are built.
        if (isFreshCallRequired) {
            setEndlessScrolling();
        }
        final CommonParams.Builder params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("user_id", fleetInfo.getUser_id())
                .add("fleet_id", Utils.toInt(fleetInfo.getFleet_id()))
                .add("date", currentDate)
                .add("version", "v2")
                .add("offset", offset)
                .add("limit", limit > 0 ? limit : fleetInfo.getPaginationLimit());
        // The history screen asks the server for finished tasks.
        if (isHistoryScreen) {
            params.add("show_history", 1);
        }
        if (Utils.hasData(channelId)) {
            params.add("android_channel_id", channelId);
            Toaster.info("Channel ID :: " + channelId);
        }
        RestClient.getApiInterface(this).viewTaskForDate(params.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(final CommonResponse response) {
                isRefreshing = false;
                // Only home screen loads record the last refresh time.
                if (!isHistoryScreen) {
                    Dependencies.saveLastRefreshTime(HomeActivity.this, System.currentTimeMillis());
                }
                try {
                    fullDayTaskData = response.toResponseModel(FullDayTaskData.class);
                    newTaskData.setNewTasks(fullDayTaskData.getNewTasks());
                    // Route lines are replaced, not merged, on every response.
                    polylines.clear();
                    polylines.addAll(fullDayTaskData.getPolylines());
                    recyclerView.setVisibility(View.VISIBLE);
                    // A fresh call replaces the list and a page appends to it; the offset becomes
                    // the new size.
                    updateLatestData(isFreshCallRequired);

                    // New tasks are stamped with the current time and their starting timer so
                    // their countdown can be computed later. History loads skip all new-task
                    // handling.
                    if (!HomeActivity.this.isHistoryScreen) {
                        if (newTaskData.getNewTasks() != null) {
                            for (List<NewTask> list : newTaskData.getNewTasks()) {
                                for (NewTask task : list) {
                                    task.setPush_time(System.currentTimeMillis());
                                    task.setParentJobTimer(task.getTime_left_in_seconds());
                                }
                            }
                        }
                        getAppManager().setGlobalNewTaskData(newTaskData);
                        // The button text is singular for one new task, and otherwise the count
                        // followed by the plural label. Timers start with the button and stop when
                        // there are no new tasks.
                        if (fullDayTaskData.getNewTaskCount() > 0) {
                            String buttonText;
                            if (fullDayTaskData.getNewTaskCount() == 1) {
                                buttonText = getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this) : Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                            } else {
                                String tasksText;

                                tasksText = getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) + Restring.getString(HomeActivity.this, R.string.s_word) : Restring.getString(HomeActivity.this, R.string.new_tasks);
                                buttonText = fullDayTaskData.getNewTaskCount() + " " + tasksText;

                            }
                            buttonNewOrder.setText(buttonText);
                            buttonNewOrder.setEnabled(true);
                            buttonNewOrder.setVisibility(View.VISIBLE);
                            appManager.startTaskTimer(HomeActivity.this);
                        } else {
                            appManager.clearAllTimer();
                            buttonNewOrder.setVisibility(View.GONE);
                        }
                    }

                    // The merged list is stored for this day so showSavedTask can show it offline.
                    RealmOperations.saveTaskInDb(HomeActivity.this, timeSortedTasksList, currentDate);
                    appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));
                    // Same pool handling as showSavedTask: pool sorting is chosen automatically
                    // only when no filters were ever saved.
                    boolean poolingEnabled = isPoolingEnabledForAnyTask();
                    rlSortingPool.setVisibility(poolingEnabled || Dependencies.isPoolingEnabledForAnyTask(HomeActivity.this) ? View.VISIBLE : View.GONE);
                    if (poolingEnabled && filters == null) {
                        rlSortingPool.performClick();
                        filters = new Filters();
                        filters.setTaskSorting(Constants.TaskSortingFilter.POOL.code);
                        filters.setKeyword(etSearch.getText().toString());
                        filters.setTemplateList(templateList);
                        Dependencies.saveFilters(HomeActivity.this, filters);
                    }
                    if (filters != null) {
                        performSearch(filters.getKeyword());
                    } else {
                        renderUI(timeSortedTasksList);
                    }
                    updateOnDemandTasks();
                } catch (Exception e) {
                    // A parse failure shows the no-task view and an error message.
                    e.printStackTrace();
                    renderUI(null);
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), Codes.SnackBarType.ERROR);
                }
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }

            @Override
            public void failure(APIError error) {
                isRefreshing = false;
                AppManager.getInstance().setGlobalNewTaskData(null);
                // A network error with caching on falls back to the stored tasks for the day.
                if (AppManager.getInstance().isCachingEnable(HomeActivity.this)
                        && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                    showSavedTask(currentDate);
                } else {
                    // Errors of kind SHOW_ERROR_MESSAGE get no snackbar here.
                    if (Codes.StatusCode.get(error.getStatusCode()) != Codes.StatusCode.SHOW_ERROR_MESSAGE) {
                        Utils.snackBar(HomeActivity.this,
                                error.getMessage(),
                                Codes.SnackBarType.ERROR);
                    }
                    // Other failures drop the list. A saved pool sorting is cleared through the
                    // clear-sorting button, which also saves the default.
                    timeSortedTasksList = null;
                    fullDayTaskData = null;
                    rlSortingPool.setVisibility(View.GONE);
                    //if filter is applied then reset to default
                    if (filters != null && filters.getTaskSorting() == Constants.TaskSortingFilter.POOL.code) {
                        rlClearSorting.performClick();
                    }
                    if (filters != null) {
                        performSearch(filters.getKeyword());
                    } else {
                        renderUI(null);
                    }
                }
                buttonNewOrder.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }
        });

    }

    /**
     * Every result first stops the refresh spinners and hides the keyboard; only RESULT_OK results
     * are handled further.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshNoTask.setRefreshing(false);
        Utils.hideSoftKeyboard(this);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A camera photo for the face check; Utils.isClickable guards against handling it
                // twice.
                case Codes.ImageSelection.CAPTURE_FROM_CAMERA:
                    if (Utils.isClickable()) {
                        compressAndSaveImageBitmap();
                    }
                    break;
                // Although written before the other labels, default runs only for request codes
                // that match none of them. The scanner's parser returns null for codes other than
                // its own.
                default:
                    // any other request code is treated as a barcode scan result
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        closeSideMenu();
                        if (result.getContents() != null) {
                            assignTaskViaBarcode(result.getContents());
                        }
                    }
                    break;
                // Screens opened from the side menu simply close the menu on return.
                case Codes.Request.OPEN_NOTIFICATION_ACTIVITY:
                case Codes.Request.OPEN_AVAILABILITY_ACTIVITY:
                case Codes.Request.OPEN_EARNING_ACTIVITY:
                case Codes.Request.OPEN_WEBVIEW_ACTIVITY:
                case Codes.Request.OPEN_CAPACITY_MANAGEMENT:
                case Codes.Request.OPEN_HEATMAP_ACTIVITY:
                    closeSideMenu();
                    break;

                case Codes.Request.OPEN_PAYOUT_ACTIVITY:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        selectedMode = bundle.getInt("payout_mode", 0);
                        // Modes 0 and -1 show 'not selected'; any other mode is shown by its
                        // payout method label.
                        if (selectedMode != -1 && selectedMode != 0) {
                            tvPaymentMode.setText(Constants.PayoutMethods.getPayoutMethods(selectedMode).label);
                        } else {
                            tvPaymentMode.setText(Restring.getString(this, R.string.not_selected));
                        }
                    }
                    closeSideMenu();
                    break;

                // A created task reloads the day with one more than the current count plus any
                // announced tasks; for example, 10 loaded and none announced asks for 11.
                case Codes.Request.OPEN_ADD_TASK_ACTIVITY:
                    boolean reloadTasks = data.getExtras().getBoolean("reload_tasks_list", false);
                    Log.i(TAG, "isRefresh ==" + reloadTasks);
                    closeSideMenu();
                    int currentCount;
                    int limit;
                    if (reloadTasks) {
                        channelId = "home_refresh_create_task_screen";
                        currentCount = timeSortedTasksList == null ? 0 : timeSortedTasksList.size();
                        limit = taskRefreshExtraLimit + currentCount + 1;
                        loadTasksFor(selectedDate, false, true, limit);
                    }
                    break;
                // On the home screen, the task screen may ask for a full reload, report a status
                // change or deletion, and hand back the task it showed.
                case Codes.Request.OPEN_TASK_ACTIVITY:
                    if (!isHistoryScreen) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            boolean shouldApiHit = extras.getBoolean("update_all_data", false);
                            String deleteMessage = extras.getString("delete_message");
                            currentTask = extras.getParcelable("current_task");
                            // A status change shows the message as a success; otherwise a
                            // non-empty message is shown as an error.
                            if (extras.getString("job_status_changed") != null && !extras.getString("job_status_changed").isEmpty()) {
                                Utils.snackBar(this, deleteMessage, Codes.SnackBarType.SUCCESS);
                            } else {
                                if (!Utils.isEmpty(deleteMessage)) {
                                    Utils.snackBar(this, deleteMessage, Codes.SnackBarType.ERROR);
                                }
                            }

                            if (shouldApiHit) {
                                channelId = "home_refresh_related_task_screen";
                                currentCount = timeSortedTasksList == null ? 0 : timeSortedTasksList.size();
                                limit = taskRefreshExtraLimit + currentCount;
                                loadTasksFor(selectedDate, false, true, limit);
                                return;
                            } else {
                                // Without a full reload, the list is redrawn from the local copy
                                // of the picked day. The reload flag first goes through
                                // onTaskStatusChanged with purpose 0.
                                if (extras.getBoolean("reload_tasks_list", false)) {
                                    onTaskStatusChanged(0, null);
                                }
                                showSavedTask(selectedDate);

                            }

                        }
                    } else {
                        // On the history screen, only should_api_hit decides whether to reload.
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            String deleteMessage = extras.getString("delete_message");
                            shouldAPiHit = extras.getBoolean("should_api_hit");

                            if (extras.getString("job_status_changed") != null && !extras.getString("job_status_changed").isEmpty()) {
                                Utils.snackBar(this, deleteMessage, Codes.SnackBarType.SUCCESS);
                            } else {
                                if (!Utils.isEmpty(deleteMessage)) {
                                    Utils.snackBar(this, deleteMessage, Codes.SnackBarType.ERROR);
                                }
                            }

                            if (shouldAPiHit) {
                                channelId = "home_refresh_open_task_screen";
                                currentCount = timeSortedTasksList == null ? 0 : timeSortedTasksList.size();
                                limit = taskRefreshExtraLimit + currentCount;
                                loadTasksFor(selectedDate, false, true, limit);
                            }
                        }
                    }
                    break;
                // Taking tasks from the available list reloads the picked day.
                case Codes.Request.OPEN_FREELANCER_ACTIVITY:
                    closeSideMenu();
                    channelId = "home_refresh_freelancer_screen";
                    loadTasksFor(selectedDate, false, true, 0);
                    break;
                case Codes.Request.OPEN_TAXI_ACTIVITY:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String deleteMessage = extras.getString("delete_message");
                        shouldAPiHit = extras.getBoolean("should_api_hit");

                        if (!Utils.isEmpty(extras.getString("job_status_changed"))) {
                            Utils.snackBar(this, deleteMessage, Codes.SnackBarType.SUCCESS);
                        } else {
                            if (!Utils.isEmpty(deleteMessage)) {
                                Utils.snackBar(this, deleteMessage, Codes.SnackBarType.ERROR);
                            }
                        }

                        if (shouldAPiHit) {
                            channelId = "home_refresh_taxi_screen";
                            currentCount = timeSortedTasksList == null ? 0 : timeSortedTasksList.size();
                            limit = taskRefreshExtraLimit + currentCount;
                            loadTasksFor(selectedDate, false, true, limit);
                        }
                    }
                    break;

                // Settings return updated fleet info and a map style flag, which closeSideMenu
                // applies.
                case Codes.Request.OPEN_SETTINGS_ACTIVITY:
                    extras = data.getExtras();
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    isMapStyleChanged = extras.getInt("map_style_changed");
                    closeSideMenu();
                    break;
                case Codes.Request.OPEN_PROFILE_ACTIVITY:
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    Log.i(TAG, "OPEN_PROFILE_ACTIVITY ==" + fleetInfo.isFaceProfileImageAvailable());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    break;
                // The button follows whatever new-task groups remain. A task handed back opens the
                // taxi screen, marked to reload when it returns.
                case Codes.Request.OPEN_NEW_TASK_ACTIVITY:
                    if (getAppManager().getGlobalNewTaskData() != null) {
                        if (Utils.isEmpty(getAppManager().getGlobalNewTaskData().getNewTasks())) {
                            buttonNewOrder.setVisibility(View.GONE);
                        } else {
                            buttonNewOrder.setVisibility(View.VISIBLE);
                            getAppManager().startTaskTimer(this);
                        }
                    } else {
                        buttonNewOrder.setVisibility(View.GONE);
                    }
                    Bundle bundle2 = null;
                    if (data != null) {
                        bundle2 = data.getExtras();
                    }
                    if (bundle2 != null) {
                        Task task = bundle2.getParcelable(Task.class.getName());
                        bundle2.putBoolean("should_api_hit", true);
                        if (task != null) {
                            Log.e(TAG, "Request Code :: OPEN NEW TASK");
                            Transition.INSTANCE.transitForResult(this, TaxiActivity.class, Codes.Request.OPEN_TAXI_ACTIVITY, bundle2);
                        }
                    }
                    break;

                // History may have changed the saved filters, so they are re-read. The home screen
                // reloads when asked, or switches to the day the history screen ended on;
                // otherwise it just re-filters the current list. Templates are fetched again in
                // every case.
                case Codes.Request.OPENED_HISTORY_ACTIVITY:
                    closeSideMenu();
                    Bundle bundle3 = data.getExtras();
                    filters = Dependencies.getFilters(this);
                    if (bundle3 != null && bundle3.getBoolean("should_api_hit")) {
                        channelId = "home_refresh_history";
                        currentCount = timeSortedTasksList == null ? 0 : timeSortedTasksList.size();
                        limit = taskRefreshExtraLimit + currentCount;
                        loadTasksFor(currentDate, false, true, limit);
                    } else if (bundle3 != null && !selectedDate.equals(bundle3.getString("selected_date"))) {
                        currentDate = bundle3.getString("selected_date");
                        String date = currentDate;
                        channelId = "home_refresh_history";
                        loadTasksFor(date, false, true, 0);
                    } else if (filters != null) {
                        performSearch(filters.getKeyword());
                    } else {
                        renderUI(timeSortedTasksList);
                    }
                    getTemplates();
                    break;
                case Codes.Request.OPEN_KYC_ACTIVITY:
                    fleetInfo = getAppManager().getFleetInfo();
                    closeSideMenu();
                    break;
            }
            // After any handled result, agents still without a face profile image are prompted
            // again.
            if (fleetInfo != null) {
                if (fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
                    Log.i(TAG, "profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
                    profileImageError();
                }
                Log.i(TAG, "after if profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
            }
        }
    }

    /**
     * Moves the completed tasks to the end of the list.
     *
     * @param tasksList All Tasks
     */
    private void stackDownCompletedTasksIn(ArrayList<Task> tasksList) {
        // Keeps the relative order inside both groups; for example, [A done, B, C done, D] becomes
        // [B, D, A, C].
        ArrayList<Task> completedTasks = new ArrayList<>();
        for (Task task : tasksList) {
            if (task.isCompleted()) {
                completedTasks.add(task);
            }
        }
        tasksList.removeAll(completedTasks);
        tasksList.addAll(completedTasks);
    }

    /**
     * Returns the open tasks linked with the given one, or an empty list when nothing is loaded.
     * For a routed task that means every open routed task. Otherwise it means every open task
     * sharing its pickup-delivery key (case-insensitive), including the task itself when open.
     */
    public ArrayList<Task> getParentTaskList(Task task) {
        ArrayList<Task> parentTasks = new ArrayList<>();
        if (timeSortedTasksList == null || timeSortedTasksList.isEmpty()) return parentTasks;
        if (task.isRoutedTask()) {
            for (Task mTask : timeSortedTasksList) {
                if (mTask.isRoutedTask() && !mTask.isCompleted()) {
                    parentTasks.add(mTask);
                }
            }
        } else {
            for (Task mTask : timeSortedTasksList) {
                if (task.getPickupDeliveryRelationship().equalsIgnoreCase(mTask.getPickupDeliveryRelationship()) && !mTask.isCompleted()) {
                    parentTasks.add(mTask);
                }
            }
        }
        return parentTasks;
    }

    /**
     * Hides the travel summary and does nothing while a load runs. The menu slides in from the
     * reading-start side, and once it is in, the map, no-task view and new-order button hide. The
     * sheet collapses to a 30 dp peek.
     */
    private void openSideMenu() {
        layoutTravelSummary.setVisibility(View.GONE);
        cancelLocationUpdateListener();
        if (isRefreshing) {
            Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.please_wait_text), Codes.SnackBarType.MESSAGE);
            return;
        }
        layoutSideMenu.setVisibility(View.VISIBLE);
        fabNavigation.hide();
        fabCurrentLocation.hide();

        YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideInRight : Techniques.SlideInLeft).duration(300).onStart(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                        // The new-order button slides out unless a loaded day reported no new
                        // tasks.
                        if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(buttonNewOrder);
                    }
                }
        ).onEnd(new YoYo.AnimatorCallback() {
            @Override
            public void call(Animator animator) {
                layoutMapView.setVisibility(View.GONE);
                frameNoTask.setVisibility(View.GONE);
                buttonNewOrder.setVisibility(View.GONE);
            }
        }).playOn(layoutSideMenu);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Style 0 keeps the default map with dark header icons and text. Any other style loads the
     * dark raw style with white icons and text.
     */
    private void setMapView() {
        if (googleMap != null) {
            if (appManager.getMapStyleApp(this) == 0 && googleMap != null) {
                googleMap.setMapStyle(null);
                vTopColor.setBackgroundResource(R.drawable.black_gradient);
                imgBurgerButton.setBackgroundResource(R.drawable.ic_dehaze_black_24dp);
                tvDate.setTextColor(ContextCompat.getColor(this, R.color.black));
                imgFilterIcon.setImageResource(R.drawable.ic_combined_shape_black);
                tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_date_black, 0);
                tvHistoryHeader.setTextColor(ContextCompat.getColor(this, R.color.black));
                ivBack.setBackgroundResource(R.drawable.ic_go_back_black);
            } else {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                        this, R.raw.map_style_black));
                vTopColor.setBackgroundResource(R.drawable.white_gradient);
                imgFilterIcon.setImageResource(R.drawable.ic_combined_shape);
                tvDate.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_date, 0);
                imgBurgerButton.setBackgroundResource(R.drawable.ic_dehaze_white_24dp);
                tvHistoryHeader.setTextColor(ContextCompat.getColor(this, R.color.white));
                ivBack.setBackgroundResource(R.drawable.ic_go_back_white);
            }
        }
    }

    /**
     * Re-applies a changed map style, shows the map again and slides the menu out. With tasks
     * listed, the new-order button slides back; with none, the no-task view returns instead. On
     * the home screen the new-task state is re-checked afterwards, and the sheet expands.
     */
    private void closeSideMenu() {
        if (isMapStyleChanged == 1) {
            isMapStyleChanged = 0;
            setMapView();
        }
        layoutMapView.setVisibility(View.VISIBLE);
        if (frameBottomSheet.getVisibility() != View.GONE && timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            YoYo.with(Techniques.SlideOutLeft).duration(200)
                    .onStart(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                                YoYo.with(Techniques.SlideInUp).duration(200).playOn(buttonNewOrder);
                        }
                    })
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            layoutSideMenu.setVisibility(View.GONE);
                            if (!isHistoryScreen)
                                checkNewTaskAvailable();
                        }
                    })
                    .playOn(layoutSideMenu);
        } else {
            frameNoTask.setVisibility(View.VISIBLE);
            fabCurrentLocation.hide();
            fabNavigation.hide();
            YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideOutRight : Techniques.SlideOutLeft)
                    .duration(400).onStart(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    YoYo.with(Techniques.SlideInUp).duration(200).playOn(frameNoTask);
                    if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                        YoYo.with(Techniques.SlideInUp).duration(200).playOn(buttonNewOrder);
                }
            })
                    .onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            layoutSideMenu.setVisibility(View.GONE);
                            if (!isHistoryScreen)
                                checkNewTaskAvailable();
                        }
                    }).playOn(layoutSideMenu);
        }
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Releases the receivers, the location timer and the fetcher. New-task timers are cleared only
     * when this is not the history instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTaskTimerFinish);
        if (!isHistoryScreen)
            getAppManager().clearAllTimer();
        cancelLocationUpdateListener();
        if (locationFetcher != null)
            locationFetcher.destroy();
    }

    /**
     * Jumps the calendar to today's month; nothing happens if it already shows that month.
     */
    private void renderCurrentMonth() {
        int currentMonth = dateUtils.getCurrentMonth();
        int currentYear = dateUtils.getCurrentYear();
        if (month == currentMonth && year == currentYear)
            return;
        month = currentMonth;
        year = currentYear;
        renderAndFetch();
    }

    /**
     * Builds the 42-cell grid of six rows of seven. It holds the month's days, leading cells with
     * the last days of the previous month, and trailing cells numbered from 1.
     */
    private void renderMonthOnCalendar() {
        dateInfoList = new ArrayList<>();
        ArrayList<DateItem> dateItemsList = dateUtils.getAllDatesInMonth(month, year);

        DateItem startDateItem = dateItemsList.get(0);
        GregorianCalendar cal = new GregorianCalendar(startDateItem.getYear(), startDateItem.getMonth(), startDateItem.getDay());
        int startDayOfWeek = dateUtils.get(cal, Calendar.DAY_OF_WEEK);
        // The month before January is December of the previous year.
        int previousMonth = this.month == 0 ? 11 : this.month - 1;

        int previousMonthDaysCount = this.month == 0 ? dateUtils.getDaysCount(previousMonth, year - 1)
                : dateUtils.getDaysCount(previousMonth, year);

        for (DateItem dateItem : dateItemsList) {
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfoList.add(dateInfo);
        }

        // Fill the leading cells with the last days of the previous month
        for (int i = 0; i < startDayOfWeek - 1; i++) {
            // A start day of 4 after a 31-day month gives 3 leading cells. Inserting 31, then 30,
            // then 29 at the front leaves them in the order 29, 30, 31.
            DateItem dateItem = DateItem.create(previousMonthDaysCount - i);
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfo.setIsExtra(true);
            dateInfoList.add(0, dateInfo);
        }

        // Fill the remaining cells of the six-week grid with the next month's days
        int remainingDays = 42 - dateInfoList.size();
        for (int i = 1; i <= remainingDays; i++) {
            DateItem dateItem = DateItem.create(i);
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfo.setIsExtra(true);
            dateInfoList.add(dateInfo);
            dateItemsList.add(DateItem.create(i));
        }

        invokeAdapter();
    }

    /**
     * Face check photo, uploaded only while off duty. It is then compared either by the SDK, on a
     * background thread with the result posted back to the UI thread, or on the server. A match
     * leads to going on duty.
     */
    private void compressAndSaveImageBitmap() {
        String imagePath = imageUtils.compressImageOfFaceCompare();
        if (imagePath == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), Codes.SnackBarType.ERROR);
            return;
        }

        // An agent already on duty needs no check, so the photo is turned away with a message.
        if (!AppManager.getInstance().getFleetStatus(this)) {
            ProgressDialog.INSTANCE.show(this);

            AppManager.getInstance().updateImage(this, imagePath, "face_compare_attempts", new AWSUploadListener() {

                @Override
                public void onUploaded(String url) {
                    // SDK comparison downloads the reference image and compares it with the new
                    // photo off the main thread. This path is also taken when fleet info is
                    // missing.
                    if (fleetInfo == null || fleetInfo.isCompareFaceUsingSDK()) {
                        new Thread(() -> {
                            Log.e("----------......... ", "downloading image");
                            ImageUtils.setCallbackFileDownload(input -> {
                                Log.e("----------......... ", "comparing start aws");
                                AppManager.getInstance().compareTwoFace(input, imagePath,
                                        similarity -> HomeActivity.this.runOnUiThread(() -> {
                                            Log.e("----------......... ", "addFaceCompareAttempts");
                                            addFaceCompareAttempts(url, similarity, similarity >= Constants.FaceCompare.THRESHOLD);
                                        }));
                            });
                        }).start();

                    } else {
                        // Server comparison sends the URL of the uploaded image.
                        checkIdentity(url);
                    }
                }

                @Override
                public void onError(String message) {
                    ProgressDialog.dismiss();
                    Utils.snackBar(HomeActivity.this, message, Codes.SnackBarType.ERROR);
                }
            });
        } else {
            Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.you_are_already_on_duty), findViewById(R.id.rlParent), Codes.SnackBarType.ERROR);
        }

    }

    /**
     * Calendar adapter callback with one day's counts; null leaves the totals unchanged.
     */
    @Override
    public void updateCalender(DateTasks dateInfo) {

        if (dateInfo == null) return;
        tvPendingTasksValue.setText(dateInfo.getIncomplete_tasks());
        tvTotalTasksValue.setText(dateInfo.getTotal_tasks());

    }

    /**
     * The counters read 0 until the month's counts arrive and a day is picked.
     */
    private void renderAndFetch() {
        setMonthYear();
        tvPendingTasksValue.setText("0");
        tvTotalTasksValue.setText("0");
        renderMonthOnCalendar();
        fetchTasksCountFor();
    }

    /**
     * A new adapter is created per render, so the grid shows the rebuilt dateInfoList.
     */
    private void invokeAdapter() {

        calendarAdapter = new CalendarAdapter(this, dateInfoList);
        gvCalendar.setAdapter(calendarAdapter);
    }

    /**
     * The title is the month name and year in the device locale, built from the 0-based month
     * field.
     */
    private void setMonthYear() {
        Date date = new GregorianCalendar(year, month, 1).getTime();
        DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        String text = formatter.format(date);
        tvMonthYear.setText(text);
    }

    /**
     * January steps back to December of the previous year; the next method wraps December forward
     * to January of the next year.
     */
    private void renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
        if (month == 0) {
            month = 11;
            year--;
        } else month--;
        renderAndFetch();
    }

    private void renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
        if (month == 11) {
            month = 0;
            year++;
        } else month++;
        renderAndFetch();
    }

    /**
     * Sends the scanned code to assign its task. Success and failure both show the server message
     * and offer another scan.
     */
    private void assignTaskViaBarcode(String barcode) {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("barcode", barcode);
        RestClient.getApiInterface(this).scanTasks(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        scanAnotherDialog(commonResponse.getMessage() + ". " + Restring.getString(HomeActivity.this, R.string.another_code));
                    }

                    @Override
                    public void failure(APIError error) {
                        scanAnotherDialog(error.getMessage() + ". " + Restring.getString(HomeActivity.this, R.string.another_code));
                    }
                });
    }

    /**
     * The positive action starts another scan; the negative action does nothing.
     */
    private void scanAnotherDialog(String message) {
        new OptionsDialog.Builder(HomeActivity.this)
                .message(message)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int identifier, Bundle args) {
                        new IntentIntegrator(HomeActivity.this).setOrientationLocked(false)
                                .setCaptureActivity(CustomScannerActivity.class).initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int identifier, Bundle args) {

                    }
                }).build().show();
    }

    /**
     * Replaces loaded tasks that share a job id with the given ones, ignoring ids that are not
     * loaded, then re-links, re-filters and redraws. Does nothing for an empty input or before
     * anything is loaded.
     */
    private void updateTaskOffline(ArrayList<Task> tasks) {
        if (tasks == null || tasks.isEmpty() || timeSortedTasksList == null)
            return;
        for (Task mTask : tasks) {
            for (int i = 0; i < timeSortedTasksList.size(); i++) {
                if (Utils.assign(mTask.getJob_id()).equals(Utils.assign(timeSortedTasksList.get(i).getJob_id()))) {
                    timeSortedTasksList.set(i, mTask);
                    break;
                }
            }
        }
        timeSortedTasksList = getLinkTaskStatus(timeSortedTasksList);
        if (filters != null)
            performSearch(filters.getKeyword());
        else
            renderUI(timeSortedTasksList);
        updateOnDemandTasks();
    }

    /**
     * Applies a duty change from the switches. Prerequisites are checked only when going on duty,
     * and nothing is sent if the status already matches. Otherwise the switches update at once and
     * stay disabled until the request finishes.
     */
    private void toggleFleetStatus(boolean onDuty) {
        if (!getAppManager().validatePreRequisites(HomeActivity.this) && onDuty)
            return;
        // The sheet drops to a 30 dp peek even if the status turns out to be unchanged.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        if (AppManager.getInstance().getFleetStatus(this) == onDuty)
            return;
        // Listeners are detached while the switches are set, so the programmatic change does not
        // re-enter onCheckedChanged.
        switchFleetStatus.setOnCheckedChangeListener(null);
        switchFleetStatusNoTask.setOnCheckedChangeListener(null);
        vFleetStatus.setOnCheckedChangeListener(null);
        vFleetStatus.setChecked(onDuty);
        switchFleetStatus.setChecked(onDuty);
        switchFleetStatusNoTask.setChecked(onDuty);
        vFleetStatus.setOnCheckedChangeListener(HomeActivity.this);
        switchFleetStatus.setOnCheckedChangeListener(HomeActivity.this);
        switchFleetStatusNoTask.setOnCheckedChangeListener(HomeActivity.this);
        switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(HomeActivity.this, onDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(HomeActivity.this, onDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(HomeActivity.this, onDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        tvOnlineStatus.setText(Restring.getString(HomeActivity.this, onDuty ? R.string.on_duty : R.string.off_duty));

        Bundle bundle = new Bundle();
        bundle.putBoolean("status", onDuty);
        AppManager.getInstance().logFirebaseEvent(onDuty ? "hamburger_on_duty" : "hamburger_off_duty", bundle);
        vFleetStatus.setEnabled(false);
        switchFleetStatus.setEnabled(false);
        switchFleetStatusNoTask.setEnabled(false);

        // With the duty geofence, going on duty waits for a location fix first, so the request
        // carries a fresh position.
        if (getFleetInfo().isChangeDutyGeofence() && onDuty) {
            showLocationSnackbar();
            if (locationFetcher != null)
                locationFetcher.destroy();

            locationFetcher = new LocationFetcher(HomeActivity.this, 1000, 2, new LocationFetcher.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location, int locationStatus) {
                    // Any callback proceeds except a fix at exactly 0,0.
                    if (location == null || location.getLatitude() != 0 || location.getLongitude() != 0) {
                        LocationUtils.saveLocation(HomeActivity.this, location);
                        if (locationFetcher != null)
                            locationFetcher.destroy();
                        changeFleetStatusApi(true);
                    }
                }
            });
        } else {
            // Otherwise the request goes out at once. When going on duty, a separate fix updates
            // the saved location afterwards.
            if (onDuty) {
                if (locationFetcher != null)
                    locationFetcher.destroy();
                locationFetcher = new LocationFetcher(this,
                        1000, 2, new LocationFetcher.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location, int locationStatus) {
                        // A fix at exactly 0,0 is ignored, and the fetcher is not destroyed.
                        if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
                            return;

                        LocationUtils.saveLocation(HomeActivity.this, location);
                        if (locationFetcher != null)
                            locationFetcher.destroy();
                        AppManager.getInstance().updateCurrentLocation(HomeActivity.this);
                    }
                });
            }
            changeFleetStatusApi(onDuty);
        }
    }

    /**
     * Sends the new availability with the last saved coordinates. Ignored while a status request
     * is already running.
     */
    private void changeFleetStatusApi(final boolean isOnDuty) {
        if (isFleetStatusInProgress) {
            return;
        }
        isFleetStatusInProgress = true;
        final LatLng lastLatLng = LocationUtils.getLastLatLng(this);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("is_available", isOnDuty ? 1 : 0)
                .add("latitude", lastLatLng.latitude)
                .add("longitude", lastLatLng.longitude)
                .add("from_agent_app", 1)
                .build();
        RestClient.getApiInterface(this).changeFleetStatus(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        isFleetStatusInProgress = false;
                        vFleetStatus.setEnabled(true);
                        switchFleetStatus.setEnabled(true);
                        switchFleetStatusNoTask.setEnabled(true);
                        if (fleetInfo == null) {
                            fleetInfo = AppManager.getInstance().getFleetInfo();
                        }
                        // Success stores the new status and shows the server's popup when it is
                        // active (1) and has text.
                        setFleetStatus(isOnDuty);
                        dismissSnackbar();

                        final ChangeFleetStatus changeFleetStatus = commonResponse.toResponseModel(ChangeFleetStatus.class);
                        if (changeFleetStatus != null) {
                            final PopUpMessage popUpMessage = changeFleetStatus.getPopUpMessage();
                            if (popUpMessage.isActive() == 1 && !Utils.isEmpty(popUpMessage.getMessage())) {
                                // Alert message is allowed to display
                                new AlertDialog.Builder(HomeActivity.this)
                                        .centerTitle(true)
                                        .title(Restring.getString(HomeActivity.this, R.string.change_fleet_status_popup_title))
                                        .message(popUpMessage.getMessage())
                                        .build().show();
                            }
                        }
                    }

                    @Override
                    public void failure(final APIError error) {
                        isFleetStatusInProgress = false;
                        vFleetStatus.setEnabled(true);
                        switchFleetStatus.setEnabled(true);
                        switchFleetStatusNoTask.setEnabled(true);
                        // Failure sets the switches back to the previous status.
                        setFleetStatus(!isOnDuty);
                        dismissSnackbar();
                    }
                });
    }

    /**
     * Saves the fleet status and updates the status switches and labels.
     *
     * @param isOnDuty whether the fleet is on duty
     */
    public void setFleetStatus(boolean isOnDuty) {
        // Stored before the switches change, so any onCheckedChanged that setChecked fires sees an
        // equal status and sends nothing.
        AppManager.getInstance().setFleetStatus(this, isOnDuty);
        // set status of switches using fleet status
        vFleetStatus.setChecked(isOnDuty);
        switchFleetStatus.setChecked(isOnDuty);
        switchFleetStatusNoTask.setChecked(isOnDuty);
        switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);

        tvOnlineStatus.setText(Restring.getString(this,isOnDuty ? R.string.on_duty : R.string.off_duty));
        // On duty hides both off-duty banners; off duty shows them, on the home screen only.
        if (isOnDuty) {
            layoutFleetStatus.setVisibility(View.GONE);
            layoutFleetStatusNoTask.setVisibility(View.GONE);
        } else {
            // show this switch only in case of home screen, not in history
            if (!isHistoryScreen) {
                layoutFleetStatus.setVisibility(View.VISIBLE);
                layoutFleetStatusNoTask.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moving camera to current position
     */
    private void moveToCurrentPosition() {
        // Animates to the last saved coordinates at zoom 13 with a 41.25° tilt.
        if (googleMap != null) {
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)//floating point value from 2.0 to 21.0 inclusive
                    .tilt(41.25f)//tilt value (0 to 90)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Turns the panel's ticks, keyword and templates into a Filters object, saves it and applies
     * it at once.
     */
    private void saveFilters() {
        if (filters == null) {
            filters = new Filters();
        }

        ArrayList<String> taskStatusList = new ArrayList<>();
        // Only the statuses offered on this screen kind are read. For example, ticks on assigned
        // and started store those two status values as text.
        if (!isHistoryScreen) {
            if (isChecked(imgTickAssign)) {
                taskStatusList.add("" + Constants.TaskStatus.ASSIGNED.value);
            }
            if (isChecked(imgTickAccepted)) {
                taskStatusList.add("" + Constants.TaskStatus.ACCEPTED.value);
            }
            if (isChecked(imgTickStarted)) {
                taskStatusList.add("" + Constants.TaskStatus.STARTED.value);
            }
            if (isChecked(imgTickArrived)) {
                taskStatusList.add("" + Constants.TaskStatus.ARRIVED.value);
            }
            filters.setHomeTaskStatusList(taskStatusList);
        } else {
            if (isChecked(imgTickCancelled)) {
                taskStatusList.add("" + Constants.TaskStatus.CANCELED.value);
            }
            if (isChecked(imgTickSuccessful)) {
                taskStatusList.add("" + Constants.TaskStatus.SUCCESSFUL.value);
            }
            if (isChecked(imgTickFailed)) {
                taskStatusList.add("" + Constants.TaskStatus.FAILED.value);
            }
            filters.setHistoryTaskStatusList(taskStatusList);
        }


        // One sorting is stored, checked in the order distance, time, pool, and otherwise default.
        if (isChecked(imgTickDistance)) {
            filters.setTaskSorting(Constants.TaskSortingFilter.DISTANCE.code);
        } else if (isChecked(imgSortingTime)) {
            filters.setTaskSorting(Constants.TaskSortingFilter.TIME.code);
        } else if (isChecked(imgTickPool)) {
            filters.setTaskSorting(Constants.TaskSortingFilter.POOL.code);
        } else {
            filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
        }


        filters.setKeyword(etSearch.getText().toString());
        filters.setTemplateList(templateList);
        Dependencies.saveFilters(this, filters);
        performSearch(filters.getKeyword());
    }

    /**
     * Narrows the day list by keyword, then hands it on to status and template filtering.
     */
    private void performSearch(String keyword) {
        // Reset filter UI before searching
        toggleFilter(false);
        // A blank keyword skips the text search; the whole list goes to filterTaskByStatus only
        // when filters exist.
        if (Utils.isEmpty(keyword)) {
            if (filters != null) {
                filterTaskByStatus(timeSortedTasksList);
            }
            return;
        }

        Log.i(TAG, "keys:" + keyword);
        toggleFilter(true);
        // task fields are compared in lower case
        keyword = keyword.toLowerCase();

        // Works on a copy, so the day list itself is not changed.
        ArrayList<Task> tempList = new ArrayList<>();
        if (timeSortedTasksList != null) {
            tempList.addAll(timeSortedTasksList);
        }
        ArrayList<Task> filterTaskList = new ArrayList<>();
        for (Task task : tempList) {
            // Case-insensitive substring match over address, customer, job id, start and end time,
            // description, phone, order id and custom fields. For example, '12' matches job id
            // 'A1234'.
            boolean isContainKey = task.getJobAddress().trim().toLowerCase().contains(keyword)
                    || task.getCustomerName().trim().toLowerCase().contains(keyword)
                    || task.getJob_id().trim().toLowerCase().contains(keyword)
                    || task.getEndTime(this).trim().toLowerCase().contains(keyword)
                    || task.getJob_description().trim().toLowerCase().contains(keyword)
                    || task.getPhoneNumber().trim().toLowerCase().contains(keyword)
                    || task.getStartTime(this).trim().toLowerCase().contains(keyword)
                    || task.getOrder_id().trim().toLowerCase().contains(keyword)
                    || isCustomFieldsContain(task, keyword);
            Log.i(TAG, "isContainKey:" + isContainKey);
            if (isContainKey) {
                filterTaskList.add(task);
            }
        }

        // No match shows the no-task view with the filter message set just above.
        if (filterTaskList.isEmpty()) {
            renderUI(null);
        } else {
            if (filters != null) {
                filterTaskByStatus(filterTaskList);
            } else {
                renderUI(filterTaskList);
            }
        }
    }

    /**
     * A custom field matches on its display name, the agent-entered data or its own data, all
     * compared in lower case.
     */
    private boolean isCustomFieldsContain(Task task, String keyword) {
        if (task.hasCustomFields()) {
            for (CustomField customField : task.getFields().getCustom_field()) {
                if (customField.getDisplayName().toLowerCase().contains(keyword)
                        || Utils.assign(customField.getFleet_data()).toLowerCase().trim().contains(keyword)
                        || Utils.assign(customField.getData()).toLowerCase().trim().contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the saved status and template choices to a list, then sorting; requires filters to
     * be set. Only the statuses valid for this screen kind count as chosen.
     */
    private void filterTaskByStatus(ArrayList<Task> filteredTaskList) {
        Log.i(TAG, "filters:" + filters.toString());
        ArrayList<Task> resultList = new ArrayList<>();
        if (filteredTaskList != null) {
            resultList.addAll(filteredTaskList);
        }
        ArrayList<Task> finalList = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        boolean isTaskStatusSelected = false;
        if (isHistoryScreen) {
            for (String taskStatusList : filters.getHistoryTaskStatusList()) {
                switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(taskStatusList))) {
                    case SUCCESSFUL:
                    case FAILED:
                    case CANCELED:
                        if (!isTaskStatusSelected) {
                            isTaskStatusSelected = true;
                        }
                        //Taking all the selected Task with status
                        list.add(taskStatusList);
                        break;
                }
            }
        } else {
            for (String taskStatusList : filters.getHomeTaskStatusList()) {
                switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(taskStatusList))) {
                    case ASSIGNED:
                    case STARTED:
                    case ARRIVED:
                    case ACCEPTED:
                    case ACKNOWLEDGED:
                        if (!isTaskStatusSelected) {
                            isTaskStatusSelected = true;
                        }
                        //Taking all the selected Task with status
                        list.add(taskStatusList);
                        break;
                }
            }
        }

        boolean isTemplateSelected = false;
        if (filters.getTemplateList() != null) {
            for (Template template : filters.getTemplateList()) {
                if (template.getIsSelected() == 1) {
                    isTemplateSelected = true;
                    break;
                }
            }
        }
        // With no status or template chosen, the list passes through unchanged; otherwise
        // filtering is marked as on.
        if (!isTaskStatusSelected && !isTemplateSelected) {
            finalList.addAll(resultList);
        } else {
            isFilterEnabled = true;
            toggleFilter(true);
            Log.i("isTemplateSelected", "==" + isTemplateSelected);
            // A task passes the template filter when its first custom field's template name
            // matches a selected template, ignoring case. Tasks without custom fields drop out.
            if (isTemplateSelected) {
                ArrayList<Task> tasks = new ArrayList<>();
                for (Task task : resultList) {
                    if (task.hasCustomFields()) {
                        final String taskTemplateName = task.getFields().getCustom_field().get(0).getTemplateName();
                        for (Template template : filters.getTemplateList()) {
                            if (template.getIsSelected() == 1 && template.getTemplateName().equalsIgnoreCase(taskTemplateName)) {
                                tasks.add(task);
                                break;
                            }
                        }
                    }
                }
                resultList.clear();
                resultList.addAll(tasks);
                // kept in final list in case no status filter is applied
                finalList.addAll(tasks);
            }

            // Statuses then narrow the template result; for example, templates keep 5 tasks and
            // the assigned status keeps the 2 of them that are assigned.
            if (isTaskStatusSelected) {
                finalList.clear();
                //Filtering with there status
                for (Task task : resultList) {
                    final int taskStatus = task.getTaskStatus().value;
                    for (String status : list) {
                        if (taskStatus == Utils.toInt(status)) {
                            finalList.add(task);
                            break;
                        }
                    }
                }
            }
        }
        filterTaskBySorting(finalList);
    }

    private boolean isChecked(ImageView imgTick) {
        return imgTick.getVisibility() == View.VISIBLE ? true : false;
    }

    /**
     * Tells whether the given calendar item is the currently selected date.
     * */
    @Override
    public boolean isDateSelected(DateItem dateItem) {
        // Compares the cell with the loaded day (currentDate), not with the picked one.
        Date currentDateTime = DateUtils.getInstance().getDate(currentDate+" 00:00:00", this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDateTime);

        return (dateItem.getDay() == calendar.get(Calendar.DAY_OF_MONTH) && dateItem.getMonth() == calendar.get(Calendar.MONTH) && dateItem.getYear() == calendar.get(Calendar.YEAR));
    }

    /**
     * Fetches the task counts for each day of the selected month
     * and shows them in the calendar.
     * */
    private void fetchTasksCountFor() {
        // Month and year are captured, so a response for a month the user has already left is
        // ignored.
        final int month = this.month;
        final int year = this.year;
        pbLoadingCalendar.setVisibility(View.VISIBLE);
        // The month is sent 1-based, so field value 0 goes out as 1.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("month", month + 1)
                .add("year", year)
                .add("version", "v2")
                .build();
        RestClient.getApiInterface(this).viewTasksForMonth(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (HomeActivity.this.month != month || HomeActivity.this.year != year) {
                    return;
                }
                final DateTasks[] dateTasks = commonResponse.toResponseModel(DateTasks[].class);
                int pos = 0;
                // Counts are assigned in order to the non-extra cells, one per day of the month,
                // so the response must hold at least one entry per day.
                for (DateInfo info : dateInfoList) {
                    if (!info.isExtra()) {
                        info.setDateTasks(dateTasks[pos]);
                        pos++;
                    }
                }
                pbLoadingCalendar.setVisibility(View.GONE);
                calendarAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(APIError error) {
                // On failure the spinner stops and the calendar closes.
                Log.e(TAG, "viewTasksForMonth -> error: " + error.getMessage());
                pbLoadingCalendar.setVisibility(View.GONE);
                manageCalenderVisibility(true);
            }
        });
    }

    /* Convert template names into templateList, keeping their saved selection,
     * and refresh the UI.
     * Arguments: array of template names
     */
    private void updateTemplates(String[] templateNames) {
        // Rebuilds templateList from the fetched names, keeping the selection of names already
        // known (matched ignoring case). New names carry no selection and get the Template field's
        // default.
        JSONArray array = new JSONArray();
        if (filters != null) {
            templateList = filters.getTemplateList();
        }
        try {
            for (String temp : templateNames) {
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("templateName", temp);

                if (templateList != null) {
                    for (Template template : templateList) {
                        if (template.getTemplateName().equalsIgnoreCase(temp)) {
                            jsonobject.put("isSelected", template.getIsSelected());
                            break;
                        }
                    }
                }
                array.put(jsonobject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("templateArray", "=-=" + array);
        Type listType = new TypeToken<ArrayList<Template>>() {
        }.getType();
        // The parsed list replaces templateList, and the template rows are rebuilt from it.
        templateList = new Gson().fromJson(array.toString(), listType);
        setUI();
    }

    /**
     * Refresh status UI after
     * set selected status and search keyword in filter layout
     */
    private void setStatusUI() {
        // Restores the saved keyword with the cursor at its end, then ticks the saved statuses for
        // this screen kind. An empty list unticks all seven and hides clear; a non-empty one turns
        // filtering on.
        if (filters != null) {
            etSearch.setText(filters.getKeyword());
            etSearch.setSelection(etSearch.getText().length());

            if (isHistoryScreen) {
                if (filters.getHistoryTaskStatusList().isEmpty()) {
                    setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                    setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                    setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                    setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                    setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                    setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                    setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);

                    rlClearStatus.setVisibility(View.GONE);
                } else {
                    isFilterEnabled = true;
                    for (String stat : filters.getHistoryTaskStatusList()) {
                        switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(stat))) {
                            case SUCCESSFUL:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                                break;
                            case FAILED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickFailed, tvFilterFailed, tvFailedCount);
                                break;
                            case CANCELED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                                break;
                        }
                    }
                }
            } else {
                if (filters.getHomeTaskStatusList().isEmpty()) {
                    setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                    setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                    setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                    setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                    setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                    setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                    setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);

                    rlClearStatus.setVisibility(View.GONE);
                } else {
                    isFilterEnabled = true;
                    for (String stat : filters.getHomeTaskStatusList()) {
                        switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(stat))) {
                            case ASSIGNED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                                break;
                            case STARTED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickStarted, tvFilterStarted, tvStartedCount);
                                break;
                            case ARRIVED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickArrived, tvFilterArrived, tvArrivedCount);
                                break;
                            case ACCEPTED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ticks the saved sorting. Pool, distance or time also show clear and turn filtering on;
     * default, or no filters at all, unticks all three.
     */
    private void setSortingUI(){
        if(filters!=null) {
            switch (Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting())) {
                case POOL:
                    isFilterEnabled = true;
                    setFilterUI(true,imgTickPool,tvSortingPool,null);
                    setFilterUI(false,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(false,imgSortingTime,tvSortingTime,null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;

                case DISTANCE:
                    isFilterEnabled = true;
                    setFilterUI(true,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(false,imgSortingTime,tvSortingTime,null);
                    setFilterUI(false,imgTickPool,tvSortingPool,null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;

                case TIME:
                    isFilterEnabled = true;
                    setFilterUI(false,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(true,imgSortingTime,tvSortingTime,null);
                    setFilterUI(false,imgTickPool,tvSortingPool,null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;

                case DEFAULT:
                    setFilterUI(false,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(false,imgSortingTime,tvSortingTime,null);
                    setFilterUI(false,imgTickPool,tvSortingPool,null);
                    rlClearSorting.setVisibility(View.GONE);
                    break;
            }
        } else {
            setFilterUI(false,imgTickDistance,tvSortingDistance,null);
            setFilterUI(false,imgSortingTime,tvSortingTime,null);
            setFilterUI(false,imgTickPool,tvSortingPool,null);
            rlClearSorting.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds one row per template, tagged with its name. Tapping a row toggles the template of
     * that name and shows apply. Without templates, the template section is hidden.
     */
    private void setUI(){
        llTemplateParent.removeAllViews();
        if(templateList!=null && !templateList.isEmpty()) {
            for (final Template template : templateList) {
                View itemView = getLayoutInflater().inflate(R.layout.template_item, null);
                final TextView tvTemplate = (TextView) itemView.findViewById(R.id.tvTemplate);
                tvTemplate.setText(template.getTemplateName());
                ImageView imgTick = (ImageView) itemView.findViewById(R.id.imgTick);
                imgTick.setVisibility(template.getIsSelected() == 0 ? View.INVISIBLE : View.VISIBLE);
                itemView.setTag(template.getTemplateName());
                tvTemplate.setTextAppearance(this,template.getIsSelected() == 0?R.style.CustomTextAppearance_Light:R.style.CustomTextAppearance_SemiBold);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (Template _template : templateList){
                            if (_template.getTemplateName().equalsIgnoreCase(v.getTag().toString())){
                                ImageView imgTick = (ImageView) v.findViewById(R.id.imgTick);
                                _template.setIsSelected(imgTick.getVisibility() == View.VISIBLE ? 0 : 1);
                                imgTick.setVisibility(_template.getIsSelected() == 0 ? View.INVISIBLE : View.VISIBLE);
                                tvTemplate.setTextAppearance(HomeActivity.this,_template.getIsSelected() == 0?R.style.CustomTextAppearance_Light:R.style.CustomTextAppearance_SemiBold);
                                checkForClearTemplateVisibility();
                                btnApplyFilter.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
                llTemplateParent.addView(itemView);
                checkForClearTemplateVisibility();
            }
        }else{
            llTemplateBar.setVisibility(View.GONE);
            if(filters!=null) {
                filters.setTemplateList(templateList);
            }
        }
    }

    /**
     * Shows clear while any template is selected.
     */
    private void checkForClearTemplateVisibility(){
        rlClearTemplate.setVisibility(View.GONE);
        for (Template _template : templateList){
            if (_template.getIsSelected()==1){
                rlClearTemplate.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Marks the filter icon as applied or not, in the variant that suits the map style. The
     * no-task view shows a no-result message while filtering and the all-clear message otherwise.
     */
    private void toggleFilter(boolean isToggleOn){
        if(appManager.getMapStyleApp(this) == 0) {
            imgFilterIcon.setImageResource(isToggleOn ? R.drawable.filter_applied_black : R.drawable.ic_combined_shape_black);
        }else {
            imgFilterIcon.setImageResource(isToggleOn ? R.drawable.filter_applied_white : R.drawable.ic_combined_shape);
        }
        imgSunFace.setBackgroundResource(isToggleOn ? R.drawable.ic_sad_face : R.drawable.ic_sun);
        tvAllClear.setText(isToggleOn ? Restring.getString(this,R.string.no_result_found) : Restring.getString(this,R.string.all_clear));
        String message = isToggleOn ? (appManager.isEnglishLanguage(this) ? Restring.getString(this,R.string.looks_like_there_are_no)+" "+getAppManager().callTaskas(this).toLowerCase()+Restring.getString(this,R.string.s_word).toLowerCase()+" "+Restring.getString(this,R.string.for_the_filters_applied) : Restring.getString(this,R.string.no_task_after_filter)) : (appManager.isEnglishLanguage(this) ? Restring.getString(this,R.string.looks_like_you_have_no)+" "+getAppManager().callTaskas(this).toLowerCase()+Restring.getString(this,R.string.s_word).toLowerCase()+" "+Restring.getString(this,R.string.for_this_day) : Restring.getString(this,R.string.no_task_message));
        tvNoTaskMessage.setText(message);
    }

    /**
     * Show the notification count if present
     */
    public void manageNotificationBadge() {
        // Runs on the UI thread, so it can be called from other threads. The count is the number
        // of stored notifications, and 0 hides the badge.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int TaskNotifyCount = new NotificationOperations(HomeActivity.this).getAllNotifications().size();
                    if (TaskNotifyCount > 0) {
                        tvNotificationsCount.setText(String.format(Locale.getDefault(), "%d", TaskNotifyCount));
                        tvNotificationsCount.setVisibility(View.VISIBLE);

                    } else {
                        tvNotificationsCount.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the loaded day and fleet info, which onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("current_date", currentDate);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * This method handle the tutorials views, which animates with respect to swipes.
     * Moves the tutorial forward by one step.
     */
    private void swipeRightTutorials(){
        // Forward transitions: step 0 menu, 1 calendar, 2 task card, 3 swipe hint, 4 filter, 5
        // new-task button. Each transition hides the current step and shows the next one.
        if(tutorialSwitch==0){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,tutorialSwitch);
        }else if(tutorialSwitch==1){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,rlTask,imgTutorialTaskArrow,tvTutorialTaskDetail,tutorialSwitch);
        }else if(tutorialSwitch==2){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialTaskArrow,rlTask,tvTutorialTaskDetail,imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,tutorialSwitch);
        }else if(tutorialSwitch==3){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,tutorialSwitch);
        }else if(tutorialSwitch==4){
            // Moving to the last step lifts the bottom area by 60 dp and turns the next label into
            // done.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams)rlBottomTutorial.getLayoutParams();
            params.setMargins(0, 0, 0, Utils.dpToPx(this, 60.0F));

            rlBottomTutorial.setLayoutParams(params);
            slideInLeftAnim(imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,imgTutorialNewTaskArrow,btnTutorialNewOrder,tvTutorialNewTask,tutorialSwitch);
            tvTutorialsNext.setText((Restring.getString(this,R.string.done_text)));
        }
    }

    /**
     * This method handle the tutorials views, which animates with respect to swipes.
     * Moves the tutorial back by one step.
     */
    private void swipeLeftTutorials(){
        // Backward transitions mirror the forward ones. Leaving step 5 restores the bottom margin
        // and the next label.
        if(tutorialSwitch==5){
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams)rlBottomTutorial.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            tvTutorialsNext.setText((Restring.getString(this,R.string.next_text)));
            slideInRightAnim(imgTutorialNewTaskArrow,btnTutorialNewOrder,tvTutorialNewTask,imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,tutorialSwitch);
            rlBottomTutorial.setLayoutParams(params);
        }else if(tutorialSwitch==4){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,tutorialSwitch);
        }else if(tutorialSwitch==3){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,rlTask,imgTutorialTaskArrow,tvTutorialTaskDetail,tutorialSwitch);
        }else if(tutorialSwitch==2){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialTaskArrow,rlTask,tvTutorialTaskDetail,imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,tutorialSwitch);
        }else if(tutorialSwitch==1){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,tutorialSwitch);
        }
    }

    /**
     * Begin the tutorials from this function
     */
    private void startTutorial(){
        // Resets all tutorial views, then animates from the calendar step back to the menu, so the
        // tutorial begins at step 0. The fade of the new-task arrow shows the overlay when it
        // ends.
        setTutorialTask();
        fadeOutAnim(imgTutorialFilterArrow,0);
        fadeOutAnim(imgTutorialNewTaskArrow,1);
        Utils.setVisibility(View.GONE,imgTutorialSlideArrow,imgTutorialCalenderArrow,imgTutorialTaskArrow,imgTutorialFilter,
                rlTask,llTutorialSlide,tvDateTutorials,tvTutorialFilter,tvTutorialCalender,tvTutorialSwipe,tvTutorialTaskDetail,
                imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,btnTutorialNewOrder,tvTutorialNewTask,imgTutorialNewTaskArrow,imgTutorialFilterArrow);
        tutorialSwitch = 1;
        setTutorialImageAnimation();
        stopTutorialTouchListener();
        slideInRightAnim(imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,tutorialSwitch);    }

    /**
     * Skip tutorials from this function
     */
    private void skipTutorial(){
        // Stops the arrow animation, sets the indicator to the first dot and hides every tutorial
        // view, including the overlay.
        clearTutorialImageAnimation();
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)rlBottomTutorial.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        fadeOutAnim(imgTutorialFilterArrow,0);
        fadeOutAnim(imgTutorialNewTaskArrow,0);
        manageTutorialUi(0);
        fadeOutAnim(imgTutorialMenu,0);
        fadeOutAnim(imgTutorialMenuArrow,0);
        fadeOutAnim(tvTutorialMenu,0);
        tvTutorialsNext.setText((Restring.getString(this,R.string.next_text)));
        Utils.setVisibility(View.GONE,imgTutorialSlideArrow,imgTutorialCalenderArrow,imgTutorialTaskArrow,btnTutorialNewOrder,
                tvTutorialNewTask,imgTutorialFilterArrow,
                imgTutorialNewTaskArrow,imgTutorialFilter,rlTask,
                llTutorialSlide,tvDateTutorials,tvTutorialFilter,tvTutorialSwipe,tvTutorialCalender,tvTutorialTaskDetail,rlTutorialParent);
    }

    private void manageTutorialUi(int position){
        // Marks the dot at position as filled and the rest as empty, and stores the step. position
        // must be below the dot count.
        int count = llIndicators.getChildCount();
        tutorialSwitch = position;
        for(int i=0;i<count;i++) {
            View child = llIndicators.getChildAt(i);
            child.setBackgroundResource(R.drawable.switcher);
        }
        View child = llIndicators.getChildAt(position);
        child.setBackgroundResource(R.drawable.switcher_filled);
    }

    /**
     * Forward step chain. The old menu fades out together with its arrow (100 ms each), the old
     * text slides out left (500 ms) and the new arrow fades in (100 ms). The new menu then fades
     * in (100 ms) while the step advances to position + 1, the new text slides in (500 ms), and
     * the touch handlers return.
     */
    private void slideInLeftAnim(final View previousArrowImage, final View previousTopMenu, final View previousText, final View nextArrowImage,
                                 final View nextTopMenu, final View nextText, final int position) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousArrowImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(previousArrowImage);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previousTopMenu.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideOutLeft).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousText.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextTopMenu.setVisibility(View.VISIBLE);
                                        nextArrowImage.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        YoYo.with(Techniques.SlideInLeft).withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                nextText.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                startTutorialTouchListener();
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        }).duration(500).playOn(nextText);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(100).playOn(nextTopMenu);
                                manageTutorialUi(position+1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(nextArrowImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousText);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(previousTopMenu);
    }

    /**
     * Backward step chain, mirroring slideInLeftAnim. The new-task arrow and button become
     * invisible rather than gone, so they keep their place in the layout. The step drops to
     * position − 1 after the new text slides in.
     */
    private void slideInRightAnim(final View previousArrowImage, final View previousTopMenu, final View previousText, final View nextArrowImage, final View nextTopMenu, final View nextText, final int position) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (previousArrowImage == imgTutorialNewTaskArrow) {
                            previousTopMenu.setVisibility(View.INVISIBLE);
                        } else {
                            previousTopMenu.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(previousTopMenu);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (previousArrowImage == imgTutorialNewTaskArrow) {
                    previousArrowImage.setVisibility(View.INVISIBLE);
                } else {
                    previousArrowImage.setVisibility(View.GONE);
                }

                YoYo.with(Techniques.SlideOutRight).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousText.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextTopMenu.setVisibility(View.VISIBLE);
                                        nextArrowImage.setVisibility(View.VISIBLE);

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(100).playOn(nextTopMenu);


                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                YoYo.with(Techniques.SlideInRight).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextText.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        startTutorialTouchListener();
                                        manageTutorialUi(position - 1);

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(500).playOn(nextText);

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(nextArrowImage);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousText);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(previousArrowImage);


    }

    /**
     * Hides the view at the start of a 5 ms fade; a value of 1 also shows the tutorial overlay
     * when the fade ends.
     */
    private void fadeOutAnim(final View view, final int value) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (value == 1) {
                    rlTutorialParent.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(5).playOn(view);
    }

    /**
     * Fetches template names for the agent's layout; pickup-only and delivery-only layouts ask for
     * pickup-and-delivery templates. Failure hides the template section.
     */
    private void getTemplates() {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        if (fleetInfo != null) {
            int layoutType = fleetInfo.getLayoutType();

            if (layoutType == Constants.AddNewTaskLayoutType.PICKUP || layoutType == Constants.AddNewTaskLayoutType.DELIVERY) {
                layoutType = Constants.AddNewTaskLayoutType.PICKUP_DELIVERY;
            }
            Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());

            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("fleet_id", fleetInfo.getFleet_id())
                    .add("layout_type", layoutType)
                    .build();
            RestClient.getApiInterface(this).getTemplates(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    String[] templates = commonResponse.toResponseModel(String[].class);
                    updateTemplates(templates);
                }

                @Override
                public void failure(APIError error) {
                    try {
                        llTemplateBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Counts the text up from initialValue to finalValue over 1.5 s; the float version below shows
     * one decimal place.
     */
    private void animateTextView(int initialValue, int finalValue, final TextView textview) {

        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textview.setText(animation.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }

    private void animateTextView(float initialValue, float finalValue, final TextView textview) {

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textview.setText(String.format(Locale.getDefault(), "%.1f", animation.getAnimatedValue()));
            }
        });
        valueAnimator.start();
    }

    /**
     * Replaces the task map with the day's travelled path. The counters count up, points at
     * exactly 0,0 are skipped, and the camera fits the path with 20 dp padding. Nothing is drawn
     * until the map is ready.
     */
    private void updatePathHistory(PathHistoryData pathHistoryData) {
        if (googleMap != null) {
            googleMap.clear();
            animateTextView(0, pathHistoryData.getDistance(), tvMilesCovered);
            animateTextView(0, pathHistoryData.getTimeInHour(), tvHours);
            animateTextView(0, pathHistoryData.getCompletedTasks().intValue(), tvTasks);

            List<PathHistory> list = pathHistoryData.getPathHistory();

            if (list.size() > 0) {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(10)
                        .color(ContextCompat.getColor(this, R.color.light_blue))
                        .geodesic(true);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (PathHistory pathHistory : list) {
                    if (!(pathHistory.getLat() == 0 && pathHistory.getLng() == 0)) {
                        LatLng latLng = new LatLng(pathHistory.getLat(), pathHistory.getLng());
                        builder.include(latLng);
                        polylineOptions.add(latLng);
                    }
                }
                if (polylineOptions.getPoints().size() > 0) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(this, 20));
                    googleMap.animateCamera(cameraUpdate);
                    googleMap.addPolyline(polylineOptions);
                }
            }
        }
    }

    /**
     * Applies the saved sorting. Default re-links the list; time, distance and pool sort lists of
     * two or more tasks and mark the filter icon as applied.
     */
    private void filterTaskBySorting(final ArrayList<Task> listTasks) {

        Constants.TaskSortingFilter taskSortingFilter = Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting());
        switch (taskSortingFilter) {

            case DEFAULT:
                renderUI(getLinkTaskStatus(listTasks));
                break;
            case TIME:
                if (listTasks != null && listTasks.size() > 1) {
                    sortTasksAccordingToTime(listTasks);
                } else {
                    renderUI(listTasks);
                }
                toggleFilter(true);
                break;
            case DISTANCE:
                if (listTasks != null && listTasks.size() > 1) {
                    sortTasksAccordingToDistance(listTasks);
                } else {
                    renderUI(listTasks);
                }
                toggleFilter(true);
                break;
            case POOL:
                if (listTasks != null && listTasks.size() > 1) {
                    sortTasksAccordingToPool(listTasks);
                } else {
                    renderUI(listTasks);
                }
                toggleFilter(true);
                break;
        }

    }

    // Groups pooled pickups lying within the auto-assign pickup radius, followed by their linked deliveries.
    private void sortTasksAccordingToPool(final ArrayList<Task> list) {
        Log.e(TAG, "sortTasksAccordingToPool");
        // Sorting by pickup-delivery key first puts related tasks next to each other before
        // grouping.
        ArrayList<Task> remainingTasks = new ArrayList<>(list);
        ArrayList<Task> sortedList = new ArrayList<>();
        int listSize = remainingTasks.size();

        Collections.sort(remainingTasks, (task1, task2) -> task1.getPickupDeliveryRelationship().compareTo(task2.getPickupDeliveryRelationship()));

        while (listSize > 0) {
            Task task = remainingTasks.get(0);
            // A pooled pickup starts a group; any other task is appended alone.
            if (task.getTaskType() == Constants.TaskType.PICK_UP && task.isPoolingEnabled()) {
                Location previousLocation = LocationUtils.toLocation(task.getLatLng());
                ArrayList<Task> delAssociatedQueue = new ArrayList<>();
                ArrayList<Task> queue = new ArrayList<>();
                ArrayList<Task> deliveryQueue = new ArrayList<>();

                queue.add(task);
                // Collects the other pickups that share this task's pickup-delivery key; they
                // serve as later anchors.
                for (int i = 1; i < remainingTasks.size(); i++) {
                    Task t = remainingTasks.get(i);
                    if (t.getTaskType() == Constants.TaskType.PICK_UP
                            && t.getPickupDeliveryRelationship().equalsIgnoreCase(task.getPickupDeliveryRelationship())) {
                        delAssociatedQueue.add(t);
                    }
                }
                // Each pass adds the pooled pickups that lie within their own pickup radius, in
                // metres as Location.distanceTo measures, of the current anchor. The anchor then
                // moves to the next same-key pickup, and the loop stops when none remain. For
                // example, with anchor P1 and P2 180 m away with a radius of 200, P2 joins.
                do {
                    for (int i = 1; i < remainingTasks.size(); i++) {
                        Task t = remainingTasks.get(i);
                        if (t.getTaskType() == Constants.TaskType.PICK_UP && t.isPoolingEnabled()) {
                            Location location = LocationUtils.toLocation(t.getLatLng());
                            double distance = previousLocation.distanceTo(location);
                            if (distance <= t.getFields().getAutoAssign().getShortest_same_pickup_radius()) {
                                queue.add(t);
                            }
                        }
                    }
                    remainingTasks.removeAll(queue);
                    delAssociatedQueue.removeAll(queue);
                    int queueSize = delAssociatedQueue.size();
                    if (delAssociatedQueue.size() > 0) {
                        queue.add(delAssociatedQueue.get(0));
                        previousLocation = LocationUtils.toLocation(delAssociatedQueue.get(0).getLatLng());
                    }
                    if (queueSize <= 0) {
                        break;
                    }
                } while (true);
                // Deliveries that share the key of any grouped pickup with a delivery follow the
                // pickups.
                for (Task t : queue) {
                    if (t.hasDelivery() && t.getTaskType() == Constants.TaskType.PICK_UP) {
                        for (Task tk : remainingTasks) {
                            if (t.getPickupDeliveryRelationship().equalsIgnoreCase(tk.getPickupDeliveryRelationship())) {
                                deliveryQueue.add(tk);
                            }
                        }
                        remainingTasks.removeAll(deliveryQueue);
                    }
                }
                queue.addAll(deliveryQueue);
                sortedList.addAll(queue);
                remainingTasks.removeAll(queue);
            } else {
                sortedList.add(task);
                remainingTasks.remove(task);
            }
            listSize = remainingTasks.size();
        }
        // Completed tasks move to the end before drawing.
        stackDownCompletedTasksIn(sortedList);
        renderUI(sortedList);
    }

    /**
     * Orders tasks by straight-line distance from the agent's last location, nearest first, by
     * repeatedly taking the closest remaining task. Ties go to the later task because of <=.
     */
    private void sortTasksAccordingToDistance(final ArrayList<Task> list) {

        Log.e(TAG, "sortTasksAccordingToDistance");

        ArrayList<Task> remainingTasks = new ArrayList<>();
        remainingTasks.addAll(list);

        ArrayList<Task> sortedList = new ArrayList<>();

        Location previousLocation = LocationUtils.getLastLocation(this);

        int tempDistance;
        int listSize = remainingTasks.size();
        // listSize holds the count before the latest removal, so the loop makes one more pass
        // after a single task remains and moves that task too. For example, 3 tasks take 3 passes.
        while (listSize > 1) {
            Task shortestDistanceTask = null;
            listSize = remainingTasks.size();
            int shortestDistance = -1;
            for (int i = 0; i < listSize; i++) {
                Task x = remainingTasks.get(i);
                Location location = LocationUtils.toLocation(x.getLatLng());
                // Distances in metres are truncated to whole numbers.
                tempDistance = (int) previousLocation.distanceTo(location);
                if (shortestDistance == -1 || tempDistance <= shortestDistance) {
                    shortestDistance = tempDistance;
                    shortestDistanceTask = x;
                }
            }
            sortedList.add(shortestDistanceTask);
            remainingTasks.remove(shortestDistanceTask);
        }
        stackDownCompletedTasksIn(sortedList);
        renderUI(sortedList);
    }

    /**
     * Orders tasks by their sorting time, parsed with the app's date-time format; a pair that
     * cannot be parsed compares equal. Collections.sort is stable, so tasks with equal times keep
     * their order.
     */
    private void sortTasksAccordingToTime(final ArrayList<Task> listTasks) {

        Log.i("Size", "==" + listTasks.size());
        final String format = Dependencies.getDateAndTimeFormat(this);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);

        Collections.sort(listTasks, new Comparator<Task>() {
            @Override
            public int compare(Task o1, Task o2) {

                try {
                    Date date1 = simpleDateFormat.parse(o1.getTimeOfTaskForSorting(HomeActivity.this));
                    Date date2 = simpleDateFormat.parse(o2.getTimeOfTaskForSorting(HomeActivity.this));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        stackDownCompletedTasksIn(listTasks);
        renderUI(listTasks);

    }

    public Filters getFilter() {
        return filters;
    }

    /**
     * Creating a task needs the network; the result returns under OPEN_ADD_TASK_ACTIVITY.
     */
    private void startCreateTaskActivity() {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        AppManager.getInstance().logFirebaseEvent("hamburger_create_new_task");
        Transition.INSTANCE.transitForResult(this, CreateTaskActivity.class, Codes.Request.OPEN_ADD_TASK_ACTIVITY, bundle);
    }

    /**
     * Loads the path travelled on a day for the travel summary, where null means today. It also
     * makes that day the current day and updates the header.
     */
    private void getPathFromServer(final String date) {
        lastUpdateLocationText();


        if (date == null) {
            currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        } else {
            currentDate = date;
        }

        setDateText(currentDate);

        Log.e("getPathFromServer: ", currentDate);
        // The device time zone offset in minutes is sent negated.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", currentDate)
                .add("fleet_id", Dependencies.getFleetId(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .build();
        pbTravelSummary.setVisibility(View.VISIBLE);

        RestClient.getApiInterface(this).getPathForDate(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                PathHistoryData pathHistoryData = commonResponse.toResponseModel(PathHistoryData.class);
                updatePathHistory(pathHistoryData);
                // The location button moves up to 170 dp to clear the summary, and shows only
                // while the side menu and filter panel are closed.
                locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28), 0, 0, Utils.dpToPx(HomeActivity.this, 170));
                fabCurrentLocation.setLayoutParams(locationFabParams);
                if (ViewUtils.isGone(layoutSideMenu) &&
                        ViewUtils.isGone(llFilter)) {
                    fabCurrentLocation.show();
                }
                pbTravelSummary.setVisibility(View.INVISIBLE);
                tvDistanceLabel.setText(pathHistoryData.getDistanceUnit(HomeActivity.this));
            }

            @Override
            public void failure(final APIError error) {
                pbTravelSummary.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * While on duty and online, shows when the location was last uploaded and refreshes that text
     * every minute; otherwise hides it.
     */
    private void lastUpdateLocationText() {
        if (AppManager.getInstance().getFleetStatus(this) && NetworkUtils.isDeviceOnline(this)) {
            lastUpdateLocationLL.setVisibility(View.VISIBLE);
            // With a saved fix and no upload yet, the online status is sent now. Without a fix,
            // one is fetched first, and the waiting snackbar shows meanwhile.
            if (LocationUtils.LATITUDE != 0 && LocationUtils.LONGITUDE != 0) {
                long lastPathUpdate = PathUploadReceiver.getLastLocationUpdated(this);
                if (lastPathUpdate == 0) {
                    AppManager.getInstance().sendOnlineStatus(this);
                }
            } else {
                showLocationSnackbar();
                fetchLocation((latLng, status) -> {
                    dismissSnackbar();
                    AppManager.getInstance().sendOnlineStatus(this);
                });

            }
            PathUploadReceiver.setLocationUpdateListener(this, time -> {
                try {
                    if (this.lastUpdateLocationTV != null) {
                        this.lastUpdateLocationTV.setText(getResources().getString(R.string.last_location_update, time));
                    }
                } catch (Exception e) {

                }
            });
            // The old timer is cancelled before a new one is scheduled, so only one minute ticker
            // runs.
            cancelLocationUpdateListener();
            if (locationUpdateTimer == null) {
                locationUpdateTimer = new Timer();
            }
            // Refreshes the "last location update" text every minute
            locationUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's own thread, so the text update is posted to
                    // the UI thread. The first run happens immediately.
                    runOnUiThread(() -> {
                        String time = DateUtils.getTimeAgo(HomeActivity.this, PathUploadReceiver.getLastLocationUpdated(HomeActivity.this));
                        PathUploadReceiver.getLocationUpdateListener().onLocationUpdate(time);
                    });
                }
            }, 0, 1000 * 60);

        } else {
            lastUpdateLocationLL.setVisibility(View.GONE);
        }

    }

    /**
     * Cancels the shared timer and always sets it to null, so the next lastUpdateLocationText
     * creates a fresh one.
     */
    private void cancelLocationUpdateListener() {
        try {
            if (locationUpdateTimer != null) {
                locationUpdateTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            locationUpdateTimer = null;
        }
    }

    public ArrayList<Task> getTimeSortedTaskList() {
        return timeSortedTasksList;
    }

    /**
     * Applies to on-demand agents who are on duty and have no started or arrived task. It starts
     * the first listed task whose next step is start, unless it is a taxi task, needs an OTP
     * before starting, or has before-start custom fields.
     */
    private void updateOnDemandTasks() {
        if (getFleetInfo() != null && getFleetInfo().isOnDemand() && tasksAdapter != null && !Utils.isEmpty(tasksAdapter.getTasksList())) {
            ArrayList<Task> tasks = tasksAdapter.getTasksList();
            Log.e(TAG, "On Runnable Called");
            if (!AppManager.getInstance().getFleetStatus(HomeActivity.this)) {
                return;
            }
            if (!Utils.isEmpty(tasks) && !Utils.isEmpty(timeSortedTasksList)) {
                boolean isTaskStarted = false;
                for (Task task : timeSortedTasksList) {
                    Constants.TaskStatus taskStatus = task.getTaskStatus();
                    if (taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED) {
                        isTaskStarted = true;
                        break;
                    }
                }
                if (!isTaskStarted) {
                    Task appointmentTask = null;
                    for (Task task : tasks) {
                        if (task.isNextStatusIsStart() && !task.isTaxiTask() && fleetInfo.getVerify_otp_before_job_status() != Constants.TaskStatus.STARTED.value && !isBeforeStartEnable(task)) {
                            appointmentTask = task;
                            break;
                        }
                    }
                    int positionOfTask = 0;
                    if (appointmentTask != null) {
                        positionOfTask = tasks.indexOf(appointmentTask);
                        changeTaskStatus(appointmentTask, positionOfTask, tasks);
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * True if any custom field of the task must be filled before starting.
     */
    private boolean isBeforeStartEnable(Task task) {
        if (task.hasCustomFields()) {
            for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
                if (task.getFields().getCustom_field().get(i).isBeforeStart()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the task as started locally and redraws at once, then either queues the change offline
     * or sends it. If the request fails, the previous status is restored, unless the device has
     * gone offline with caching on, in which case the change is queued instead.
     */
    private void changeTaskStatus(final Task mTask, final int mTaskPosition, final ArrayList<Task> tasks) {
        final int intendedStatus = Constants.TaskStatus.STARTED.value;
        final int previousStatus = mTask.getTaskStatus().value;
        mTask.setJob_status(String.valueOf(intendedStatus));
        RealmOperations.updateTaskIfExist(this, mTask);
        if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            for (int i = 0; i < timeSortedTasksList.size(); i++) {
                if (timeSortedTasksList.get(i).getJob_id().equalsIgnoreCase(mTask.getJob_id())) {
                    timeSortedTasksList.set(i, mTask);
                }
            }
        }
        tasks.set(mTaskPosition, mTask);
        renderUI(tasks);
        /* Cache Job Status According to network */
        if (isTaskCachingRequired(intendedStatus, mTask)) {
            return;
        }
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", intendedStatus)
                .add("job_id", mTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));
            }

            @Override
            public void failure(APIError error) {
                if (!isTaskCachingRequired(intendedStatus, mTask)) {
                    mTask.setJob_status(String.valueOf(previousStatus));
                    RealmOperations.updateTaskIfExist(HomeActivity.this, mTask);
                    for (int i = 0; i < timeSortedTasksList.size(); i++) {
                        if (timeSortedTasksList != null && timeSortedTasksList.get(i).getJob_id().equalsIgnoreCase(mTask.getJob_id())) {
                            timeSortedTasksList.set(i, mTask);
                        }
                    }
                    tasks.set(mTaskPosition, mTask);
                    renderUI(tasks);
                }
            }
        });
    }

    /**
     * Public entry point for replacing the day list; the list is filtered when filters exist and
     * drawn directly otherwise.
     */
    public void setTimeSortedTasksList(ArrayList<Task> timeSortedTasksList) {
        this.timeSortedTasksList = timeSortedTasksList;
        if (this.filters != null) {
            performSearch(filters.getKeyword());
        } else {
            renderUI(timeSortedTasksList);
        }
    }

    /**
     * Offline with caching on, the task is saved locally and the status change is queued as a
     * pending action. Returns true so no request is sent.
     */
    private boolean isTaskCachingRequired(int intendedStatus, final Task mTask) {
        if (getAppManager().isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
            RealmOperations.updateRealmDatabase(this, mTask);
            RealmOperations.insertPendingAction(this, mTask.getJob_id(), intendedStatus, "");
            return true;
        }
        return false;
    }

    /**
     * Merges a response into the day list, routed groups first and then ordinary groups. A fresh
     * call starts from an empty list and a page appends. The offset becomes the new size; for
     * example, 20 loaded plus 20 more gives an offset of 40.
     */
    private void updateLatestData(boolean isDeleteTimeSortedData) {
        List<ArrayList<Task>> timeSortedArrays = new ArrayList<>();

        if (timeSortedTasksList == null || isDeleteTimeSortedData) {
            timeSortedTasksList = new ArrayList<>();
        }

        if (fullDayTaskData.getRouted_tasks() != null && !fullDayTaskData.getRouted_tasks().isEmpty()) {
            timeSortedArrays.addAll(fullDayTaskData.getRouted_tasks());
        }

        if (fullDayTaskData.getData() != null && !fullDayTaskData.getData().isEmpty()) {
            timeSortedArrays.addAll(fullDayTaskData.getData());
        }

        for (ArrayList<Task> tasks : timeSortedArrays) {
            timeSortedTasksList.addAll(tasks);
        }
        offset = timeSortedTasksList.size();
        timeSortedTasksList = getLinkTaskStatus(timeSortedTasksList);
    }

    /**
     * Regroups a list for display. It may drop finished tasks, numbers routes and trims route
     * lines, groups ordinary tasks by pickup-delivery key, sorts groups for sequential agents, and
     * sets each task's link status by its place in its group.
     */
    private ArrayList<Task> getLinkTaskStatus(ArrayList<Task> mainList) {
        if (mainList == null || mainList.isEmpty()) {
            return mainList;
        }
        if (getFleetInfo() != null) {
            // Agents with the active-task flag do not see finished tasks on the home screen.
            if (getFleetInfo().isActiveTask() && !isHistoryScreen) {
                // Filter Task List and Remove Completed Task From List
                ArrayList<Task> completedTasksList = new ArrayList<>();
                for (Task task : mainList) {
                    if (task.isCompleted()) {
                        completedTasksList.add(task);
                    }
                }
                if (!completedTasksList.isEmpty()) {
                    mainList.removeAll(completedTasksList);
                }
            }
        }

        ArrayList<Task> routedTasks = new ArrayList<>();
        ArrayList<ArrayList<Task>> normalTasks = new ArrayList<>();
        ArrayList<Task> tasks = new ArrayList<>();
        int routeNo = 0;
        int firstRouteTask = 0;
        ArrayList<Integer> firstRouteRelatedJobs = new ArrayList<>();
        firstRouteRelatedJobs.add(0);
        for (int i = 0; i < mainList.size(); i++) {
            Task task = mainList.get(i);
            if (task.isRoutedTask()) {
                // Route numbering and line trimming run only without filters; while filtering,
                // routed tasks are just marked as filtered.
                if (!isFilterEnabled) {
                    if (i == 0 && task.getParentRouteNumber() != 0 && task.getParentRouteNumber() != 1 && polylines.size() > 0) {
                        polylines.remove(0);
                    }
                    if (firstRouteTask == 0) {
                        firstRouteTask++;
                        task.setRelated_job_indexes(firstRouteRelatedJobs);
                    }
                    if (i + 1 < mainList.size() && task.getParentRouteNumber() != 0 && task.getParentRouteNumber() + 1 != mainList.get(i + 1).getParentRouteNumber() && task.getParentRouteNumber() != mainList.get(i + 1).getParentRouteNumber() && polylines.size() > task.getParentRouteNumber()) {
                        polylines.remove(task.getParentRouteNumber());
                    }
                    if (routedTasks.size() > 1 && routedTasks.get(i - 1).getIsLastRouteTask() && task.getParentRouteNumber() != 0 && task.getRelated_job_indexes().get(0) != 0) {
                        task.setRelated_job_indexes(firstRouteRelatedJobs);
                    }
                    // A routed task whose first related index is 0 starts a new route. For
                    // example, first indexes 0, 2, 0 give parent route numbers 1, 1 and 2.
                    if (task.getRelated_job_indexes() != null) {
                        if (task.getRelated_job_indexes().get(0) == 0) {
                            routeNo++;
                            task.setRouteNumber(routeNo);
                        }
                        task.setParentRouteNumber(routeNo);
                    }
                    task.setIsFilterEnabled(0);
                    if (i == mainList.size() - 1 && task.getParentRouteNumber() != polylines.size() && !polylines.isEmpty()) {
                        polylines.remove(polylines.size() - 1);
                    }
                } else {
                    task.setIsFilterEnabled(1);
                }
                routedTasks.add(task);
            }
        }
        // Routed tasks are removed with removeAll and then once more by matching job id.
        if (Utils.hasData(routedTasks)) {
            mainList.removeAll(routedTasks);
            for (Task routedTask : routedTasks) {
                for (int i = 0; i < mainList.size(); i++) {
                    if (routedTask.getJob_id().equals(mainList.get(i).getJob_id())) {
                        mainList.remove(i);
                        break;
                    }
                }
            }
        }
        // Groups the remaining tasks by pickup-delivery key, ignoring case, in order of first
        // appearance. Each pass takes the key of the first remaining task and moves every task
        // with that key into one group.
        while (!mainList.isEmpty()) {
            String pickupDeliveryRelationship = mainList.get(0).getPickupDeliveryRelationship();
            ArrayList<Task> singlePickupDeliveryList = new ArrayList<>();
            for (Task task : mainList) {
                if (task.getPickupDeliveryRelationship().equalsIgnoreCase(pickupDeliveryRelationship)) {
                    singlePickupDeliveryList.add(task);
                }
            }
            if (!singlePickupDeliveryList.isEmpty()) {
                normalTasks.add(singlePickupDeliveryList);
                for (Task task : singlePickupDeliveryList) {
                    for (int i = 0; i < mainList.size(); i++) {
                        if (task.getJob_id().equals(mainList.get(i).getJob_id())) {
                            mainList.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        // For sequential agents, each group is ordered pickups first, then deliveries, each part
        // sorted by time.
        if (getFleetInfo().isSequentialTask()) {
            for (int i = 0; i < normalTasks.size(); i++) {
                normalTasks.set(i, getTimeSortedJobList(normalTasks.get(i)));
            }
        }
        // The task before each route start is marked as the last task of its route, and the routed
        // tasks go first as one group.
        if (!routedTasks.isEmpty()) {
            if (!isFilterEnabled) {
                for (int i = 0; i < routedTasks.size(); i++) {
                    if (routedTasks.get(i).getRelated_job_indexes() != null && routedTasks.get(i).getRelated_job_indexes().get(0) == 0 && i > 0) {
                        routedTasks.get(i - 1).setIsLastRouteTask(1);
                    }
                }
            }
            normalTasks.add(0, routedTasks);
        }
        // A group of three gets FIRST, NONE, LAST, and a group of one gets ONLY_TASK. The groups
        // are then flattened in order.
        for (ArrayList<Task> allPickupDeliveryList : normalTasks) {
            for (int i = 0; i < allPickupDeliveryList.size(); i++) {
                Task task = allPickupDeliveryList.get(i);
                if (allPickupDeliveryList.size() == 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else if (i == 0) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                } else if (i == allPickupDeliveryList.size() - 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                } else {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
                }
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Splits a group into non-delivery and delivery tasks and sorts each part by task time, then
     * by job id for equal times. A pair that cannot be parsed compares equal.
     */
    private ArrayList<Task> getTimeSortedJobList(List<Task> taskList) {
        ArrayList<Task> sortedList = new ArrayList<>();
        ArrayList<Task> pickupTasks = new ArrayList<>();
        ArrayList<Task> deliveryTasks = new ArrayList<>();
        for (Task task : taskList) {
            if (task.getTaskType() == Constants.TaskType.DELIVERY) {
                deliveryTasks.add(task);
            } else {
                pickupTasks.add(task);
            }
        }
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(this), Locale.ENGLISH);
        //Sorting tasks by task time, then by job id
        if (!pickupTasks.isEmpty()) {
            Collections.sort(pickupTasks, new Comparator<Task>() {
                @Override
                public int compare(Task task1, Task task2) {
                    try {
                        if (simpleDateFormat.parse(task1.getTimeOfTaskForSorting(HomeActivity.this)).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting(HomeActivity.this))) == 0) {
                            return task1.getJob_id().compareTo(task2.getJob_id());
                        } else {
                            return simpleDateFormat.parse(task1.getTimeOfTaskForSorting(HomeActivity.this)).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting(HomeActivity.this)));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            sortedList.addAll(pickupTasks);
        }
        if (!deliveryTasks.isEmpty()) {
            Collections.sort(deliveryTasks, new Comparator<Task>() {
                @Override
                public int compare(Task task1, Task task2) {
                    try {
                        if (simpleDateFormat.parse(task1.getTimeOfTaskForSorting(HomeActivity.this)).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting(HomeActivity.this))) == 0) {
                            return task1.getJob_id().compareTo(task2.getJob_id());
                        } else {
                            return simpleDateFormat.parse(task1.getTimeOfTaskForSorting(HomeActivity.this)).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting(HomeActivity.this)));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            sortedList.addAll(deliveryTasks);
        }
        return sortedList;
    }

    /**
     * Falls back to AppManager's copy when this screen has none.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    /**
     * Fetches the support email address and passes it to sendEmail, falling back to the bundled one.
     */
    private void getSupportEmail() {
        // White-label builds use the bundled address. Others ask the server and use the bundled
        // address when the answer is empty or the request fails.
        if (Config.isWhiteLabel) {
            sendEmail(getString(R.string.support_email));
        } else {
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("fleet_id", Dependencies.getFleetId(this))
                    .build();
            RestClient.getApiInterface(this)
                    .getSupportEmail(params.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            UniversalPojo profile = commonResponse.toResponseModel(UniversalPojo.class);
                            String data = profile.getSupportEmail();
                            String email = (data == null || data.isEmpty()) ? Restring.getString(HomeActivity.this, R.string.support_email) : data;
                            sendEmail(email);
                        }

                        @Override
                        public void failure(APIError error) {
                            sendEmail(getString(R.string.support_email));
                        }
                    });
        }
    }

    /**
     * Handles a change of the fleet status switch.
     *
     * @param buttonView Status switch.
     * @param isChecked  {@code true} when the switch is `on`, {@code false} when the switch is `off`.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Cancels a pending camera start first. With face authentication, going off duty proceeds
        // directly. Going on duty needs a profile image and a new camera photo, taken 1 s after a
        // notice, whose result arrives as CAPTURE_FROM_CAMERA. Without face authentication, the
        // change goes straight to toggleFleetStatus.
        if (cameraHandler != null && cameraRunnable != null) {
            cameraHandler.removeCallbacks(cameraRunnable);
        }
        if (fleetInfo == null) {
            fleetInfo = getFleetInfo();
        }
        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled()) {
            // A change to the status already stored is ignored, which covers the setChecked calls
            // made by setFleetStatus.
            if (AppManager.getInstance().getFleetStatus(this) == isChecked) {
                return; // Same as previous status
            }
            vFleetStatus.setEnabled(false);
            switchFleetStatus.setEnabled(false);
            switchFleetStatusNoTask.setEnabled(false);
            if (isChecked) {
                // Without a profile image, the agent is prompted and all switches go back to off.
                if (!fleetInfo.isFaceProfileImageAvailable()) {
                    profileImageError();
                    vFleetStatus.setChecked(false);
                    vFleetStatus.setEnabled(true);
                    switchFleetStatus.setChecked(false);
                    switchFleetStatus.setEnabled(true);
                    switchFleetStatusNoTask.setChecked(false);
                    switchFleetStatusNoTask.setEnabled(true);
                    return;
                }
                // SDK comparison needs the profile image locally, so it is fetched when no path is
                // stored.
                if (fleetInfo.isCompareFaceUsingSDK() && Dependencies.getUserProfileImagePath() == null) {
                    ImageUtils.imageUrlToBitmap(fleetInfo.getFleet_image(), HomeActivity.this);
                }
                Utils.snackBar(this, getString(R.string.redirecting_to_camera), Codes.SnackBarType.SUCCESS);
                imageUtils.cameraRequestCode = Codes.ImageSelection.CAPTURE_FROM_CAMERA;
                cameraRunnable = () -> imageUtils.startCamera();
                cameraHandler.postDelayed(cameraRunnable, 1000);
            } else {
                toggleFleetStatus(false);
            }
            vFleetStatus.setEnabled(true);
            switchFleetStatus.setEnabled(true);
            switchFleetStatusNoTask.setEnabled(true);
        } else {
            toggleFleetStatus(isChecked);
        }
    }

    /**
     * Indefinite, centred snackbar shown while waiting for a location; never shown twice.
     */
    private void showLocationSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            return;
        }
        snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), R.string.waiting_for_locations_text, Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextAppearance(this, R.style.CustomTextAppearance_Light);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg_color_success));
        snackbar.show();
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Calendar callback that only records the picked day as yyyy-MM-dd; loading waits for View
     * Tasks.
     */
    @Override
    public void onDateSelected(String date) {
        Date parsedDate = DateUtils.getInstance().getDate(date, this);
        selectedDate = DateUtils.getInstance().getFormattedDate(parsedDate, "yyyy-MM-dd");
    }

    /**
     * Used by a pull-to-refresh within 6 s of the last reload. It asks only for new tasks and
     * updates the button. On the home screen it stamps and starts the timers as a full load does.
     */
    private void updateNewTaskCount() {
        CommonParams.Builder params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(HomeActivity.this));
        if (Utils.hasData(channelId)) {
            params.add("android_channel_id", channelId);
            Toaster.info("Channel ID :: " + channelId);
        }
        RestClient.getApiInterface(this).getNewTasks(params.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            protected void success(CommonResponse commonResponse) {
                NewTaskData newTaskData = commonResponse.toResponseModel(NewTaskData.class);
                if (Utils.hasData(newTaskData.getNewTasks())) {
                    if (!isHistoryScreen) {
                        if (newTaskData.getNewTasks() != null) {
                            for (List<NewTask> taskGroup : newTaskData.getNewTasks()) {
                                for (NewTask newTask : taskGroup) {
                                    newTask.setPush_time(System.currentTimeMillis());
                                    newTask.setParentJobTimer(newTask.getTime_left_in_seconds());
                                }
                            }
                        }
                        getAppManager().setGlobalNewTaskData(newTaskData);
                        getAppManager().startTaskTimer(HomeActivity.this);
                    }
                    String message;
                    if (newTaskData.getNewTasks().size() == 1) {
                        message = getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this) : Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                    } else {
                        String noTaskText = (getAppManager().isEnglishLanguage(HomeActivity.this)) ? Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) + Restring.getString(HomeActivity.this, R.string.s_word) : Restring.getString(HomeActivity.this, R.string.new_tasks);
                        message = newTaskData.getNewTasks().size() + " " + noTaskText;

                    }
                    buttonNewOrder.setText(message);
                    buttonNewOrder.setVisibility(View.VISIBLE);
                    buttonNewOrder.setEnabled(true);
                } else {
                    buttonNewOrder.setVisibility(View.GONE);
                    buttonNewOrder.setEnabled(false);
                }
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }

            @Override
            protected void failure(APIError error) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
                buttonNewOrder.setVisibility(View.GONE);
                buttonNewOrder.setEnabled(false);
            }
        });
    }

    /**
     * Handles the result of any permission request. If some permission was refused and a refused
     * one can no longer be asked for (no rationale and still not granted), a dialog offers the app
     * settings, never stacked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode);
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
        if (!allPermissionsGranted) {
            boolean somePermissionsForeverDenied = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permission)) {
                    Log.e("denied", permission);
                } else {
                    if (ActivityCompat.checkSelfPermission(HomeActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        Log.e("set to never ask again", permission);
                        somePermissionsForeverDenied = true;
                    }
                }
            }
            if (somePermissionsForeverDenied && !isPermissionDialogShowing) {
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                isPermissionDialogShowing = false;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isPermissionDialogShowing = false;
                            }
                        })
                        .setCancelable(false);
                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                isPermissionDialogShowing = true;
            }

        } else if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Log.i(TAG, "Permission granted successfully");
            }
        }
    }

    /**
     * One-shot location fix. Only a fix away from exactly 0,0 is saved and forwarded, with status
     * 2, and the fetcher is destroyed after its first callback either way. Nothing happens without
     * location permission.
     */
    private void fetchLocation(LocationFetcher.OnLocationChangedListener listener) {
        if (!checkLocationPermissions()) return;
        if (locationFetcher != null) {
            locationFetcher.destroy();
        }
        locationFetcher = new LocationFetcher(this, 1000L, 2, (newLoc, errorCode) -> {
            if (newLoc != null && newLoc.getLatitude() != 0 && newLoc.getLongitude() != 0) {
                LocationUtils.saveLocation(this, newLoc);
                if (listener != null)
                    listener.onLocationChanged(newLoc, 2);
            }
            if (locationFetcher != null) {
                locationFetcher.destroy();
            }
        });
    }

    /**
     * Server face check, skipped while a status request runs. It needs coordinates, so a fix is
     * fetched first when the latitude is 0. fetchLocation forwards only real fixes, so newLoc is
     * set in the callback.
     */
    private void checkIdentity(String source_url) {
        if (isFleetStatusInProgress) {
            return;
        }
        if (LocationUtils.LATITUDE == 0) {
            fetchLocation((newLoc, errorCode) -> {
                LocationUtils.LATITUDE = newLoc.getLatitude();
                LocationUtils.LONGITUDE = newLoc.getLongitude();
                compareFaceImageFromServer(source_url);
            });
        } else {
            compareFaceImageFromServer(source_url);
        }
    }

    /**
     * Asks the server to compare the uploaded photo, and success goes on duty. Code 203 turns face
     * authentication off for this agent locally. Code 202 with chat enabled offers a chat with the
     * admin after 250 ms, and other errors show their message.
     */
    private void compareFaceImageFromServer(String source_url) {
        if (source_url != null) {
            isFleetStatusInProgress = true;
            Utils.hideSoftKeyboard(HomeActivity.this);
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(HomeActivity.this))
                    .add("latitude", LocationUtils.LATITUDE)
                    .add("longitude", LocationUtils.LONGITUDE)
                    .add("source_url", source_url)
                    .build();

            RestClient.getApiInterface(HomeActivity.this).compareFaceImage(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(HomeActivity.this, true, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    isFleetStatusInProgress = false;
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.identity_success), Codes.SnackBarType.SUCCESS);
                    toggleFleetStatus(true);

                }

                @Override
                public void failure(APIError error) {
                    isFleetStatusInProgress = false;
                    if (error.getStatusCode() == 203) {
                        fleetInfo.setFace_authentication(0);
                    } else if (fleetInfo.isHippoChatEnable() && error.getStatusCode() == 202) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chatWithAdminDiolog(error.getMessage() + Restring.getString(HomeActivity.this, R.string.chat_admin));
                            }
                        }, 250);

                    } else {
                        Utils.snackBar(HomeActivity.this, error.getMessage(), Codes.SnackBarType.ERROR);
                    }
                }
            });
        }
    }

    /**
     * Records an on-device comparison, fetching a location first when the latitude is 0.
     */
    private void addFaceCompareAttempts(String source_url, float confidence, boolean is_match) {
        if (LocationUtils.LATITUDE == 0) {
            fetchLocation((newLoc, errorCode) -> {
                LocationUtils.LATITUDE = newLoc.getLatitude();
                LocationUtils.LONGITUDE = newLoc.getLongitude();
                addFaceCompareAttempt(source_url, confidence, is_match);
            });
        } else {
            addFaceCompareAttempt(source_url, confidence, is_match);
        }
    }

    /**
     * Sends the match result, confidence, threshold and coordinates. On success, a match goes on
     * duty; a mismatch offers chat after 250 ms when chat is enabled, or shows an error otherwise.
     */
    void addFaceCompareAttempt(String source_url, float confidence, boolean is_match) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(HomeActivity.this))
                .add("is_match", is_match ? 1 : 0)
                .add("fleet_image_S3Path", source_url)
                .add("confidence", confidence)
                .add("threshold", Constants.FaceCompare.THRESHOLD)
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .build();

        RestClient.getApiInterface(HomeActivity.this).addFaceCompareAttempts(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(HomeActivity.this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (is_match) {
                    Toaster.success("face compare result  " + confidence);
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.identity_success), Codes.SnackBarType.SUCCESS);
                    toggleFleetStatus(true);
                } else {
                    Toaster.error("face compare result  " + confidence);
                    if (fleetInfo.isHippoChatEnable()) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> chatWithAdminDiolog(Restring.getString(HomeActivity.this, R.string.face_compare_error) + " " + Restring.getString(HomeActivity.this, R.string.chat_admin)), 250);
                    } else {
                        Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.face_compare_error), Codes.SnackBarType.ERROR);
                    }
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }
}
