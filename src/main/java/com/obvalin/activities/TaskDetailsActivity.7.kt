/*
 * Shows one task on a Google Map beneath a bottom sheet and turns taps on the screen into task
 * actions. updateMap styles the map and header for the chosen map style and turns on the
 * my-location layer only when a location permission is held. setTaskLocation redraws the map with
 * a route from the device position in LocationUtils to the task and adds a marker for the task.
 * moveMapCameraPosition frames the camera and then shifts it so the points sit above the bottom
 * sheet. The noZoom flag is shared between camera calls: after the first animated framing
 * finishes, later framings jump instead of animating. onClick sends each view id to the matching
 * note, image, barcode, signature, invoice, navigation, call, message, scan or clipboard handler.
 */
package com.obvalin.activities

import android.Manifest.permission
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.integration.android.IntentIntegrator
import com.hippo.ChatByUniqueIdAttributes
import com.hippo.HippoConfig
import com.obvalin.R
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, 
    TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, 
    CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * Tag used by the log calls in the camera callbacks.
     */
    val TAG = TaskDetailsActivity::class.java.simpleName
    /**
     * Task on display; many paths dereference it with !!, so it must be set before
     * setTaskLocation, the no-path camera move, or the call and message taps run.
     */
    var currentTask: Task? = null
    /**
     * Stays false until the first bounds animation in moveMapCameraPosition finishes; after that,
     * framing uses moveCamera with no animation and no extra scroll.
     */
    private var noZoom: Boolean = false
    /**
     * Set by setTaskLocation on entry, before any step there can fail.
     */
    private var isSetTaskLocation: Boolean = false
    /**
     * When null, the message button opens the device messaging app with the task phone number;
     * otherwise it opens a Hippo chat built from these attributes.
     */
    private var hippoChatByUniqueIdAttributes: ChatByUniqueIdAttributes? = null
    private var imgGoBack: ImageView? = null
    private var tvTaskId: TextView? = null
    private var tvOrderID: TextView? = null
    private var ivMoreOptions: AppCompatImageView? = null
    private var vTopColor: View? = null
    /**
     * Its height sets the vertical camera offset in moveMapCameraPosition(false), so it must be
     * initialised before that call.
     */
    private lateinit var frameBottomSheet: FrameLayout
    /**
     * Null until the map is ready; updateMap checks for null, but setTaskLocation and the camera
     * lambdas dereference it directly.
     */
    private var googleMap: GoogleMap? = null
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * Each holds a view id matched in onClick; if two branches match the same id, the earlier
     * branch in the when is the one that runs.
     */
    private val iAddNotes: Int
    private val iAddImages: Int
    private val iAddBarcode: Int
    private val iAddSignature: Int
    private val iViewInvoice: Int
    private val iViewEarnings: Int
    private val iResetSignature: Int
    private val iCancelSignature: Int
    private val iBackToSignature: Int
    private val iSendSignature: Int
    private val iBack: Int
    private val iNegativeAction: Int
    private val iPositiveAction: Int
    private val iAddress: Int
    private val iSlide: Int

    /**
     *
     *
     * It will set map style and UI
     */
    private fun updateMap() {
        if (googleMap != null) {
            googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            // A map style setting of 1 applies the dark raw style and switches the header to light
            // colours; any other value clears the style and uses dark colours.
            if (appManager.getMapStyleApp(this) == 1) {
                googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black))
                vTopColor!!.setBackgroundResource(R.drawable.white_gradient)
                imgGoBack!!.setImageResource(R.drawable.ic_go_back_white)
                tvTaskId!!.setTextColor(ContextCompat.getColor(this, R.color.white))
                ivMoreOptions!!.setColorFilter(ContextCompat.getColor(this, R.color.white_100), PorterDuff.Mode.MULTIPLY)
            } else {
                // Passing null removes any custom style and restores the default map look.
                googleMap!!.setMapStyle(null)
                vTopColor!!.setBackgroundResource(R.drawable.black_gradient)
                imgGoBack!!.setImageResource(R.drawable.ic_go_back_black)
                ivMoreOptions!!.setColorFilter(ContextCompat.getColor(this, R.color.black_100), PorterDuff.Mode.MULTIPLY)
                tvTaskId!!.setTextColor(ContextCompat.getColor(this, R.color.black))
            }

            val uiSettings = googleMap!!.uiSettings
            uiSettings.isCompassEnabled = false
            // Returns here only when both permissions are missing, leaving the my-location layer
            // and traffic unchanged; turning on the layer without a permission would throw a
            // SecurityException.
            if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            )
                return
            googleMap!!.isMyLocationEnabled = true
            val myLocationButton = googleMap!!.uiSettings
            // Hides the built-in button; the fabCurrentLocation tap in onClick recentres through
            // moveToCurrentPosition instead.
            myLocationButton.isMyLocationButtonEnabled = false
            googleMap!!.isTrafficEnabled =
                appManager.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)
        }
    }

    /**
     *
     *
     * This method will set source and destination points
     */
    private fun setTaskLocation() {
        isSetTaskLocation = true
        // Clearing first removes the old marker and route, so repeated calls do not stack
        // overlays.
        googleMap!!.clear()
        val source = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        try {
            if (currentTask!!.latLng != null) {
                val destination = currentTask!!.latLng
                // A coordinate of exactly 0.0 counts as unknown: for example, a source of (0.0,
                // 77.2) skips the route, but the task marker is still added.
                if (source.latitude != 0.0 && source.longitude != 0.0 &&
                    destination.latitude != 0.0 && destination.longitude != 0.0
                ) {
                    setRouteTask(source, destination)
                }
                val markerOptions = MarkerOptions().position(currentTask!!.latLng)
                    .title(currentTask!!.job_id)
                    .snippet(currentTask!!.jobAddress)
                    .icon(BitmapDescriptorFactory.fromResource(currentTask!!.getMarkerIcon()))
                googleMap!!.addMarker(markerOptions)
                // checkLocationPermissions may prompt the user; the layer is enabled only if it
                // returns true, and a SecurityException is caught as well.
                if (checkLocationPermissions()) {
                    try {
                        googleMap!!.isMyLocationEnabled = true
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // With no task coordinates, the camera centres on the device instead.
                moveToCurrentPosition()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *
     *
     * This method is used to check the self location permission before accessing the current location
     * if not then ask for the permission
     */
    private fun checkLocationPermissions(): Boolean {
        // Asks for both coarse and fine location with a rationale string and request code 1, and
        // returns whatever askUserToGrantPermission reports.
        val permissions = arrayOf(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION)
        return appManager.askUserToGrantPermission(
            this,
            permissions,
            Restring.getString(this, R.string.please_grant_permission_location_text),
            1
        )
    }

    /**
     *
     *
     * Moves the camera to the current position and the task location, then scrolls it
     * so that the marker stays above the bottom sheet
     */
    private fun moveMapCameraPosition(showPath: Boolean) {
        if (googleMap != null) {
            if (showPath) {
                // The bounds hold the device position and, when known, the task position; with the
                // device point alone they cover a single point.
                val builder = LatLngBounds.Builder()
                builder.include(LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE))
                if (currentTask != null && currentTask!!.latLng != null) {
                    builder.include(currentTask!!.latLng)
                }
                val bounds = builder.build()
                try {
                    // Frames the bounds with 100 dp of padding; if building or applying this
                    // throws, the catch block retries with 50 dp.
                    val cu1 = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100f).toInt())
                    if (noZoom) {
                        googleMap!!.moveCamera(cu1)
                    } else {
                        googleMap!!.animateCamera(cu1, object : GoogleMap.CancelableCallback {
                            override fun onFinish() {
                                // After the framing, scrolls the camera down by 40 dp so the
                                // framed points move up on screen, clear of the bottom sheet.
                                val cu = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(this@TaskDetailsActivity, 40f))
                                googleMap!!.animateCamera(cu)
                                // noZoom is set only here, so every later call with a path jumps
                                // straight to the bounds without the 40 dp scroll.
                                noZoom = true
                            }

                            override fun onCancel() {
                                Log.v(TAG, "onCancel Pressed")
                            }
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Fallback with smaller padding; its callback does not set noZoom, so the next
                    // call animates again.
                    val cu1 = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50f).toInt())
                    if (noZoom) {
                        googleMap!!.moveCamera(cu1)
                    } else {
                        try {
                            googleMap!!.animateCamera(cu1, object : GoogleMap.CancelableCallback {
                                override fun onFinish() {
                                    val cu = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(this@TaskDetailsActivity, 40f))
                                    googleMap!!.animateCamera(cu)
                                }

                                override fun onCancel() {
                                    Log.v(TAG, "onCancel Pressed")
                                }
                            })
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                    }
                }

            } else {
                // Without a path, the camera targets the task coordinates with a 41.25 degree
                // tilt; currentTask and its latLng must be non-null here.
                val cameraPosition = CameraPosition.Builder().target(currentTask!!.latLng)
                    .zoom(Utils.dpToPx(this, 13f)).tilt(41.25f).build()
                if (noZoom) {
                    googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                    // The offset is half the sheet height plus 20 dp; for example, a 600 px sheet
                    // shifts the camera by 300 px plus 20 dp.
                    val cu = CameraUpdateFactory.scrollBy(0f, (frameBottomSheet.height / 2).toFloat() + Utils.dpToPx(this, 20f))
                    googleMap!!.animateCamera(cu)
                } else {
                    googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                        object : GoogleMap.CancelableCallback {
                            override fun onFinish() {
                                val cu = CameraUpdateFactory.scrollBy(0f, (frameBottomSheet.height / 2).toFloat() + Utils.dpToPx(this@TaskDetailsActivity, 20f))
                                googleMap!!.animateCamera(cu)
                            }

                            override fun onCancel() {

                            }
                        })
                }
            }
        }
    }

    override fun onBackPressed() {
        // The hardware back key always passes true, unlike the header back button, which checks
        // the calling activity.
        performBackAction(true)
    }

    /**
     *
     *
     * It will interact with current action hit by user
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Opens the keyboard before adding an empty note so the user can type at once.
            iAddNotes -> {
                Utils.showSoftKeyboard(this)
                addNote(AddNoteItem(""))
            }

            iAddImages -> selectImage()

            iAddBarcode -> addBarcode(AddBarcodeItem(""), true)

            // A tap on the signature image and the add-signature button both open the pad.
            R.id.rlSignatureImage, iAddSignature -> openSignaturePad()

            iViewInvoice -> showInvoice(true, null)

            iViewEarnings -> openEarningsActivity(false, null)

            iResetSignature -> clearSignaturePad()

            // Back and cancel on the signature screen both just hide the signature view.
            iBackToSignature, iCancelSignature -> {
                hideSignatureView()
                return
            }

            iSendSignature -> verifyAndSendUserSignature()

            // A tap on the overlay or the more-options row both go to manageNegativeActionUI.
            R.id.vOverlay, R.id.rlMoreOptions -> manageNegativeActionUI()

            // The positive and negative buttons share resolveAction, told apart by the boolean.
            iPositiveAction -> resolveAction(true)

            iNegativeAction -> resolveAction(false)

            iSlide -> {
                // Toggles the sheet: expanded becomes collapsed, and any other state (collapsed,
                // hidden, dragging) becomes expanded.
                mBottomSheetBehavior.state = if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                    BottomSheetBehavior.STATE_COLLAPSED
                else
                    BottomSheetBehavior.STATE_EXPANDED
            }

            iBack -> {
                // If this screen was started for a result by TaskEarningDetailsActivity (class
                // name compared ignoring case), performBackAction gets false; otherwise, including
                // when callingActivity is null, it gets true.
                val isNavigateBack = if (callingActivity != null) {
                    !callingActivity!!.className.equals(TaskEarningDetailsActivity::class.java.name, ignoreCase = true)
                } else {
                    true
                }
                performBackAction(isNavigateBack)
            }

            // Navigation needs the task coordinates; without them a snack bar reports that no
            // location was found.
            iAddress, R.id.fabNavigation -> if (currentTask != null && currentTask!!.latLng != null) {
                Utils.openNavigationApp(this, currentTask!!.latLng)
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), 0)
            }

            R.id.fabCurrentLocation -> moveToCurrentPosition()

            R.id.rlCall -> {
                // The tap is dropped whenever Utils.isClickable returns false.
                if (!Utils.isClickable()) {
                    return
                }
                // Masked tasks call through callMe; otherwise the dialer opens only when the phone
                // number is non-empty, and an empty number does nothing.
                if (currentTask!!.hasMasking()) {
                    appManager.logFirebaseEvent("task_detail_masking_call")
                    callMe()
                } else {
                    if (currentTask!!.phoneNumber.isNotEmpty()) {
                        Utils.openCallDialer(this, currentTask!!.phoneNumber)
                        appManager.logFirebaseEvent("task_detail_view_call")
                    }
                }
            }

            R.id.rlMessage -> {
                if (!Utils.isClickable()) {
                    return
                }
                // Falls back to the messaging app when no chat attributes are set.
                if (hippoChatByUniqueIdAttributes == null) {
                    Utils.openMessagingApplication(this, currentTask!!.phoneNumber)
                    appManager.logFirebaseEvent("task_defFtail_view_message")
                } else {
                    HippoConfig.getInstance().openChatByUniqueId(this, hippoChatByUniqueIdAttributes)
                }
            }

            R.id.rlVideoCall -> {
                // When offline, shows an alert and stops here.
                if (!NetworkUtils.isDeviceOnline(this)) {
                    AlertDialog.Builder(this).message(Restring.getString(this, R.string.error_no_internet_for_video_call)).build().show()
                    return
                }
            }

            R.id.ivMoreOptions -> openTaskOptions()

            // Request code 556 marks the result of this scan; the scanner may rotate and uses
            // CustomScannerActivity as its capture screen.
            R.id.scanBarCodeIVAtDelivery -> IntentIntegrator(this@TaskDetailsActivity)
                .setRequestCode(556)
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScannerActivity::class.java)
                .initiateScan()

            R.id.tvTaskId -> {
                if (!Utils.isClickable()) {
                    return
                }
                // Copies the task id text shown in the header, with the task_id string as the
                // clipboard label.
                Utils.copyToClipboard(this, tvTaskId!!.text.toString(), Restring.getString(this, R.string.task_id))

            }

            R.id.tv_order_id -> {
                if (!Utils.isClickable()) {
                    return
                }
                Utils.copyToClipboard(this, tvOrderID!!.text.toString(), Restring.getString(this, R.string.order_ID))
            }
        }
    }

}
