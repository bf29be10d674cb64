/*
 * Shows a heatmap of job coordinates on a Google Map, for either a single day or a seven-day range
 * fetched from the server. onCreate binds the views and requests the map, and onMapReady applies
 * the map style and loads today's data in day mode. Arrow and filter clicks move a date cursor
 * (currentDay or currentWeekDay) and call getData, whose success path rebuilds the overlay through
 * addHeatMap. Every request is bracketed by disableAll before it and enableAll in both callbacks.
 * loadedDay and loadedWeekDay remember the last successfully shown start date, so a failed request
 * can roll the cursor back.
 */
package com.obvalin.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.gson.Gson
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.BaseModel
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import org.json.JSONArray

class HeatMapActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback {
    /**
     * Selects the mode: true means seven-day windows driven by currentWeekDay, false means single
     * days driven by currentDay.
     */
    private var weekly = false
    private var googleMap: GoogleMap? = null
    private var overlay: TileOverlay? = null
    /**
     * Day-mode cursor, empty until first set; it is sent as both start_date and end_date in
     * whatever format DateUtils produces.
     */
    private var currentDay = ""
    /**
     * First date of the week-mode window; the window ends at getPostSixDate of this date, so it
     * spans seven dates inclusive.
     */
    private var currentWeekDay = ""
    private var view: View? = null
    private lateinit var tvCurrentWeek: TextView

    private lateinit var progressBar: ProgressBar
    private lateinit var ivNextWeek: ImageView
    private lateinit var ivPreWeek: ImageView
    private lateinit var btnCurrentFilter: TextView
    private lateinit var llClose: LinearLayout
    private lateinit var tvWeekly: TextView
    private lateinit var tvDaywise: TextView
    private lateinit var rlDialog: RelativeLayout

