package com.obvalin;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hippo.HippoConfig;
import com.obvalin.activities.CapacityActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * Use to display the list of all the {@link Task} assigned to {@link FleetInfo}
 * Use to display the current location of {@link FleetInfo} on {@link GoogleMap}
 * Use to change the current status of {@link FleetInfo} online to offline and vice versa
 * Use to display the list of all the {@link Task} on {@link GoogleMap}
 * Use to perform different actions on {@link Task} according to their status
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener,
        TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private final String TAG = HomeActivity.class.getName();


    private ArrayList<Marker> markerList;
    private ArrayList<Task> renderedTasks;
    private Marker currentMarker;
    private BottomSheetBehavior mBottomSheetBehavior;
    private TextView tvNotificationsCount;
    private LinearLayout llTemplateParent;
    private FrameLayout frameBottomSheet;
    private View layoutCalender, vStatus, vSorting, layoutTravelSummary;
    private RelativeLayout rlStatusArrow, rlSortingArrow, rlTemplateArrow;
    private RecyclerView recyclerView;
    private ImageView ivCalendarOverlay, imgNextTask, imgPreviousTask, imgTickAccepted, imgTickArrived, imgTickStarted,
            imgTickSuccessful, imgTickCancelled, imgTickFailed, imgTickAssign, imgTickDistance, imgSortingTime, imgTickPool;
    private FrameLayout frameNoTask;
    private Button btnApplyFilter, buttonNewOrder;
    private EditText etSearch;
    private RelativeLayout rlClearStatus, rlClearKeyword, rlClearTemplate, llFilter, rlClearSorting;
    private ScrollView svFilter;
    private FloatingActionButton fabCurrentLocation, fabNavigation;
    private TextView tvDate, tvDateTutorials;
    private Task currentTask;
    private int taskPosition;
    private Boolean isHistoryScreen;
    private String channelId;
    private String selectedDate;
    private TasksAsListAdapter tasksAdapter;
    private FleetInfo fleetInfo;
    private ArrayList<Task> timeSortedTasksList;
    private boolean postTaskRefresh;
    private final Handler handler;
    private View layoutSideMenu;
    private final Runnable taskRefreshRunnable;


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
        if (!isVisible) {
            svFilter.postDelayed(() -> svFilter.smoothScrollTo(0, llTemplateParent.getHeight()), 300);
        }
        Utils.hideSoftKeyboard(this);
    }

    private void onSlideClicked() {
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && layoutTravelSummary.getVisibility() == View.VISIBLE) {
            channelId = "home_refresh_side_button";
            viewTasksForDate();
        }
        mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
    }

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
        manageCalenderVisibility(true);
        YoYo.with(Techniques.BounceInUp).duration(250).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                layoutTravelSummary.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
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
        Transition.INSTANCE.transitForResult(this, EarningsActivity.class, 534, bundle);
    }

    /**
     * Set the visibility of apply filters button
     */
    private void setApplyButtonVisibility() {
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
        boolean hasSelectedStatus = (isHistoryScreen && (isChecked(imgTickCancelled) || isChecked(imgTickFailed) || isChecked(imgTickSuccessful))) || isChecked(imgTickAssign) || isChecked(imgTickAccepted)
                || isChecked(imgTickArrived) || isChecked(imgTickStarted);

        rlClearStatus.setVisibility(hasSelectedStatus ? View.VISIBLE : View.GONE);
    }

    /**
     * Show the clear sorting button only when at least one sorting option is selected
     */
    private void checkForClearSortingButton() {
        boolean hasSelectedSorting = isChecked(imgTickDistance) || isChecked(imgSortingTime) || isChecked(imgTickPool);
        rlClearSorting.setVisibility(hasSelectedSorting ? View.VISIBLE : View.GONE);
    }

    /**
     * Show or hide the layout of filters to select the sorting, status, template and keyword used to filter the
     * tasks shown on {@link GoogleMap}
     */
    private void showFiltersLayout(boolean isShow) {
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
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    channelId = "home_refresh_filter_button";
                    viewTasksForDate();
                    layoutTravelSummary.setVisibility(View.GONE);
                    cancelLocationUpdateListener();
                }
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
            Utils.snackBar(this, Restring.getString(this, R.string.no_app_found_to_open_the_link), findViewById(R.id.rlParent), 2);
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
        Transition.INSTANCE.transitForResult(this, ProfileActivity.class, 530, bundle);
    }

    /**
     * Navigate the {@link FleetInfo} to Settings screen
     */
    private void openSettingsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_settings");
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.INSTANCE.transitForResult(this, SettingsActivity.class, 508, bundle);
    }

    private void openCapacityScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        Transition.INSTANCE.transitForResult(this, CapacityActivity.class, 558, null);
    }

    /**
     * Navigate the {@link FleetInfo} to Notification screen
     */
    private void openNotificationsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_notificatons");
        Transition.INSTANCE.transitForResult(this, NotificationsActivity.class, 510, null);
        tvNotificationsCount.setVisibility(View.GONE);
    }

    /**
     * Scroll the tasks to a particular position in {@link List}
     */
    private void scrollTaskToPosition(boolean isTaskRefreshed) {
        Log.i("Position", "" + taskPosition);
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
            Marker marker = markerList.get(taskPosition);
            if (marker != null) {
                if (currentMarker == null || !currentMarker.getTitle().equals(marker.getTitle())) {
                    onMarkerClick(marker);
                    return;
                }
            }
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
        date = DateUtils.getInstance().parseDateAs(date + " 00:00:00"
                , "MMMM dd", Dependencies.getLocale(this), this);
        tvDate.setText(date);
        tvDateTutorials.setText(date);
    }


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
            if (getAppManager().isNewTaskAvailable()) {
                int isTimerIsrunning = 0;
                ArrayList<List<NewTask>> newTaskList = new ArrayList<>();
                for (List<NewTask> newTask : globalNewTaskData.getNewTasks()) {
                    for (NewTask subTask : newTask) {
                        int updateSeconds = getAppManager().getTimeLeftInSeconds(subTask);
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

}
