/*
 * Filters a stream of location fixes and builds an accumulated trip distance from them, storing
 * each accepted segment in a local path table and uploading it. A fetcher delivers fixes to the
 * shared gpsLocationUpdate listener, which streams each fix over UDP and rejects foreground-mode,
 * mock or stale fixes. It then runs speed, acceleration and minimum-move checks before passing a
 * fix to drawLocationChanged. That method links the fix to the previous good point and hands the
 * pair to addLatLngPathToDistance. Long hops go through a Directions request and
 * updateGAPIDistance; the rest are counted as straight lines by updateTotalDistance. The running
 * total and last point are mirrored into preferences and the database so getInstance can restore
 * them.
 */
package com.obvalin.metering

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.metering.datastructure.LatLngPair
import com.obvalin.metering.datastructure.VectorData
import com.obvalin.metering.interfaces.GPSLocationUpdate
import com.obvalin.metering.utils.MapUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.DirectionData
import com.obvalin.utility.apis.GAPIDirections
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * One instance is shared through getInstance in the companion; start, stop and saveState all act
 * on that instance's state and on the stored tracking flag.
 */
@SuppressLint("MissingPermission")
@Suppress("SimpleRedundantLet", "ControlFlowWithEmptyBody")
class GpsDistanceCalculator private constructor(private var context: Context) {

    /**
     * Running trip distance in meters. It is -1 after stop or a fresh start, and saveData keeps it
     * equal to the larger of memory, preferences and the database.
     */
    private var totalDistance: Double = 0.toDouble()
    /**
     * Segments already counted, so updateTotalDistance adds the same pair only once, as judged by
     * LatLngPair equality.
     */
    private var deltaLatLngPairs: ArrayList<LatLngPair>? = null
    /**
     * Last point accepted into the path; each new segment starts here. It is seeded from
     * preferences and cleared by stop.
     */
    private var lastSavedLocation: Location? = null
    /**
     * Last fix that passed checkConstraints. Velocity is measured from this fix even when it was
     * rejected as a path point.
     */
    private var lastRawLocation: Location? = null
    /**
     * Velocity from the previous step; acceleration is measured against it. Null until two usable
     * steps have happened, and cleared again at the end of onGPSLocationChanged.
     */
    private var velocityVector1: VectorData? = null
    private var velocityVector2: VectorData? = null
    /**
     * Wall-clock time when lastRawLocation was set; used as the divisor for velocity in whole
     * seconds.
     */
    private var lastLocationTime: Long = 0
    /**
     * Set when a fix failed the speed or acceleration test. The next accepted fix is drawn with
     * this flag, which keeps it off the Directions branch.
     */
    private var isLastLocationBad: Boolean = false
    private var lastBadLocation: Location? = null
    /**
     * Time of the last PathUploadReceiver.retrievePaths call from the straight-line branch; 0
     * means none yet.
     */
    private var lastUpdateLocationOnServer: Long = 0
    /**
     * Construction time. For the first 30 s after it, checkLocationAge also accepts cached fixes
     * older than 30 s.
     */
    private val timeOfFirstCacheCheck: Long
    private var gpsForegroundLocationFetcher: FusedLocationFetcherBackgroundHigh?=null

    init {
        // Restores the last point from preferences so the first segment after a restart continues
        // from where tracking left off.
        this.lastSavedLocation = LocationUtils.getLocationFromLatLng(getSavedLatLngFromSP(context))
        this.lastBadLocation = null
        this.lastLocationTime = 0
        GpsDistanceCalculator.lastGoodLocationTime = 0
        this.deltaLatLngPairs = ArrayList()
        this.timeOfFirstCacheCheck = System.currentTimeMillis()
        // Nothing is disconnected here, because gpsForegroundLocationFetcher is still null during
        // construction.
        disconnectGPSListener()
        gpsForegroundLocationFetcher=null
        initializeGPSForegroundLocationFetcher(context)

    }

