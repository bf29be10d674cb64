/*
 * Lets the user choose a point on a map and returns its coordinates and address to the caller.
 * onCreate reads the address type, edit position, starting coordinates and address from the
 * intent, then requests the map asynchronously; onMapReady centres the camera on currentLatLng and
 * attaches a MapStateListener. Dragging the map clears the address, and when the camera settles
 * its target becomes currentLatLng and is reverse-geocoded; a place search result instead moves
 * the camera and sets the address directly. The pick button returns the latest coordinates and
 * address text with RESULT_OK.
 */
package com.obvalin.activities.addNewTask

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.mapfiles.LocationDialogs
import com.obvalin.mapfiles.MapStateListener
import com.obvalin.mapfiles.TouchableMapFragment
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.subtask.Location
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.placeapi.PlaceSearchActivity

class GetAddress : BaseActivity(), View.OnClickListener, OnMapReadyCallback {

    internal val TAG = GetAddress::class.java.name

    internal var map: GoogleMap? = null

    /**
     * True while the camera is moving to a place search result, so the next onMapSettled keeps
     * that address instead of reverse-geocoding the camera target; that settle consumes it, and
     * touching the map clears it.
     */
    internal var isFromPlaceAutoComplete = true

    lateinit internal var tvAddress: TextView
    lateinit private var btnPickThisLocation: Button
    /**
     * Read from the extras only when is_edit_task is true and returned unchanged in the pick
     * result; otherwise it stays 0.
     */
    var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.content_main)

        btnPickThisLocation = findViewById<Button>(R.id.btnPickThisLocation)
        btnPickThisLocation.setOnClickListener(this)
        tvAddress = findViewById<View>(com.RescueMate.Driver.R.id.tvAddress) as TextView

        tvAddress.setOnClickListener {
            startSearchAddressActivity()
        }

        findViewById<LinearLayout>(com.RescueMate.Driver.R.id.llBack).setOnClickListener(this)
        val tvTitle = findViewById<TextView>(R.id.title)
        val bundle = intent.extras
        if (bundle != null) {
            val tag = bundle.getString("address_type")
            val isEdit = bundle.getBoolean("is_edit_task")
            if (isEdit) {
                position = bundle.getInt("position")
            }
            // The title follows the address type: pickup, delivery or a plain address
            if (!Utils.isEmpty(tag)) {
                // The hash code only narrows the branch, and each branch still compares the exact
                // string, so any other tag, colliding or not, gets the plain address title.
                when (tag?.hashCode()) {
                    -988476804 -> {
                        if (tag == "pickup") {
                            tvTitle.text = Restring.getString(this, R.string.pickup_address)
                        } else {
                            tvTitle.text = Restring.getString(this, R.string.address)
                        }
                    }
                    823466996 -> if (tag == "delivery") {
                        tvTitle.text = Restring.getString(this, R.string.delivery_address)
                    } else {
                        tvTitle.text = Restring.getString(this, R.string.address)
                    }
                    else -> tvTitle.text = Restring.getString(this, R.string.address)
                }
            }
            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates and an exact
            // 0,0 both fall back to the LocationUtils defaults.
            if (bundle.getDouble("obvalin_latitude") == 0.0
                    && bundle.getDouble("obvalin_longitude") == 0.0) {
                currentLatLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            } else
                currentLatLng = LatLng(bundle.getDouble("obvalin_latitude"), bundle.getDouble("obvalin_longitude"))
            tvAddress.text = Utils.assign(bundle.getString("address"))

            // With no address supplied, the starting point is reverse-geocoded; on failure the
            // text stays empty and the pick button keeps its layout visibility.
            if (tvAddress.text.toString().isEmpty()) {
                MapUtils.getGAPIAddress(this, currentLatLng!!, object : ApiCallBack<String> {
                    override fun onDataObtained(address: String) {
                        tvAddress.text = address
                        managePickLocationVisibility()
                    }

                    override fun onFailure(message: String?) {}
                })
            } else {
                managePickLocationVisibility()
            }
        }
        checkLocationRequirements()

        initializeMap()
        setStrings()
    }

    private fun setStrings() {
        btnPickThisLocation.text = Restring.getString(this, R.string.pick_this_location)
    }

    private fun initializeMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    /**
     * Shows exactly one dialog: after logging the status code, a Play services error alert when
     * services are unavailable, and otherwise the location settings alert.
     */
    private fun checkLocationRequirements() {
        val response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
        if (response != ConnectionResult.SUCCESS) {

            Log.e("Google Play Service", "=" + response)
            LocationDialogs().showGooglePlayErrorAlert(this)
        } else {
            LocationDialogs().showLocationSettingsAlert(this)
        }
    }

    /**
     * The search screen opens only when the fleet map configuration exists and has a non-empty
     * Google key; otherwise a snackbar says the key is missing.
     */
    private fun startSearchAddressActivity() {
        val mapConfig = AppManager.getInstance().fleetInfo.map
        if (mapConfig != null && !Utils.isEmpty(mapConfig.googleKey)) {
            Transition.transitForResult(this, PlaceSearchActivity::class.java, Codes.Request.PLACE_AUTOCOMPLETE_REQUEST_CODE, null)
            return
        }
        Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
    }

    /**
     * Hides the pick button whenever the address text is empty, so a result can only be returned
     * with some address.
     */
    internal fun managePickLocationVisibility() {
        if (tvAddress.text == null || tvAddress.text == "") {
            btnPickThisLocation.visibility = View.GONE
        } else {
            btnPickThisLocation.visibility = View.VISIBLE
        }
    }

    /**
     * Posts to the UI thread, and map must already have been set by onMapReady. A non-empty
     * address marks the move as coming from search, so the settle after the camera animation does
     * not overwrite that address.
     */
    private fun moveMap(searchLatLng: LatLng?, address: String?) {
        runOnUiThread {
            if (searchLatLng != null) {
                isFromPlaceAutoComplete = !Utils.isEmpty(address)
                if (isFromPlaceAutoComplete) {
                    tvAddress.text = address
                    managePickLocationVisibility()
                }
                map!!.animateCamera(
                        CameraUpdateFactory.newLatLng(LatLng(searchLatLng.latitude, searchLatLng.longitude))
                )
            }
        }
    }

    /**
     * The my-location layer is switched on only when this returns true.
     */
    private fun checkLocationPermissions(): Boolean {
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString(this, R.string.please_grant_permission_location_text), Codes.Permission.LOCATION)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Cancels with an empty extras bundle, so the caller receives no selection.
     */
    private fun performBackAction() {
        val intent = Intent()
        val bundle = Bundle()
        intent.putExtras(bundle)
        setResult(RESULT_CANCELED, intent)
        Transition.exit(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.RescueMate.Driver.R.id.llBack -> performBackAction()
            R.id.btnPickThisLocation -> {
                val intent = Intent()
                val bundle = Bundle()
                // The keys selected_latlng, selected_address and position form the result; the
                // coordinates come from the shared currentLatLng and are not re-read from the
                // camera.
                bundle.putParcelable("selected_latlng", currentLatLng)
                bundle.putString("selected_address", tvAddress.text.toString())
                bundle.putInt("position", position)
                intent.putExtras(bundle)
                setResult(RESULT_OK, intent)
                Transition.exit(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Result of the place search screen
            Codes.Request.PLACE_AUTOCOMPLETE_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                // The button is hidden first and shown again only through moveMap, so a result
                // that lacks a location or an address leaves it hidden.
                btnPickThisLocation.visibility = View.GONE
                val bundle = data!!.extras
                if (bundle != null) {
                    val address = bundle.getString("address")
                    val location = bundle.getParcelable<Location?>(Location::class.java.name)

                    if (location != null && !Utils.isEmpty(address)) {
                        currentLatLng = location.latLng
                        moveMap(currentLatLng, address)

                        Log.e(TAG, "address :: " + address)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        if (map != null) {
            // With zoom gestures and controls off, the user can pan but the zoom level set below
            // stays.
            map!!.uiSettings.isZoomGesturesEnabled = false
            map!!.uiSettings.isZoomControlsEnabled = false
            if (checkLocationPermissions()) {
                try {
                    // Setting this throws SecurityException when location permission is missing,
                    // and that exception is caught and printed.
                    map!!.isMyLocationEnabled = true
                } catch (se: SecurityException) {
                    se.printStackTrace()
                }
            }
            map!!.uiSettings.isTiltGesturesEnabled = false
            map!!.uiSettings.isMyLocationButtonEnabled = true
            map!!.mapType = GoogleMap.MAP_TYPE_NORMAL

            // Starts at zoom 17 on currentLatLng, which onCreate set, or which keeps its earlier
            // shared value when no extras were passed.
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17f))
            map!!.setOnMapClickListener { latLng -> Log.e("arg0", "=" + latLng) }
            // Returning true consumes marker clicks, so the map's default marker behaviour does
            // not run.
            map!!.setOnMarkerClickListener { true }

            object : MapStateListener(map!!, mapFragment, this@GetAddress) {
                override fun onMapTouched() {
                    // A touch invalidates the shown address until the camera settles and a new one
                    // is looked up.
                    tvAddress.text = ""
                    isFromPlaceAutoComplete = false

                    Log.e(TAG, "On Map Touched")
                    managePickLocationVisibility()
                }

                override fun onMapReleased() {
                    Log.e("Map released", "===")
                }

                override fun onMapUnsettled() {
                    Log.e("Map unsettled", "===")
                }

                override fun onMapSettled() {
                    if (isFromPlaceAutoComplete) {
                        isFromPlaceAutoComplete = false
                        return
                    }
                    // The camera target becomes the selection, so after a drag currentLatLng
                    // follows the point where the map came to rest.
                    currentLatLng = this@GetAddress.map!!.cameraPosition.target

                    MapUtils.getGAPIAddress(this@GetAddress, currentLatLng!!, object : ApiCallBack<String> {
                        override fun onDataObtained(address: String) {
                            tvAddress.text = address
                            managePickLocationVisibility()
                        }

                        override fun onFailure(message: String?) {}
                    })
                }
            }
        }
    }

    companion object {

        /**
         * It lives in the companion object, so every GetAddress instance shares it and it keeps
         * its value between launches.
         */
        var currentLatLng: LatLng? = null
    }
}
