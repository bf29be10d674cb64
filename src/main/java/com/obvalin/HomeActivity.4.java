package com.obvalin;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private final String TAG = HomeActivity.class.getName();

    private FleetInfo fleetInfo;
    private GoogleMap googleMap;
    private ArrayList<Task> timeSortedTasksList;
    private Marker currentMarker;
    private ArrayList<Marker> markerList;
    private FrameLayout frameBottomSheet, frameNoTask;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerFrameLayout;
    private ProgressBar progressBar;
    private TextView tvTaskTimeAndType, tvTaskAddress, tvTaskStatus;
    private View vVerticalSeparator;
    private ImageView imgDot;
    private EditText etSearch;
    private LinearLayout rlSortingPool;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private TasksAsListAdapter tasksAdapter;
    private BottomSheetBehavior mBottomSheetBehavior;
    private int taskPosition;
    private ArrayList<Task> renderedTasks;
    private TextView tvAcceptedCount, tvArrivedCount, tvAssignedCount,
            tvSuccessfulCount, tvStartedCount, tvFailedCount, tvCancelledCount;

    private long lastClickTime;
    private ArrayList<String> polylines;
    private Task currentTask;
    private AppManager appManager;
    private String currentDate;
    private ArrayList<Template> templateList;
    private boolean isFilterEnabled;
    private Boolean isHistoryScreen;
    private Filters filters;
    private boolean isPullToRefreshing;
    private AlertDialog syncAlertDialog;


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

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            this.googleMap.setMyLocationEnabled(true);

            this.googleMap.setOnMarkerClickListener(this);
            googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(13).tilt(41.25f).build()));
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {

        int position = 0;

        if (currentTask == null)
            return false;

        if (currentMarker != null)
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));

        String markerTitle = marker.getTitle();
        if (renderedTasks == null)
            return false;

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
        if (position != taskPosition) {
            taskPosition = position;
            scrollTaskToPosition(false);
        }

        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
        }
        return true;
    }

    private boolean checkLocationPermissions() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString(this, R.string.please_grant_permission_location_text), 1);
    }


    private boolean checkHitTimer() {
        Log.e(TAG, "Hit Difference ::  " + (SystemClock.elapsedRealtime() - lastClickTime));
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    private boolean isPoolingEnabledForAnyTask() {
        for (Task task : timeSortedTasksList) {
            if (task.getFields() != null && task.getFields().getAutoAssign() != null && task.getFields().getAutoAssign().getBroadcastType() == 4 && task.getFields().getAutoAssign().isShortestTime() && task.getFields().getAutoAssign().is_shortest_time_pool_enabled()) {
                Dependencies.savePoolingEnabledForAnyTask(this, true);
                return true;
            }
        }
        return false;
    }


    private void showSavedTask(String date) {
        RealmResults<RealmTask> realmResults = RealmOperations.getRealmInstance(this).where(RealmTask.class).equalTo("date", date).findAll();
        if (realmResults != null && realmResults.size() != 0) {
            try {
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
                e.printStackTrace();
            }
        } else {
            timeSortedTasksList = null;
            renderUI(null);
        }
    }

    private boolean checkCachingStatus() {
        try {
            if (AppManager.getInstance().isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
                Utils.snackBar(this, getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.not_connected_to_internet_text) + "\n" + Restring.getString(this, R.string.you_can_still_update_the) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + " " + Restring.getString(this, R.string.in_offline_mode) : Restring.getString(this, R.string.still_update_in_offline_mode), getWindow().getDecorView().findViewById(android.R.id.content), 2);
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

    private void renderUI(ArrayList<Task> tasks) {
        if (fleetInfo == null) {
            fleetInfo = appManager.getFleetInfo();
        }

        if (isFilterEnabled && tasks != null) {
            for (Task task : tasks) {
                if (task.isRoutedTask()) {
                    task.setIsFilterEnabled(1);
                }
            }
        }
        setFilterStatusCounts();

        if (Utils.isEmpty(tasks)) {
            frameBottomSheet.setVisibility(View.GONE);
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
        if (markerList != null && markerList.get(0) != null)
            onMarkerClick(markerList.get(0));

        if (recyclerView.getAdapter() == null && tasksAdapter != null) {
            recyclerView.setAdapter(tasksAdapter);
        }
        isPullToRefreshing = false;
        progressBar.setVisibility(View.INVISIBLE);
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
        changeRecyclerViewHeight(mBottomSheetBehavior.getState());
    }

    private void setTutorialTask() {
        if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            Task task = timeSortedTasksList.get(0);

            final Constants.TaskType taskType = task.getTaskType();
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

    private void clearView() {
        if (googleMap != null)
            googleMap.clear();
        currentTask = null;
        currentMarker = null;
    }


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

}
