package com.obvalin;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.ChangeFleetStatus;
import com.obvalin.model.CustomField;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.PopUpMessage;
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
import com.obvalin.utility.Utils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
        , View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener,
        CalenderListener {

    private final String TAG = HomeActivity.class.getName();

    private SwitchCompat vFleetStatus;
    private ProgressBar pbLoadingCalendar;

    private Boolean isHistoryScreen;//if this flag is true means this Tasks History Activity

    private SwitchCompat switchFleetStatus, switchFleetStatusNoTask;
    private View layoutFleetStatus, layoutFleetStatusNoTask;
    private FleetInfo fleetInfo;
    private boolean isFleetStatusInProgress;
    private EditText etSearch;
    private Filters filters;
    private RelativeLayout rlClearStatus;
    private ImageView imgTickAssign, imgTickStarted, imgTickSuccessful, imgTickFailed,
            imgTickArrived, imgTickAccepted, imgTickCancelled;
    private TextView tvFilterAssigned, tvFilterStarted, tvFilterSuccessful, tvFilterFailed,
            tvFilterArrived, tvFilterAccepted, tvFilterCancelled;
    private TextView tvAssignedCount, tvStartedCount, tvSuccessfulCount, tvFailedCount,
            tvArrivedCount, tvAcceptedCount, tvCancelledCount;

    private GoogleMap googleMap;
    private ImageView imgTickPool, imgTickDistance, imgSortingTime;
    private TextView tvOnlineStatus;

    private ArrayList<Task> timeSortedTasksList;
    private ArrayList<Template> templateList;
    private ArrayList<DateInfo> dateInfoList;
    private CalendarAdapter calendarAdapter;
    private String currentDate;
    private boolean isFilterEnabled;
    private int month, year;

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
        AppManager.getInstance().setFleetStatus(this, isOnDuty);
        // set status of switches using fleet status
        vFleetStatus.setChecked(isOnDuty);
        switchFleetStatus.setChecked(isOnDuty);
        switchFleetStatusNoTask.setChecked(isOnDuty);
        switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);

        tvOnlineStatus.setText(Restring.getString(this,isOnDuty ? R.string.on_duty : R.string.off_duty));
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

    private void saveFilters() {
        if (filters == null) {
            filters = new Filters();
        }

        ArrayList<String> taskStatusList = new ArrayList<>();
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

    private void performSearch(String keyword) {
        // Reset filter UI before searching
        toggleFilter(false);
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

        ArrayList<Task> tempList = new ArrayList<>();
        if (timeSortedTasksList != null) {
            tempList.addAll(timeSortedTasksList);
        }
        ArrayList<Task> filterTaskList = new ArrayList<>();
        for (Task task : tempList) {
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
        if (!isTaskStatusSelected && !isTemplateSelected) {
            finalList.addAll(resultList);
        } else {
            isFilterEnabled = true;
            toggleFilter(true);
            Log.i("isTemplateSelected", "==" + isTemplateSelected);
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
        final int month = this.month;
        final int year = this.year;
        pbLoadingCalendar.setVisibility(View.VISIBLE);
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
        templateList = new Gson().fromJson(array.toString(), listType);
        setUI();
    }

    /**
     * Refresh status UI after
     * set selected status and search keyword in filter layout
     */
    private void setStatusUI() {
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
}
