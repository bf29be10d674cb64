/*
 * Shows one task as a ride on a Google map, with a bottom sheet of task details and a sliding
 * control that moves the task to its next status. init reads the Task from the launching intent,
 * binds views and listeners, and calls render. render rebuilds every label, visibility rule and
 * the map from currentTask, and runs again after each server refresh or status change. Releasing
 * the slider runs onSlideCompleted, resolveAction, an optional confirmation or reason dialog,
 * sendLocationAndChangeTaskStatus, performChangeTaskStatus (OTP check) and changeTaskStatus, whose
 * success lets updateTask choose earnings, invoice, exit or a fresh render. shouldAPiHit is shared
 * across these steps and returned to the caller to report a server-side change.
 */
package com.obvalin.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hippo.CaptureUserData;
import com.hippo.ChatByUniqueIdAttributes;
import com.hippo.GroupingTag;
import com.hippo.HippoColorConfig;
import com.hippo.HippoConfig;
import com.hippo.HippoConfigAttributes;
import com.hippo.HippoNotificationConfig;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.DialogWithListAndButtons;
import com.obvalin.dialog.DialogWithListAndRadioButton;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.OnItemCheckedListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.CancelReason;
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Map;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.Team;
import com.obvalin.plugin.OnlySeekableSeekBar;
import com.obvalin.plugin.PausableChronometer;
import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.services.DownloadService;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.FileUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.GAPIDirections;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Implements the map, click, seek bar, task-notification, chronometer and popup-menu callbacks
 * itself, so every UI and system event for the task arrives on this one instance and reads the
 * same currentTask and view fields.
 */
public class TaxiActivity extends BaseActivity implements OnMapReadyCallback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, TaskNotificationDialog.Listener, PausableChronometer.Listener, PopupMenu.OnMenuItemClickListener {

    //<editor-fold desc="Data">
    private final int iAddress = R.id.rlAddress, iSlide = R.id.rlSlide;
    /**
     * Outer container of the details sheet; init sets its height to the screen height minus 190dp,
     * and render hides it while the ride is in progress.
     */
    private FrameLayout frameBottomSheet;
    /**
     * Raw-typed behavior attached to the parent of the details view; every state change it reports
     * is routed to setUIonStateChange.
     */
    private BottomSheetBehavior mBottomSheetBehavior;
    private View layoutSlider;
    private ImageView imgGoBack, imgPickup, imgDestinationIcon;
    private RelativeLayout rlVideoCall, rlCall, rlMessage, rlAddressMinimized, rlDestinationAddress, rlOrderID, rlShimmerSlider;
    /**
     * isEditable is true only while the task status is STARTED and switches the screen to in-ride
     * mode; isExpanded records the last settled sheet state so a drag can tell whether the
     * minimized address row is showing.
     */
    private boolean isEditable, isExpanded;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private TextView tvName, tvTaskAddress, tvTaskStatusMinimized, tvDestinationAddress, tvOrderID, tvTaskStatus, tvTaskTimeAndType;
    private TextView tvHeader, tvAddressMinimized, tvTimeAndTypeMinimized, tvHippoChatCount;

