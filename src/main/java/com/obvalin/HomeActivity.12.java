package com.obvalin;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private FleetInfo fleetInfo;

    private ArrayList<Task> timeSortedTasksList;
    private ArrayList<String> polylines;
    private String selectedDate;

    private FullDayTaskData fullDayTaskData;
    private Snackbar snackbar;

    /**
     * Status switch for fleet status.
     */
    private SwitchCompat switchFleetStatus;

    private SwitchCompat switchFleetStatusNoTask;
    private SwitchCompat vFleetStatus;
    private Boolean isHistoryScreen;
    private boolean isFilterEnabled;
    private AppManager appManager;
    private int offset;
    private ImageUtils imageUtils;
    private Filters filters;
    private TasksAsListAdapter tasksAdapter;
    private final String TAG = HomeActivity.class.getName();

    private Runnable cameraRunnable;
    private final Handler cameraHandler;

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

    public void setTimeSortedTasksList(ArrayList<Task> timeSortedTasksList) {
        this.timeSortedTasksList = timeSortedTasksList;
        if (this.filters != null) {
            performSearch(filters.getKeyword());
        } else {
            renderUI(timeSortedTasksList);
        }
    }

    private boolean isTaskCachingRequired(int intendedStatus, final Task mTask) {
        if (getAppManager().isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
            RealmOperations.updateRealmDatabase(this, mTask);
            RealmOperations.insertPendingAction(this, mTask.getJob_id(), intendedStatus, "");
            return true;
        }
        return false;
    }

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

    private ArrayList<Task> getLinkTaskStatus(ArrayList<Task> mainList) {
        if (mainList == null || mainList.isEmpty()) {
            return mainList;
        }
        if (getFleetInfo() != null) {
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
        if (getFleetInfo().isSequentialTask()) {
            for (int i = 0; i < normalTasks.size(); i++) {
                normalTasks.set(i, getTimeSortedJobList(normalTasks.get(i)));
            }
        }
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
        if (cameraHandler != null && cameraRunnable != null) {
            cameraHandler.removeCallbacks(cameraRunnable);
        }
        if (fleetInfo == null) {
            fleetInfo = getFleetInfo();
        }
        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled()) {
            if (AppManager.getInstance().getFleetStatus(this) == isChecked) {
                return; // Same as previous status
            }
            vFleetStatus.setEnabled(false);
            switchFleetStatus.setEnabled(false);
            switchFleetStatusNoTask.setEnabled(false);
            if (isChecked) {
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
                if (fleetInfo.isCompareFaceUsingSDK() && Dependencies.getUserProfileImagePath() == null) {
                    ImageUtils.imageUrlToBitmap(fleetInfo.getFleet_image(), HomeActivity.this);
                }
                Utils.snackBar(this, getString(R.string.redirecting_to_camera), 1);
                imageUtils.cameraRequestCode = 301;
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

    @Override
    public void onDateSelected(String date) {
        Date parsedDate = DateUtils.getInstance().getDate(date, this);
        selectedDate = DateUtils.getInstance().getFormattedDate(parsedDate, "yyyy-MM-dd");
    }
}
