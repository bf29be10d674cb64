package com.obvalin;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.PathHistory;
import com.obvalin.model.PathHistoryData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        View.OnClickListener,
        TaskNotificationDialog.Listener,
        CompoundButton.OnCheckedChangeListener,
        CalenderListener {


    private final String TAG = HomeActivity.class.getName();

    private ArrayList<Task> timeSortedTasksList;
    private Filters filters;

    private FleetInfo fleetInfo;


    static Timer locationUpdateTimer = new Timer();
    private View layoutSideMenu;
    private String currentDate;
    private TextView tvMilesCovered, tvHours, tvTasks, tvDistanceLabel;
    private ProgressBar pbTravelSummary;
    private LinearLayout lastUpdateLocationLL;
    private TextView lastUpdateLocationTV;
    private FloatingActionButton fabCurrentLocation;
    private CoordinatorLayout.LayoutParams locationFabParams;

    private RelativeLayout rlTutorialParent;
    private RelativeLayout llFilter;

    private ImageView imgTutorialNewTaskArrow;
    private GoogleMap googleMap;
    private LinearLayout llTemplateBar;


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


    private void getTemplates() {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        if (fleetInfo != null) {
            int layoutType = fleetInfo.getLayoutType();

            if (layoutType == 3 || layoutType == 4) {
                layoutType = 0;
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
                    sortTasksAccordingToPooL(listTasks);
                } else {
                    renderUI(listTasks);
                }
                toggleFilter(true);
                break;
        }

    }

    // Groups pooled pickups lying within the auto-assign pickup radius, followed by their linked deliveries.
    private void sortTasksAccordingToPooL(final ArrayList<Task> list) {
        Log.e(TAG, "sortTasksAccordingToPool");
        ArrayList<Task> tasq = new ArrayList<>(list);
        ArrayList<Task> sortedList = new ArrayList<>();
        int listSize = tasq.size();

        Collections.sort(tasq, (task1, task2) -> task1.getPickupDeliveryRelationship().compareTo(task2.getPickupDeliveryRelationship()));

        while (listSize > 0) {
            Task task = tasq.get(0);
            if (task.getTaskType() == Constants.TaskType.PICK_UP && task.isPoolingEnabled()) {
                Location previousLocation = LocationUtils.toLocation(task.getLatLng());
                ArrayList<Task> delAssociatedQueue = new ArrayList<>();
                ArrayList<Task> queue = new ArrayList<>();
                ArrayList<Task> deliveryQueue = new ArrayList<>();

                queue.add(task);
                for (int i = 1; i < tasq.size(); i++) {
                    Task t = tasq.get(i);
                    if (t.getTaskType() == Constants.TaskType.PICK_UP
                            && t.getPickupDeliveryRelationship().equalsIgnoreCase(task.getPickupDeliveryRelationship())) {
                        delAssociatedQueue.add(t);
                    }
                }
                do {
                    for (int i = 1; i < tasq.size(); i++) {
                        Task t = tasq.get(i);
                        if (t.getTaskType() == Constants.TaskType.PICK_UP && t.isPoolingEnabled()) {
                            Location location = LocationUtils.toLocation(t.getLatLng());
                            double distance = previousLocation.distanceTo(location);
                            if (distance <= t.getFields().getAutoAssign().getShortest_same_pickup_radius()) {
                                queue.add(t);
                            }
                        }
                    }
                    tasq.removeAll(queue);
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
                for (Task t : queue) {
                    if (t.hasDelivery() && t.getTaskType() == Constants.TaskType.PICK_UP) {
                        for (Task tk : tasq) {
                            if (t.getPickupDeliveryRelationship().equalsIgnoreCase(tk.getPickupDeliveryRelationship())) {
                                deliveryQueue.add(tk);
                            }
                        }
                        tasq.removeAll(deliveryQueue);
                    }
                }
                queue.addAll(deliveryQueue);
                sortedList.addAll(queue);
                tasq.removeAll(queue);
            } else {
                sortedList.add(task);
                tasq.remove(task);
            }
            listSize = tasq.size();
        }
        stackDownCompletedTasksIn(sortedList);
        renderUI(sortedList);
    }

    private void sortTasksAccordingToDistance(final ArrayList<Task> list) {

        Log.e(TAG, "sortTasksAccordingToDistance");

        ArrayList<Task> tasq = new ArrayList<>();
        tasq.addAll(list);

        ArrayList<Task> sortedList = new ArrayList<>();

        Location previousLocation = LocationUtils.getLastLocation(this);

        int tempDistance;
        int listSize = tasq.size();
        while (listSize > 1) {
            Task shortestDistanceTask = null;
            listSize = tasq.size();
            int shortestDistance = -1;
            for (int i = 0; i < listSize; i++) {
                Task x = tasq.get(i);
                Location location = LocationUtils.toLocation(x.getLatLng());
                tempDistance = (int) previousLocation.distanceTo(location);
                if (shortestDistance == -1 || tempDistance <= shortestDistance) {
                    shortestDistance = tempDistance;
                    shortestDistanceTask = x;
                }
            }
            sortedList.add(shortestDistanceTask);
            tasq.remove(shortestDistanceTask);
        }
        stackDownCompletedTasksIn(sortedList);
        renderUI(sortedList);
    }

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

    private void startCreateTaskActivity() {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        AppManager.getInstance().logFirebaseEvent("hamburger_create_new_task");
        Transition.INSTANCE.transitForResult(this, CreateTaskActivity.class, 519, bundle);
    }

    private void getPathFromServer(final String date) {
        lastUpdateLocationText();


        if (date == null) {
            currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        } else {
            currentDate = date;
        }

        setDateText(currentDate);

        Log.e("getPathFromServer: ", currentDate);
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

    private void lastUpdateLocationText() {
        if (AppManager.getInstance().getFleetStatus(this) && NetworkUtils.isDeviceOnline(this)) {
            lastUpdateLocationLL.setVisibility(View.VISIBLE);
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
            cancelLocationUpdateListener();
            if (locationUpdateTimer == null) {
                locationUpdateTimer = new Timer();
            }
            // Refreshes the "last location update" text every minute
            locationUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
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

}
