package com.obvalin;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.integration.android.IntentIntegrator;
import com.hippo.HippoConfig;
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
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private View layoutTravelSummary;

    //********************** Views ********************
    private Button btnApplyFilter;
    private EditText etSearch;
    private ImageView imgSortingTime;
    private ImageView imgTickAccepted;
    private ImageView imgTickArrived;
    private ImageView imgTickAssign;
    private ImageView imgTickCancelled;
    private ImageView imgTickDistance;
    private ImageView imgTickFailed;
    private ImageView imgTickPool;
    private ImageView imgTickStarted;
    private ImageView imgTickSuccessful;
    private ImageView lastUpdateLocationIV;
    private BottomSheetBehavior mBottomSheetBehavior;
    private RelativeLayout rlClearKeyword;
    private RelativeLayout rlClearSorting;
    private RelativeLayout rlClearStatus;
    private RelativeLayout rlClearTemplate;
    private RelativeLayout rlStatusArrow;
    private TextView tvAcceptedCount;
    private TextView tvArrivedCount;
    private TextView tvAssignedCount;
    private TextView tvCancelledCount;
    private TextView tvFailedCount;
    private TextView tvFilterAccepted;
    private TextView tvFilterArrived;
    private TextView tvFilterAssigned;
    private TextView tvFilterCancelled;
    private TextView tvFilterFailed;
    private TextView tvFilterStarted;
    private TextView tvFilterSuccessful;
    private TextView tvSortingDistance;
    private TextView tvSortingPool;
    private TextView tvSortingTime;
    private TextView tvStartedCount;
    private TextView tvSuccessfulCount;
    private View vStatus;

    //********************** Classes ******************
    private Task currentTask;
    private AppManager appManager;
    private CalendarAdapter calendarAdapter;
    private Filters filters;
    private FleetInfo fleetInfo;

    //********************** String *******************
    private String channelId;
    private String currentDate;
    private String selectedDate;

    //********************** Collections **************
    private ArrayList<Template> templateList;

    //********************** Boolean ******************
    private boolean isFilterEnabled;
    private Boolean isHistoryScreen;

    //********************** Numbers ******************
    private int taskPosition;
    private int tutorialSwitch;
    private int selectedMode;
    private long lastLocationUpdate;


    // Sends the online status at most once every 30 seconds
    private void locationUpdateToServer() {
        long timeDiff = System.currentTimeMillis() - lastLocationUpdate;
        long timeDiffInSec = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
        if (timeDiffInSec == 0 || timeDiffInSec >= 30) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(5);
            rotate.setInterpolator(new LinearInterpolator());

            lastUpdateLocationIV.startAnimation(rotate);

            if (NetworkUtils.isDeviceOnline(this)) {
                AppManager.getInstance().sendOnlineStatus(HomeActivity.this);
            }

            lastLocationUpdate = System.currentTimeMillis();
        } else {
            Utils.snackBar(HomeActivity.this, getResources().getString(R.string.location_update_limit, 30 - timeDiffInSec));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBurgerButton:
                openSideMenu();
                break;

            case com.RescueMate.Driver.R.id.llCloseFilters:
            case R.id.llFilter:
                onFilterClicked();
                break;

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
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text), 0);
                }
                break;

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

            case R.id.btnNewOrder:
                if (!Utils.isClickable()) {
                    return;
                }
                appManager.setGlobalNewTaskData(null);
                Intent intent = new Intent(HomeActivity.this, NewTaskActivity.class);
                intent.putExtra("is_from_home", true);
                intent.putExtra("on_button_click", true);
                startActivityForResult(intent, 540);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;

            case R.id.llPaymentPayout:
                openPaymentPayouts();
                break;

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

            case R.id.fabNavigation:
                if (!Utils.isClickable()) {
                    return;
                }
                if (currentTask == null || currentTask.getLatLng() == null) {
                    Utils.snackBar(HomeActivity.this, Restring.getString(this, R.string.no_location_found), 0);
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

            case R.id.tvPaymentDetails:
                if (NetworkUtils.isDeviceOnline(this)) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    bundle.putBoolean("is_from_side_menu", true);
                    if (fleetInfo.isBankInfoRequired() || fleetInfo.getStripeDetails().getStatus() != 1) {
                        bundle.putInt("button_type", 1);
                        Transition.INSTANCE.transitForResult(HomeActivity.this, StripeActivity.class, 548, bundle);
                    } else {
                        Transition.INSTANCE.transitForResult(HomeActivity.this, StripeHistoryActivity.class, 548, bundle);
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

            case com.RescueMate.Driver.R.id.llDate:
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text), 0);
                    return;
                }
                manageCalenderVisibility(false);
                break;

            case com.RescueMate.Driver.R.id.llCloseCalender:
            case com.RescueMate.Driver.R.id.ivCalendarOverlay:
                if (selectedDate != null) {
                    if (!currentDate.equals(selectedDate)) {
                        calendarAdapter.notifyDataSetChanged();

                    }

                }
                manageCalenderVisibility(true);
                break;

            case com.RescueMate.Driver.R.id.llToday:
                manageCalenderVisibility(true);
                channelId = "home_refresh_today_button";
                loadTasksFor(null,false,true,0);
                calendarAdapter.notifyDataSetChanged();
                break;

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

            case R.id.btnScanTasks:
                if (!Utils.isClickable()) {
                    return;
                }
                IntentIntegrator qrInatent = new IntentIntegrator(HomeActivity.this);
                qrInatent.setOrientationLocked(false);
                qrInatent.setCaptureActivity(CustomScannerActivity.class);
                qrInatent.initiateScan();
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

            case R.id.tvSchedules:
                if (!Utils.isClickable()) {
                    return;
                }
                AppManager.getInstance().logFirebaseEvent("hamburger_schedule");
                Bundle postBundle = new Bundle();
                postBundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                Transition.INSTANCE.transitForResult(HomeActivity.this, ScheduleActivity.class, 529, null);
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

            case R.id.llAvailable:
                Bundle b = new Bundle();
                b.putString("selected_date", selectedDate);
                Transition.INSTANCE.transitForResult(HomeActivity.this, FreeLancerTaskActivity.class, 553, b);
                break;
        }


    }

    private void openHeatMaps() {
        Bundle bundle = new Bundle();
        bundle.putInt("heatMap_type", getFleetInfo().getHeatMapType());
        Transition.INSTANCE.transitForResult(HomeActivity.this, HeatMapActivity.class, 561, bundle);
    }

    private void openAgentWallet() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAgentHourlyEarningAddonEnabled", fleetInfo != null && fleetInfo.isAgentHourlyEarningAddonEnabled());
        Transition.INSTANCE.startActivity(HomeActivity.this, AgentWalletActivity.class, bundle);
    }

    private void openAgentIncentives() {
        Transition.INSTANCE.startActivity(HomeActivity.this, AgentIncentivesActivity.class);
    }

    private void openPaymentPayouts() {
        Bundle bundle = new Bundle();
        bundle.putInt("transferMode", selectedMode);
        Transition.INSTANCE.transitForResult(HomeActivity.this, PayoutActivity.class, 559, bundle);
    }

    private void openHistoryScreen() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("opened_from_home_side_menu", true);
        bundle.putString("selected_date", selectedDate);
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.INSTANCE.transitForResult(HomeActivity.this, HomeActivity.class, 549, bundle);
    }

    private void onFilterClicked() {
        showFiltersLayout(false);
        filters = Dependencies.getFilters(HomeActivity.this);
        setSortingUI();
        Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
    }

    private void onStatusBarClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_status");
        boolean isVisible = vStatus.getVisibility() == View.VISIBLE;
        vStatus.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        rlStatusArrow.setRotation(isVisible ? 180 : 0);
        Utils.hideSoftKeyboard(this);
    }
}
