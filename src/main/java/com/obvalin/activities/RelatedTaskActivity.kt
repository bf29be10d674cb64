/*
 * Shows a parent task's related tasks as markers on a Google map and as a list inside a bottom
 * sheet, keeping the selected marker and the list position in step. onCreate resolves the parent
 * task and a cached related list, then either renders that list at once or fetches it from the
 * server; both paths end in renderUI, which redraws the map and selects the first marker. The map
 * arrives asynchronously in onMapReady, which also draws markers, so whichever of map and list is
 * ready second puts them on screen. Marker taps, the next and previous arrows and collapsing the
 * sheet all move the shared taskPosition, currentTask and currentMarker through onMarkerClick and
 * scrollTaskToPosition. Tasks returned from a task screen are merged into the list in place, with
 * completed tasks moved to the end.
 */
package com.obvalin.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.adapter.TasksAsListAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.Task
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.plugin.PolylineOperations
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class RelatedTaskActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener,
        TaskNotificationDialog.Listener {
    /**
     * View id compared against the clicked view in onClick and used to find llBack, so both must
     * refer to the same id.
     */
    private val iBack = com.RescueMate.Driver.R.id.llBack
    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var ivBack: ImageView
    private lateinit var tvParentTaskId: TextView
    private lateinit var llBack: LinearLayout
    private val iSlide = R.id.rlSlide
    private val iNextTask = R.id.imgNextTask
    private val iPreviousTask = R.id.imgPreviousTask
    /**
     * Markers for tasks that have a location, in list order, rebuilt by populateMarkers; tasks
     * without a location have no entry, so indices here need not match the task list and lookups
     * go by title.
     */
    private var markerList = ArrayList<Marker>()
    private lateinit var frameBottomSheet: FrameLayout
    private lateinit var imgNextTask: ImageView
    private lateinit var imgPreviousTask: ImageView
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * The adapter receives this same list instance, so in-place changes show after
     * notifyDataSetChanged without a new adapter.
     */
    private var timeSortedTasksList: ArrayList<Task>? = null
    private lateinit var recyclerView: RecyclerView
    private var tasksAdapter: TasksAsListAdapter? = null
    private var googleMap: GoogleMap? = null
    /**
     * currentMarker and currentTask form the highlighted pair; onMarkerClick restores the old
     * marker's normal icon from currentTask, so the two must always be changed together.
     */
    private var currentMarker: Marker? = null
    private var currentTask: Task? = null
    private var parentTask: Task? = null
    private var polylines: ArrayList<String>? = null
    /**
     * Starts as the inherited appManager and is reassigned to AppManager.getInstance() in
     * onCreate.
     */
    private var appManagerInstance = appManager
    /**
     * Index into timeSortedTasksList and the adapter; scrollTaskToPosition clamps it to the valid
     * range.
     */
    private var taskPosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_task)
        // When the caller passes true, the cached list is ignored and the tasks are fetched again.
        var reloadRelatedTask = false
        try {
            val bundle = intent.extras
            if (bundle != null) {
                // The caller must pass a job_id extra; parentTask is dereferenced with !! further
                // down.
                parentTask = AppManager.getInstance().getCurrentTask(this, bundle.getString("job_id"))
                timeSortedTasksList = AppManager.getInstance().getRelatedTaskList(this@RelatedTaskActivity, parentTask)
                reloadRelatedTask = bundle.getBoolean("reload_related_task")
            }
        } catch (ignored: Exception) {
            // Any failure while resolving the parent or its related list closes the screen before
            // any view is wired up.
            finish()
            return
        }
        imgNextTask = findViewById(iNextTask)
        imgPreviousTask = findViewById(iPreviousTask)
        frameBottomSheet = findViewById(R.id.frameBottomSheet)
        val imgSlide = findViewById<ImageView>(R.id.imgSlide)
        recyclerView = findViewById(R.id.recyclerview)
        LinearLayoutManager(this).setAutoMeasureEnabled(true)
        recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(this)
        val relativeLayout = findViewById<View>(R.id.rlSlide)
        // The behaviour is attached to the grandparent of rlSlide, which the cast requires to be a
        // FrameLayout; BottomSheetBehavior.from throws unless that view sits directly in a
        // CoordinatorLayout.
        val parent = relativeLayout.parent.parent as FrameLayout
        mBottomSheetBehavior = BottomSheetBehavior.from(parent)
        val displayMetrics = resources.displayMetrics
        val pxHeight = displayMetrics.heightPixels
        val layoutParams = frameBottomSheet.layoutParams
        // The sheet fills the screen minus 92dp; for example, if dpToPx gives 276px on a
        // 2000px-high display, the sheet is 1724px tall.
        layoutParams.height = pxHeight - Utils.dpToPx(this, 92f)
        frameBottomSheet.requestLayout()
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Every state change resizes the list and toggles the arrows and navigation
                    // button.
                    changeRecyclerViewHeight(newState)
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // The handle image flips with the drag: offset 0 gives 0 degrees, 0.5 gives 90
                    // and fully expanded gives 180.
                    imgSlide.rotationX = 180 * slideOffset
                    Log.i("Offset", "" + slideOffset)
                }
            })
            mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        fabNavigation = findViewById(R.id.fabNavigation)
        ivBack = findViewById(R.id.ivBack)
        llBack = findViewById(iBack)
        Utils.setOnClickListener(this, imgNextTask, imgPreviousTask, fabNavigation, findViewById(iSlide), llBack)
        (supportFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?)!!.getMapAsync(this)
        tvParentTaskId = findViewById(R.id.tvTaskId)
        tvParentTaskId.text = parentTask!!.job_id
        appManagerInstance = AppManager.getInstance()
        // The cached list is reused only when no reload was asked for, it is non-empty and its
        // size equals related_job_count; 3 cached tasks against a count of 4 trigger a fetch.
        if (!reloadRelatedTask && timeSortedTasksList!!.isNotEmpty()
                && timeSortedTasksList!!.size == parentTask!!.related_job_count) {
            setTaskLinkStatus(timeSortedTasksList!!)
        } else {
            loadTasksFor()
        }
    }

    /**
     * Collapsed shows a 70dp strip with the arrows, resets to the first task and shows the
     * navigation button; dragging and expanded show the 554dp list and hide arrows and button;
     * settling only hides the button; any other state changes nothing.
     */
    private fun changeRecyclerViewHeight(newState: Int) {
        val layoutParams = recyclerView.layoutParams
        when (newState) {
            BottomSheetBehavior.STATE_COLLAPSED -> {
                layoutParams.height = Utils.dpToPx(this, 70f)
                recyclerView.layoutParams = layoutParams
                taskPosition = 0
                imgNextTask.visibility = View.VISIBLE
                imgPreviousTask.visibility = View.VISIBLE
                // Runs after the arrows are made visible so scrollTaskToPosition can hide
                // whichever arrow does not apply at position 0.
                scrollTaskToPosition(false)
                fabNavigation.show()
            }
            BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_EXPANDED -> {
                layoutParams.height = Utils.dpToPx(this, 554f)
                recyclerView.layoutParams = layoutParams
                fabNavigation.visibility = View.GONE
                imgNextTask.visibility = View.GONE
                imgPreviousTask.visibility = View.GONE
            }
            BottomSheetBehavior.STATE_SETTLING -> fabNavigation.visibility = View.GONE
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        // Back leaves through Transition.exit instead of the default back handling.
        Transition.exit(this)
    }

    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        if (this.googleMap != null) {
            // My-location is enabled only when the permission check reports a grant; the
            // SecurityException catch covers the call failing anyway.
            if (checkLocationPermissions()) {
                try {
                    this.googleMap!!.isMyLocationEnabled = true
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
            googleMap!!.uiSettings.isCompassEnabled = false
            googleMap!!.uiSettings.isMyLocationButtonEnabled = false
            googleMap!!.setOnMarkerClickListener(this)
            this.googleMap!!.isTrafficEnabled = AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)
            googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            setMapView()
            // The camera starts on the last device position held in LocationUtils, not on any
            // task.
            val currentLatLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            this.googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                            .target(currentLatLng)
                            .zoom(13f)
                            .tilt(41.25f)
                            .build()))
            // Draws markers only if the task list is already loaded; otherwise renderUI draws them
            // when it arrives.
            populateMarkers()
            populatePolyLines()
        }
    }

    private fun setMapView() {
        if (this.googleMap != null) {
            // A stored style of 0 keeps the default map with black header text and back icon; any
            // other value applies the dark style with white ones for contrast.
            if (appManagerInstance.getMapStyleApp(this@RelatedTaskActivity) == 0) {
                this.googleMap!!.setMapStyle(null)
                tvParentTaskId.setTextColor(ContextCompat.getColor(this@RelatedTaskActivity, R.color.black))
                ivBack.setImageResource(R.drawable.ic_go_back_black)
            } else {
                googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black))
                tvParentTaskId.setTextColor(ContextCompat.getColor(this@RelatedTaskActivity, R.color.white))
                ivBack.setImageResource(R.drawable.ic_go_back_white)
            }
        }
    }

    /**
     * Finds the task whose job_id equals the marker title, swaps icons so only this marker shows
     * the selected icon, syncs the list position and pans the camera; if no task matches, iterator
     * stays 0 and currentTask keeps its previous value.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (currentMarker != null) {
            currentMarker!!.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.markerIcon))
        }
        var iterator = 0
        val title = marker.title
        for (i in timeSortedTasksList!!.indices) {
            val task = timeSortedTasksList!![i]
            if (task.job_id == title) {
                currentTask = task
                iterator = i
                break
            }
        }
        currentMarker = marker
        marker.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.selectedMarkerIcon))
        // Scrolling only when the index changed keeps this from recursing: scrollTaskToPosition
        // finds this marker already current and does not call back here.
        if (iterator != taskPosition) {
            taskPosition = iterator
            scrollTaskToPosition(false)
        }
        if (googleMap != null) {
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLng(currentMarker!!.position))
        }
        // Returning true consumes the tap, so the map's default marker handling does not run.
        return true
    }

    private fun checkLocationPermissions(): Boolean {
        val permissions = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Returns whether both location permissions are granted; the request is tied to
        // Codes.Permission.LOCATION.
        return AppManager.getInstance().askUserToGrantPermission(this, permissions,
                Restring.getString(this, R.string.please_grant_permission_location_text), Codes.Permission.LOCATION)
    }

    /**
     * Asks the server for the parent's related tasks by access token, pickup-delivery relationship
     * and job id; a parsed result replaces the list and re-renders, while a parse or API failure
     * hands null to render.
     */
    private fun loadTasksFor() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", parentTask!!.pickupDeliveryRelationship)
                .add("job_id", parentTask!!.job_id)
                .build()
        RestClient.getApiInterface(this).getRelatedTask(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@RelatedTaskActivity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        try {
                            // The response body is read as an array of Task; listOf copies it into
                            // a list for setTaskLinkStatus.
                            val tasksList = commonResponse.toResponseModel(Array<Task>::class.java) as Array<Task>
                            setTaskLinkStatus(listOf(*tasksList))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            render(null)
                            Utils.snackBar(this@RelatedTaskActivity, Restring.getString(this@RelatedTaskActivity, R.string.failed_to_parse_response), window.decorView
                                    .findViewById(android.R.id.content), Codes.SnackBarType.ERROR)
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        render(null)
                    }
                })
    }

    /**
     * Optionally reorders the tasks, then tags each with its place in the chain: a single task is
     * ONLY_TASK, two give FIRST and LAST, three give FIRST, NONE, LAST. The Task objects are
     * mutated in place and a new adapter is bound.
     */
    private fun setTaskLinkStatus(taskList: List<Task>) {
        var list = taskList
        // The field gets a fresh list while list still points at the input, so passing the field
        // itself from onCreate still iterates the old contents.
        timeSortedTasksList = ArrayList()
        if (AppManager.getInstance().fleetInfo.isSequentialTask) {
            list = getTimeSortedJobList(list)
        }
        for (i in list.indices) {
            val task = list[i]
            if (list.size == 1) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
            } else if (i == 0) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
            } else if (i == list.size - 1) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
            } else {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.NONE.status
            }
            timeSortedTasksList!!.add(task)
        }
        tasksAdapter = TasksAsListAdapter(this@RelatedTaskActivity, timeSortedTasksList!!, false)
        recyclerView.adapter = tasksAdapter
        renderUI(timeSortedTasksList)
    }

    // Non-delivery tasks come first, then deliveries, each group sorted by task time
    private fun getTimeSortedJobList(list: List<Task>): ArrayList<Task> {
        val tempList = ArrayList<Task>()
        val deliveryList = ArrayList<Task>()
        val outList = ArrayList<Task>()
        for (task in list) {
            if (task.taskType == Constants.TaskType.DELIVERY) {
                deliveryList.add(task)
            } else {
                tempList.add(task)
            }
        }
        // Times are parsed with the app's configured format and an English locale whatever the
        // device language.
        val simpleDateFormat = SimpleDateFormat(Dependencies.getDateAndTimeFormat(this), Locale.ENGLISH)
        if (!tempList.isEmpty()) {
            // Sorting is stable, so tasks with equal times keep their input order; a time that
            // fails to parse makes the pair compare as equal instead of aborting the sort.
            Collections.sort(tempList) { task1, task2 ->
                try {
                    simpleDateFormat.parse(task1.getTimeOfTaskForSorting(this@RelatedTaskActivity)).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting(this@RelatedTaskActivity)))
                } catch (e: ParseException) {
                    e.printStackTrace()
                    0
                }
            }
            outList.addAll(tempList)
        }
        if (!deliveryList.isEmpty()) {
            Collections.sort(deliveryList) { task1, task2 ->
                try {
                    simpleDateFormat.parse(task1.getTimeOfTaskForSorting(this@RelatedTaskActivity)).compareTo(simpleDateFormat.parse(task2.getTimeOfTaskForSorting(this@RelatedTaskActivity)))
                } catch (e: ParseException) {
                    e.printStackTrace()
                    0
                }
            }
            outList.addAll(deliveryList)
        }
        return outList
    }

    /**
     * Returns a new list holding only tasks not yet completed; the shown list is left unchanged.
     */
    fun getParentTaskList(): ArrayList<Task> {
        val tasksList = ArrayList<Task>()
        for (task in timeSortedTasksList!!) {
            if (!task.isCompleted) {
                tasksList.add(task)
            }
        }
        return tasksList
    }

    /**
     * Animates back to the device position with the same zoom and tilt as the initial camera.
     */
    private fun moveToCurrentPosition() {
        if (googleMap != null) {
            val latLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            val camPos = CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13f)
                    .tilt(41.25f)
                    .build()
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(camPos))
        }
    }

    /**
     * A null list closes the screen; otherwise the map is wiped, markers and polylines are redrawn
     * and the first marker is selected, which also scrolls the list to it.
     */
    private fun renderUI(timeSortedTasksList: ArrayList<Task>?) {
        if (timeSortedTasksList == null) {
            finish()
            return
        }
        frameBottomSheet.visibility = View.VISIBLE
        clearView()
        populateMarkers()
        populatePolyLines()
        if (!markerList.isEmpty()) {
            onMarkerClick(markerList[0])
        }
    }

    /**
     * Each stored encoded polyline is decoded and drawn as an 8px geodesic line in the accent
     * colour; strings that decode to nothing are skipped.
     */
    private fun populatePolyLines() {
        if (googleMap == null) {
            return
        }
        if (polylines != null && !polylines!!.isEmpty()) {
            for (polyLine in polylines!!) {
                val polyLinePointsList = PolylineOperations.decode(polyLine)
                if (polyLinePointsList != null && polyLinePointsList.size > 0) {
                    val polylineOptions = PolylineOptions()
                            .width(8f)
                            .color(ContextCompat.getColor(this, R.color.accent))
                            .geodesic(true)
                    for (point in polyLinePointsList) {
                        polylineOptions.add(point)
                    }
                    googleMap!!.addPolyline(polylineOptions)
                }
            }
        }
    }

    private fun clearView() {
        if (googleMap != null) {
            // clear removes every marker and polyline, so the held selection is dropped to avoid
            // pointing at a removed marker.
            googleMap!!.clear()
        }
        currentTask = null
        currentMarker = null
    }

    /**
     * Titles carry the job_id so taps and scrolls can map a marker back to its task.
     */
    private fun populateMarkers() {
        if (googleMap != null && timeSortedTasksList != null) {
            markerList.clear()
            for (task in timeSortedTasksList!!) {
                if (task.latLng != null) {
                    val opts = MarkerOptions()
                            .position(task.latLng!!)
                            .title(task.job_id)
                            .snippet(task.jobAddress)
                            .icon(BitmapDescriptorFactory.fromResource(task.markerIcon))
                    val marker = googleMap!!.addMarker(opts)
                    markerList.add(marker)
                }
            }
        }
    }

    /**
     * The arrows only step the position by one and rely on scrollTaskToPosition to clamp; with 4
     * tasks at position 3, next gives 4, which is clamped back to 3.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == iNextTask) {
            taskPosition = taskPosition + 1
            scrollTaskToPosition(true)
        } else if (id == iPreviousTask) {
            taskPosition = taskPosition - 1
            scrollTaskToPosition(true)
        } else if (id == R.id.fabNavigation) {
            if (currentTask != null && currentTask!!.latLng != null) {
                Utils.openNavigationApp(this, currentTask!!.latLng)
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), Codes.SnackBarType.ERROR)
            }
        } else if (id == iSlide) {
            // Toggle the bottom sheet between expanded and collapsed
            mBottomSheetBehavior!!.state = if (mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
        } else if (id == iBack) {
            Transition.exit(this@RelatedTaskActivity)
        }
    }

    /**
     * Clamps taskPosition and sets the arrows; with 4 items, position 0 hides previous and 3 hides
     * next, and a single item hides both. It then scrolls the list and selects the marker whose
     * title matches that task.
     */
    private fun scrollTaskToPosition(isShowError: Boolean) {
        Log.i("Position", "" + taskPosition)
        if (tasksAdapter == null || timeSortedTasksList == null) {
            return
        }
        if (taskPosition <= 0) {
            taskPosition = 0
            imgPreviousTask.visibility = View.GONE
        } else {
            imgPreviousTask.visibility = View.VISIBLE
        }
        if (taskPosition >= tasksAdapter!!.itemCount) {
            taskPosition = tasksAdapter!!.itemCount - 1
        }
        if (taskPosition >= tasksAdapter!!.itemCount - 1) {
            imgNextTask.visibility = View.GONE
        } else {
            imgNextTask.visibility = View.VISIBLE
        }
        try {
            recyclerView.scrollToPosition(taskPosition)
            if (markerList.isEmpty()) {
                return
            }
            // A task without a location has no marker, so the list scrolls but the map selection
            // stays as it was.
            val marker = markerList.firstOrNull { it.title == timeSortedTasksList!![taskPosition].job_id } ?: return
            // With the target already selected, only an arrow press (isShowError) acts: it sets
            // currentTask, puts the normal icon on the marker and animates to the device position.
            // Otherwise onMarkerClick selects the new marker.
            if (currentMarker != null && currentMarker!!.title == marker.title) {
                if (timeSortedTasksList != null && isShowError) {
                    currentTask = timeSortedTasksList!![taskPosition]
                    if (currentMarker != null) {
                        currentMarker!!.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.markerIcon))
                        currentMarker = marker
                    }
                    moveToCurrentPosition()
                }
            } else {
                onMarkerClick(marker)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume is also forwarded to the app manager.
        appManagerInstance.resume(this@RelatedTaskActivity)
    }

    override fun onPause() {
        Utils.hideSoftKeyboard(this@RelatedTaskActivity)
        super.onPause()
    }

    /**
     * Callback from TaskNotificationDialog; purpose and backpack are ignored, and a progress
     * dialog is shown while the list is fetched again.
     */
    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        ProgressDialog.show(this@RelatedTaskActivity)
        loadTasksFor()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results from OPEN_TASK_ACTIVITY are handled, and they must carry data; a
        // reload flag triggers a fetch, and returned tasks are merged locally in either case.
        if (resultCode == Activity.RESULT_OK) {
            when {
                requestCode == Codes.Request.OPEN_TASK_ACTIVITY -> {
                    if (data!!.extras?.getBoolean("reload_tasks_list", false) == true) {
                        onTaskStatusChanged(0, null)
                    }
                    updateTaskOffline(data.extras?.getParcelableArrayList(Task::class.java.name))
                }
            }
        }
    }

    /**
     * Each returned task is absorbed into the first listed task with the same job id, compared
     * through Utils.assign; returned tasks with no match are ignored. Completed tasks are then
     * moved down and the adapter refreshed.
     */
    private fun updateTaskOffline(tasksList: ArrayList<Task>?) {
        if (tasksList == null) return
        if (timeSortedTasksList == null) return

        tasksList.forEach { task ->
            for (i in 0 until timeSortedTasksList!!.size) {
                val taskRef = timeSortedTasksList!![i]

                if (Utils.assign(task.job_id) == Utils.assign(taskRef.job_id)) {
                    taskRef.absorb(task)
                    break
                }
            }
        }
        stackDownCompletedTasksIn(timeSortedTasksList!!)
        updateTaskLists()
    }

    private fun updateTaskLists() {
        Log.i("updateTaskList", "==" + timeSortedTasksList)
        if (tasksAdapter != null) {
            tasksAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Skipped when routing is enabled so the routed order stands; otherwise completed tasks move
     * to the end keeping their relative order, e.g. A(done), B, C(done), D becomes B, D, A, C.
     */
    private fun stackDownCompletedTasksIn(tasksList: ArrayList<Task>) {
        if (appManagerInstance.isRoutingEnabled(this@RelatedTaskActivity)) {
            return
        }
        val completedTasksList = ArrayList<Task>()
        for (i in tasksList.indices) {
            val task = tasksList[i]
            if (task.isCompleted) {
                completedTasksList.add(task)
            }
        }
        tasksList.removeAll(completedTasksList)
        tasksList.addAll(completedTasksList)
    }

    /**
     * Returns the chosen job id and editable flag as RESULT_OK to the activity that started this
     * one, then closes.
     */
    fun showTaskDetails(isTaskEditable: Boolean, jobId: String?) {
        val params = Bundle()
        params.putBoolean("is_task_editable", isTaskEditable)
        params.putString("job_id", jobId)
        val intent = Intent()
        intent.putExtras(params)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this@RelatedTaskActivity)
    }
}
