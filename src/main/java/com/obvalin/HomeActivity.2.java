package com.obvalin;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hippo.AdditionalInfo;
import com.hippo.CaptureUserData;
import com.hippo.HippoColorConfig;
import com.hippo.HippoConfig;
import com.hippo.HippoConfigAttributes;
import com.hippo.HippoInitCallback;
import com.hippo.HippoNotificationConfig;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.DynamicSideMenuView;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTaskData;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.util.HashMap;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private AppManager appManager;

    private TextView tvHippoChatCount;
    private TextView tvMilesCovered;
    private TextView lastUpdateLocationTV;
    private TextView tvHours;

    private LinearLayout lastUpdateLocationLL;
    private ImageView lastUpdateLocationIV;

    private Button btnTravelSummary;
    private Button btnCreateTaskSideMenu;
    private Button btnApplyFilter;

    private ImageView imgDot;

    private TextView tvOnlineStatus;
    private TextView tvNotificationsCount;
    private TextView tvSchedules;
    private TextView tvCapacityManagement;
    private LinearLayout llPaymentPayouts;

    private Button buttonNewOrder;
    private FloatingActionButton fabNavigation;
    private ImageUtils imageUtils;
    private Filters filters;

    private ImageView imgTickAssign, imgTickAccepted, imgTickStarted, imgTickArrived, imgTickSuccessful, imgTickFailed,
            imgTickCancelled;
    private TextView tvFilterAssigned, tvFilterAccepted, tvFilterStarted, tvFilterArrived, tvFilterSuccessful,
            tvFilterFailed, tvFilterCancelled;
    private TextView tvAssignedCount, tvAcceptedCount, tvArrivedCount, tvFailedCount, tvCancelledCount;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshNoTask;
    private ImageView imgBurgerButton, imgPreviousTask;
    private ImageView imgNextTask, imgSlide, imgSunFace, imgSortingTime, imgTickDistance, imgTickPool, imgFilterIcon;
    private ImageView ivBack;
    private TextView tvDate;
    private TextView tvDateTutorials;
    private TextView tvHistoryHeader;
    private TextView tvAllClear;
    private TextView tvNoTaskMessage;
    private EditText etSearch;
    private ScrollView svFilter;
    private RecyclerView recyclerView;
    private BottomSheetBehavior mBottomSheetBehavior;
    private View rlSlide;
    private FrameLayout frameBottomSheet, frameNoTask;
    private TextView tvDistanceLabel;
    private RelativeLayout rlTemplateArrow;
    private LinearLayout llTemplateParent;
    private RelativeLayout rlSortingArrow;
    private RelativeLayout rlStatusArrow;
    private LinearLayout llTemplateBar;
    private LinearLayout rlSortingPool;
    private RelativeLayout rlClearTemplate;
    private RelativeLayout rlClearStatus;
    private RelativeLayout rlClearSorting;
    private RelativeLayout rlTask;
    private RelativeLayout rlClearKeyword;
    private View layoutFleetStatus;
    private View layoutFleetStatusNoTask;
    private View layoutTravelSummary;

    private ProgressBar progressBar;
    private ProgressBar pbTravelSummary;

    private boolean isRefreshing, isPullToRefreshing;
    private String currentDate;
    private String channelId;
    private View layoutMapView;
    private CoordinatorLayout.LayoutParams fabParams, locationFabParams;

    private RelativeLayout rlTutorialParent;
    private ImageView imgTutorialCalenderArrow;
    private ImageView imgTutorialFilterArrow;
    private ImageView imgTutorialMenuArrow;
    private ImageView imgTutorialTaskArrow;
    private ImageView imgTutorialSlideArrow;
    private FloatingActionButton fabCurrentLocation;
    private Button btnTutorialNewOrder;
    private ImageView imgTutorialNewTaskArrow;
    private RelativeLayout rlBottomTutorial;
    private Button btnViewTasks;

    private int isMapStyleChanged;


    private View layoutSideMenu;
    private FleetInfo fleetInfo;
    private NewTaskData newTaskData;
    private LinearLayout llTutorialSlide;
    private LinearLayout llIndicators;
    private ImageView imgTutorialFilter;
    private ImageView imgTutorialMenu;
    private RelativeLayout llFilter;


    // Calender
    private View layoutCalender;
    private ImageView ivCalendarOverlay;
    private TextView tvMonthYear;

    private String selectedDate;
    private LinearLayout llBack;
    private ShimmerFrameLayout shimmerFrameLayout;   //Adding shimmer view for loading task data
    private LinearLayout llAvailableSideMenu;
    private TextView tvAvailable;
    private RelativeLayout llAnnouncement;
    private TextView tvAnnouncementCount;
    private TextView tvAgentIncentives;
    private TextView tvAgentWallet;
    private TextView tvAnnouncementChat;

    private long lastSwipeRefreshTime;
    private SwitchCompat switchFleetStatus;
    private SwitchCompat switchFleetStatusNoTask;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("home_refresh_data"));
        LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(mTaskTimerFinish, new IntentFilter("task_timer_finish"));
        tvDate = findViewById(com.RescueMate.Driver.R.id.tvDate);
        tvHistoryHeader = findViewById(R.id.tvHistoryHeader);
        appManager = getAppManager();
        isMapStyleChanged = 0;
        imageUtils = new ImageUtils(this);
        FleetInfo mFleetInfo;
        try {
            mFleetInfo = (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState).getParcelable(FleetInfo.class.getName());
            appManager.setFleetInfo(mFleetInfo);
        } catch (Exception e) {
            mFleetInfo = appManager.getFleetInfo();
        }
        this.fleetInfo = mFleetInfo;
        if (savedInstanceState != null) {
            currentDate = savedInstanceState.getString("current_date");
        }
        layoutTravelSummary = findViewById(R.id.layout_travel_summary);
        tvTasks = findViewById(R.id.tvTasks);
        TextView tvTasksCompleted = findViewById(R.id.tvTasksCompleted);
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
        setAccessControl();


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
        if (fleetInfo != null && fleetInfo.getPaytmAddon()) {
            if (fleetInfo.getPaytm_transfer_mode() != 0) {
                selectedMode = fleetInfo.getPaytm_transfer_mode();
                tvPaymentMode.setText(Constants.PayoutMethods.getPayoutMethods(fleetInfo.getPaytm_transfer_mode()).label);
            } else {
                tvPaymentMode.setText(Restring.getString(this, R.string.not_selected));
            }
            if (fleetInfo.isMerchant()) {
                llPaymentPayouts.setVisibility(fleetInfo.getPaytmAgentCommision() ? View.VISIBLE : View.GONE);
            }
        } else {
            llPaymentPayouts.setVisibility(View.GONE);
        }


        llHippoChat.setVisibility(View.GONE);
        llAnnouncement.setVisibility(View.GONE);
        if (fleetInfo != null && fleetInfo.isHippoChatEnable()) {
            if (Utils.hasData(fleetInfo.getHippoToken())) {

                updateAdminHippoCount();
                tvHippoChat.setText(fleetInfo.getHippoChatName(this));
                HashMap<String, String> customAttributes = new HashMap<>();
                customAttributes.put("role", "" + 0);
                customAttributes.put("device_type", String.valueOf(3402));
                customAttributes.put("app_name", getString(R.string.app_name));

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
                HippoNotificationConfig.handleHippoPushNotification(this, Dependencies.getHippoBundle());
                Dependencies.setHippoBundle(null);

            } else if (!Config.isRelease()) Utils.snackBar(this, "Hippo token is null");
        }

        tvHippoChatCount = findViewById(R.id.tvHippoChatCount);
        tvHippoChatCount.setVisibility(View.GONE);
        vFleetStatus = findViewById(R.id.vFleetStatus);


        switchFleetStatus = findViewById(R.id.switchFleetStatus);
        switchFleetStatusNoTask = findViewById(R.id.switchFleetStatusNoTask);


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
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) rlSlide.getParent().getParent());


        TextView tvTodayDate = findViewById(com.RescueMate.Driver.R.id.tvTodayDate);
        tvTodayDate.setText(DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this)));
        LinearLayout llToday = findViewById(com.RescueMate.Driver.R.id.llToday);


        int height = getResources().getDisplayMetrics().heightPixels;

        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 92);
        frameBottomSheet.requestLayout();
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    changeRecyclerViewHeight(newState);
                    setUI(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    imgSlide.setRotationX(-1 * slideOffset * 180);
                }
            });
        }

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

        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);

        fabNavigation = findViewById(R.id.fabNavigation);
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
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
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            isHistoryScreen = bundle.getBoolean("opened_from_home_side_menu");
            if (isHistoryScreen) {
                // History shows only finished tasks, so only the final status filters are offered
                findViewById(R.id.llBurgerButton).setVisibility(View.GONE);
                llBack.setVisibility(View.VISIBLE);
                currentDate = bundle.getString("selected_date");
                Utils.setVisibility(View.GONE, rlFilterAssign, rlFilterAccepted, rlFilterStarted, rlFilterArrived);
                Utils.setVisibility(View.VISIBLE, rlFilterCancelled, rlFilterFailed, rlFilterSuccessful);
            } else {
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

        setFleetStatus(AppManager.getInstance().getFleetStatus(this));
        vFleetStatus.setOnCheckedChangeListener(this);

        btnViewTasks = findViewById(R.id.btnViewTasks);

        if (fleetInfo != null && fleetInfo.isStripeConnect()) {
            TextView tvPaymentDetails = findViewById(R.id.tvPaymentDetails);
            Utils.setVisibility(View.VISIBLE, tvPaymentDetails, findViewById(R.id.vPaymentDetails));
            tvPaymentDetails.setOnClickListener(this);
        }


        btnViewTasks.setText(getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.view_text) + " " + getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word) : Restring.getString(this, R.string.view_tasks));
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

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);
        filters = Dependencies.getFilters(HomeActivity.this);
        if (getFleetInfo() != null && getFleetInfo().isSequentialTask()) {
            if (filters != null && filters.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
                filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
                Dependencies.saveFilters(this, filters);
            }
            Utils.setVisibility(View.GONE, vSorting, llSortingBar, findViewById(R.id.vSortingDivider));
        }
        getTemplates();
        setStatusUI();
        setSortingUI();
        initCalendar();
        newTaskData = new NewTaskData();
        channelId = "home_refresh";

        loadTasksFor(currentDate, false, true, 0);
        startTutorialTouchListener();

        if (Prefs.with(this).getBoolean("FIRST_LOGIN", true)) {
            Prefs.with(this).save("FIRST_LOGIN", false);
            startTutorial();
        }
        if (fleetInfo != null && fleetInfo.isAppWebViewEnable()) {
            for (DynamicMenuOptions dynamicMenuOptions : fleetInfo.getApp_web_view_token()) {
                llDynamicMenuOptions.addView(new DynamicSideMenuView(this).render(dynamicMenuOptions));
            }
        }
        Config.isPunched = fleetInfo != null && fleetInfo.isPunched();

        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
            profileImageError();
        }

        setStrings();

        AppManager.getInstance().autoStartBackgroundEnableForDevice(this);
    }
}
