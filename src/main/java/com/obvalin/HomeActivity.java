package com.obvalin;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.DateInfo;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.plugin.MyGridView;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.EndlessScrolling;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Timer;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {


    private final String TAG = HomeActivity.class.getName();
    private FleetInfo fleetInfo;
    private ArrayList<Marker> markerList;
    private SwitchCompat switchFleetStatus, switchFleetStatusNoTask;
    private SwitchCompat vFleetStatus;
    private String currentDate;
    private String selectedDate;
    private DateUtils dateUtils;

    private RelativeLayout rlStatusArrow;
    private View vStatus;
    private View vTopColor;
    private Button btnApplyFilter;
    private LinearLayout llBack;
    private ShimmerFrameLayout shimmerFrameLayout;
    private boolean isFleetStatusInProgress = false;


    private GoogleMap googleMap;
    private int isMapStyleChanged;

    static Timer locationUpdateTimer = new Timer();
    private Runnable cameraRunnable;
    private final Handler cameraHandler = new Handler();

    private Marker currentMarker;
    private Snackbar snackbar;
    private LocationFetcher locationFetcher;
    private ImageUtils imageUtils;
    private long lastLocationUpdate;


    private long lastSwipeRefreshTime;
    private boolean isRefreshing;
    private boolean isPullToRefreshing;

    private boolean isPermissionDialogShowing;



    private FloatingActionButton fabCurrentLocation, fabNavigation;
    private CoordinatorLayout.LayoutParams locationFabParams;

    private String channelId;

    private boolean postTaskRefresh;
    private ArrayList<Task> timeSortedTasksList;
    private ArrayList<Task> renderedTasks;
    private TasksAsListAdapter tasksAdapter;
    private int taskPosition;
    private NewTaskData newTaskData;
    private View layoutMapView;
    private LinearLayout llPaymentPayouts;
    private LinearLayout llTemplateParent;
    private LinearLayout llTemplateBar;
    private TextView tvHours, tvAgentIncentives, tvAgentWallet, tvMilesCovered, tvPendingTasksValue, tvTotalTasksValue;
    private ImageView imgSunFace;
    private ImageView lastUpdateLocationIV;
    private TextView lastUpdateLocationTV;
    private LinearLayout lastUpdateLocationLL;
    private TextView tvAvailable;
    private View layoutTravelSummary, layoutSideMenu, vVerticalSeparator;
    private LinearLayout llAvailableSideMenu;
    private ProgressBar pbTravelSummary;
    private Button btnCreateTaskSideMenu, btnTravelSummary;
    private Button btnTutorialNewOrder;
    private TextView tvTasks;
    private TextView tvOnlineStatus, tvDate;
    private TextView tvHistoryHeader;
    private final Handler handler = new Handler();
    private final int TASK_REFRESH_INTERVAL = 1000;
    private final int SWIPE_TASK_REFRESH_INTERVAL = 6 * 1000;
    private int taskRefreshExtraLimit;
    private AlertDialog syncAlertDialog;


    private RelativeLayout llFilter, llAnnouncement, rlTutorialParent;
    private RelativeLayout rlTemplateArrow;
    private TextView tvMonthYear;
    private ImageView ivCalendarOverlay;
    private RelativeLayout rlClearStatus;
    private TextView tvFilterAssigned;
    private TextView tvFilterAccepted;
    private TextView tvFilterStarted;
    private TextView tvFilterArrived;
    private TextView tvFilterSuccessful;
    private TextView tvFilterFailed;
    private TextView tvCancelledCount;
    private TextView tvFilterCancelled;
    private ProgressBar progressBar;
    private RelativeLayout rlClearTemplate;
    private ImageView imgDot;
    private TextView tvAnnouncementChat, tvAnnouncementCount, tvAssignedCount, tvAcceptedCount, tvStartedCount, tvArrivedCount, tvSuccessfulCount, tvFailedCount, tvNotificationsCount, tvHippoChatCount, tvAllClear;

    private MyGridView gvCalendar;
    private CalendarAdapter calendarAdapter;
    private int month, year;
    private ArrayList<DateInfo> dateInfoList;
    private TextView tvSortingDistance, tvSortingTime;
    private LinearLayout rlSortingPool;
    private View vSorting;
    private RelativeLayout rlClearKeyword;
    private RelativeLayout rlClearSorting;
    private RelativeLayout rlSortingArrow;
    private Button btnViewTasks;
    private FrameLayout frameNoTask;
    private TextView tvNoTaskMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshNoTask;
    private FrameLayout frameBottomSheet;
    private ImageView imgNextTask;
    private EditText etSearch;
    private ScrollView svFilter;

    private FullDayTaskData fullDayTaskData;
    private Task currentTask;
    private View layoutFleetStatus, layoutFleetStatusNoTask;
    private CoordinatorLayout.LayoutParams fabParams;

    private TextView tvTaskStatus, tvTaskTimeAndType, tvSortingPool, tvTaskAddress;
    private ImageView imgSlide, imgTickAssign, imgTickAccepted, imgTickStarted, imgTickArrived, imgTickSuccessful, imgTickFailed, imgTickCancelled;
    private RelativeLayout rlTask;
    private ImageView imgTutorialMenu, imgTutorialFilter, imgTutorialNewTaskArrow, imgTutorialCalenderArrow, imgTutorialSlideArrow, imgTutorialMenuArrow, imgTutorialFilterArrow, imgTutorialTaskArrow, imgTickDistance, imgTickPool;
    private TextView tvSchedules, tvCapacityManagement, tvPaymentMode;
    private TextView tvDistanceLabel;
    private ImageView imgSortingTime, imgFilterIcon;
    private TextView tvTutorialCalender, tvTutorialFilter, tvTutorialMenu, tvTutorialNewTask, tvTutorialSwipe, tvTutorialTaskDetail, tvTutorialsNext, tvDateTutorials;
    private LinearLayout llTutorialSlide, llIndicators;
    private RelativeLayout rlBottomTutorial;
    private int tutorialSwitch = 0;
    private View rlSlide, layoutCalender;
    private BottomSheetBehavior mBottomSheetBehavior;
    private ArrayList<String> polylines = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar pbLoadingCalendar;
    private Boolean isHistoryScreen = false;
    private ImageView imgBurgerButton;
    private AppManager appManager;
    private boolean shouldAPiHit = false;
    private long lastClickTime = 0;
    private ImageView imgPreviousTask;
    private EndlessScrolling endlessScrolling = null;
    private Button buttonNewOrder;
    private final int iClearSorting = com.RescueMate.Driver.R.id.rlClearSorting;
    private int offset = 0;
    private final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManagerWithSmoothScroller(this);
    private Filters filters;

    // Reloads the task list, widening the limit by the extra tasks announced since the last refresh.
    private final Runnable taskRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadTasksFor(currentDate != null ? currentDate : selectedDate, false, true, (timeSortedTasksList == null ? 0 : timeSortedTasksList.size()) + taskRefreshExtraLimit);
            taskRefreshExtraLimit = 0;
        }
    };

    private int selectedMode = 0;

    private boolean isFilterEnabled = false;

    private ArrayList<Template> templateList;
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                channelId = intent.getStringExtra("home_refresh");
                taskRefreshExtraLimit += intent.getIntExtra("task_refresh_extra_limit", 0);
                handler.removeCallbacks(taskRefreshRunnable);
                if(AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND && AppManager.getInstance().getActivity() instanceof HomeActivity){
                    postTaskRefresh = false;
                    handler.postDelayed(taskRefreshRunnable, TASK_REFRESH_INTERVAL);
                }
                else
                    postTaskRefresh = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    private ImageView ivBack;

    private final BroadcastReceiver mTaskTimerFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.e("BroadcastReceiver", "-- mTaskTimerFinish --");
                NewTaskData taskData = getAppManager().getGlobalNewTaskData();
                if (taskData == null || Utils.isEmpty(taskData.getNewTasks())) {

                    buttonNewOrder.setVisibility(View.GONE);
                } else {
                    String btnText;
                    if (taskData.getNewTasks().size() == 1) {
                        btnText = getAppManager().isEnglishLanguage(HomeActivity.this) ?
                                Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this) :
                                Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                    } else {
                        btnText = getAppManager().isEnglishLanguage(HomeActivity.this) ?
                                Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) +
                                        Restring.getString(HomeActivity.this, R.string.s_word) :
                                Restring.getString(HomeActivity.this, R.string.new_tasks);
                        btnText = taskData.getNewTasks().size() + " " + btnText;
                    }
                    buttonNewOrder.setText(btnText);

                    buttonNewOrder.setEnabled(true);

                    if (layoutSideMenu.getVisibility() == View.GONE && layoutTravelSummary.getVisibility() == View.GONE)
                        buttonNewOrder.setVisibility(View.VISIBLE);
                }


                if (buttonNewOrder.getVisibility() == View.GONE) {
                    changeRecyclerViewHeight(mBottomSheetBehavior.getState());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
