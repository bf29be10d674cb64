package com.obvalin;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Toaster;
import com.obvalin.utility.Utils;
import java.util.List;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener,
        CalenderListener {
    private Button buttonNewOrder;
    @Nullable
    private LocationFetcher locationFetcher;
    private boolean isPermissionDialogShowing;
    private Boolean isHistoryScreen;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshNoTask;
    private boolean isFleetStatusInProgress;
    private final String TAG = HomeActivity.class.getName();
    private FleetInfo fleetInfo;
    private String channelId;


    private void updateNewTaskCount() {
        CommonParams.Builder params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(HomeActivity.this));
        if (Utils.hasData(channelId)) {
            params.add("android_channel_id", channelId);
            Toaster.info("Channel ID :: " + channelId);
        }
        RestClient.getApiInterface(this).getNewTasks(params.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            protected void success(CommonResponse commonResponse) {
                NewTaskData newTaskData = commonResponse.toResponseModel(NewTaskData.class);
                if (Utils.hasData(newTaskData.getNewTasks())) {
                    if (!isHistoryScreen) {
                        if (newTaskData.getNewTasks() != null) {
                            for (List<NewTask> taskGroup : newTaskData.getNewTasks()) {
                                for (NewTask newTask : taskGroup) {
                                    newTask.setPush_time(System.currentTimeMillis());
                                    newTask.setParentJobTimer(newTask.getTime_left_in_seconds());
                                }
                            }
                        }
                        getAppManager().setGlobalNewTaskData(newTaskData);
                        getAppManager().startTaskTimer(HomeActivity.this);
                    }
                    String message;
                    if (newTaskData.getNewTasks().size() == 1) {
                        message = getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this) : Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                    } else {
                        String noTaskText = (getAppManager().isEnglishLanguage(HomeActivity.this)) ? Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) + Restring.getString(HomeActivity.this, R.string.s_word) : Restring.getString(HomeActivity.this, R.string.new_tasks);
                        message = newTaskData.getNewTasks().size() + " " + noTaskText;

                    }
                    buttonNewOrder.setText(message);
                    buttonNewOrder.setVisibility(View.VISIBLE);
                    buttonNewOrder.setEnabled(true);
                } else {
                    buttonNewOrder.setVisibility(View.GONE);
                    buttonNewOrder.setEnabled(false);
                }
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }

            @Override
            protected void failure(APIError error) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
                buttonNewOrder.setVisibility(View.GONE);
                buttonNewOrder.setEnabled(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode);
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
        if (!allPermissionsGranted) {
            boolean somePermissionsForeverDenied = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permission)) {
                    Log.e("denied", permission);
                } else {
                    if (ActivityCompat.checkSelfPermission(HomeActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        Log.e("set to never ask again", permission);
                        somePermissionsForeverDenied = true;
                    }
                }
            }
            if (somePermissionsForeverDenied && !isPermissionDialogShowing) {
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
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
                        .setCancelable(false);
                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                isPermissionDialogShowing = true;
            }

        } else if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Log.i(TAG, "Permission granted successfully");
            }
        }
    }

    private void fetchLocation(LocationFetcher.OnLocationChangedListener listener) {
        if (!checkLocationPermissions()) return;
        if (locationFetcher != null) {
            locationFetcher.destroy();
        }
        locationFetcher = new LocationFetcher(this, 1000L, 2, (newLoc, errorCode) -> {
            if (newLoc != null && newLoc.getLatitude() != 0 && newLoc.getLongitude() != 0) {
                LocationUtils.saveLocation(this, newLoc);
                if (listener != null)
                    listener.onLocationChanged(newLoc, 2);
            }
            if (locationFetcher != null) {
                locationFetcher.destroy();
            }
        });
    }

    private void checkIdentity(String source_url) {
        if (isFleetStatusInProgress) {
            return;
        }
        if (LocationUtils.LATITUDE == 0) {
            fetchLocation((newLoc, errorCode) -> {
                LocationUtils.LATITUDE = newLoc.getLatitude();
                LocationUtils.LONGITUDE = newLoc.getLongitude();
                compareFaceImageFromServer(source_url);
            });
        } else {
            compareFaceImageFromServer(source_url);
        }
    }

    private void compareFaceImageFromServer(String source_url) {
        if (source_url != null) {
            isFleetStatusInProgress = true;
            Utils.hideSoftKeyboard(HomeActivity.this);
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(HomeActivity.this))
                    .add("latitude", LocationUtils.LATITUDE)
                    .add("longitude", LocationUtils.LONGITUDE)
                    .add("source_url", source_url)
                    .build();

            RestClient.getApiInterface(HomeActivity.this).compareFaceImage(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(HomeActivity.this, true, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    isFleetStatusInProgress = false;
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.identity_success), 1);
                    toggleFleetStatus(true);

                }

                @Override
                public void failure(APIError error) {
                    isFleetStatusInProgress = false;
                    if (error.getStatusCode() == 203) {
                        fleetInfo.setFace_authentication(0);
                    } else if (fleetInfo.isHippoChatEnable() && error.getStatusCode() == 202) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chatWithAdminDiolog(error.getMessage() + Restring.getString(HomeActivity.this, R.string.chat_admin));
                            }
                        }, 250);

                    } else {
                        Utils.snackBar(HomeActivity.this, error.getMessage(), 0);
                    }
                }
            });
        }
    }

    private void addFaceCompareAttempts(String source_url, float confidence, boolean is_match) {
        if (LocationUtils.LATITUDE == 0) {
            fetchLocation((newLoc, errorCode) -> {
                LocationUtils.LATITUDE = newLoc.getLatitude();
                LocationUtils.LONGITUDE = newLoc.getLongitude();
                addFaceCompareAttempt(source_url, confidence, is_match);
            });
        } else {
            addFaceCompareAttempt(source_url, confidence, is_match);
        }
    }

    void addFaceCompareAttempt(String source_url, float confidence, boolean is_match) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(HomeActivity.this))
                .add("is_match", is_match ? 1 : 0)
                .add("fleet_image_S3Path", source_url)
                .add("confidence", confidence)
                .add("threshold", 90)
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .build();

        RestClient.getApiInterface(HomeActivity.this).addFaceCompareAttempts(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(HomeActivity.this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (is_match) {
                    Toaster.success("face compare result  " + confidence);
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.identity_success), 1);
                    toggleFleetStatus(true);
                } else {
                    Toaster.error("face compare result  " + confidence);
                    if (fleetInfo.isHippoChatEnable()) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> chatWithAdminDiolog(Restring.getString(HomeActivity.this, R.string.face_compare_error) + " " + Restring.getString(HomeActivity.this, R.string.chat_admin)), 250);
                    } else {
                        Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.face_compare_error), 0);
                    }
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

}
