/*
 * Uploads stored path points to the server in one batch and then reports the outcome to whichever
 * task screen supplied the context. Everything runs through retrievePaths: it skips the upload
 * when caching is on and the device is offline, and uses the "hit_in_progress" preference as a
 * lock against overlapping uploads. On a new thread it reads items from DatabaseMM, turns them
 * into a JSON array and enqueues a Retrofit call. On success the items are marked acknowledged and
 * the single static listener gets a time-ago string built from the
 * "last_location_update_timestamp" preference. Every branch that starts the thread clears the lock
 * when it finishes.
 */
package com.obvalin.metering

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.metering.datastructure.CurrentPathItem
import com.obvalin.metering.utils.MapUtils
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Toaster
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PathUploadReceiver : BroadcastReceiver() {

    /**
     * Receives the time-ago text for the stored last-upload stamp, both when registered and after
     * each successful upload.
     */
    interface OnLocationUpdateListener {
        fun onLocationUpdate(lastLocationTime: String)
    }

    companion object {
        val TAG: String = PathUploadReceiver::class.java.simpleName

        /**
         * Holds only one listener at a time for the whole process, and each setter call replaces
         * it.
         */
        private var locationUpdateListener: OnLocationUpdateListener? = null

        @JvmStatic
        fun getLocationUpdateListener(): OnLocationUpdateListener? {
            return locationUpdateListener
        }

        /**
         * Reports to the new listener straight away, so a screen shows the current time-ago text
         * without waiting for the next upload. Passing null clears the listener and notifies
         * nobody.
         */
        @JvmStatic
        fun setLocationUpdateListener(
            context: Context,
            locationUpdateListener: OnLocationUpdateListener?
        ) {
            val lastLocationUpdateStamp = getLastLocationUpdated(context)
            val timeAgo = DateUtils.getTimeAgo(context, lastLocationUpdateStamp)
            this.locationUpdateListener = locationUpdateListener
            this.locationUpdateListener?.onLocationUpdate(timeAgo)
        }

        @JvmStatic
        fun retrievePaths(
            context: Context,
            isPositive: Boolean,
            reason: String?
        ) {
            try {
                // When offline with caching enabled, nothing is read or sent and the lock is left
                // alone. The task status is still reported, with isNetworkFailure false.
                if (AppManager.getInstance().isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context)) {
                    changeTaskStatus(context, isPositive, reason, false)
                    return
                }

                // While the lock is set, the call returns without reporting any status. If the
                // stored stamp is more than 80,000 ms old, the lock is cleared so the next call
                // can proceed. For example, a stamp saved at t is cleared by a call at t+90 s, but
                // that call still returns.
                if (Prefs.with(context).getBoolean("hit_in_progress", false)) {
                    val lastLocationUpdated = getLastLocationUpdated(context)
                    if (System.currentTimeMillis() - lastLocationUpdated > 1000 * 80) {
                        Prefs.with(context).save("hit_in_progress", false)
                    }
                    return
                }
                // The lock is set before the thread starts, so a second call arriving before the
                // thread runs already sees it.
                Prefs.with(context).save("hit_in_progress", true)
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            Prefs.with(context).save("hit_in_progress", true)
                            val currentPathItems: MutableList<CurrentPathItem> = ArrayList()
                            // The same list is used later to collect the ids to acknowledge, so
                            // the rows acknowledged are exactly the rows read here.
                            currentPathItems.addAll(DatabaseMM.getInstance(context).getCurrentPathItemsToUpload())
                            val locationDataArr = JSONArray()
                            Log.e(TAG, "Locations" + currentPathItems.size)
                            // Sends only when items exist and Dependencies.isAccessTokenEnabled
                            // returns false. Otherwise the else branch reports the status and
                            // clears the lock.
                            if (currentPathItems.size > 0 && !Dependencies.isAccessTokenEnabled(
                                    context
                                )
                            ) {
                                // Carried across iterations and reset to an item's start point
                                // whenever it is null.
                                var lastLatLng: LatLng? = null
                                for (i in currentPathItems.indices) {
                                    val item = currentPathItems[i]
                                    var latLng: LatLng? = null
                                    // Items whose googlePath equals 1 get no JSON entry, yet their
                                    // ids are still acknowledged on success.
                                    if (1 != item.googlePath) {
                                        try {
                                            if (lastLatLng == null) {
                                                lastLatLng = item.sLatLng
                                                latLng = item.sLatLng
                                            }
                                            // Case choice for latLng, with 2 m and 50 m
                                            // thresholds. Take a first item from A to B, where B
                                            // is 30 m from A and the next item starts within 2 m
                                            // of B: latLng stays A, since A to B is under 50 m. If
                                            // the next item starts 2 m or more from B, latLng
                                            // becomes that start. The last item always uses its
                                            // destination.
                                            if (i < currentPathItems.size - 1) {
                                                if (MapUtils.distanceInMeters(
                                                        item.dLatLng,
                                                        currentPathItems[i + 1].sLatLng
                                                    ) < 2.0
                                                ) {
                                                    if (MapUtils.distanceInMeters(
                                                            lastLatLng,
                                                            item.dLatLng
                                                        ) >= 50
                                                    ) {
                                                        latLng = item.dLatLng
                                                    }
                                                } else {
                                                    latLng = currentPathItems[i + 1].sLatLng
                                                }
                                            } else {
                                                latLng = item.dLatLng
                                            }
                                            // Each record uses the item's destination point and
                                            // its stored columns, with d_acc fixed at 1.
                                            val singleLocationData = JSONObject()
                                            singleLocationData.put("lat", item.dLatLng.latitude)
                                            singleLocationData.put("lng", item.dLatLng.longitude)
                                            singleLocationData.put(
                                                "tm_stmp",
                                                item.colTimestamp
                                            )
                                            singleLocationData.put("acc", item.colAccuracy)
                                            singleLocationData.put("alt", item.colAltitude)
                                            singleLocationData.put("spd", item.colSpeed)
                                            singleLocationData.put("mock", item.colIsMock)
                                            singleLocationData.put("gps", item.colIsHighAccuracy)
                                            singleLocationData.put(
                                                "net",
                                                item.colInternetAvailable
                                            )
                                            singleLocationData.put(
                                                "bat_lvl",
                                                item.colBatteryLevels
                                            )
                                            singleLocationData.put("d_acc", 1)
                                            singleLocationData.put("bearing",
                                                item.colBearings)
                                            locationDataArr.put(singleLocationData)
                                            // This can be null when a contiguous move stays under
                                            // 50 m, so the next item restarts from its own start
                                            // point.
                                            lastLatLng = latLng
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                                Log.e(TAG, "Locations" + locationDataArr)
                                // The stamp is saved just before the request is sent, not when it
                                // succeeds. This is the value the stale-lock check and the
                                // listener both read.
                                PathUploadReceiver.setLastLocationUpdated(
                                    context,
                                    System.currentTimeMillis()
                                )

                                val data = CommonParams.Builder().add(
                                    "access_token",
                                    Dependencies.getAccessToken(context)
                                ).add("location", locationDataArr)
                                    .add("fleet_id", Dependencies.getFleetId(context))
                                    .build()
                                val apiInterface: ApiInterface = RestClient.getApiInterfaceForLocationUpdate(context)
                                val responseCall = apiInterface.updateFleetLocation(data.map)
                                responseCall.enqueue(object : Callback<CommonResponse> {
                                    override fun onResponse(
                                        call: Call<CommonResponse>,
                                        response: Response<CommonResponse>
                                    ) {
                                        try {
                                            // Shows the request URL, and any failure to show it is
                                            // ignored so response handling still runs.
                                            Toaster.success(call.request().url().toString())
                                        } catch (e: Exception) {
                                        }
                                        try {
                                            // A null body throws here and is caught below. It is
                                            // then handled like a failed status: logged, reported
                                            // with isNetworkFailure false, and the lock cleared.
                                            val data = response.body()!!
                                            val statusCode: Int = data.status
                                            if (statusCode == Codes.StatusCode.ACTION_COMPLETE.statusCode) {

                                                // The listener is read twice, and the safe call
                                                // guards against it being cleared between the check
                                                // and the call.
                                                if (getLocationUpdateListener() != null) {
                                                    val lastLocationUpdateStamp = getLastLocationUpdated(context)
                                                    val timeAgo = DateUtils.getTimeAgo(context, lastLocationUpdateStamp)
                                                    getLocationUpdateListener()?.onLocationUpdate(timeAgo)
                                                }

                                                // Marks every read item with value 1, including
                                                // skipped and failed ones, then reports success
                                                // through changeTaskStatus.
                                                val ids = ArrayList<Long>()
                                                for (item in currentPathItems) {
                                                    ids.add(item.id)
                                                }
                                                DatabaseMM
                                                    .getInstance(context)
                                                    .updateCurrentPathItemAcknowledgedForArray(
                                                        ids, 1
                                                    )
                                                changeTaskStatus(context, isPositive, reason, false)
                                            } else if (statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN.statusCode) {
                                                val appManager = AppManager.getInstance()
                                                if (appManager != null) {
                                                    val activity = appManager.activity
                                                    if (activity != null) {
                                                        appManager.invalidateSession(
                                                            activity,
                                                            true
                                                        )
                                                    }
                                                }
                                            } else {
                                                //api fail
                                                logLocationAPIFail("status:$statusCode")
                                                changeTaskStatus(context, isPositive, reason, false)
                                            }
                                            // Runs after any of the three status branches, so the
                                            // lock is released even when the session was
                                            // invalidated.
                                            Prefs.with(context).save("hit_in_progress", false)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            //api fail
                                            logLocationAPIFail("status:" + e.message)
                                            changeTaskStatus(context, isPositive, reason, false)
                                            Prefs.with(context).save(
                                                "hit_in_progress",
                                                false
                                            )
                                        }
                                    }

                                    // Transport failures report isNetworkFailure true and leave
                                    // the items unacknowledged.
                                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                        changeTaskStatus(context, isPositive, reason, true)
                                        //network fail
                                        logLocationAPIFail(t.toString())
                                        Prefs.with(context).save("hit_in_progress", false)
                                    }
                                })
                                //log loc
                                logLocationSend(locationDataArr)
                            } else {
                                changeTaskStatus(context, isPositive, reason, false)
                                Prefs.with(context).save("hit_in_progress", false)
                            }
                        } catch (e: Exception) {
                            // An exception while reading or building the request is reported as a
                            // network failure.
                            e.printStackTrace()
                            changeTaskStatus(context, isPositive, reason, true)
                            Prefs.with(context).save("hit_in_progress", false)
                        }
                    }
                }).start()
            } catch (e: Exception) {
                // Covers failures before or while starting the thread; no task status is reported
                // here. An OutOfMemoryError is caught separately and only releases the lock.
                Prefs.with(context).save("hit_in_progress", false)
                e.printStackTrace()
            } catch (e: OutOfMemoryError) {
                Prefs.with(context).save("hit_in_progress", false)
                e.fillInStackTrace()
            }
        }

        /**
         * Has an empty body, so it is called right after enqueue but has no effect.
         */
        private fun logLocationSend(locationDataArr: JSONArray) {
        }

        /**
         * Has an empty body, so failure messages passed here are dropped.
         */
        private fun logLocationAPIFail(error: String) {
        }

        /**
         * Posts to the UI thread only when the context is TaskDetailsActivity or TaxiActivity.
         * With any other context, including a receiver's, the result goes nowhere.
         */
        private fun changeTaskStatus(
            context: Context,
            success: Boolean,
            reason: String?,
            isNetworkFailure: Boolean
        ) {
            if (context is TaskDetailsActivity) {
                context.runOnUiThread { context.performChangeTaskStatus(success, reason, isNetworkFailure)
                }
            } else if (context is TaxiActivity) {
                context.runOnUiThread { context.performChangeTaskStatus(success, reason, isNetworkFailure) }
            }
        }

        @JvmStatic
        fun setLastLocationUpdated(context: Context, timeStamp : Long) {
            // Stored in milliseconds, the same clock compared against System.currentTimeMillis
            // above.
            Prefs.with(context).save("last_location_update_timestamp", timeStamp)
        }

        @JvmStatic
        fun getLastLocationUpdated(context: Context): Long {
            // Returns 0 when no upload has ever stamped the value.
            return Prefs.with(context).getLong("last_location_update_timestamp", 0)
        }


    }

    /**
     * logBattery runs for every broadcast, before the action check.
     */
    override fun onReceive(context: Context, intent: Intent) {
        logBattery(context)
        // Only this exact action triggers an upload, which passes isPositive false and a null
        // reason.
        if ("com.mapmeter.UPLOAD_PATH" != intent.action) {
            return
        }
        retrievePaths(context, false, null)
    }

    /**
     * Has an empty body, so each broadcast's battery log call has no effect.
     */
    private fun logBattery(context: Context) {
    }
}