    /**
     * Read from the launching intent, defaulting to 0, and passed unchanged as the heatMap_type
     * request parameter.
     */
    private var heatMap_type: Int? = 0
    /**
     * Start date of the last successful response for each mode; failure() copies these back into
     * the cursors so the cursor matches the label and overlay on screen.
     */
    private var loadedDay = ""
    private var loadedWeekDay = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heat_map)
        if (intent.extras != null)
            heatMap_type = intent.extras?.getInt("heatMap_type", 0)
        // Must run before getMapAsync, because onMapReady uses the lateinit views bound here, such
        // as btnCurrentFilter and progressBar.
        initData()

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun initData() {
        progressBar = findViewById(R.id.progressBar)
        llClose = findViewById(R.id.llCloseMenu)
        llClose.setOnClickListener(this)
        btnCurrentFilter = findViewById(R.id.btnCurrentFilter)
        // weekly is still false at this point, so the day-wise label is shown on first launch.
        if (weekly) {
            btnCurrentFilter.setText(R.string.weekly)
        } else {
            btnCurrentFilter.setText(R.string.daywise)
        }
        btnCurrentFilter.setOnClickListener(this)

        val tvHeatMapText = findViewById<TextView>(R.id.tvHeatMapText)
        tvHeatMapText.text = Restring.getString(this, R.string.heatmap)
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE

        ivPreWeek = findViewById(R.id.ivPreWeek)
        ivNextWeek = findViewById(R.id.ivNextWeek)
        tvCurrentWeek = findViewById(R.id.tvCurrentWeek)
        ivPreWeek.setOnClickListener(this)
        ivNextWeek.setOnClickListener(this)

        tvWeekly = findViewById(R.id.tvWeekly)
        tvDaywise = findViewById(R.id.tvDayWise)
        rlDialog = findViewById(R.id.rlDialog)
        tvWeekly.setOnClickListener(this)
        tvDaywise.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llCloseMenu -> performBackAction()
            R.id.btnCurrentFilter -> showCustomDialog()
            R.id.ivPreWeek -> showPreviousData()
            R.id.ivNextWeek -> showNextData()
            R.id.tvWeekly -> onWeeklyClick()
            R.id.tvDayWise -> onDayWiseClick()
        }
    }

    /**
     * Toggles only when the mode actually changes, so picking the mode already active just closes
     * the dialog without reloading.
     */
    private fun onDayWiseClick() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        rlDialog.visibility = View.GONE
        if (weekly) {
            toggleCurrentFilter()
        }
    }

    private fun onWeeklyClick() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        rlDialog.visibility = View.GONE
        if (!weekly) {
            toggleCurrentFilter()
        }
    }

    /**
     * The cursor moves before the request is made, and failure() restores it. In week mode with no
     * cursor yet, the window starts six days before today and so ends today; for example, if today
     * is the 10th, the window is the 4th to the 10th, and the next press gives the 11th to the
     * 17th. In day mode with no cursor, the start is also six days before today; otherwise it
     * moves one day forward.
     */
    private fun showNextData() {
        if (weekly) {
            currentWeekDay = if (currentWeekDay.isEmpty())
                DateUtils.getInstance().getPreSixDate(
                    DateUtils.getInstance().getTodaysDate()
                )
            else
                DateUtils.getInstance().getPostSevenDate(currentWeekDay)
            disableAll()
            getData(currentWeekDay, DateUtils.getInstance().getPostSixDate(currentWeekDay))
        } else {
            currentDay = if (currentDay.isEmpty()) DateUtils.getInstance().getPreSixDate(
                DateUtils.getInstance().getTodaysDate()
            ) else DateUtils.getInstance().getPostDate(currentDay)
            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * Mirrors showNextData, stepping back seven days in week mode or one day in day mode, with the
     * same empty-cursor start of six days before today.
     */
    private fun showPreviousData() {
        if (weekly) {
            currentWeekDay = if (currentWeekDay.isEmpty()) DateUtils.getInstance().getPreSixDate(
                DateUtils.getInstance().getTodaysDate()
            ) else DateUtils.getInstance().getPreSevenDate(currentWeekDay)
            disableAll()
            getData(currentWeekDay, DateUtils.getInstance().getPostSixDate(currentWeekDay))
        } else {
            currentDay = if (currentDay.isEmpty()) DateUtils.getInstance().getPreSixDate(
                DateUtils.getInstance().getTodaysDate()
            ) else DateUtils.getInstance().getPreviousDate(currentDay)
            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * Each mode keeps its own cursor, so switching back to a mode resumes at the date it was left
     * on instead of resetting.
     */
    private fun toggleCurrentFilter() {
        if (!weekly) {
            weekly = true
            btnCurrentFilter.setText(R.string.weekly)
            if (currentWeekDay.isEmpty())
                currentWeekDay = DateUtils.getInstance().getPreSixDate(
                    DateUtils.getInstance().getTodaysDate()
                )
            disableAll()
            getData(currentWeekDay, DateUtils.getInstance().getPostSixDate(currentWeekDay))
        } else {
            weekly = false
            btnCurrentFilter.setText(R.string.daywise)
            if (currentDay.isEmpty()) currentDay = DateUtils.getInstance().getPreSixDate(
                DateUtils.getInstance().getTodaysDate()
            )
            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * Controls are locked first because a request follows. The method always forces day mode, and
     * it uses today only if no day cursor was set before the map became ready.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap
        disableAll()

        // 0 is the light map style
        if (appManager.getMapStyleApp(this@HeatMapActivity) == 0) {
            googleMap?.setMapStyle(null)
        } else {
            googleMap?.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    this@HeatMapActivity,
                    R.raw.map_style_black
                )
            )
        }

        weekly = false
        btnCurrentFilter.setText(R.string.daywise)
        if (currentDay.isEmpty()) currentDay = DateUtils.getInstance().getTodaysDate()
        getData(currentDay, currentDay)
    }

    private fun getData(start_date: String, end_date: String) {
        // With an empty date, no request is sent and neither callback runs.
        if (start_date.isNotEmpty() && end_date.isNotEmpty()) {
            val params = CommonParams.Builder()
            params.add("access_token", Dependencies.getAccessToken(this))
                    .add("start_date", start_date)
                    .add("end_date", end_date).add("heatMap_type", heatMap_type)
            RestClient.getApiInterface(this).getJobsLatLngForHeatMap(params.build().map)
                .enqueue(object : ResponseResolver<BaseModel>(this@HeatMapActivity, false, true) {
                    override fun success(baseModel: BaseModel) {
                        // A single date is shown alone, and a range is shown as "start - end".
                        tvCurrentWeek.text =
                            if (start_date == end_date) start_date else "$start_date - $end_date"
                        if (weekly) loadedWeekDay = start_date else loadedDay = start_date
                        val latLngs = ArrayList<LatLng>()
                        // baseModel.data is serialised back to JSON text and parsed as a
                        // JSONArray. Each element must carry numeric job_latitude and
                        // job_longitude fields.
                        val jobs = JSONArray(Gson().toJson(baseModel.data))
                        for (i in 0 until jobs.length()) {
                            val job = jobs.getJSONObject(i)
                            latLngs.add(LatLng(job.getDouble("job_latitude"), job.getDouble("job_longitude")))
                        }
                        addHeatMap(latLngs)
                        enableAll()
                    }

                    override fun failure(error: APIError) {
                        // Restores the cursor of the current mode to the last loaded start date;
                        // if nothing has loaded yet, the cursor stays at the date that failed.
                        if (weekly) { if (loadedWeekDay.isNotEmpty()) currentWeekDay = loadedWeekDay } else if (loadedDay.isNotEmpty()) currentDay = loadedDay
                        enableAll()
                    }
                })
        }
    }

    // Reads a bundled asset file as a JSON array
    private fun getJsonDataFromAsset(fileName: String): JSONArray? {
        // Returns null when the asset cannot be opened or is not a JSON array; the exception is
        // only printed.
        var aDataResult: JSONArray? = null
        try {
            val aJsonString = assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
            aDataResult = JSONArray(aJsonString)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return aDataResult
    }

    /**
     * Shows the spinner and locks the arrows and filter button, so the cursor cannot be moved
     * again while a request is in flight.
     */
    private fun disableAll() {
        progressBar.visibility = View.VISIBLE
        ivNextWeek.isEnabled = false
        ivPreWeek.isEnabled = false
        btnCurrentFilter.isEnabled = false
    }

    /**
     * Called from both the success and failure callbacks, so the controls unlock however the
     * request ends.
     */
    fun enableAll() {
        progressBar.visibility = View.GONE
        ivNextWeek.isEnabled = true
        ivPreWeek.isEnabled = true
        btnCurrentFilter.isEnabled = true
    }

    /**
     * The previous overlay is removed first so that successive loads do not stack, and any
     * exception from remove() is swallowed. With an empty list, the old overlay is still removed,
     * no new one is added, and a "no data" snackbar is shown instead.
     */
    fun addHeatMap(latLngs: List<LatLng>) {
        if (overlay != null)
            try {
                overlay?.remove()
            } catch (ex: Exception) {
            }

        // Colours run from green at 20% of peak intensity up to red at full intensity.
        val colors =
            intArrayOf(Color.rgb(102, 225, 0), Color.rgb(255, 0, 0))
        val startPoints = floatArrayOf(0.2f, 1f)

        val gradient = Gradient(colors, startPoints)

        if (latLngs.isNotEmpty()) {
            val mProvider = HeatmapTileProvider.Builder()
                .data(latLngs)
                .radius(30)
                .gradient(gradient)
                .opacity(1.0)
                .build()
            overlay = googleMap?.addTileOverlay(TileOverlayOptions().tileProvider(mProvider))
        } else {
            Utils.snackBar(this, R.string.no_data_found)
        }

        // Only when both fine and coarse location are granted does the camera centre on
        // LocationUtils.LATITUDE and LONGITUDE with the my-location layer enabled. Otherwise it
        // centres on the last point of the list, and the camera stays put if the list is empty.
        // Either way, the camera moves on every successful load.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (googleMap != null) {
                try {
                    googleMap?.isMyLocationEnabled = true
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }

                val latLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
                googleMap?.uiSettings?.isCompassEnabled = false
                googleMap?.uiSettings?.isMyLocationButtonEnabled = true
                googleMap?.uiSettings?.isZoomControlsEnabled = true
                googleMap?.isMyLocationEnabled = true
                googleMap?.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(latLng)
                            .zoom(13f)
                            .tilt(41.25f)
                            .build()
                    )
                )
            }
        } else {
            //Zoom to last order
            if (latLngs.isNotEmpty()) googleMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLngs[latLngs.size - 1],
                    13f
                )
            )
        }
    }

    /**
     * The week navigation row is hidden while the mode picker is open. The active mode is
     * highlighted with data_background_color, and the other mode is shown on white.
     */
    private fun showCustomDialog() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.GONE
        if (weekly) {
            tvWeekly.setBackgroundColor(resources.getColor(R.color.data_background_color))
            tvDaywise.setBackgroundColor(resources.getColor(R.color.white))
        } else {
            tvDaywise.setBackgroundColor(resources.getColor(R.color.data_background_color))
            tvWeekly.setBackgroundColor(resources.getColor(R.color.white))
        }
        rlDialog.visibility = View.VISIBLE
    }

    /**
     * The system back press goes through the same path as the close button, so RESULT_OK is always
     * set before exiting.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        setResult(RESULT_OK)
        Transition.exit(this@HeatMapActivity)
    }
}