    // slider
    private TextView tvChangingStatus, tvNegativeSlider, tvPositiveSlider;
    /**
     * Status slider with progress 0 to 100: 0 requests the negative status, 100 the positive one,
     * and the idle position is 50 on a two-sided slider or 5 on a positive-only one.
     */
    private OnlySeekableSeekBar slider;
    /**
     * Kept as a field so the OTP request callbacks in checkOtp can hide the dialog on success or
     * clear its input on failure.
     */
    private OtpDialog otpDialog;
    // rides
    private FrameLayout frameRideStarted;
    private TextView tvDistance, tvDestination;
    /**
     * Drop point for the ride, filled from the task's custom fields or from the address picker
     * result; while STARTED it is the navigation target and the route end.
     */
    private LatLng destinationLatLng;
    /**
     * Previous accepted location fix; each new fix adds the segment length to totalDistance, and
     * while this is null the first fix is only stored.
     */
    private LatLng lastLatLng;
    /**
     * Single shared alert; showAlert dismisses the previous one before creating a new one so
     * alerts do not stack.
     */
    AlertDialog alertdialog = null;
    /**
     * Becomes true after the first animated fit-to-route finishes; later camera updates then jump
     * instead of animating.
     */
    private boolean noZoom;
    private AppCompatImageView  ivMoreOptions;
    /**
     * At most one decimal place, so 2.46 formats as "2.5" and 1.0 as "1", which is what the
     * singular-unit check in updateDistanceFareTexts compares against.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");

    // location
    private GoogleMap googleMap;
    /**
     * The task being shown; server refreshes replace it wholesale, and nearly every method reads
     * its status to decide what to show.
     */
    private Task currentTask;
    private FleetInfo fleetInfo;
    /**
     * Unit label shown after the distance, read from the "distanceUnit" custom field.
     */
    private String distanceUnit;
    /**
     * Multiplier from metres to the displayed unit, read from the "distanceConversionFactor"
     * custom field; if that field does not parse, the previous value stays, which is 0.0 before
     * any successful parse.
     */
    private double distanceConversionFactor;
    private PausableChronometer rideTimeChronometer;
    /**
     * Largest distance in metres from the task location at which the driver may mark arrival; 500
     * unless the "minPickupDistance" custom field parses.
     */
    private double minPickDistance = 500;
    /**
     * Running ride distance, seeded from the task's stored distance in setInRideData and then
     * increased by distanceInMeters for each new fix.
     */
    private double totalDistance;
    /**
     * Chat target for the message button; when null the button opens the device messaging app with
     * the customer's number instead.
     */
    private ChatByUniqueIdAttributes hippoChatByUniqueIdAttributes;
    private LinearLayout llSlider, llBack;
    private LinearLayout llDestinationAddress, llEnterAddress;
    private final String TAG = TaxiActivity.class.getName();
    /**
     * Last cancel or failure reason chosen in a reason dialog, read by apiUpdateJobStatus when it
     * is asked to send a reason.
     */
    private String reason = "";
    /**
     * Assigned in onCreate after init has already run render once, so code reached from that first
     * render cannot rely on it being set.
     */
    private AppManager appManager;
    /**
     * Starts from the "should_api_hit" intent extra and is set true whenever this screen changes
     * or refetches the task; performBackAction returns it to the caller.
     */
    private boolean shouldAPiHit = false;
    //</editor-fold>


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.e("Activity Name",TaxiActivity.class.getName());
        setContentView(R.layout.activity_taxi);
        // init finishes the activity and returns early when the intent carries no usable Task,
        // leaving currentTask null, so the next check stops onCreate before any task-dependent
        // setup.
        init();
        if (currentTask == null)
            return;
        // FleetInfo is fetched here, after init; setContactDetailsVisibility and getFleetInfo
        // fetch it lazily for the calls that happen earlier.
        appManager = getAppManager();
        fleetInfo = appManager.getFleetInfo();
        // The chat SDK is configured only when chat is enabled for the fleet, the task is an admin
        // task and the SDK has no user data yet, so reopening this screen does not initialize it
        // again.
        if (fleetInfo != null &&
                fleetInfo.isHippoChatEnable() &&
                currentTask.isAdminTask() &&
                HippoConfig.getInstance().getUserData() == null) {
            initializeFugu();
        }
        // Runs last because it only overwrites static labels already inflated by setContentView.
        setStrings();
    }

    /**
     * Replaces three static labels with Restring lookups so they follow the app's current
     * translations rather than the layout text.
     */
    private void setStrings() {

        ((TextView) findViewById(R.id.tvEnterDestination)).setText(Restring.getString(this, R.string.enter_destination));
        ((TextView) findViewById(R.id.tvRideTime)).setText(Restring.getString(this, R.string.ride_time));
        ((TextView) findViewById(R.id.tvDistanceLabel)).setText(Restring.getString(this, R.string.distance_text));
    }

    /**
     * This Method is used to initialize Fugu data
     */
    private void initializeFugu() {
        // Custom attributes attached to the chat user profile; all three values are fixed per app
        // build.
        HashMap<String, String> userCustomKeys = new HashMap<>();
        userCustomKeys.put("role", "0");
        userCustomKeys.put("device_type", String.valueOf(3402));
        userCustomKeys.put("app_name", getString(R.string.app_name));
        // Each team becomes a GroupingTag holding the team id and name; a null or empty team list
        // leaves the tag list empty.
        ArrayList<Team> teams = fleetInfo.getTeams();
        ArrayList<GroupingTag> groupingTags = new ArrayList<>();
        if (teams != null && !teams.isEmpty()) {
            for (Team team : teams) {
                GroupingTag group = new GroupingTag();
                group.setTeamId(team.getTeam_id());
                group.setTagName(team.getTeam_name());
                groupingTags.add(group);
            }
        }
        // To set user related data in hippo app
        CaptureUserData userData = new CaptureUserData.Builder()
                .userUniqueKey("driver" + Utils.toInt(fleetInfo.getFleet_id()))
                .fullName(fleetInfo.getName())
                .email(fleetInfo.getEmail())
                .phoneNumber(fleetInfo.getPhone())
                .latitude(LocationUtils.LATITUDE)
                .longitude(LocationUtils.LONGITUDE)
                .customAttributes(userCustomKeys)
                .build();

        // Fixed colour scheme for the chat screens, passed as a builder and built when the config
        // attributes are assembled.
        HippoColorConfig.Builder colorConfig =
                new HippoColorConfig.Builder()
                        .hippoActionBarBg("#ffffff")
                        .hippoActionBarText("#000000")
                        .hippoBgMessageYou("#ffffff")
                        .hippoBgMessageFrom("#f5f5f5")
                        .hippoPrimaryTextMsgYou("#000000")
                        .hippoMessageRead("#282964")
                        .hippoPrimaryTextMsgFrom("#000000")
                        .hippoSecondaryTextMsgYou("#8e8e8e")
                        .hippoSecondaryTextMsgFrom("#8e8e8e")
                        .hippoTextColorPrimary("#000000")
                        .hippoChannelDateText("#c7c7c7")
                        .hippoChatBg("#ffffff")
                        .hippoBorderColor("#c7c7c7")
                        .hippoChatDateText("#7c7c7c")
                        .hippoThemeColorPrimary("#282964")
                        .hippoThemeColorSecondary("#282964")
                        .hippoTypeMessageBg("#ffffff")
                        .hippoTypeMessageHint("#c7c7c7")
                        .hippoTypeMessageText("#2c2333")
                        .hippoChannelBg("#ffffff");
        // App type is the fleet's user id with a fixed digit suffix appended, e.g. user id "52"
        // gives "52340201".
        String appType = fleetInfo.getUser_id() + "340201";
        Log.i("user_id", "==" + fleetInfo.getUser_id());
        Log.e(TAG, "apptype :: " + appType);

        // Bundles app type, reseller token, reference id, the captured user profile, device token
        // and colours into one config object for the SDK.
        HippoConfigAttributes hippoConfigAttributes = new HippoConfigAttributes.Builder()
                .setAppType(appType)
                .setResellerToken(fleetInfo.getHippoToken())
                .setReferenceId(fleetInfo.getUser_id())
                .setCaptureUserData(userData)
                .setEnvironment(Config.isRelease() ? "live" : "live")
                .setProvider("com.RescueMate.Driver.provider")
                .setUnreadCount(true)
                .setDeviceToken(Dependencies.getDeviceToken(this))
                .setColorConfig(colorConfig.build())
                .setShowLog(true)
                .build();

        // Order matters: the SDK is initialized first, then any push bundle saved in Dependencies
        // is passed to it, then the saved bundle is cleared so a later initialization does not
        // handle the same push again.
        HippoConfig.initHippoConfig(this, hippoConfigAttributes);
        Bundle message = Dependencies.getHippoBundle();
        HippoNotificationConfig.handleHippoPushNotification(this, message);
        Dependencies.setHippoBundle(null);
    }

    private void init() {
        // getExtras can be null or lack the Task; any exception here finishes the activity and
        // returns before any view is bound, which onCreate detects through a null currentTask.
        try {
            if (currentTask == null)
                currentTask = getIntent().getExtras().getParcelable(Task.class.getName());
            // Carries forward a pending-change flag from the caller so it is still reported if
            // this screen exits without making its own change.
            shouldAPiHit = getIntent().getBooleanExtra("should_api_hit", false);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        llBack = findViewById(R.id.llBack);
        tvHeader = findViewById(R.id.tvHeader);

        // map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        // The map arrives asynchronously in onMapReady; until then googleMap is null and updateMap
        // returns immediately.
        mapFragment.getMapAsync(this);

        // sliders
        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = findViewById(R.id.imgSlide);
        View taskDetailsView = findViewById(R.id.content_taxi_task_details);
        // The behavior is taken from the details view's parent, which must be a FrameLayout inside
        // a CoordinatorLayout for BottomSheetBehavior.from to succeed.
        mBottomSheetBehavior = BottomSheetBehavior.from(((FrameLayout) taskDetailsView.getParent()));

        // The sheet fills the screen minus the 190dp peek strip, e.g. a 1920px screen at density 3
        // gives 1920 − 570 = 1350px.
        int height = getResources().getDisplayMetrics().heightPixels;
        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 190);
        frameBottomSheet.requestLayout();

        fabNavigation = findViewById(R.id.fabNavigation);
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);

        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType);
        tvTaskStatus = findViewById(R.id.tvTaskStatus);
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider);
        rlCall = findViewById(R.id.rlCall);
        rlMessage = findViewById(R.id.rlMessage);
        tvHippoChatCount = findViewById(R.id.tvHippoChatCount);
        rlVideoCall = findViewById(R.id.rlVideoCall);
        tvName = findViewById(R.id.tvName);
        tvTaskAddress = findViewById(R.id.tvAddress);
        rlDestinationAddress = findViewById(R.id.rlDestinationAddress);
        tvDestinationAddress = findViewById(R.id.tvDestination);
        imgPickup = findViewById(R.id.imgPickupIcon);
        imgDestinationIcon = findViewById(R.id.imgDestinationIcon);
        vDestinationLine = findViewById(R.id.vDestinationLine);
        ivMoreOptions = findViewById(R.id.ivMoreOptions);

        imgGoBack = findViewById(R.id.imgGoBack);
        // Peek height equals the 190dp subtracted above, so the collapsed sheet shows exactly that
        // strip.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 190));
        if (mBottomSheetBehavior != null) {
            // State changes are forwarded to setUIonStateChange, which toggles the FABs, the
            // minimized address row and the camera.
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int state) {
                    setUIonStateChange(state);
                }

                @Override
                public void onSlide(View view, float offset) {
                    // Offset runs from 0 when collapsed to 1 when expanded, so the arrow turns
                    // with the drag, e.g. offset 0.5 gives −90 degrees.
                    imgSlide.setRotationX(-180 * offset);
                }
            });
        }
        // The screen opens with the sheet expanded; the arrow is set to 180 degrees by hand so it
        // matches that starting state.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);

        rlAddressMinimized = findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized);

        // slider for changing status
        layoutSlider = findViewById(R.id.layoutSlider);
        tvPositiveSlider = findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider);
        slider = findViewById(R.id.slider);
        // Slider movement goes to onProgressChanged for the live overlay and to
        // onStopTrackingTouch for snapping and the status change.
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = findViewById(R.id.tvChangingStatus);
        llSlider = findViewById(R.id.llSlider);

        // slider for ride
        frameRideStarted = findViewById(R.id.frameRideStarted);
        rideTimeChronometer = findViewById(R.id.rideChronometer);
        // The chronometer calls updateFare through this listener, which refreshes the ride
        // distance while the ride runs.
        rideTimeChronometer.setListener(this);
        tvDistance = findViewById(R.id.tvDistance);
        tvDestination = findViewById(R.id.tvDestinationAddress);
        llDestinationAddress = findViewById(R.id.llDestinationAddress);
        llEnterAddress = findViewById(R.id.llEnterAddress);
        tvOrderID = findViewById(R.id.tv_order_id);
        rlOrderID = findViewById(R.id.rlOrderID);
        // All these views share this activity's onClick, which dispatches on view id.
        Utils.setOnClickListener(this, rlCall, rlMessage, rlVideoCall, findViewById(R.id.rlAddress),
                findViewById(R.id.rlSlide), fabNavigation, fabCurrentLocation, llEnterAddress, llDestinationAddress,
                rlDestinationAddress, llBack, ivMoreOptions);
        // First render happens inside init, before onCreate assigns appManager and fleetInfo.
        render();
    }

    /**
     * Rebuilds the whole screen from currentTask; it runs from init, after status changes, failed
     * requests, edits and server refreshes, so each step must be safe to repeat.
     */
    private void render() {
        // realm changes
        RealmOperations.updateTaskIfExist(this, currentTask);

        String customerName = Utils.assign(currentTask.getCustomerName());
        String address = Utils.assign(currentTask.getJobAddress());
        String orderId = Utils.assign(currentTask.getOrder_id());
        final Constants.TaskType taskType = currentTask.getTaskType();

        // Order row shows the order-id label followed by " #" and the id, and is hidden when the
        // id is empty.
        if (!Utils.isEmpty(orderId)) {
            rlOrderID.setVisibility(View.VISIBLE);
            tvOrderID.setText(getString(R.string.order_id) + " #");
            tvOrderID.append(orderId);
        } else {
            rlOrderID.setVisibility(View.GONE);
        }

        String timeAndType;
        // Delivery and pick-up tasks show the time followed by " - " and the task type text; other
        // types show the time alone.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            timeAndType = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask.getTaskTypeText(this);
        } else {
            timeAndType = currentTask.getTimeOfTask(this).toLowerCase();
        }
        tvTaskTimeAndType.setText(timeAndType);
        tvTimeAndTypeMinimized.setText(timeAndType);
        // The regex removes newline characters so the address shows on one line in both the full
        // and minimized rows.
        tvTaskAddress.setText(address.replaceAll("\\n", ""));
        tvAddressMinimized.setText(address.replaceAll("\\n", ""));
        tvTaskStatus.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvTaskStatusMinimized.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvName.setText(customerName);
        // An empty customer name is replaced with the no-recipient text; the header further down
        // still uses the raw, possibly empty, name.
        if (customerName.isEmpty()) tvName.setText(Restring.getString(this, R.string.no_recipient_text));

        // Contact buttons, slider and more-options button are recomputed on every render because
        // each depends on the current status.
        setContactDetailsVisibility();

        manageActionButtonsVisibility();
        setMoreOptionVisibility();

        // An absent or empty "minPickupDistance" field throws NumberFormatException, which is
        // caught, so the previous limit (500 m initially) stays.
        try {
            minPickDistance = Double.parseDouble(getCustomFieldData("minPickupDistance"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Slider labels name the next positive and next negative statuses of the current task.
        tvPositiveSlider.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
        tvNegativeSlider.setText(Restring.getString(this, currentTask.getNextNegativeStatus().activeResourceId));
        // The destination row appears only once the driver has ARRIVED, and the pickup icon then
        // turns into a dot.
        rlDestinationAddress.setVisibility(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ? View.VISIBLE : View.GONE);
        imgPickup.setBackgroundResource(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ? R.drawable.dot_black : R.drawable.ic_black_pin);
        // STARTED means the ride is in progress; this flag drives the in-ride panel, the
        // navigation target and whether the camera may move.
        isEditable = currentTask.getTaskStatus() == Constants.TaskStatus.STARTED;

        // May set destinationLatLng from custom fields before the in-ride block below checks it.
        manageDestinationVisibility();
        tvHeader.setText(Restring.getString(this, isEditable ? R.string.drop : R.string.pick) + " " + customerName);

        // While the ride runs, the details sheet is swapped for the ride panel with the
        // chronometer and distance.
        frameBottomSheet.setVisibility(isEditable ? View.GONE : View.VISIBLE);
        frameRideStarted.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        // FABs are hidden while the sheet is expanded; setUIonStateChange shows them again when it
        // collapses.
        if(mBottomSheetBehavior.getState()==BottomSheetBehavior.STATE_EXPANDED) {
            fabCurrentLocation.hide();
            fabNavigation.hide();
        }
        // In-ride setup: restarts the chronometer and distance, hides the navigation FAB until a
        // destination is known, then falls back to the destination custom fields when no
        // destination is set yet.
        if (isEditable) {
            setInRideData();
            Log.e("Navigation","reach to this point :: "+destinationLatLng);
            fabNavigation.hide();
            String destinationAddress = tvDestinationAddress.getText().toString();
            // Parsing fails on empty coordinate fields; the catch clears the ride destination text
            // and leaves destinationLatLng null, so the enter-address prompt stays.
            if (destinationLatLng == null) {
                try {
                    double destinationLatitude = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                    double destinationLongitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                    destinationAddress = getCustomFieldData("destinationAddress");
                    destinationLatLng = new LatLng(destinationLatitude, destinationLongitude);
                    Log.e("Navigation","reach to this point  null :: "+destinationLatLng);


                } catch (Exception e) {
                    e.printStackTrace();
                    tvDestination.setText("");
                }
            }
                // With a destination, the ride panel shows the address instead of the
                // enter-address prompt, and navigation is offered unless the task is already
                // completed.
                if (destinationLatLng != null) {
                    Log.e("Navigation","reach to this point not null :: "+destinationLatLng);

                    llDestinationAddress.setVisibility(View.VISIBLE);
                    llEnterAddress.setVisibility(View.GONE);
                    if (!currentTask.isCompleted()) {
                        fabNavigation.show();
                    }
                    tvDestination.setText(destinationAddress);
                    tvDestination.setSelected(true);
                }

            fabCurrentLocation.show();
        }
        // Redraws markers, route and style; before onMapReady this does nothing.
        updateMap();


        // FAB bottom margins depend on which bottom panel is showing: 220dp and 265dp above the
        // ride panel, 162dp and 210dp above the collapsed sheet.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                fabNavigation.getLayoutParams();
        params.setMargins(0, 0,
                Utils.dpToPx(this, 28f),
                Utils.dpToPx(this, isEditable ? 220 : 162f));
        fabNavigation.setLayoutParams(params);

        CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams)
                fabCurrentLocation.getLayoutParams();
        fabParams.setMargins(Utils.dpToPx(this, 28f), 0, 0,
                Utils.dpToPx(this, isEditable ? 265f : 210f));
        fabCurrentLocation.setLayoutParams(fabParams);

        // A completed task exits the screen here, although the rest of render still runs.
        if (currentTask.isCompleted())
            performBackAction();

        // The back arrow is hidden while STARTED or ARRIVED, matching onBackPressed, which blocks
        // leaving in those states.
        llBack.setVisibility(canGoBack() ? View.VISIBLE : View.GONE);
        // Navigation and the tappable address are disabled once the task is completed, since there
        // is nowhere left to go.
        findViewById(R.id.rlNavigation).setVisibility(currentTask.isCompleted() ? View.GONE : View.VISIBLE);
        findViewById(R.id.rlAddress).setEnabled(!currentTask.isCompleted());
    }

    /**
     * Line between pickup and destination icons, bound in init; it turns red while no destination
     * address is set.
     */
    private View vDestinationLine;

    /**
     * With no destination address the line and pin turn red to prompt entry; otherwise the address
     * is shown and the coordinate fields are parsed into destinationLatLng, and a parse failure
     * clears the ride destination text.
     */
    private void manageDestinationVisibility() {
        tvDestinationAddress.setText(getCustomFieldData("destinationAddress"));
        if (getCustomFieldData("destinationAddress").isEmpty()) {
            vDestinationLine.setBackgroundResource(R.color.red);
            imgDestinationIcon.setBackgroundResource(R.drawable.ic_red_pin);
        } else {
            tvDestination.setText(getCustomFieldData("destinationAddress"));
            tvDestination.setSelected(true);
            try {
                double destinationLatitude = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                double destinationLongitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                destinationLatLng = new LatLng(destinationLatitude, destinationLongitude);
            } catch (Exception e) {
                e.printStackTrace();
                tvDestination.setText("");
            }
            vDestinationLine.setBackgroundResource(R.color.black_05);
            imgDestinationIcon.setBackgroundResource(R.drawable.ic_black_pin);
            try {
                double destinationLatitude = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                double destinationLongitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                destinationLatLng = new LatLng(destinationLatitude, destinationLongitude);
            } catch (Exception e) {
                e.printStackTrace();
                tvDestination.setText("");
            }
        }
    }

    /**
     * @param label - the label of the field
     * @return - value of the label
     */
    private String getCustomFieldData(String label) {
        if (currentTask.hasCustomFields()) {
            ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
            for (CustomField customField : customFields) {
                if (customField.getLabel().equalsIgnoreCase(label)) {
                    // For the destination address on taxi tasks the data value is preferred over
                    // fleet_data; for every other label, and for non-taxi tasks, fleet_data comes
                    // first in the Utils.assign call.
                    if (label.equalsIgnoreCase("destinationAddress")) {
                        return currentTask.isTaxiTask() ? Utils.assign(customField.getData(), customField.getFleet_data()) : Utils.assign(customField.getFleet_data(), customField.getData());
                    }
                    return Utils.assign(customField.getFleet_data(), customField.getData());
                }
            }
        }
        // Empty string when the task has no custom fields or no label matches, which callers treat
        // as "not set" and which makes Double.parseDouble throw.
        return "";
    }

    /**
     * Restores in-ride state: elapsed time from the task, distance, unit and factor, then starts
     * the chronometer.
     */
    private void setInRideData() {
        // Elapsed milliseconds are split into hours, minutes and seconds, e.g. 3,725,000 ms gives
        // 1 h, leaves 125,000 ms for 2 min, then 5,000 ms for 5 s, shown as "01:02:05"; the same
        // value seeds the chronometer so it counts on from there.
        long time = currentTask.getRideTimeTillArrived();
        rideTimeChronometer.eclipsedTime = time;
        int hours = (int) (time / (60 * 60 * 1000));
        time -= (hours * 60 * 60 * 1000);
        int minutes = (int) time / (60 * 1000);
        time -= (minutes * 60 * 1000);
        int seconds = (int) time / 1000;

        String hoursString, minutesString, secondsString;
        // Each part is padded to two digits; hours of 100 or more simply show three digits.
        if (hours < 10) hoursString = "0" + hours;
        else hoursString = hours + "";

        if (minutes < 10) minutesString = "0" + minutes;
        else minutesString = minutes + "";

        if (seconds < 10) secondsString = "0" + seconds;
        else secondsString = seconds + "";

        rideTimeChronometer.setText(hoursString + ":" + minutesString + ":" + secondsString);
        // Every render while STARTED resets the running distance to the task's stored value;
        // lastLatLng is not reset, so the next fix adds only the segment since the last one.
        totalDistance = currentTask.getDistance();
        distanceUnit = getCustomFieldData("distanceUnit");
        try {
            // A missing factor keeps the previous value, which is 0.0 until a factor has parsed
            // once.
            distanceConversionFactor = Double.parseDouble(getCustomFieldData("distanceConversionFactor"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Distance text is refreshed once immediately so the panel is filled before the first
        // chronometer callback.
        updateDistanceFareTexts();
        rideTimeChronometer.start();
    }

    /**
     * Synchronized because it is reached from both render and the chronometer callback; each call
     * also recentres the camera on the latest location at zoom 13 once the map exists.
     */
    private synchronized void updateDistanceFareTexts() {
        if(googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().
                            target(LocationUtils.getLastLatLng(this))
                            .zoom(13).build()));
        }

        Location location = LocationUtils.getLastGoodLocation(this);

        // A fix with latitude or longitude exactly 0 is treated as missing and skipped, so it
        // neither adds distance nor replaces lastLatLng.
        if (Utils.compareDouble(location.getLatitude(), 0d) != 0 && Utils.compareDouble(location.getLongitude(), 0d) != 0) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (lastLatLng != null) {
                totalDistance += MapUtils.distanceInMeters(lastLatLng, latLng);
            }
            lastLatLng=latLng;
        }
        // Displayed distance is metres times the factor, e.g. 1609 m × 0.000621 = 0.999, which
        // formats as "1" and so takes the singular unit, while 2460 m × 0.001 gives "2.5" plus the
        // unit with "s" added.
        double distance = Math.abs(totalDistance) * distanceConversionFactor;

        // singular unit for exactly one, plural otherwise
        if(decimalFormat.format(distance).equalsIgnoreCase("1")) {
            tvDistance.setText(decimalFormat.format(distance) + " " + distanceUnit);
        } else {
            tvDistance.setText(decimalFormat.format(distance) + " " + distanceUnit + "s");
        }

    }

    /**
     * Decides which contact buttons appear; calling and messaging are only possible while the task
     * is ACCEPTED, STARTED or ARRIVED.
     */
    private void setContactDetailsVisibility() {
        if(fleetInfo == null) {
            fleetInfo = getAppManager().getFleetInfo();
        }
        // isCallEnabled starts false and isSmsEnabled starts true, and the checks below only ever
        // turn them the other way.
        boolean isCallEnabled = false;
        boolean isSmsEnabled = true;
        boolean isMessageEnable;
        Constants.TaskStatus taskStatus = currentTask.getTaskStatus();
        boolean isValid = taskStatus == Constants.TaskStatus.ACCEPTED
                || taskStatus == Constants.TaskStatus.STARTED
                || taskStatus == Constants.TaskStatus.ARRIVED;
        // Calling needs either a phone number or, when there is none, number masking on the task.
        if (isValid && !currentTask.getPhoneNumber().isEmpty()) {
            isCallEnabled = true;
        }
        if (isValid && currentTask.getPhoneNumber().isEmpty()) {
            isCallEnabled = currentTask.hasMasking();
        }

        rlCall.setVisibility(isCallEnabled ? View.VISIBLE : View.GONE);
        // Because && binds tighter than ||, the last condition reads "created_by is neither 4 nor
        // 7"; in-app chat stays enabled only when the fleet has chat, the task is an admin task
        // and created_by is 4 or 7.
        if (getFleetInfo() == null ||
                !getFleetInfo().isHippoChatEnable() ||
                !currentTask.isAdminTask() ||
                currentTask.getCreated_by() != 4 &&
                        currentTask.getCreated_by() != 7) {
            isSmsEnabled = false;
        }
        // Messaging also requires peer-to-peer chat; it then uses in-app chat, or SMS when the
        // task has no masking and calling is possible.
        isMessageEnable = isValid && getFleetInfo() != null && getFleetInfo().isPeerToPeerChatEnabled()
                && (isSmsEnabled || !currentTask.hasMasking() && isCallEnabled);
        rlMessage.setVisibility(isMessageEnable ? View.VISIBLE : View.GONE);
        // The unread badge is fetched only when the chat route is used, chat attributes could be
        // built and the device is online.
        if (rlMessage.getVisibility() == View.VISIBLE && isSmsEnabled) {
            hippoChatByUniqueIdAttributes = getChatByUniqueIdAttributes();
            if (hippoChatByUniqueIdAttributes != null && NetworkUtils.isDeviceOnline(this)) {
                // The SDK callback may arrive off the main thread, so the badge is updated through
                // runOnUiThread; a zero count hides it.
                HippoConfig.getInstance().fetchUnreadCountForRequest(hippoChatByUniqueIdAttributes, (status, unreadCount) -> {
                    Log.e("Hippo task chat count ", unreadCount + "");
                    runOnUiThread(() -> {
                        tvHippoChatCount.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                        tvHippoChatCount.setText(String.valueOf(unreadCount));
                    });
                });
            }
        }
        rlCall.setEnabled(isCallEnabled);
        rlMessage.setEnabled(isMessageEnable);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Public entry that forwards a non-null transaction JSON to the chat SDK to refresh its
     * per-channel unread count; null is ignored.
     */
    public void checkTransactionIDExist(JSONObject transactionJSON) {
        if (transactionJSON != null) {
            HippoConfig.getInstance().setUpdatedChannelForCount(transactionJSON);
        }
    }

    /**
     * @return - ChatByUniqueIdAttributes : To open a chat window directly with a user.
     */
    private ChatByUniqueIdAttributes getChatByUniqueIdAttributes() {

        // Chat target depends on created_by: for 4 the job id is both transaction and channel, and
        // the other party is "cust" followed by the order id; any other value than 4 or 7 leaves
        // transaction and channel empty with no other party.
        ArrayList<String> tags = new ArrayList<>();
        tags.add("Customer Support");
        tags.add("Obvalin");

        ArrayList<String> otherUserUniqueKeys = new ArrayList<>();
        String transactionID = "";
        String channelName = "";
        if (currentTask.getCreated_by() == 4) {
            transactionID = currentTask.getJob_id();
            channelName = currentTask.getJob_id();
            otherUserUniqueKeys.add("cust" + currentTask.getOrder_id());
        } else if (currentTask.getCreated_by() == 7) {
            // For created_by 7 the transaction is the order id text between the first "-" and the
            // next ",", then "_driver" and the fleet id, e.g. "AB-1234,5" with fleet 77 gives
            // "1234_driver77" and channel "#1234_driver77"; an order id without "-" throws, and
            // returning null makes the message button fall back to SMS.
            try {
                transactionID = currentTask.getOrder_id().split("-")[1].split(",")[0] + "_driver" +
                        Utils.toInt(getFleetInfo().getFleet_id());
                channelName = "#" + transactionID;
                String customerId = currentTask.getFields().getExtras().getJobAdditionalInfo().getYeloCustomerId();
                otherUserUniqueKeys.add("" + customerId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return new ChatByUniqueIdAttributes
                .Builder()
                .setTransactionId(transactionID)
                .setUserUniqueKey("driver" + Utils.toInt(getFleetInfo().getFleet_id()))
                .setOtherUserUniqueKeys(otherUserUniqueKeys)
                .setChannelName(channelName)
                .setTags(tags)
                .build();
    }


    /**
     * Update UI's based on bottom sheet state
     *
     * @param state - bottom sheet state
     */
    private void setUIonStateChange(int state) {
        // Expanded hides the FABs and centres the camera on the task; collapsed fits the route,
        // hides the keyboard and shows the minimized address and FABs; dragging or settling hides
        // the FABs and, only when starting from collapsed, the minimized row; hidden and
        // half-expanded change nothing.
        switch (state) {
            case BottomSheetBehavior.STATE_HIDDEN:
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                moveMapCameraPosition(false);
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                moveMapCameraPosition(true);
                Utils.hideSoftKeyboard(this);
                rlAddressMinimized.setVisibility(View.VISIBLE);
                if(!currentTask.isCompleted()) {
                    fabNavigation.show();
                }
                fabCurrentLocation.show();
                isExpanded = false;
                break;
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                if(!isExpanded) {
                    rlAddressMinimized.setVisibility(View.GONE);
                }
                break;
            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                break;
        }
    }

    /**
     * Stores the map and performs the first real updateMap, since every earlier call returned
     * before touching the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        updateMap();

    }

    /**
     * update the google map as needed
     */
    private void updateMap() {
        // Map style follows getMapStyleApp: 0 keeps the default light map with black header and
        // icons, any other value loads the dark raw style with white ones.
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        if (appManager.getMapStyleApp(this) == 0) {
            tvHeader.setTextColor(ContextCompat.getColor(this, R.color.black));
            ivMoreOptions.setColorFilter(ContextCompat.getColor(this, R.color.black_100), PorterDuff.Mode.MULTIPLY);
            googleMap.setMapStyle(null);
            imgGoBack.setImageResource(R.drawable.ic_go_back_black);
        } else {
            tvHeader.setTextColor(ContextCompat.getColor(this, R.color.white_100));
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
            imgGoBack.setImageResource(R.drawable.ic_go_back_white);
            ivMoreOptions.setColorFilter(ContextCompat.getColor(this, R.color.white_100), PorterDuff.Mode.MULTIPLY);
        }
        googleMap.getUiSettings().setCompassEnabled(false);
        // The my-location layer needs the location permission; without it a SecurityException is
        // thrown and swallowed, leaving the layer off.
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));

        // The camera first jumps to the last known device coordinates at zoom 13 and tilt 41.25 so
        // the map never shows its default world view.
        LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(latLng)
                        .zoom(13).tilt(41.25f).build()));
        // Permission is checked, which may start the request flow, before the camera moves to the
        // task and the route is drawn; any exception here is logged and the map keeps what it has.
        try {
            if (checkLocationPermissions())
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            moveMapCameraPosition(false);
            drawPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * draws path between current position and the task position
     */
    private void drawPath() {
        // Route end is destinationLatLng while STARTED and the task location otherwise; a null end
        // leaves the cleared map with no marker.
        LatLng src = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE), dest;

        dest = currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ? destinationLatLng :
                currentTask.getLatLng();

        googleMap.clear();
        // Directions are requested only when online and all four coordinates are non-zero, but the
        // destination marker and the camera fit are drawn either way.
        if (dest != null) {
            if (NetworkUtils.isDeviceOnline(this) &&
                    src.latitude != 0 && src.longitude != 0 &&
                    dest.latitude != 0 && dest.longitude != 0) {
                setRouteTask(src, dest);
            }
            MarkerOptions markerDest = new MarkerOptions()
                    .position(dest).icon(BitmapDescriptorFactory.fromResource(R.mipmap.selected_icon));
            googleMap.addMarker(markerDest);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(dest);
            builder.include(src);
            // Camera fits both points with 70dp padding, e.g. 210px at density 3.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    Utils.dpToPx(TaxiActivity.this, 70));
            googleMap.animateCamera(cu);
        }
    }

    /**
     * if the location permission is not there asks for the same.
     *
     * @return whether permission is granted or not.
     */
    private boolean checkLocationPermissions() {
        // Asks for coarse and fine location with a rationale; AppManager returns whether both are
        // granted, and any request result arrives in onRequestPermissionsResult under the LOCATION
        // code.
        String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION},
                rationale = Restring.getString(this, R.string.please_grant_permission_location_text);
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, rationale, Codes.Permission.LOCATION);
    }

    /**
     * Does nothing while the ride is in progress, so route callbacks and sheet changes cannot pull
     * the camera away from the driver.
     */
    private void moveMapCameraPosition(boolean shouldZoomToPath) {
        if (isEditable) {
            return;
        }
        if (shouldZoomToPath) {
            // Fits the device and task locations with 100dp padding; the first fit animates and
            // then scrolls down 40dp, marking noZoom so later fits jump without animation.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE));
            builder.include(currentTask.getLatLng());
            LatLngBounds bounds = builder.build();
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.
                        dpToPx(TaxiActivity.this, 100));
                if (noZoom) {
                    googleMap.moveCamera(cu);
                } else {
                    googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                        public void onFinish() {
                            CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaxiActivity.this, 40f));
                            googleMap.animateCamera(scroll);
                            noZoom = true;
                        }

                        public void onCancel() {
                            Log.v(TAG, "onCancel Pressed");
                        }
                    });
                }
            } catch (Exception e) {
                // If building or applying the first fit throws, for example while the map has no
                // size yet, the same fit is retried with 50dp padding.
                e.printStackTrace();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.
                        dpToPx(TaxiActivity.this, 50));
                if (noZoom) {
                    googleMap.moveCamera(cu);
                } else {
                    try {
                        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                            public void onFinish() {
                                CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaxiActivity.this, 40f));
                                googleMap.animateCamera(scroll);
                            }

                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                    } catch (Exception pa) {
                        pa.printStackTrace();
                    }
                }
            }
        } else {
            // Centres on the task at zoom 13 and tilt 41.25, then scrolls down by half the sheet
            // height plus 20dp so the marker sits above the sheet, e.g. 1350 / 2 + 60 = 735px.
            LatLng markerPosition = currentTask.getLatLng();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(markerPosition).zoom(13).tilt(41.25f).build();
            if (noZoom) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, frameBottomSheet.getHeight() / 2 + Utils.dpToPx(this, 20));
                googleMap.animateCamera(scroll);
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, frameBottomSheet.getHeight() / 2 + Utils.dpToPx(TaxiActivity.this, 20));
                        googleMap.animateCamera(scroll);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Single click handler for every view registered in init, dispatched by view id.
        switch (v.getId()) {

            // Opens the external navigation app to the drop point during the ride and to the task
            // location otherwise.
            case R.id.rlAddress:
            case R.id.fabNavigation:
                Utils.openNavigationApp(TaxiActivity.this, isEditable ? destinationLatLng : currentTask.getLatLng());
                break;
            // Toggles the sheet between expanded and collapsed; any other state goes to expanded.
            case R.id.rlSlide:
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.llBack:
                performBackAction();
                break;
            // Masked calls go through the server in callMe; otherwise the dialer opens with the
            // number, and with neither nothing happens.
            case R.id.rlCall:
                if (currentTask.hasMasking()) {
                    AppManager.getInstance().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else if (!currentTask.getPhoneNumber().isEmpty()){
                    Utils.openCallDialer(TaxiActivity.this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_detail_view_call");
                }
                break;
            // Offline taps show an alert that a video call needs internet.
            case R.id.rlVideoCall:
                if (!NetworkUtils.isDeviceOnline(this)) {
                    new AlertDialog.Builder(this).message(Restring.getString(this,
                            R.string.error_no_internet_for_video_call)).build().show();
                }
                break;
            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;
            case R.id.rlMessage:
                // Returns early when Utils.isClickable reports false; otherwise opens the in-app
                // chat when attributes were built, or the messaging app with the customer's
                // number.
                if (!Utils.isClickable())
                    return;
                if (hippoChatByUniqueIdAttributes != null) {
                    HippoConfig.getInstance().openChatByUniqueId(this, hippoChatByUniqueIdAttributes);
                } else {
                    Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_defFtail_view_message");
                }
                break;


            // The address picker needs a maps key; it receives the current destination coordinates
            // when known plus the shown address, and its result returns through
            // OPEN_GET_ADDRESS_ACTIVITY.
            case R.id.llEnterAddress:
            case R.id.llDestinationAddress:
            case R.id.rlDestinationAddress:
                Map map = AppManager.getInstance().getFleetInfo().getMap();
                if (map == null || Utils.isEmpty(map.getGoogleKey())) {
                    Utils.snackBar(this, getString(R.string.google_map_key_is_empty));
                    return;
                }
                Bundle bundle = new Bundle();
                if (this.destinationLatLng != null) {
                    bundle.putDouble("obvalin_latitude", this.destinationLatLng.latitude);
                    bundle.putDouble("obvalin_longitude", this.destinationLatLng.longitude);
                }
                String destination = Utils.get(tvDestinationAddress);
                bundle.putString("address", destination);
                Transition.INSTANCE.transitForResult(this, GetAddress.class, Codes.Request.OPEN_GET_ADDRESS_ACTIVITY, bundle);
                break;
            case R.id.ivMoreOptions:
                openTaskOptions();
        }
    }

    /**
     * The more-options button is hidden only when the task cannot be edited, cannot have its
     * status changed and is not completed, so a completed task always shows it for export.
     */
    private void setMoreOptionVisibility() {
        boolean isCompleted = currentTask.isCompleted();
        boolean isEdit = AccessControl.isUpdateTask(this)
                && (currentTask.getTaskStatus().value == Constants.TaskStatus.FAILED.value
                || currentTask.getTaskStatus().value == Constants.TaskStatus.CANCELED.value
                || !currentTask.isCompleted())
                ;
        boolean isChangeStatus = AccessControl.isChangeJobStatus(this)
                && (currentTask.getTaskStatus().value == Constants.TaskStatus.FAILED.value
                || currentTask.getTaskStatus().value == Constants.TaskStatus.CANCELED.value
                || !currentTask.isCompleted())
                ;
        ivMoreOptions.setVisibility(!isEdit && !isCompleted && !isChangeStatus ? View.GONE : View.VISIBLE);
    }

    private void openTaskOptions() {
        View taskOptions = findViewById(R.id.vHiddenView);
        // The popup is anchored on a hidden view, with the end gravity and style given here.
        PopupMenu popupMenu = new PopupMenu(this, taskOptions, Gravity.END, 0, R.style.appPopupMenu);
        popupMenu.getMenuInflater().inflate(R.menu.menu_task, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
        popupMenu.getMenu().findItem(R.id.menu_related_task).setVisible(false);
        boolean isCompleted = currentTask.isCompleted();
        boolean isEdit = AccessControl.isUpdateTask(this) &&
                (currentTask.getTaskStatus().value == Constants.TaskStatus.FAILED.value
                        || currentTask.getTaskStatus().value == Constants.TaskStatus.CANCELED.value
                        || !currentTask.isCompleted());
        boolean isChangeStatus = AccessControl.isChangeJobStatus(this) &&
                (currentTask.getTaskStatus().value == Constants.TaskStatus.FAILED.value ||
                        currentTask.getTaskStatus().value == Constants.TaskStatus.CANCELED.value ||
                        !currentTask.isCompleted());
        // Titles replace the English word for task with the fleet's own word from callTaskas;
        // replaceAll treats the replaced text as a regular expression.
        popupMenu.getMenu().findItem(R.id.menu_export_task).setTitle(getString(R.string.export_task).replaceAll(getString(R.string.task_en),
                getAppManager().callTaskas(this)));
        popupMenu.getMenu().findItem(R.id.menu_edit_task).setTitle(getString(R.string.edit_task_menu).replaceAll(getString(R.string.task_en),
                getAppManager().callTaskas(this)));
        // Export appears only for completed tasks; edit and change-status follow the same
        // permission and status rules as setMoreOptionVisibility.
        popupMenu.getMenu().findItem(R.id.menu_export_task).setVisible(isCompleted);
        popupMenu.getMenu().findItem(R.id.menu_edit_task).setVisible(isEdit);
        popupMenu.getMenu().findItem(R.id.menu_change_status).setVisible(isChangeStatus);
        // Related-task title is built in English from parts when related_job_type is 3, and from
        // the task's own text otherwise; the item stays hidden either way.
        String status = currentTask.getRelated_job_type() == 3
                && getAppManager().isEnglishLanguage(this) ?
                Restring.getString(this, R.string.go_to_related) + " " +
                        getAppManager().callTaskas(this).toLowerCase(new Locale(appManager.getLanguage(this))) +
                        Restring.getString(this, R.string.s_word)
                : Restring.getString(this, currentTask.getRelatedTaskText());
        popupMenu.getMenu().findItem(R.id.menu_related_task).setTitle(status);
    }

    /**
     * Animates to the last known device location at the same zoom and tilt as updateMap.
     */
    private void moveToCurrentPosition() {
        LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(13).tilt(41.25f).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Tells the driver a masked call is coming, then asks the server to connect the call for this
     * job; the response needs no handling here.
     */
    private void callMe() {
        showAlert(Restring.getString(this, R.string.mask_call_message));
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).makeMaskCall(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(TaxiActivity.this, false, true) {
            @Override
            public void success(CommonResponse response) {

            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Dismisses any alert still open before showing the new one.
     */
    private void showAlert(String message) {
        if (alertdialog != null) {
            alertdialog.dismiss();
        }
        alertdialog = new AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle backpack) {
                    }
                })
                .build();
        alertdialog.show();
    }

    /**
     * Runs for programmatic setProgress too, so resetSliders and onSlide's own clamp also pass
     * through onSlide.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Snaps on release: above 80 goes to 100 and below 20 to 0, e.g. 85 triggers the positive
     * status, 15 the negative one and 60 returns to 50; onSlideCompleted resets any value other
     * than 0 or 100.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() > 80) {
            seekBar.setProgress(100);
        } else if (seekBar.getProgress() < 20) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(50);
        }
        onSlideCompleted(seekBar.getProgress());
    }

    /**
     * Smoothly sliding of buttons
     *
     * @param progress -  current progress of slider
     */
    private void onSlide(int progress) {
        // Idle labels hide as soon as the slider moves, and the overlay shows the status that
        // releasing would choose.
        llSlider.setVisibility(View.GONE);
        if (currentTask.isNegativeButtonEnable()) {
            // On a two-sided slider opacity grows with the distance from the centre, e.g. 75 gives
            // (25 / 100) × 2 = 0.5 and 100 gives 1.0; exactly 50 changes nothing.
            if (progress > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
                tvChangingStatus.setAlpha(((progress - 50) / (float) 100) * 2);

            } else if (progress < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(Restring.getString(this,
                        currentTask.getNextNegativeStatus().activeResourceId));
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                // Left side uses the FAILED colour with the absolute distance, e.g. progress 25
                // gives opacity 0.5.
                tvChangingStatus.setAlpha(Math.abs(((progress - 50) / (float) 100) * 2));
            }
        } else {
            // On a positive-only slider opacity is progress / 100, and anything at 5 or below is
            // clamped back to 5 so the thumb cannot leave its start.
            if (progress > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
                tvChangingStatus.setAlpha(progress / (float) 100);
            } else {
                slider.setProgress(5);
            }
        }
    }

    /**
     * @param progress - current progress of slider
     *                 After slide completion slider hidden and other ui appears
     */
    private void onSlideCompleted(int progress) {
        // 0 and 100 are the only values that change status; the onSlide overlay switches to the
        // changing text and the slider hides until the change completes or is reset.
        switch (progress) {

            case 0:
                if (currentTask.isNegativeButtonEnable()) {
                    tvChangingStatus.setText(Restring.getString(this, R.string.changing));
                    slider.setVisibility(View.GONE);
                    resolveAction(false);
                } else {
                    resetSliders();
                }
                break;

            case 100:
                // Arrival is refused beyond minPickDistance from the task, e.g. 650 m against the
                // default 500 m resets the slider and shows an out-of-radius message.
                if (currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED
                        && MapUtils.distanceInMeters(LocationUtils.getLastLatLng(this),
                        currentTask.getLatLng()) > minPickDistance) {
                    resetSliders();
                    Utils.snackBar(this, Restring.getString(this, R.string.outside_pickup_radius_error), Codes.SnackBarType.MESSAGE);
                    return;
                }
                tvChangingStatus.setText(Restring.getString(this, R.string.changing));
                slider.setVisibility(View.GONE);
                resolveAction(true);
                break;

            default:
                resetSliders();
                break;
        }
    }

    /**
     * Used to check next task status and performing the action according to status
     *
     * @param isPositiveStatus status boolean
     */
    private void resolveAction(boolean isPositiveStatus) {
        // Positive moves must first pass checkTaskForCompletion; negative moves skip that check,
        // and the "confirm" optional field adds a confirmation dialog before the change.
        boolean shouldContinue = !isPositiveStatus || checkTaskForCompletion();
        if (shouldContinue) {
            AppOptionalField appOptionalField = currentTask.getAppOptionalField("confirm");
            if (appOptionalField != null && appOptionalField.isShow()) {
                askUserToChangeTaskStatus(isPositiveStatus);
            } else {
                performChangeTaskStatusAction(isPositiveStatus);
            }
        }
    }

    /**
     * Field validation applies only when the next positive status is SUCCESSFUL; every other move
     * passes at once.
     */
    private boolean checkTaskForCompletion() {
        if (currentTask.getNextPositiveStatus().value != Constants.TaskStatus.SUCCESSFUL.value) {
            return true;
        }
        // fields is allocated only when custom fields exist, and allChecked can only turn false
        // inside that block, so the error dialog below never sees a null list.
        boolean allChecked = true;
        ArrayList<String> fields = null;
        if (currentTask.hasCustomFields()) {
            fields = new ArrayList<>();

            ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
            for (CustomField customField : customFields) {
                // Each incomplete field is listed by name, plus its pending action status in
                // parentheses when that status is neither NONE nor SUCCESSFUL.
                if (customField.isInComplete()) {
                    Constants.ActionEvent status = customField.getStatus();
                    String s = "";
                    if (status != null && status != Constants.ActionEvent.NONE && status != Constants.ActionEvent.SUCCESSFUL) {
                        s = " (" + status.getMessage(this) + "...)";
                    }
                    fields.add(customField.getLabelName(this) + s);
                    allChecked = false;
                }

                // Fields waiting to be sent are format-checked by data type: Email, URL and
                // Telephone values must be valid when not empty, other types pass, and a null type
                // throws in the switch and is logged and skipped.
                if (customField.needsUpdate()) {
                    String value = Utils.assign(customField.getUpdatedValue(), "",
                            Utils.assign(customField.getFleet_data(), customField.getData()));
                    String error = null;
                    try {
                        switch (customField.getData_type()) {
                            case "Email":
                                if (!value.isEmpty() && !Utils.isEmailValid(value))
                                    error = "Invalid email";
                                break;
                            case "URL":
                                if (!value.isEmpty() && !Utils.isUrlValid(value))
                                    error = "Invalid URL";
                                break;
                            case "Telephone":
                                if (!value.isEmpty() && !Utils.isValidPhoneNumber(value))
                                    error = "Invalid phone number";
                                break;
                        }
                        if (error != null) {
                            allChecked = false;
                            fields.add(customField.getLabelName(this) + "(" + error + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // On any failure the sheet expands and a dialog lists the fields with "*" and "-" bullets;
        // closing it resets the slider, and false stops resolveAction.
        if (!allChecked) {
            TaskMandatoryFieldsDialog.Builder errorDialog = new TaskMandatoryFieldsDialog.Builder(this);

            errorDialog.message(Restring.getString(this, R.string.fields_mandatory_text));

            if (!allChecked) {
                String[] strings = new String[fields.size()];
                strings = fields.toArray(strings);
                errorDialog.add(Restring.getString(this, R.string.custom_fields_text),
                        strings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
            }
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            errorDialog
                    .itemBullet('*').subItemBullet('-')
                    .listener(new TaskMandatoryFieldsDialog.Listener() {
                        @Override
                        public void performPostAlertAction(Bundle backpack) {
                            resetSliders();
                        }
                    })
                    .build().show();
        }
        return allChecked;
    }

    /**
     * Used to ask user for change task status
     *
     * @param isPositiveStatus status boolean
     */
    private void askUserToChangeTaskStatus(boolean isPositiveStatus) {
        // Confirming continues the status change; declining restores the slider.
        new ConfirmationDialog.Builder(this)
                .listener(new ConfirmationDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        performChangeTaskStatusAction(isPositiveStatus);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                        resetSliders();
                    }
                })
                .build().show();
    }

    /**
     * After successful completion of task or failure to it
     *
     * @param isPositiveStatus task status
     */
    private void performChangeTaskStatusAction(boolean isPositiveStatus) {
        // Only a negative move to CANCELED or FAILED asks for a reason; any other negative status
        // is sent without one.
        boolean isFailed = !isPositiveStatus && checkTaskForFailure();

        if (isFailed) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(isPositiveStatus, null);
        }
    }

    /**
     * To capture failure reason from user
     */
    private void addReasonDialog() {
        // With fleet-defined reasons a radio list is shown on the slider path; otherwise a
        // free-text dialog that cannot be dismissed by tapping outside or going back.
        if (getFleetInfo().getCancel_reasons() != null && getFleetInfo().getCancel_reasons().length > 0) {
            addReasonForUpdatingStatusDialog(currentTask.getNextNegativeStatus().value, true);
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(Restring.getString(this, R.string.add_a_reason_text));
            View viewInflated = LayoutInflater.from(this).inflate(
                    R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(), false);
            final EditText input = viewInflated.findViewById(R.id.input);
            input.setHint(Restring.getString(this, R.string.add_a_reason_text));
            builder.setView(viewInflated);
            Utils.showSoftKeyboard(this);
            builder.setPositiveButton(Restring.getString(this, R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing dialog listener will be implemented below
                }
            });
            builder.setNegativeButton(Restring.getString(this, R.string.discard_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.hideSoftKeyboard(TaxiActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                    AppManager.getInstance().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                    dialog.cancel();
                    resetSliders();
                }
            });
            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            // Handler set after show so that an empty reason keeps the dialog open
            alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Input is trimmed, so a reason made only of spaces counts as empty and keeps
                    // the dialog open with an error.
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        input.setError(Restring.getString(TaxiActivity.this, R.string.please_add_text_to_proceed_text));
                    } else {
                        Utils.hideSoftKeyboard(TaxiActivity.this, input);
                        Bundle bundle = new Bundle();
                        bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                        AppManager.getInstance().logFirebaseEvent("task_failed_reason_submitted", bundle);
                        sendLocationAndChangeTaskStatus(false, value);
                        alertDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * If the last location upload is more than 5000 ms old, e.g. 7000 ms, the pending-hit flag is
     * cleared and PathUploadReceiver.retrievePaths is given the status and reason; otherwise the
     * status change proceeds at once with no location error.
     */
    private void sendLocationAndChangeTaskStatus(boolean isPositiveStatus, String reason) {
        long update = PathUploadReceiver.getLastLocationUpdated(this);
        if (System.currentTimeMillis() - update > 5000) {
            showLoading(true);
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositiveStatus, reason);
        } else {
            performChangeTaskStatus(isPositiveStatus, reason, false);
        }
    }

    /**
     * Only the hide branch acts, re-evaluating whether the slider should show for the current
     * task.
     */
    private void showLoading(boolean isShow) {
        if (!isShow)
            manageActionButtonsVisibility();
    }

    /**
     * Used to check task status
     *
     * @return boolean for checking task is failed or not
     */
    private boolean checkTaskForFailure() {
        // True only when the next negative status is CANCELED or FAILED, the two that require a
        // reason.
        int status = currentTask.getNextNegativeStatus().value;
        return status == Constants.TaskStatus.CANCELED.value || status == Constants.TaskStatus.FAILED.value;
    }

    /**
     * Filled from the response only when a status change to SUCCESSFUL succeeds; updateTask checks
     * it to decide whether to open the earnings screen.
     */
    private JobEarningsReport jobEarningsReport;

    /**
     * On completion of job, earnings detail is opened
     */
    private void openEarningsActivity() {
        // Passes the task, fleet info, earnings report and rating flags to the earnings screen,
        // marking it as a taxi task with no next task.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putString("show_details", "earning");
        bundle.putBoolean("change_rating", true);
        bundle.putParcelable(FleetInfo.class.getName(), this.fleetInfo);
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putBoolean("is_taxi_task", true);
        bundle.putString("job_id", currentTask.getJob_id());
        bundle.putBoolean("is_rating_and_comment_enable", currentTask.isRatingAndCommentEnable());
        bundle.putFloat("customer_rating", currentTask.getCustomer_rating());
        bundle.putBoolean("is_next_task_available", false);
        bundle.putBoolean("is_admin_task", currentTask.isAdminTask());

        Transition.transit(this, TaskEarningDetailsActivity.class, bundle);
    }

    /**
     * Method is used for checking the status of delivery verified by OTP
     *
     * @param otp                     - OTP entered by the user
     * @param isPositiveStatus        - Status for Task
     * @param reason                  - Reason for Task Failure
     * @param errorInLocationUpdation - whether the location update failed
     */
    private void checkOtp(final String otp, final boolean isPositiveStatus, final String reason, final boolean errorInLocationUpdation) {
        // Sends the entered OTP for this job; success sets the task's OTP-verified field to 0,
        // hides the dialog and continues with the same status arguments, while failure clears the
        // input and keeps the dialog open.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).verifyTaskOtp(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                currentTask.setOtpVerified(0);
                if (otpDialog != null)
                    otpDialog.hide();
                changeTaskStatus(isPositiveStatus, reason, errorInLocationUpdation);
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null)
                    otpDialog.clearOtp();
            }
        });
    }

    public void performChangeTaskStatus(final boolean isPositiveStatus, final String reason, final boolean errorInLocationUpdation) {
        // OTP is required when the target status equals the fleet's configured verify-before
        // status, customer OTP is enabled and this task has not verified it yet.
        int status = isPositiveStatus ? currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value;
        boolean isOtpValidationApplied = status == fleetInfo.getVerify_otp_before_job_status() &&
                getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled() && currentTask.isOtpNotVerified();
        if (isOtpValidationApplied) {
            // Dialog creation is posted to the UI thread so this public method can also be reached
            // from a background callback; offline, only a snackbar appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isDeviceOnline(TaxiActivity.this)) {
                        otpDialog = new OtpDialog.Builder(TaxiActivity.this)
                                .listener(new OtpDialog.Listener() {
                                    @Override
                                    public void performPositiveAction(int purpose, Bundle backpack) {
                                        String otp = backpack.getString("message");
                                        checkOtp(otp, isPositiveStatus, reason, errorInLocationUpdation);

                                    }

                                    @Override
                                    public void performNegativeAction(int purpose, Bundle backpack) {
                                        showLoading(false);
                                        resetSliders();
                                    }
                                })
                                .build();
                        otpDialog.show();
                    } else {
                        Utils.snackBar(TaxiActivity.this, Restring.getString(TaxiActivity.this, R.string.not_connected_to_internet_text));
                    }
                }
            });
        } else {
            changeTaskStatus(isPositiveStatus, reason, errorInLocationUpdation);
        }
    }

    /**
     * Loads fleet info from AppManager on first use and caches it in the field.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    /**
     * Used to communicate with backend for updating task
     *
     * @param isPositiveStatus status of the task
     * @param reason           - reason for failure of task
     */
    private void changeTaskStatus(final boolean isPositiveStatus, String reason, boolean isLocationError) {
        // Marks the screen as having changed the task before the request is sent, so even a failed
        // attempt is reported back on exit.
        shouldAPiHit = true;
        if (!isLocationError) {
            final int status = isPositiveStatus ? currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value;
            // A next status of -1 means there is no further status, so the slider is hidden
            // instead of sending a request.
            if (status == -1) {
                showLoading(false);
                resetSliders();
                Utils.setVisibility(View.GONE, layoutSlider);
                return;
            }
            // Custom fields go along only for a SUCCESSFUL move, together with the current
            // coordinates and the optional reason.
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", status)
                    .add("job_id", currentTask.getJob_id())
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(status))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            Call<CommonResponse> requestSendDocUpdate = RestClient.getApiInterface(this).changeJobStatus(params.getMap());
            requestSendDocUpdate.enqueue(new ResponseResolver<CommonResponse>(this) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // A deleted-task response shows the server message and stops without updating
                    // the local task.
                    if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                        Utils.snackBar(TaxiActivity.this, commonResponse.getMessage(), Codes.SnackBarType.ERROR);
                        return;
                    }
                    if (status == Constants.TaskStatus.SUCCESSFUL.value) {
                        jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                    }
                    updateTask(status);
                    // realm change
                    RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                }

                @Override
                public void failure(APIError error) {
                    // On failure the slider is restored and the screen re-rendered from the
                    // unchanged task.
                    Utils.snackBar(TaxiActivity.this, error.getMessage(), Codes.SnackBarType.ERROR);
                    resetSliders();
                    render();
                }
            });
        } else {
            // When the location upload failed, the driver can proceed without it, which re-enters
            // with no location error, or retry the upload through sendLocationAndChangeTaskStatus;
            // the failure is also logged as an analytics event.
            String message = Restring.getString(this, R.string.task_without_location).replace(getString(R.string.task_en),
                    getAppManager().callTaskas(this));
            new OptionsDialog.Builder(this)
                    .message(message)
                    .positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text))
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            changeTaskStatus(isPositiveStatus, reason, false);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {
                            sendLocationAndChangeTaskStatus(isPositiveStatus, reason);
                        }
                    })
                    .build().show();
            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            AppManager.getInstance().logFirebaseEvent("api_failure", bundle);
        }
    }

    /**
     * update custom fields on completion of task
     *
     * @return json array fields
     */
    private JSONArray getUpdatableCustomFields(int status) {
        // Returns null for any status but SUCCESSFUL and when nothing is pending, rather than an
        // empty array.
        Log.e(TAG, "getUpdatableCustomFields");
        if (status != Constants.TaskStatus.SUCCESSFUL.value) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        if (currentTask.hasCustomFields()) {
            ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();

            for (CustomField field : customFields) {
                // Each included field is updated in memory as it is added, with fleet_data set and
                // needsUpdate cleared, so a second call builds nothing for it.
                if (field.needsUpdate() && (!field.isBeforeStart() || status == Constants.TaskStatus.STARTED.value)) {
                    String label = Utils.assign(field.getParentLabel(), field.getLabel());
                    String data = Utils.assign(field.getUpdatedValue(), Utils.assign(field.getFleet_data(), field.getData()));
                    JSONObject customFieldObject = new JSONObject();
                    field.getParamsAccordingToLevel(customFieldObject, data);
                    field.setFleet_data(data);
                    field.setNeedsUpdate(false);
                    jsonArray.put(customFieldObject);
                }
                // Conditional dropdown and checkbox fields also contribute the pending children of
                // their selected option through addFieldsToArray.
                if (field.getData_type().equals("Conditional-Dropdown") ||
                        field.getData_type().equals("Conditional-Checkbox")) {
                    addFieldsToArray(status, jsonArray, field);
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + jsonArray);
        return jsonArray.length() == 0 ? null : jsonArray;
    }

    /**
     * Works only when the parent has a selected value; the option whose value matches it, ignoring
     * case, supplies the children, and nested conditional children are handled recursively.
     */
    private void addFieldsToArray(int status, JSONArray jsonArray, CustomField field) {
        if (Utils.hasData(field.getFleet_data())) {
            ArrayList<ChildItem> childItem = field.getChildItemList();
            for (int childListIndex = 0; childListIndex < childItem.size(); childListIndex++) {
                ChildItem parentItem = childItem.get(childListIndex);
                if (parentItem.getValue().equalsIgnoreCase(field.getFleet_data())) {
                    for (CustomField customFieldChild : parentItem.getItems()) {
                        if (customFieldChild.needsUpdate()) {
                            // For SUCCESSFUL, children not marked before-start are sent; for any
                            // other status only before-start children are, each marked as sent
                            // once added.
                            if (status == Constants.TaskStatus.SUCCESSFUL.value) {
                                if (!customFieldChild.isBeforeStart()) {
                                    String label = Utils.assign(customFieldChild.getParentLabel(), customFieldChild.getLabel());
                                    String data = Utils.assign(customFieldChild.getUpdatedValue(), Utils.assign(customFieldChild.getFleet_data(), customFieldChild.getData()));
                                    JSONObject customFieldObject = new JSONObject();
                                    customFieldChild.getParamsAccordingToLevel(customFieldObject, data);
                                    customFieldChild.setFleet_data(data);
                                    customFieldChild.setNeedsUpdate(false);
                                    jsonArray.put(customFieldObject);
                                }
                            } else {
                                if (customFieldChild.isBeforeStart()) {
                                    String label = Utils.assign(customFieldChild.getParentLabel(), customFieldChild.getLabel());
                                    String data = Utils.assign(customFieldChild.getUpdatedValue(), Utils.assign(customFieldChild.getFleet_data(), customFieldChild.getData()));
                                    JSONObject customFieldObject = new JSONObject();
                                    customFieldChild.getParamsAccordingToLevel(customFieldObject, data);
                                    customFieldChild.setFleet_data(data);
                                    customFieldChild.setNeedsUpdate(false);
                                    jsonArray.put(customFieldObject);
                                }
                            }
                        }
                        if (customFieldChild.getData_type().equals("Conditional-Dropdown") ||
                                customFieldChild.getData_type().equals("Conditional-Checkbox"))
                            addFieldsToArray(status, jsonArray, customFieldChild);
                    }
                }
            }
        }

    }

    /**
     * @param status status of task
     *               UI updation on completion of task
     */
    private void updateTask(int status) {
        // Applies the new status locally and appends a state-changed history entry with the status
        // text and the current time converted by convertToUTC.
        currentTask.setJob_status("" + status);
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType("state_changed");

        taskHistory.setDescription(Restring.getString(this, currentTask.getTaskStatusDescription()) + " " + Restring.getString(this, R.string.at_text));
        String sdf = DateUtils.getInstance().getFormattedDate(new Date(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        taskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(sdf));
        currentTask.getTask_history().add(taskHistory);
        // Next screen: earnings when the task is completed and the report has formula fields or
        // rating is enabled; otherwise the invoice when it succeeded and has one; otherwise exit
        // when completed without a delivery; otherwise re-render.
        boolean shouldGenerateInvoice = currentTask.isSuccessful() && currentTask.hasInvoice(this);
        if (currentTask.isCompleted() && jobEarningsReport != null && (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields() || currentTask.isRatingAndCommentEnable())) {
            if (currentTask.getDriverJobTotal() != null) {
                currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
            }
            openEarningsActivity();
        } else if (shouldGenerateInvoice) {
            showInvoice();
        } else if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
            performBackAction();
        } else {
            render();
        }

    }

    /**
     * Fetches the task extras; an invoice HTML opens the ride-completed web view, a missing one
     * blanks the invoice and either exits or re-renders, and a failed request exits.
     */
    private void showInvoice() {
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse response) {
                Extras extras = response.toResponseModel(Extras.class);
                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
                    Transition.transit(TaxiActivity.this, RideCompletedWebView.class, bundle);
                } else {
                    currentTask.getFields().getExtras().setInvoice("");
                    if (!currentTask.hasDelivery()) {
                        performBackAction();
                    } else {
                        currentTask.getFields().getExtras().setInvoice("");
                        if (!currentTask.hasDelivery()) {
                            performBackAction();
                        } else {
                            render();
                        }
                    }

                }
            }

            @Override
            public void failure(APIError error) {
                performBackAction();
            }
        });
    }

    /**
     * Leaves this screen; goes to the home screen when it was opened from a notification
     */
    private void performBackAction() {
        // Returns RESULT_OK with fleet info and the change flag only when the task was changed;
        // launched from a notification it goes to the home screen, otherwise it just exits.
        Utils.hideSoftKeyboard(this);
        Utils.hideSoftKeyboard(this);
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        bundle.putBoolean("should_api_hit", shouldAPiHit);
        Bundle b = getIntent().getExtras();
        if (shouldAPiHit) {
            Intent returnIntent = new Intent();
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
        }
        if (b != null && b.getBoolean("is_from_notification"))
            Transition.INSTANCE.transit(this, HomeActivity.class, true, bundle);
        else
            Transition.INSTANCE.exit(this);
    }

    /**
     * Performs when activity need to move to next activity when job status is changed and
     * other activity uses job status
     *
     * @param message- message to show which status is set for job from other activity.
     */
    private void performBackAction(String message) {
        // Always returns RESULT_OK with the status-changed flag and the server message under two
        // keys, then leaves the same way as the plain back action.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_task_status_changed", true);
        bundle.putString("delete_message", message);
        bundle.putBoolean("should_api_hit", shouldAPiHit);
        //Add (String job_status_changed,message) in bundle so that other activity handles task status added from this activity
        bundle.putString("job_status_changed", message);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        Bundle b = getIntent().getExtras();
        if (b != null && b.getBoolean("is_from_notification"))
            Transition.INSTANCE.transit(this, HomeActivity.class, true, bundle);
        else
            Transition.INSTANCE.exit(this);
    }

    /**
     * Resets the status slider to its idle state
     */
    private void resetSliders() {
        // Restores thumb, progress and labels, then after 50 ms hides the overlay and shows the
        // idle labels, undoing the hide that onSlide applied when setProgress ran.
        if (slider == null) return;
        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);
    }

    /**
     * Manage slider appearance in case of status is assigned or other
     */
    private void manageNegativeButtonsVisibility(View tvNegativeSlider) {
        // Two-sided slider (progress 50, start thumb, positive label right-aligned with 40dp
        // padding) when a negative choice exists; otherwise positive-only (progress 5, centred
        // label, 33dp shimmer offset).
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            // When ASSIGNED, the negative side appears if the accept optional field value is 1, or
            // if the next status is ARRIVED and cancelling is not hidden.
            boolean isEnable = (currentTask.getAcceptOptionalFieldValue() == 1) ||
                    (currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED && !currentTask.isHideCancelOption());
            tvNegativeSlider.setVisibility(isEnable ? View.VISIBLE : View.GONE);
            slider.setProgress(isEnable ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, isEnable ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, isEnable ? Utils.dpToPx(this, 40) : 0, 0);
            tvPositiveSlider.setGravity(isEnable ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            rlShimmerSlider.setPadding(Utils.dpToPx(this, isEnable ? 0 : 33), 0, 0, 0);

        } else if (currentTask.isEditable()) {
            // Editable tasks offer the negative side unless the failed option is hidden; completed
            // tasks hide it; every other status uses the cancel option.
            tvNegativeSlider.setVisibility(!currentTask.isHideFailedOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(!currentTask.isHideFailedOption() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, !currentTask.isHideFailedOption() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, currentTask.isHideFailedOption() ? 0 : Utils.dpToPx(this, 40), 0);
            tvPositiveSlider.setGravity(!currentTask.isHideFailedOption() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            rlShimmerSlider.setPadding(Utils.dpToPx(this, !currentTask.isHideFailedOption() ? 0 : 33), 0, 0, 0);

        } else if (currentTask.isCompleted()) {
            tvNegativeSlider.setVisibility(View.GONE);
        } else {
            rlShimmerSlider.setPadding(Utils.dpToPx(this, !currentTask.isHideCancelOption() ? 0 : 33), 0, 0, 0);
            tvNegativeSlider.setVisibility(!currentTask.isHideCancelOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(!currentTask.isHideCancelOption() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, !currentTask.isHideCancelOption() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, currentTask.isHideCancelOption() ? 0 : Utils.dpToPx(this, 40), 0);
            tvPositiveSlider.setGravity(!currentTask.isHideCancelOption() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        }
    }

    /**
     * No slider when there is no next status (-1); otherwise it is shown and reset.
     */
    private void manageActionButtonsVisibility() {
        if (currentTask.getNextPositiveStatus().value == -1) {
            Utils.setVisibility(View.GONE, layoutSlider);
        } else {
            layoutSlider.setVisibility(View.VISIBLE);
            resetSliders();
        }
    }

    /**
     * Leaving is blocked while STARTED or ARRIVED and a snackbar asks the driver to complete the
     * ride first.
     */
    @Override
    public void onBackPressed() {
        if (canGoBack())
            performBackAction();
        else
            Utils.snackBar(this, Restring.getString(this, R.string.complete_ride_first), findViewById(R.id.rlParent), Codes.SnackBarType.MESSAGE);
    }

    /**
     * Chronometer callback; refreshes the ride distance and recentres the camera.
     */
    @Override
    public void updateFare() {
        updateDistanceFareTexts();
    }

    /**
     * Back is allowed in every status except STARTED and ARRIVED.
     */
    private boolean canGoBack() {
        Constants.TaskStatus taskStatus = currentTask.getTaskStatus();
        return !(taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED);
    }

    //<editor-fold desc="onActivityResult">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; anything else is ignored, including for super.
        Utils.hideSoftKeyboard(this);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Codes.Request.OPEN_INVOICE_ACTIVITY:
                    render();
                    break;
                case Codes.Request.OPEN_GET_ADDRESS_ACTIVITY:
                    // The picked coordinates and address replace the destination and are saved to
                    // the server.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        updateDestination(bundle.getParcelable("selected_latlng"),
                                bundle.getString("selected_address"));
                    }
                    break;
                case Codes.Request.OPEN_EDIT_TASK_ACTIVITY:
                    getUpdatedTaskData();
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Refetches the task after an edit; the screen re-renders even when the response has no task,
     * keeping the old one, and a failed request changes nothing.
     */
    private void getUpdatedTaskData() {
        shouldAPiHit = true;
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).viewTaskViaId(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                Task[] tasks = response.toResponseModel(Task[].class);
                if (tasks != null && tasks.length > 0) {
                    currentTask = tasks[0];
                    // realm change
                    RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                }
                render();
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    /**
     * Updates both destination labels and destinationLatLng, saves the address to the server, and
     * redraws the route only during the ride.
     */
    private void updateDestination(LatLng latLng, String address) {
        tvDestination.setText(address);
        tvDestinationAddress.setText(address);
        tvDestination.setSelected(true);
        this.destinationLatLng = latLng;
        llEnterAddress.setVisibility(View.GONE);
        llDestinationAddress.setVisibility(View.VISIBLE);
        updateFleetData("destinationAddress", address, 0);

        vDestinationLine.setBackgroundResource(R.color.black_05);
        imgDestinationIcon.setBackgroundResource(R.drawable.ic_black_pin);
        if (isEditable && !currentTask.isCompleted()) {
            fabNavigation.show();
        }
        if (isEditable)
            drawPath();
    }

    /**
     * Saves destination fields one per request in a chain: pendingHits 0 sends the address, its
     * success sends the latitude (1), whose success sends the longitude (2); a failure stops the
     * chain, and coordinates are read when each request succeeds, so a newer destination is what
     * gets sent.
     */
    private void updateFleetData(final String label, final String data, final int pendingHits) {
        CommonParamJson params = new CommonParamJson.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", label)
                .add("data", data)
                .add("job_id", currentTask.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).updateCustomFields(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (pendingHits == 0) {
                    updateFleetData("destinationLatitude", destinationLatLng.latitude + "", 1);
                } else if (pendingHits == 1) {
                    updateFleetData("destinationLongitude", destinationLatLng.longitude + "", 2);
                }
                // Realm change
                RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    //</editor-fold>

    // Receivers

    //<editor-fold desc="TaskAction Receiver">

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskStatusChanged(int taskStatus, Bundle extras) {
        // Notifications without extras or for another job are ignored; a match triggers a fresh
        // load of this task.
        if (extras == null)
            return;
        AppNotification appNotification = extras.getParcelable(AppNotification.class.getName());
        if (appNotification != null && appNotification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
            getTaskFromServer(currentTask.getJob_id());
        }
    }

    /**
     * Replaces the task with the first returned one and re-renders; an empty result keeps the
     * current task, and a failed request leaves the screen.
     */
    private void getTaskFromServer(final String jobId) {
        shouldAPiHit = true;
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();

        Call<CommonResponse> call = RestClient.getApiInterface(this).viewTaskViaId(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
            @Override
            public void success(CommonResponse response) {

                Task[] tasks = response.toResponseModel(Task[].class);
                if (tasks.length > 0) {
                    currentTask = tasks[0];
                    // realm change
                    RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                    render();
                }
            }

            @Override
            public void failure(APIError error) {
                performBackAction();
            }
        });
    }

    //</editor-fold>

    /**
     * <p>Sets route path on the map.</p>
     *
     * @param origin      The source location.
     * @param destination The destination location.
     */
    private void setRouteTask(LatLng origin, LatLng destination) {
        // The route polyline is added when directions arrive and the camera refits, which has no
        // effect during the ride; on failure, online devices only log an analytics event and
        // offline ones show the message.
        GAPIDirections.getInstance().getPolyLineOptionsFromDirection(this, origin, destination, new ApiCallBack<PolylineOptions>() {
            @Override
            public void onDataObtained(final PolylineOptions polylineOptions) {
                googleMap.addPolyline(polylineOptions);
                moveMapCameraPosition(true);
            }

            @Override
            public void onFailure(final String message) {
                if (NetworkUtils.isDeviceOnline(TaxiActivity.this)) {
                    AppManager.getInstance().logFirebaseEvent(TaxiActivity.this, "api_fail_junglemaps_directions");
                } else {
                    Utils.snackBar(TaxiActivity.this, message);
                }
            }
        });

    }

    /**
     * Fetches the directions JSON from url on a background thread and passes a non-null result to
     * getPath on the main thread.
     */
    @SuppressWarnings("unused")
    private class GetRouteTask extends AsyncTask<Void, Void, String> {
        String url;
        LatLng source, destination;

        GetRouteTask(LatLng source, LatLng destination) {
            this.source = source;
            this.destination = destination;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... arg0) {

            return new HttpRequester().getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);
                Log.e(TAG, "Directions url:" + this.url);
                getPath(result);
            }
        }
    }

    /**
     * Draws the overview route of a directions API response on the map
     */
    private synchronized void getPath(String directionsResult) {
        // Draws the first route's overview polyline; points are added in consecutive pairs, so A,
        // B, C becomes A, B, B, C, and an empty route list or missing key throws and is logged.
        try {
            final JSONObject result = new JSONObject(directionsResult);
            String status = result.getString("status");
            final JSONArray routes = result.getJSONArray("routes");
            final JSONObject route = routes.getJSONObject(0);
            final JSONObject overview_polyline = route.getJSONObject("overview_polyline");
            final String encPolyline = overview_polyline.getString("points");
            final List<LatLng> line = MapUtils.decodeDirectionsPolyline(encPolyline);
            final PolylineOptions options = new PolylineOptions().width(8).color(ContextCompat.getColor(this, R.color.accent));
            for (int i = 0; i < (line.size() - 1); i++) {
                options.add(new LatLng(line.get(i).latitude, line.get(i).longitude),
                        new LatLng(line.get(i + 1).latitude, line.get(i + 1).longitude));
            }

            googleMap.addPolyline(options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty permissions array, which happens when the request is interrupted, is ignored; an
     * empty grant array is treated as all granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsWereGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsWereGranted = false;
                    break;
                }
            }
        }
        if (!allPermissionsWereGranted) {
            boolean alwaysDeniedWithNeverAskAgain = false;

            // A permission still showing a rationale is only logged; one neither granted nor
            // showing a rationale counts as denied with "never ask again", which leads to the
            // settings dialog.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.e("denied", permission);
                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        Log.e("set to never ask again", permission);
                        alwaysDeniedWithNeverAskAgain = true;
                    }
                }
            }
            // The flag keeps a second settings dialog from opening while one is on screen; both
            // buttons clear it.
            if (alwaysDeniedWithNeverAskAgain && !isPermissionDialogShowing) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                isPermissionDialogShowing = false;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isPermissionDialogShowing = false;
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                isPermissionDialogShowing = true;
            }
        }
    }

    /**
     * True while the permission settings dialog is on screen.
     */
    private boolean isPermissionDialogShowing = false;

    /**
     * Any completed download carrying an id opens "<job id>.pdf" from AppManager's data directory
     * plus getDirectoryPath, the location apiExportJob downloads to; errors are logged.
     */
    private final BroadcastReceiver mFileDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.e(TAG, "Receiver Called");
                if (downloadId != -1) {
                    FileUtils.Companion.getInstance().openFile(TaxiActivity.this, new File(AppManager.getObvalinDataDir() + getDirectoryPath() +
                            File.separator + currentTask.getJob_id() + ".pdf"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so downloads finishing while the screen
        // is paused do not open the file.
        registerReceiver(mFileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mFileDownloadReceiver);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handles the popup items shown by openTaskOptions; the related-task item and others
        // return false.
        switch (item.getItemId()) {
            case R.id.menu_change_status:
                openDialogWithList();
                return true;

            case R.id.menu_export_task:
                apiExportJob();
                return true;

            case R.id.menu_edit_task:
                openEditTaskActivity();
                return true;

            default:
                return false;
        }
    }

    private void openDialogWithList() {
        // Offers a fixed list of nine statuses with the current one preselected; the chosen value
        // goes to updateJobStatus.
        ArrayList<Constants.TaskStatus> taskStatuses = new ArrayList<>();
        taskStatuses.add(Constants.TaskStatus.UNASSIGNED);
        taskStatuses.add(Constants.TaskStatus.ASSIGNED);
        taskStatuses.add(Constants.TaskStatus.ACKNOWLEDGED);
        taskStatuses.add(Constants.TaskStatus.STARTED);
        taskStatuses.add(Constants.TaskStatus.ARRIVED);
        taskStatuses.add(Constants.TaskStatus.SUCCESSFUL);
        taskStatuses.add(Constants.TaskStatus.FAILED);
        taskStatuses.add(Constants.TaskStatus.DECLINED);
        taskStatuses.add(Constants.TaskStatus.CANCELED);

        DialogWithListAndButtons.with(this)
                .show(Restring.getString(this, R.string.change_status), taskStatuses, true,
                        (pos, taskStatus) -> updateJobStatus(taskStatus), currentTask.getTaskStatus().value);
    }

    private void updateJobStatus(int taskStatusValue) {
        // FAILED and CANCELED need a reason first, collected on the menu path rather than the
        // slider path.
        if (taskStatusValue == Constants.TaskStatus.FAILED.value || taskStatusValue == Constants.TaskStatus.CANCELED.value) {
            addReasonForUpdatingStatusDialog(taskStatusValue, false);
        } else {
            apiUpdateJobStatus(false, taskStatusValue);
        }
    }

    private void openEditTaskActivity() {
        // The task is passed in the bundle and also set on AppManager for the edit screen; its
        // result triggers getUpdatedTaskData.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), currentTask);
        AppManager.getInstance().setCurrentTask(currentTask);
        Transition.INSTANCE.transitForResult(this, EditTaskActivity.class, Codes.Request.OPEN_EDIT_TASK_ACTIVITY, bundle);
    }

    private void apiUpdateJobStatus(boolean address, int taskStatus) {
        // Menu-driven status change: sends the reason stored in the reason field only when asked,
        // and on success sets the status locally and leaves with the server message if the task is
        // completed or UNASSIGNED, otherwise re-renders.
        shouldAPiHit = true;
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("job_status", taskStatus);
        builder.add("job_id", currentTask.getJob_id());

        if (address) {
            builder.add("reason", reason);
        }

        CommonParams commonParams = builder.build();
        Call<CommonResponse> apiService =
                RestClient.getApiInterface(this).agentChangeJobStatus(commonParams.getMap());
        apiService.enqueue(new ResponseResolver<CommonResponse>(this, true) {
            @Override
            protected void success(CommonResponse commonResponse) {
                currentTask.setJob_status(String.valueOf(taskStatus));
                shouldAPiHit = true;
                Utils.snackBar(TaxiActivity.this, commonResponse.getMessage(), Codes.SnackBarType.SUCCESS);
                if (currentTask.isCompleted() || currentTask.getTaskStatus() == Constants.TaskStatus.UNASSIGNED) {
                    performBackAction(commonResponse.getMessage());
                    // realm change
                    RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                } else {
                    render();
                    // realm change
                    RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                }
            }

            @Override
            protected void failure(APIError error) {
                Utils.snackBar(TaxiActivity.this, error.getMessage());
            }
        });

    }

    private void addReasonForUpdatingStatusDialog(int taskStatus, boolean isStatusOnSlider) {

        // Blank entries are dropped, e.g. ["Late", "", "No show"] gives two options; the chosen
        // reason is stored in the reason field for apiUpdateJobStatus.
        final String[] reasonList = AppManager.getInstance().getFleetInfo().getCancel_reasons();

        if (reasonList != null && reasonList.length > 0) {

            ArrayList<CancelReason> reasons = new ArrayList<>();
            for (int iIndex = 0; iIndex < reasonList.length; iIndex++) {
                CancelReason reason = new CancelReason();
                reason.setChecked(false);
                if (!reasonList[iIndex].isEmpty()) {
                    reason.setReason(reasonList[iIndex]);
                    reasons.add(reason);
                }
            }

            DialogWithListAndRadioButton.Companion.with(this)
                    .show(Restring.getString(this, R.string.reason), reasons, new OnItemCheckedListener() {
                        @Override
                        public void onCancel() {
                            Bundle bundle = new Bundle();
                            bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                            getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                            resetSliders();
                        }

                        @Override
                        public void onItemChecked(int position, String reason) {
                            TaxiActivity.this.reason = reason;
                            // Slider path uploads location and changes status through the driver
                            // flow; menu path calls apiUpdateJobStatus with the target status.
                            if (isStatusOnSlider) {
                                Bundle bundle = new Bundle();
                                bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                                getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                                sendLocationAndChangeTaskStatus(false, TaxiActivity.this.reason);
                            } else {
                                apiUpdateJobStatus(true, taskStatus);
                            }
                        }
                    });

        } else {
            // Free-text fallback like addReasonDialog; here Discard only closes the dialog and
            // does not reset the slider.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(Restring.getString(this, R.string.add_a_reason_text));
            View viewInflated = LayoutInflater.from(this).inflate(
                    R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(), false);
            final EditText input = viewInflated.findViewById(R.id.input);
            input.setHint(Restring.getString(this, R.string.add_a_reason_text));
            builder.setView(viewInflated);
            Utils.showSoftKeyboard(this);
            builder.setPositiveButton(Restring.getString(this, R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing dialog listener will be implemented below
                }
            });
            builder.setNegativeButton(Restring.getString(this, R.string.discard_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.hideSoftKeyboard(TaxiActivity.this, input);
                    dialog.cancel();
                }
            });
            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            // Handler set after show so that an empty reason keeps the dialog open
            alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        input.setError(Restring.getString(TaxiActivity.this, R.string.please_add_text_to_proceed_text));
                    } else {
                        Utils.hideSoftKeyboard(TaxiActivity.this, input);
                        TaxiActivity.this.reason = input.getText().toString().trim();

                        if (isStatusOnSlider) {
                            Bundle bundle = new Bundle();
                            bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                            getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                            sendLocationAndChangeTaskStatus(false, TaxiActivity.this.reason);
                        } else
                            apiUpdateJobStatus(true, taskStatus);
                        alertDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Needs storage permission; without it AppManager's request flow runs and the export stops
     * here until the driver tries again.
     */
    private void apiExportJob() {
        if (!AppManager.getInstance().askUserToGrantPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                Restring.getString(this, R.string.please_grant_permission_to_storage), Codes.Permission.REQUEST_PERMISSION_DOWNLOAD_FILE)) {
            return;
        }

        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();

        Call<CommonResponse> call = RestClient.getApiInterface(this).exportJobPdf(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    Utils.snackBar(TaxiActivity.this, getString(R.string.file_downloading), Codes.SnackBarType.SUCCESS);
                    // The response data is the file URL handed to DownloadService; if starting the
                    // service throws, the URL opens through Utils.redirectUserToUrl instead.
                    startService(DownloadService.getDownloadService(TaxiActivity.this, commonResponse.getData(),
                            getDirectoryPath(),
                            currentTask.getJob_id()));
                } catch (Exception e) {
                    Utils.redirectUserToUrl(TaxiActivity.this, commonResponse.getData());
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    /**
     * Relative folder for exports, e.g. "/" + app name + "/" + the documents directory, joined to
     * AppManager's data directory by the download receiver.
     */
    private String getDirectoryPath() {
        return File.separator + getString(R.string.app_name) +
                File.separator + Constants.FileType.DOCUMENTS.directory;
    }
}
