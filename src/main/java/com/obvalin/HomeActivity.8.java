package com.obvalin;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.plugin.MyGridView;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener,
        CalenderListener {

    private ArrayList<Task> timeSortedTasksList;

    private final BroadcastReceiver mMessageReceiver;

    private final BroadcastReceiver mTaskTimerFinish;

    private AppManager appManager;
    private TextView tvTotalTasksValue;
    private TextView tvHistoryHeader;
    private TextView tvPendingTasksValue;
    private Button buttonNewOrder;
    private FloatingActionButton fabCurrentLocation, fabNavigation;
    private SwitchCompat switchFleetStatus, switchFleetStatusNoTask, vFleetStatus;
    private ImageView imgBurgerButton;
    private TextView tvOnlineStatus;
    private TextView tvDate;
    private ImageView ivBack;
    private ImageView imgFilterIcon;
    private FrameLayout frameNoTask;
    private View layoutTravelSummary;

    private Boolean isHistoryScreen;

    private FleetInfo fleetInfo;
    private FullDayTaskData fullDayTaskData;
    private boolean isRefreshing;

    private Filters filters;
    private GoogleMap googleMap;
    private View vTopColor;
    private LocationFetcher locationFetcher;
    private int isMapStyleChanged;

    private View layoutSideMenu;
    private View layoutMapView;
    private FrameLayout frameBottomSheet;
    private ArrayList<DateInfo> dateInfoList;
    private DateUtils dateUtils;
    private int month;
    private int year;
    private BottomSheetBehavior mBottomSheetBehavior;

    private CalendarAdapter calendarAdapter;
    private MyGridView gvCalendar;

    private TextView tvMonthYear;

    private ImageUtils imageUtils;


    /**
     * Moves the completed tasks to the end of the list.
     *
     * @param tasksList All Tasks
     */
    private void stackDownCompletedTasksIn(ArrayList<Task> tasksList) {
        ArrayList<Task> completedTasks = new ArrayList<>();
        for (Task task : tasksList) {
            if (task.isCompleted()) {
                completedTasks.add(task);
            }
        }
        tasksList.removeAll(completedTasks);
        tasksList.addAll(completedTasks);
    }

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

    private void openSideMenu() {
        layoutTravelSummary.setVisibility(View.GONE);
        cancelLocationUpdateListener();
        if (isRefreshing) {
            Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.please_wait_text), 2);
            return;
        }
        layoutSideMenu.setVisibility(View.VISIBLE);
        fabNavigation.hide();
        fabCurrentLocation.hide();

        YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideInRight : Techniques.SlideInLeft).duration(300).onStart(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTaskTimerFinish);
        if (!isHistoryScreen)
            getAppManager().clearAllTimer();
        cancelLocationUpdateListener();
    }

    private void renderCurrentMonth() {
        int currentMonth = dateUtils.getCurrentMonth();
        int currentYear = dateUtils.getCurrentYear();
        if (month == currentMonth && year == currentYear)
            return;
        month = currentMonth;
        year = currentYear;
        renderAndFetch();
    }

    private void renderMonthOnCalendar() {
        dateInfoList = new ArrayList<>();
        ArrayList<DateItem> dateItemsList = dateUtils.getAllDatesInMonth(month, year);

        DateItem startDateItem = dateItemsList.get(0);
        GregorianCalendar cal = new GregorianCalendar(startDateItem.getYear(), startDateItem.getMonth(), startDateItem.getDay());
        int startDayOfWeek = dateUtils.get(cal, Calendar.DAY_OF_WEEK);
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

    private void compressAndSaveImageBitmap() {
        String imagePath = imageUtils.compressImageOfFaceCompare();
        if (imagePath == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }

        if (!AppManager.getInstance().getFleetStatus(this)) {
            ProgressDialog.INSTANCE.show(this);

            AppManager.getInstance().updateImage(this, imagePath, "face_compare_attempts", new AWSUploadListener() {

                @Override
                public void onUploaded(String url) {
                    if (fleetInfo == null || fleetInfo.isCompareFaceUsingSDK()) {
                        new Thread(() -> {
                            Log.e("----------......... ", "downloading image");
                            ImageUtils.setCallbackFileDownload(input -> {
                                Log.e("----------......... ", "comparing start aws");
                                AppManager.getInstance().compareTwoFace(input, imagePath,
                                        similarity -> HomeActivity.this.runOnUiThread(() -> {
                                            Log.e("----------......... ", "addFaceCompareAttempts");
                                            addFaceCompareAttempts(url, similarity, similarity >= 90f);
                                        }));
                            });
                        }).start();

                    } else {
                        checkIdentity(url);
                    }
                }

                @Override
                public void onError(String message) {
                    ProgressDialog.dismiss();
                    Utils.snackBar(HomeActivity.this, message, 0);
                }
            });
        } else {
            Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.you_are_already_on_duty), findViewById(R.id.rlParent), 0);
        }

    }

    @Override
    public void updateCalender(DateTasks dateInfo) {

        if (dateInfo == null) return;
        tvPendingTasksValue.setText(dateInfo.getIncomplete_tasks());
        tvTotalTasksValue.setText(dateInfo.getTotal_tasks());

    }

    private void renderAndFetch() {
        setMonthYear();
        tvPendingTasksValue.setText("0");
        tvTotalTasksValue.setText("0");
        renderMonthOnCalendar();
        fetchTasksCountFor();
    }

    private void invokeAdapter() {

        calendarAdapter = new CalendarAdapter(this, dateInfoList);
        gvCalendar.setAdapter(calendarAdapter);
    }

    private void setMonthYear() {
        Date date = new GregorianCalendar(year, month, 1).getTime();
        DateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        String text = formatter.format(date);
        tvMonthYear.setText(text);
    }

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

    private void toggleFleetStatus(boolean onDuty) {
        if (!getAppManager().validatePreRequisites(HomeActivity.this) && onDuty)
            return;
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        if (AppManager.getInstance().getFleetStatus(this) == onDuty)
            return;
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

        if (getFleetInfo().isChangeDutyGeofence() && onDuty) {
            showLocationSnackbar();
            if (locationFetcher != null)
                locationFetcher.destroy();

            locationFetcher = new LocationFetcher(HomeActivity.this, 1000, 2, new LocationFetcher.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location, int locationStatus) {
                    if (location == null || location.getLatitude() != 0 || location.getLongitude() != 0) {
                        LocationUtils.saveLocation(HomeActivity.this, location);
                        if (locationFetcher != null)
                            locationFetcher.destroy();
                        changeFleetStatusApi(true);
                    }
                }
            });
        } else {
            if (onDuty) {
                if (locationFetcher != null)
                    locationFetcher.destroy();
                locationFetcher = new LocationFetcher(this,
                        1000, 2, new LocationFetcher.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location, int locationStatus) {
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

}
