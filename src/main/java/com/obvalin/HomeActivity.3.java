package com.obvalin;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hippo.HippoConfig;
import com.hippo.UnreadCount;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.listener.OnSwipeTouchListener;
import com.obvalin.model.Task;
import com.obvalin.plugin.MyGridView;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.EndlessScrolling;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private final LinearLayoutManager mLinearLayoutManager;
    private RecyclerView recyclerView;
    private Button buttonNewOrder;
    private TextView tvAvailable;
    private String selectedDate;
    private ArrayList<Task> timeSortedTasksList;
    private TasksAsListAdapter tasksAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout frameNoTask;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private CoordinatorLayout.LayoutParams fabParams, locationFabParams;
    private TextView tvSortingTime, tvSortingDistance, tvFilterAssigned, tvFilterAccepted, tvFilterStarted,
            tvFilterArrived, tvFilterSuccessful, tvFilterFailed, tvFilterCancelled, tvTaskStatus, tvMonthYear,
            tvTutorialMenu, tvTutorialCalender, tvTutorialSwipe, tvDistanceLabel, tvSchedules, tvHippoChatCount, tvAnnouncementCount;
    private Button btnCreateTaskSideMenu;
    private EndlessScrolling endlessScrolling;
    private ImageView imgSlide, imgPreviousTask, imgNextTask;
    private Button btnTravelSummary, btnApplyFilter;
    private View rlSlide, layoutTravelSummary, layoutMapView, layoutCalender, layoutSideMenu;
    private ProgressBar pbLoadingCalendar;
    private TextView tvTutorialsNext;
    private RelativeLayout llFilter, rlTutorialParent;
    private ImageView imgTutorialMenuArrow, imgTutorialCalenderArrow, imgTutorialFilterArrow, imgTutorialSlideArrow, imgTutorialTaskArrow, imgTutorialNewTaskArrow;
    private int offset, tutorialSwitch;
    private int taskPosition;
    private BottomSheetBehavior mBottomSheetBehavior;
    private DateUtils dateUtils;
    private MyGridView gvCalendar;


    private void setEndlessScrolling() {
        offset = 0;
        if (endlessScrolling != null) recyclerView.removeOnScrollListener(endlessScrolling);
        endlessScrolling = new EndlessScrolling(mLinearLayoutManager) {
            @Override
            public void onLoadMore() {
                // Only ask for the next page when the loaded list filled a whole page
                if ((timeSortedTasksList != null ? timeSortedTasksList.size() : 0) >= getFleetInfo().getPaginationLimit()) {
                    swipeRefreshLayout.setRefreshing(true);
                    loadTasksFor(selectedDate, false, false, 0);
                }
            }
        };
        recyclerView.addOnScrollListener(endlessScrolling);
    }

    private void setAccessControl() {
        tvSchedules.setVisibility(AccessControl.isReadSchedule(HomeActivity.this) ? View.VISIBLE : View.GONE);
        btnCreateTaskSideMenu.setVisibility(AccessControl.isCreateTask(HomeActivity.this) ? View.VISIBLE : View.GONE);
    }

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

    private void stopTutorialTouchListener() {
        rlTutorialParent.setOnTouchListener(null);
        tvTutorialsNext.setOnClickListener(null);
    }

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

    private void changeRecyclerViewHeight(int layoutType) {
        ViewGroup.LayoutParams llparams = recyclerView.getLayoutParams();
        ViewGroup.MarginLayoutParams swipeParams = (ViewGroup.MarginLayoutParams) swipeRefreshLayout.getLayoutParams();
        switch (layoutType) {
            case 1:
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
                if (mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(HomeActivity.this, 30) && layoutSideMenu.getVisibility() == View.GONE) {
                    llparams.height = Utils.dpToPx(HomeActivity.this, 70);
                    recyclerView.setLayoutParams(llparams);
                    taskPosition = 0;
                    scrollTaskToPosition(false);
                    if (tasksAdapter != null && tasksAdapter.getItemCount() > 1 && layoutTravelSummary.getVisibility() != View.VISIBLE)
                        imgNextTask.setVisibility(View.VISIBLE);
                    if (frameNoTask.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }
                    swipeParams.setMargins(0, 0, 0, 0);
                    recyclerView.setLayoutParams(swipeParams);
                }
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
                    fabNavigation.hide();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (layoutSideMenu.getVisibility() == View.VISIBLE) closeSideMenu();
        else if (layoutCalender.getVisibility() == View.VISIBLE) manageCalenderVisibility(true);
        else if (llFilter.getVisibility() == View.VISIBLE) showFiltersLayout(false);
        else if (layoutTravelSummary.getVisibility() == View.VISIBLE) rlSlide.performClick();
        else if (findViewById(com.RescueMate.Driver.R.id.llBack).getVisibility() == View.VISIBLE) {
            Bundle bundle = new Bundle();
            bundle.putString("selected_date", selectedDate);
            bundle.putBoolean("should_api_hit", true);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.INSTANCE.exit(HomeActivity.this);
        } else if (!moveTaskToBack(true)) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception ae) {
                super.onBackPressed();
            }
        }
    }
}