    /**
     * Begins a trip only when the stored tracking state is inactive. In that case the flag is set,
     * the total is reset to -1 and the counter is zeroed; otherwise the stored trip continues.
     * Either way the fetcher is reconnected.
     */
    fun start() {
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1)
            saveTotalDistanceToSP(context, -1.0)
            Prefs.with(context).save("GpsGsmDistanceCount", 0)
        }
        connectGPSListener(context)
    }

    /**
     * Persists the current last point and good-location time; does nothing if there is no
     * lastSavedLocation.
     */
    fun saveState() {
        saveData(context, lastSavedLocation, lastGoodLocationTime)
    }

    /**
     * Ends tracking. The stored point becomes (0,0), which drawLocationChanged treats as having no
     * saved point, and the total becomes -1 in memory, preferences and the database.
     */
    fun stop() {
        disconnectGPSListener()
        saveLatLngToSP(context, 0.0, 0.0)
        instance!!.lastSavedLocation = null
        saveTotalDistanceToSP(context, -1.0)
        saveLastLocationTimeToSP(context, lastGoodLocationTime)
        saveTrackingToSP(context, 0)
        instance!!.totalDistance = -1.0
        lastRawLocation = null
    }

    /**
     * Creates the fetcher only once. It also builds the shared listener if none exists yet.
     */
    private fun initializeGPSForegroundLocationFetcher(context: Context) {
        if (gpsForegroundLocationFetcher == null)
            gpsForegroundLocationFetcher = FusedLocationFetcherBackgroundHigh(context)

        initializeGpsLocationUpdate()

    }

    /**
     * Returns true only when all of these hold: not in foreground mode, the fix is not mock, the
     * device time is automatic, and the age check passes. Foreground mode also stops tracking
     * entirely.
     */
    private fun checkConstraints(location: Location): Boolean {
        if (AppManager.getInstance().getLocationMode(context) === Constants.LocationMode.FOREGROUND_MODE) {
            stop()
            return false
        }
        if (!checkMock(location)) {
            return false
        }
        return if (AppManager.getInstance().isTimeAutomatic(context)) {
            checkLocationAge(location)
        } else {
            false
        }
    }

    private fun checkMock(location: Location): Boolean {
        // Any real fix dismisses a mock dialog shown earlier, so the dialog stays only while mock
        // fixes keep arriving.
        if (LocationUtils.isMockLocation(context, location)) {
            AppManager.getInstance().showMockLocationDialog()
            return false
        }
        AppManager.getInstance()
            .dismissMockLocationDialog()
        return true
    }

    @SuppressLint("NewApi")
    private fun locationAge(location: Location): Long {
        // Both values are divided by 1,000,000, so despite the variable names the age returned is
        // in milliseconds since boot.
        val currentNanos = SystemClock.elapsedRealtimeNanos() / 1000000
        val locationNanos = location.elapsedRealtimeNanos / 1000000
        return currentNanos - locationNanos
    }

    private fun checkLocationAge(location: Location): Boolean {
        val diff = locationAge(location)
        // For example, a fix aged 45,000 ms is rejected 10 s after construction but accepted 31 s
        // after it.
        return diff <= 30000 || System.currentTimeMillis() - timeOfFirstCacheCheck >= 30000
    }


    private fun initializeGpsLocationUpdate() {
        // The listener lives in the companion and is created once. It captures the instance that
        // built it, so later instances reuse that first listener.
        if (gpsLocationUpdate == null) {
            gpsLocationUpdate = object : GPSLocationUpdate {
                override fun onGPSLocationChanged(location: Location) {

                    // Every fix is stored locally and sent over UDP before any filtering, so
                    // rejected fixes still go out.
                    LocationUtils.saveLocation(context, location)
                    sendLocationViaUDP(location)
                    try {
                        if (!checkConstraints(location)) {
                            return
                        }

                        MeteringAlarmReceiver.cancelNotification(context)
                        // The first usable fix only seeds the raw state, and needs accuracy under
                        // 100 m. It becomes a path point only if the device is online, and it adds
                        // no distance.
                        if (lastRawLocation == null) {
                            if (location.accuracy < 100) {
                                lastRawLocation = location
                                lastLocationTime = System.currentTimeMillis()
                                if (NetworkUtils.isDeviceOnline(context)) {
                                    AppManager.getInstance().sendOnlineStatus(context)
                                    lastSavedLocation = location
                                    lastGoodLocationTime = System.currentTimeMillis()
                                    saveData(context, lastSavedLocation, lastGoodLocationTime)
                                }

                            }
                        } else {
                            // Converts the bearing to an angle from east so that cos gives the
                            // east component and sin the north component.
                            val booking = convertTo360Form(lastRawLocation!!.bearingTo(location))
                            val distance = lastRawLocation!!.distanceTo(location)
                            // Whole seconds, truncated. For example, 1,800 ms gives 1; 800 ms
                            // gives 0, which skips the checks below, but the fix still becomes the
                            // new raw reference.
                            val time = (System.currentTimeMillis() - lastLocationTime) / 1000


                            if (time > 0 && distance > 0) {
                                // Each component is distance/time scaled by the angle. For
                                // example, 100 m in 2 s due north gives (0, 50).
                                velocityVector2 = VectorData(
                                    distance.toDouble() * Math.cos(Math.toRadians(booking.toDouble())) / time.toDouble(),
                                    distance.toDouble() * Math.sin(Math.toRadians(booking.toDouble())) / time.toDouble()
                                )
                                // Compared with maxVelocity: 90 when accuracy is under 40 m,
                                // otherwise 80, in the same meters-per-second units.
                                if (velocityVector2!!.magnitude < maxVelocity(location)) {
                                    if (velocityVector1 != null && lastSavedLocation != null) {
                                        // Change in velocity divided by the same whole-second
                                        // interval, tested against maxAcceleration (29).
                                        val acceleration = velocityVector2!!.sub(velocityVector1!!).divideBy(time.toDouble()).magnitude
                                        if (acceleration < maxAcceleration(location)) {
                                            Log.e(
                                                TAG,
                                                "acceleration = " + acceleration + " ----- lastSavedLocation.distanceTo(location)= " + lastSavedLocation!!.distanceTo(
                                                    location
                                                )
                                            )
                                            // The fix must be more than MIN_DISPLACEMENT (10 m)
                                            // from the last accepted point, not from the last raw
                                            // fix.
                                            if ((lastSavedLocation!!).distanceTo(location) > MIN_DISPLACEMENT) {
                                                if (isLastLocationBad) {
                                                    if (lastBadLocation != null) {
                                                        drawLocationChanged(location, isLastLocationBad)
                                                    }
                                                } else {
                                                    drawLocationChanged(location, isLastLocationBad)
                                                }
                                                isLastLocationBad = false
                                            } else {
                                                // Not far enough from the last saved point; skip this fix entirely
                                                return
                                            }
                                        } else {
                                            // Failed acceleration: the fix is not drawn, but it
                                            // still becomes lastRawLocation below, so the next
                                            // velocity is measured from it.
                                            isLastLocationBad = true
                                            lastBadLocation = location
                                        }
                                    } else {
                                        // With no earlier velocity or no last accepted point,
                                        // there is nothing to compare against, so the fix is drawn
                                        // without the acceleration or minimum-distance test.
                                        isLastLocationBad = false
                                        drawLocationChanged(location, isLastLocationBad)
                                    }
                                } else {
                                    isLastLocationBad = true
                                    lastBadLocation = location
                                }
                            }

                            // Reached for every fix past checkConstraints except the
                            // minimum-distance return. After that return, the older raw fix and
                            // velocity stay as the reference.
                            lastRawLocation = location
                            lastLocationTime = System.currentTimeMillis()
                            velocityVector1 = velocityVector2
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }


                    // Clears the velocity history after a bad fix when all of these hold: more
                    // than 3 s since the stored location time, GPS and network enabled, the device
                    // not still, and accuracy at most 10 m. The next fix then skips the
                    // acceleration test. A missing stored time reads as now, so the 3 s test
                    // fails.
                    if (isLastLocationBad && System.currentTimeMillis() - getLastLocationTimeFromSP(context) > 3000 && LocationUtils.isGPSEnabled(
                            context
                        ) && LocationUtils.isNetworkEnabled(context) && !Dependencies.getActivityStillStatus(context)
                        && location.hasAccuracy() && location.accuracy <= 10
                    ) {
                        velocityVector1 = null
                    }

                    logLocationReceive(location)
                }


                // Reconnects the fetcher 3 s later.
                override fun refreshLocationFetchers(context: Context) {
                    reconnectGPSHandler(context)

                }

            }
        }

    }

    /**
     * Lets callers reset the raw reference; null makes the next fix take the seeding path again.
     */
    fun setLastRawLocation(lastRawLocation: Location?) {
        this.lastRawLocation = lastRawLocation
    }

    private fun maxAcceleration(location: Location): Float {
        // Same limit regardless of accuracy
        return 29f
    }

    private fun maxVelocity(location: Location): Float {
        // For example, accuracy 25 m allows 90 and accuracy 60 m allows 80.
        return if (location.accuracy < 40) 90f else 80f
    }

    /**
     * Skipped when UDP is disabled. Otherwise each fix starts its own short-lived thread that
     * builds a JSON datagram of position, sensors and device state and sends it once, with no
     * reply expected.
     */
    private fun sendLocationViaUDP(location: Location) {
        if (!AppManager.getInstance().isUdpEnable(context)) {
            return
        }

        object : Thread() {
            override fun run() {
                var clientSocket: DatagramSocket? = null

                try {
                    val dataJsonObj = JSONObject()
                    dataJsonObj.put("lat", location.latitude)
                    dataJsonObj.put("lng", location.longitude)
                    dataJsonObj.put("tm_stmp", System.currentTimeMillis())
                    dataJsonObj.put("acc", location.accuracy)
                    dataJsonObj.put("alt", location.altitude)
                    dataJsonObj.put("spd", location.speed)
                    dataJsonObj.put("mock", LocationUtils.isMockLocation(context, location))
                    dataJsonObj.put("gps", LocationUtils.isGPSEnabled(context))
                    dataJsonObj.put("net", LocationUtils.isNetworkEnabled(context))
                    dataJsonObj.put("bat_lvl", Utils.getBatteryLevel(context))
                    dataJsonObj.put("d_acc", 1)

                    val dgram = JSONObject()
                    dgram.put("device_type", Dependencies.getDeviceType(context))
                    dgram.put("fleet_id", Dependencies.getFleetId(context))
                    dgram.put("flag", 0)
                    // The fix fields are nested under "data"; the outer object carries device
                    // type, fleet id and flag.
                    dgram.put("data", dataJsonObj)

                    val dgramString = dgram.toString()
                    clientSocket = DatagramSocket()
                    val data = dgramString.toByteArray()
                    clientSocket.send(DatagramPacket(data, dgramString.length, InetAddress.getByName("udp.fleet-tracker.example"), 8015))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    // Closes the socket whether or not building or sending the datagram threw.
                    clientSocket?.close()
                }
            }
        }.start()

    }

    /**
     * Destroys any existing connection first, so repeated calls do not leave two fetchers running.
     */
    private fun connectGPSListener(context: Context) {
        disconnectGPSListener()
        try {

            initializeGPSForegroundLocationFetcher(context)
            gpsForegroundLocationFetcher!!.connect(context)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun disconnectGPSListener() {
        try {
            if (gpsForegroundLocationFetcher != null) {
                gpsForegroundLocationFetcher!!.destroy()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Synchronized on the instance, the same lock used by addLatLngPathToDistance,
     * updateTotalDistance and updateGAPIDistance.
     */
    @Synchronized
    private fun drawLocationChanged(location: Location, isBadLocation: Boolean) {

        var isBadLocation = isBadLocation
        Log.e(TAG, "drawLocationChanged")

        try {
            val currentLatLng = LatLng(location.latitude, location.longitude)
            var lastLatLng: LatLng? = null
            // The segment start is chosen in order: the in-memory last point, then the stored
            // point if its latitude is not 0. Failing both, the last good location is used, and
            // the fix is marked bad so it cannot take the Directions branch.
            if (lastSavedLocation != null) {
                lastLatLng = LatLng(lastSavedLocation!!.latitude, lastSavedLocation!!.longitude)
            } else {
                if (getSavedLatLngFromSP(context).latitude != 0.0) {
                    lastLatLng = getSavedLatLngFromSP(context)
                } else {
                    isBadLocation = true
                    lastLatLng = LocationUtils.getLastGoodLatLng(context)
                }
            }

            LocationUtils.saveGoodLocation(context, location)

            Log.e(TAG, "drawLocationChanged lastLatLng=  " + lastLatLng.latitude)
            Log.e(TAG, "drawLocationChanged current lat=  " + currentLatLng.latitude)

            // Distance is added only when the start has nonzero latitude and longitude; a (0,0)
            // start only moves lastSavedLocation forward.
            if (Utils.compareDouble(
                    lastLatLng.latitude,
                    0.0
                ) != 0 && Utils.compareDouble(lastLatLng.longitude, 0.0) != 0
            ) {
                LocationUtils.LAST_FILTERED_LAT = location.latitude
                LocationUtils.LAST_FILTERED_LONG = location.longitude
                addLatLngPathToDistance(lastLatLng, currentLatLng, location, isBadLocation)
            }

            // The fix becomes the new segment start whether or not distance was added, and it is
            // persisted through saveData.
            this.lastSavedLocation = location
            GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis()
            saveData(context, this.lastSavedLocation, GpsDistanceCalculator.lastGoodLocationTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun reconnectGPSHandler(context: Context) {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one.
        Handler().postDelayed({ connectGPSListener(context) }, 3000)
    }

    @Synchronized
    private fun addLatLngPathToDistance(
        lastLatLng: LatLng, currentLatLng: LatLng,
        currentLocation: Location,
        isBadLocation: Boolean
    ) {
        try {
            // Straight-line distance in meters between the previous point and this fix; both
            // branches below use it.
            val displacement = MapUtils.distanceInMeters(lastLatLng, currentLatLng)
            AppManager.getInstance().updateTaskStatus(currentLatLng)
            val isMock = LocationUtils.isMockLocation(context, currentLocation)
            val isInternetEnable = NetworkUtils.isDeviceOnline(context)
            val isGpsON = LocationUtils.isGPSEnabled(context)
            val batteryLevel = Utils.getBatteryLevel(context)
            Log.e(
                TAG,
                "addLatLngPathToDistance displacement=  " + displacement + "  -Compare MAX_DISPLACEMENT_THRESHOLD=  " + Utils.compareDouble(
                    displacement,
                    MAX_DISPLACEMENT_THRESHOLD
                )
            )
            val sectionIncomplete = 0
            // Takes the Directions branch only when online, the fix is not bad, and compareDouble
            // does not return -1 against 500 m. For example, a good 600 m hop goes to Directions,
            // while a 120 m hop is counted straight.
            if (NetworkUtils.isDeviceOnline(context) && !isBadLocation && Utils.compareDouble(
                    displacement,
                    MAX_DISPLACEMENT_THRESHOLD
                ) != -1
            ) {
                Log.e(TAG, "addLatLngPathToDistance Direction hitting= @@@@@@@@@@@@@@@@@ ")
                // Inserts a parent row first and keeps its id. Where the straight-line branch puts
                // sectionIncomplete (0), this row gets 1; updateGAPIDistance later sets the
                // section-incomplete value back to 0 by rowId. No distance is added here; that
                // happens when the route returns.
                val rowId = DatabaseMM.getInstance(context).insertCurrentPathItem(
                    -1,
                    lastLatLng.latitude,
                    lastLatLng.longitude,
                    currentLatLng.latitude,
                    currentLatLng.longitude,
                    displacement,
                    1,
                    1,
                    System.currentTimeMillis(),
                    if (isMock) 1 else 0,
                    if (lastSavedLocation != null && lastSavedLocation!!.hasAccuracy()) lastSavedLocation!!.accuracy.toDouble() else -1.0,
                    if (isGpsON) 1 else 0,
                    0.0,
                    if (lastSavedLocation != null && lastSavedLocation!!.hasAltitude()) lastSavedLocation!!.altitude else -1.0,
                    if (isInternetEnable) 1 else 0,
                    batteryLevel,
                    if (lastSavedLocation != null && lastSavedLocation!!.hasBearing()) lastSavedLocation!!.bearing else 0f
                )
                if (NetworkUtils.isDeviceOnline(context)) {
                    setDirectionTask(lastLatLng, currentLatLng, displacement, rowId)
                }
            } else {

                // Counts the straight segment; the row is stored and uploaded only if the total
                // actually grew.
                val validDistance = updateTotalDistance(lastLatLng, currentLatLng, displacement)
                Log.e(TAG, "addLatLngPathToDistance validDistance=  $validDistance")

                if (validDistance) {
                    DatabaseMM.getInstance(context).insertCurrentPathItem(
                        -1,
                        lastLatLng.latitude,
                        lastLatLng.longitude,
                        currentLatLng.latitude,
                        currentLatLng.longitude,
                        displacement,
                        sectionIncomplete,
                        sectionIncomplete,
                        System.currentTimeMillis(),
                        if (isMock) 1 else 0,
                        if (lastSavedLocation != null && lastSavedLocation!!.hasAccuracy()) lastSavedLocation!!.accuracy.toDouble() else -1.0,
                        if (isGpsON) 1 else 0,
                        0.0,
                        if (lastSavedLocation != null && lastSavedLocation!!.hasAltitude()) lastSavedLocation!!.altitude else -1.0,
                        if (isInternetEnable) 1 else 0,
                        batteryLevel,
                        if (lastSavedLocation != null && lastSavedLocation!!.hasBearing()) lastSavedLocation!!.bearing else 0f
                    )
                    // TimeUnit truncates, so 5,900 ms counts as 5 s and the upload is skipped.
                    // Uploads from this branch are therefore at least about 6 s apart.
                    val timeDiffInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastUpdateLocationOnServer)

                    if (lastUpdateLocationOnServer != 0L && timeDiffInSeconds <= 5)
                        Log.e(TAG, "addLatLngPathToDistance wait location hit= !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                    else {
                        PathUploadReceiver.retrievePaths(context, false, null)
                        lastUpdateLocationOnServer = System.currentTimeMillis()
                    }

                    logLocationInsert()
                    logFilteredLatLng(lastLatLng.latitude, lastLatLng.longitude)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No request is made when any coordinate is exactly 0.0. In that case the parent row keeps its
     * initial values and no distance is added for the segment.
     */
    private fun setDirectionTask(source: LatLng, destination: LatLng, displacementToCompare: Double, rowId: Long) {

        if ((source.latitude != 0.0 && source.longitude != 0.0 && destination.latitude != 0.0 && destination.longitude != 0.0)) {
            GAPIDirections.getInstance()!!.getPathFromDirection(context, source, destination, object : ApiCallBack<DirectionData.Path> {
                override fun onDataObtained(path: DirectionData.Path) {
                    // A route without points goes straight to upload, without passing through
                    // updateGAPIDistance.
                    if (Utils.hasData(path.points)) {
                        updateGAPIDistance(path, displacementToCompare, source, destination, rowId)
                    } else {
                        PathUploadReceiver.retrievePaths(context, false, null)
                    }
                }

                // On a failed request, an analytics event is logged and stored rows are uploaded.
                override fun onFailure(errorMsg: String?) {
                    AppManager.getInstance().logFirebaseEvent(context, "api_fail_junglemaps_directions")
                    PathUploadReceiver.retrievePaths(context, false, null)
                }
            })
        }

    }

    @Synchronized
    private fun updateTotalDistance(lastLatLng: LatLng, currentLatLng: LatLng, deltaDistance: Double): Boolean {

        // A segment counts only when all of these hold: delta is greater than 0 and at most 20,000
        // m, the pair has not been counted before, and the total is at most 200,000 m.
        var valid = false
        val maxValue = 200000
        val MAX_DELTA_DISTANCE = 20000

        if (deltaDistance > 0 && deltaDistance < MAX_DELTA_DISTANCE + 1) {
            val latLngPair = LatLngPair(lastLatLng, currentLatLng, deltaDistance.toDouble())
            if (deltaLatLngPairs == null) {
                deltaLatLngPairs = ArrayList()
            }
            if (!deltaLatLngPairs!!.contains(latLngPair)) {
                // For example, a total of 199,950 m plus a delta of 100 m is accepted and becomes
                // 200,050 m; every later segment is then refused.
                if (totalDistance < maxValue + 1) {
                    valid = true
                    totalDistance += deltaDistance.toDouble()
                    deltaLatLngPairs!!.add(latLngPair)
                    GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis()
                    // Each successful addition is persisted at once, so preferences and the
                    // database follow the running total.
                    saveData(context, lastSavedLocation, GpsDistanceCalculator.lastGoodLocationTime)
                }
            }
        }
        return valid
    }

    @Synchronized
    private fun updateGAPIDistance(
        result: DirectionData.Path, displacementToCompare: Double, source: LatLng, destination: LatLng,
        rowId: Long
    ) {
        try {

            // A route distance of 0 is replaced by Double.MAX_VALUE so it always fails the
            // comparison below.
            var distanceOfPath = result.distance!!
            if (result.distance == 0.0)
                distanceOfPath = java.lang.Double.MAX_VALUE
            com.obvalin.utility.Log.e(TAG, "distanceOfPath:$distanceOfPath")
            com.obvalin.utility.Log.e(TAG, "displacementToCompare:$displacementToCompare")
            com.obvalin.utility.Log.e(TAG, "comaprisoin:" + Utils.compareDouble(distanceOfPath, displacementToCompare*1.5))
            // The road route is accepted only if it is at most 1.5 times the straight
            // displacement. For example, a 600 m hop allows up to 900 m, so an 850 m route is used
            // and a 1,000 m route falls back to the straight line.
            if (Utils.compareDouble(distanceOfPath, displacementToCompare*1.5) <= 0) {
                // A refused route ends here without the fallback, since the return is not an
                // exception.
                if (!updateTotalDistance(source, destination, distanceOfPath))
                    return
                val list = MapUtils.decodeDirectionsPolyline(result.points!!)

                val pathOptions = PolylineOptions()
                // The loop walks consecutive pairs of decoded points; a route with fewer than two
                // points inserts nothing.
                val latLngSize = list.size - 1
                for (i in 0 until latLngSize) {
                    val itemLatLng = list[i]
                    val itemLatLngNext = list[i + 1]
                    pathOptions.add(
                        LatLng(itemLatLng.latitude, itemLatLng.longitude),
                        LatLng(itemLatLngNext.latitude, itemLatLngNext.longitude)
                    )
                    val internateFlag = NetworkUtils.isDeviceOnline(context)
                    val gpsFlag = if (LocationUtils.isGPSEnabled(context)) 1 else 0
                    val batteryLevel = Utils.getBatteryLevel(context)
                    // Each route step is stored as a child row carrying the parent's rowId, with
                    // its own point-to-point distance.
                    DatabaseMM.getInstance(context).insertCurrentPathItem(
                        rowId,
                        itemLatLng.latitude,
                        itemLatLng.longitude,
                        itemLatLngNext.latitude,
                        itemLatLngNext.longitude,
                        MapUtils.distanceInMeters(itemLatLng, itemLatLngNext),
                        0,
                        0,
                        System.currentTimeMillis(),
                        0,
                        10.0,
                        gpsFlag,
                        14.0,
                        10.0,
                        if (internateFlag) 1 else 0,
                        batteryLevel,
                        if (lastSavedLocation != null && lastSavedLocation!!.hasBearing()) lastSavedLocation!!.bearing else 0f
                    )

                    logFilteredLatLng(itemLatLng.latitude, itemLatLng.longitude)
                }

                // Marks the parent row's section as complete once all child rows are written.
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(rowId, 0)
                PathUploadReceiver.retrievePaths(context, false, null)
                logLocationInsert()
            } else {
                // Sends the over-long route into the catch block, the same path taken when
                // distance or points are null.
                throw Exception()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Fallback: counts the straight displacement instead. Only if that is accepted are the
            // parent row's flags set to 0 and rows uploaded.
            if (updateTotalDistance(source, destination, displacementToCompare)) {
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(rowId, 0, 0)
                PathUploadReceiver.retrievePaths(context, false, null)
            }
        }

    }

    /**
     * Does nothing without a location. Otherwise the total only moves up: a stored value larger
     * than the in-memory total replaces it, and a smaller one is overwritten.
     */
    private fun saveData(context: Context, location: Location?, lastLocationTime: Long) {
        if (location != null) {
            saveLatLngToSP(context, location.latitude, location.longitude)
            val totalDistanceFromSP = getTotalDistanceFromSP(context)
            if (totalDistance < totalDistanceFromSP) {
                totalDistance = totalDistanceFromSP
            } else {
                saveTotalDistanceToSP(context, totalDistance)
            }
            saveLastLocationTimeToSP(context, lastLocationTime)
        }
    }


    /**
     * Converts a bearing (degrees clockwise from north, -180..180) to an angle
     * counter-clockwise from east in [0, 360). A bearing of exactly 0 is returned as 90.
     */
    private fun convertTo360Form(degree: Float): Float {
        if (degree == 0F) {
            return 90F
        }
        // For example, bearing 45 gives 45, bearing 135 gives 315 (450 − 135), and bearing −90
        // gives 180.
        return if (degree > 0) {
            val value = 90
            val finalValue = if (degree < value) {
                value
            } else {
                450
            }
            finalValue - degree
        } else {
            90 + degree * -1
        }
    }


    /**
     * Called for every fix that reaches the end of onGPSLocationChanged.
     */
    private fun logLocationReceive(location: Location) {}

    /**
     * Called after each stored straight segment and after each stored route.
     */
    private fun logLocationInsert() {

    }

    /**
     * Called with the start of each counted straight segment and each route step.
     */
    private fun logFilteredLatLng(latitude: Double, longitude: Double) {

    }

    companion object {

        /**
         * Wall-clock time of the last accepted point, shared across instances. Restored from
         * preferences by getInstance and saved by saveData.
         */
        var lastGoodLocationTime: Long = 0
        private var instance: GpsDistanceCalculator? = null


        private val TAG = GpsDistanceCalculator::class.java.simpleName

        /**
         * Straight hops at or above 500 m are sent to the Directions service instead of being
         * counted straight.
         */
        private val MAX_DISPLACEMENT_THRESHOLD = 500.0
        private val BAD_LOCATION_GEOFENCE_RADIUS = 20
        /**
         * Minimum move in meters from the last accepted point before a fix is drawn.
         */
        private val MIN_DISPLACEMENT = 10
        /**
         * Listener handed to location fetchers; it is built once by initializeGpsLocationUpdate.
         */
        var gpsLocationUpdate: GPSLocationUpdate? = null

        @Synchronized
        private fun saveLatLngToSP(context: Context, latitude: Double, longitude: Double) {
            // Coordinates are stored as strings and read back with parseDouble.
            Prefs.with(context).save("location_lat", "" + latitude)
            Prefs.with(context).save("location_lng", "" + longitude)
        }

        /**
         * Missing keys read as 0, giving (0,0), which drawLocationChanged treats as no saved
         * point.
         */
        @Synchronized
        private fun getSavedLatLngFromSP(context: Context): LatLng {
            val lat = java.lang.Double.parseDouble(Prefs.with(context).getString("location_lat", "0")!!)
            val lng = java.lang.Double.parseDouble(Prefs.with(context).getString("location_lng", "0")!!)
            return LatLng(lat, lng)
        }

        @Synchronized
        private fun saveTotalDistanceToSP(context: Context, totalDistance: Double) {
            Prefs.with(context).save("total_distance", "" + totalDistance)
            // The database copy is written together with preferences so getTotalDistanceFromSP can
            // pick the larger of the two.
            DatabaseMM.getInstance(context).updateTotalDistance(totalDistance)
        }

        @Synchronized
        private fun getTotalDistanceFromSP(context: Context): Double {
            // reading from shared prefrence
            val totalDistanceSP = java.lang.Double.parseDouble(Prefs.with(context).getString("total_distance", "-1")!!)

            // reading from db
            val totalDistanceDB = DatabaseMM.getInstance(context).totalDistance
            // Returns the larger of the preference value and the database value; the preference
            // default is -1 when it was never written.
            return if (totalDistanceSP < totalDistanceDB) totalDistanceDB else totalDistanceSP
        }

        @Synchronized
        fun saveLastLocationTimeToSP(context: Context?, lastLocationTime: Long) {
            Prefs.with(context!!).save("location_time", "" + lastLocationTime)
        }

        @Synchronized
        private fun getLastLocationTimeFromSP(context: Context): Long {
            // A missing time defaults to the current time, so elapsed-time checks that use it
            // start at zero.
            return java.lang.Long.parseLong(
                Prefs.with(context).getString("location_time", "" + System.currentTimeMillis())!!
            )
        }

        @Synchronized
        fun saveTrackingToSP(context: Context?, tracking: Int) {
            Prefs.with(context!!).save("tracking", tracking)
        }

        @Synchronized
        private fun getTrackingFromSP(context: Context): Int {
            var tracking = 0
            try {
                // A read failure resets the flag to 0, and 0 is returned.
                tracking = Prefs.with(context).getInt("tracking", 0)
            } catch (e: Exception) {
                e.printStackTrace()
                saveTrackingToSP(context, 0)
            }

            return tracking
        }

        @Synchronized
        private fun isMeteringStateActive(context: Context): Boolean {
            var isMeteringEnable = false
            // Stored tracking of 1 means active. If the tracking key was never written, a
            // case-insensitive "on" in either the database state or the "meteringstate" preference
            // counts as active and sets the key to 1.
            if (1 == getTrackingFromSP(context)) {
                isMeteringEnable = true
            } else {
                if (!Prefs.with(context).contains("tracking")) {
                    val meteringStateDb = DatabaseMM.getInstance(context).metringState

                    val meteringStateSp = Prefs.with(context).getString("meteringstate", "off")

                    if ("on".equals(meteringStateDb, ignoreCase = true) || "on".equals(meteringStateSp, ignoreCase = true)) {
                        isMeteringEnable = true
                        saveTrackingToSP(context, 1)
                    }
                }
            }

            return isMeteringEnable
        }

        /**
         * Lazily creates the single instance. Every call swaps in the given context and reloads
         * the total distance and last good time from storage, so in-memory values that were never
         * saved are replaced.
         */
        @JvmStatic
        fun getInstance(context: Context): GpsDistanceCalculator {
            if (instance == null) {
                instance = GpsDistanceCalculator(context)
            }
            instance!!.context = context
            instance!!.totalDistance = getTotalDistanceFromSP(context)
            lastGoodLocationTime = getLastLocationTimeFromSP(context)
            return instance!!
        }
    }


}
