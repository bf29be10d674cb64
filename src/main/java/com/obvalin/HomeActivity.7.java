package com.obvalin;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Toaster;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {
    private final String TAG = HomeActivity.class.getName();
    private Task currentTask;
    private NewTaskData newTaskData;
    private FleetInfo fleetInfo;
    private AppManager appManager;
    private int selectedMode;
    private int taskRefreshExtraLimit;
    private String selectedDate;
    private RecyclerView recyclerView;
    private String currentDate;
    private Button buttonNewOrder, btnViewTasks;
    private int isMapStyleChanged;
    private ProgressBar progressBar;
    private TextView tvPaymentMode;
    private BottomSheetBehavior mBottomSheetBehavior;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout shimmerFrameLayout;
    private ArrayList<Task> timeSortedTasksList;
    private boolean isPullToRefreshing, isRefreshing;
    private FullDayTaskData fullDayTaskData;
    private Boolean isHistoryScreen;
    private ArrayList<String> polylines;
    private FrameLayout frameBottomSheet, frameNoTask;
    private SwipeRefreshLayout swipeRefreshNoTask;
    private Filters filters;
    private ArrayList<Template> templateList;
    private EditText etSearch;
    private RelativeLayout rlClearSorting;
    private LinearLayout rlSortingPool;
    private String channelId;
    private boolean shouldAPiHit;
    private int offset;

    @Override
    public void onTaskStatusChanged(int excludeSelf, Bundle bundle) {
        if (excludeSelf == 1) {
            appManager.showNewTaskActivity();

        } else if (excludeSelf == 2 || excludeSelf == 4 || excludeSelf == 6 || excludeSelf == 8) {
            channelId = "home_refresh_task_update_request";
            loadTasksFor(currentDate, false, true, ((timeSortedTasksList == null ? 0 : timeSortedTasksList.size()) + taskRefreshExtraLimit));
        }
    }

    public boolean isNewTaskBtnVisible() {
        return !(btnViewTasks.getVisibility() != View.VISIBLE);
    }

    private void loadTasksFor(String date, boolean isLoadingShow, boolean isFreshCallRequired, int
            limit) {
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
        isRefreshing = true;
        if (date == null) {
            date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        }
        currentDate = date;
        selectedDate = date;
        setDateText(date);
        if (checkCachingStatus()) {
            isRefreshing = false;
            ProgressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }
        if (!isLoadingShow) {
            frameBottomSheet.setVisibility(View.VISIBLE);
            frameNoTask.setVisibility(View.GONE);
            buttonNewOrder.setEnabled(false);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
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
                if (!isHistoryScreen) {
                    Dependencies.saveLastRefreshTime(HomeActivity.this, System.currentTimeMillis());
                }
                try {
                    fullDayTaskData = response.toResponseModel(FullDayTaskData.class);
                    newTaskData.setNewTasks(fullDayTaskData.getNewTasks());
                    polylines.clear();
                    polylines.addAll(fullDayTaskData.getPolylines());
                    recyclerView.setVisibility(View.VISIBLE);
                    updateLatestData(isFreshCallRequired);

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

                    RealmOperations.saveTaskInDb(HomeActivity.this, timeSortedTasksList, currentDate);
                    appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));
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
                    e.printStackTrace();
                    renderUI(null);
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }

            @Override
            public void failure(APIError error) {
                isRefreshing = false;
                AppManager.getInstance().setGlobalNewTaskData(null);
                if (AppManager.getInstance().isCachingEnable(HomeActivity.this)
                        && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                    showSavedTask(currentDate);
                } else {
                    if (Codes.StatusCode.get(error.getStatusCode()) != Codes.StatusCode.SHOW_ERROR_MESSAGE) {
                        Utils.snackBar(HomeActivity.this,
                                error.getMessage(),
                                0);
                    }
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


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshNoTask.setRefreshing(false);
        Utils.hideSoftKeyboard(this);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 301:
                    if (Utils.isClickable()) {
                        compressAndSaveImageBitmap();
                    }
                    break;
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
                case 510:
                case 529:
                case 534:
                case 539:
                case 558:
                case 561:
                    closeSideMenu();
                    break;

                case 559:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        selectedMode = bundle.getInt("payout_mode", 0);
                        if (selectedMode != -1 && selectedMode != 0) {
                            tvPaymentMode.setText(Constants.PayoutMethods.getPayoutMethods(selectedMode).label);
                        } else {
                            tvPaymentMode.setText(Restring.getString(this, R.string.not_selected));
                        }
                    }
                    closeSideMenu();
                    break;

                case 519:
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
                case 507:
                    if (!isHistoryScreen) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            boolean shouldApiHit = extras.getBoolean("update_all_data", false);
                            String deleteMessage = extras.getString("delete_message");
                            currentTask = extras.getParcelable("current_task");
                            if (extras.getString("job_status_changed") != null && !extras.getString("job_status_changed").isEmpty()) {
                                Utils.snackBar(this, deleteMessage, 1);
                            } else {
                                if (!Utils.isEmpty(deleteMessage)) {
                                    Utils.snackBar(this, deleteMessage, 0);
                                }
                            }

                            if (shouldApiHit) {
                                channelId = "home_refresh_related_task_screen";
                                currentCount = timeSortedTasksList == null ? 0 : timeSortedTasksList.size();
                                limit = taskRefreshExtraLimit + currentCount;
                                loadTasksFor(selectedDate, false, true, limit);
                                return;
                            } else {
                                if (extras.getBoolean("reload_tasks_list", false)) {
                                    onTaskStatusChanged(0, null);
                                }
                                showSavedTask(selectedDate);

                            }

                        }
                    } else {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            String deleteMessage = extras.getString("delete_message");
                            shouldAPiHit = extras.getBoolean("should_api_hit");

                            if (extras.getString("job_status_changed") != null && !extras.getString("job_status_changed").isEmpty()) {
                                Utils.snackBar(this, deleteMessage, 1);
                            } else {
                                if (!Utils.isEmpty(deleteMessage)) {
                                    Utils.snackBar(this, deleteMessage, 0);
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
                case 553:
                    closeSideMenu();
                    channelId = "home_refresh_freelancer_screen";
                    loadTasksFor(selectedDate, false, true, 0);
                    break;
                case 552:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String deleteMessage = extras.getString("delete_message");
                        shouldAPiHit = extras.getBoolean("should_api_hit");

                        if (!Utils.isEmpty(extras.getString("job_status_changed"))) {
                            Utils.snackBar(this, deleteMessage, 1);
                        } else {
                            if (!Utils.isEmpty(deleteMessage)) {
                                Utils.snackBar(this, deleteMessage, 0);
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

                case 508:
                    extras = data.getExtras();
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    isMapStyleChanged = extras.getInt("map_style_changed");
                    closeSideMenu();
                    break;
                case 530:
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    Log.i(TAG, "OPEN_PROFILE_ACTIVITY ==" + fleetInfo.isFaceProfileImageAvailable());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    break;
                case 540:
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
                            Transition.INSTANCE.transitForResult(this, TaxiActivity.class, 552, bundle2);
                        }
                    }
                    break;

                case 549:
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
                case 548:
                    fleetInfo = getAppManager().getFleetInfo();
                    closeSideMenu();
                    break;
            }
            if (fleetInfo != null) {
                if (fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
                    Log.i(TAG, "profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
                    profileImageError();
                }
                Log.i(TAG, "after if profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
            }
        }
    }
}
