/*
 * Declares the task details screen: one activity that holds the views, flags and data for showing
 * and acting on a single task. The activity implements many callback interfaces itself, so map
 * readiness, clicks, signature pad events, seek bar moves, media completion, menu picks and
 * location updates are all delivered to this one object and can read the same fields. The shared
 * state centres on currentTask, plus the signature bitmap, added images and status-change flags. A
 * download receiver reads currentTask when an invoice download finishes, so the task must be set
 * before any download completes.
 */
package com.obvalin.activities

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.hippo.ChatByUniqueIdAttributes
import com.obvalin.R
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddImageItem
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.FileUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.SupportMapFragment
import com.obvalin.utility.Utils
import android.os.CountDownTimer
import android.os.PersistableBundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL
import com.obvalin.adapter.ReferenceImagesAdapter
import com.obvalin.appdata.Constants.TaskType.DELIVERY
import com.obvalin.appdata.Constants.TaskType.PICK_UP
import com.obvalin.appdata.Restring
import com.obvalin.structure.ResponsiveList
import com.obvalin.utility.Utils.assign
import com.obvalin.utility.Utils.fromHtml
import com.obvalin.utility.Utils.isContainHtml
import com.obvalin.utility.Utils.isEmpty
import com.obvalin.utility.Utils.parseText
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TaskStatus
import android.view.Gravity
import com.hippo.HippoConfig
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import org.json.JSONObject
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldSignature
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.TaskHistory
import android.Manifest.permission
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.appdata.Keys
import com.obvalin.location.LocationUtils
import android.Manifest
import android.widget.Toast
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.Dependencies
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.services.DownloadService
import com.obvalin.utility.Transition
import java.util.Arrays
import java.util.Locale
import android.net.Uri
import android.os.Handler
import android.widget.EditText
import com.obvalin.customview.AddBarcodeView
import com.obvalin.customview.AddNotesView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.AppOptionalField
import com.obvalin.model.ImageListItem
import com.obvalin.retrofit2.MultipartParams
import android.app.Activity
import android.content.ClipData
import android.os.AsyncTask
import android.os.Build
import android.provider.Settings
import com.obvalin.utility.DocumentUtils
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.ApiResponseCallback
import com.obvalin.retrofit2.NetworkError
import com.obvalin.utility.PicassoUtils
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import com.obvalin.dialog.ConfirmationDialog
import com.obvalin.listener.OtpListener
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.metering.utils.MapUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.model.offlinedatabase.RealmTask
import io.realm.RealmResults
import org.json.JSONArray
import android.content.IntentFilter
import com.obvalin.model.AppNotification
import com.obvalin.utility.DateUtils
import java.util.Date
import java.util.stream.Collectors
import android.view.MenuItem
import com.obvalin.dialog.DialogWithListAndButtons
import com.obvalin.listener.OnListItemClickListener
import android.location.Location
import android.text.TextUtils
import android.view.MotionEvent
import com.obvalin.dialog.DialogWithListAndRadioButton
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason
import com.obvalin.model.Extras
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.GAPIDirections

/**
 * Each interface in this list is a callback the system or a library calls on the activity itself,
 * so every handler runs with access to the same fields.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name rather than
     * this one.
     */
    private val TAG = this.javaClass.simpleName
    private var isExpanded: Boolean = false
    /**
     * View fields like this start as null and stay null until assigned, so code touching them
     * before then must handle null.
     */
    private var progressBar: ProgressBar? = null
    var currentTaskJobId: String? = null
    var isFromHistory: Boolean = false
    private var imgGoBack: ImageView? = null
    private var llCustomFields: LinearLayout? = null
    private var llImages: LinearLayout? = null
    private var llNotes: LinearLayout? = null
    private var llSlider: LinearLayout? = null
    private var rlAddImages: RelativeLayout? = null
    private var rlAddNotes: RelativeLayout? = null
    private lateinit var rlAddressMinimized: RelativeLayout
    private var rlCall: RelativeLayout? = null
    private var rlMessage: RelativeLayout? = null
    private var rlVideoCall: RelativeLayout? = null
    private var rlOrderID: RelativeLayout? = null
    private var llBarcode: LinearLayout? = null
    private var rlBarCode: RelativeLayout? = null
    var disableSnackbar: Snackbar? = null
    /**
     * lateinit with no null state: reading it, or frameBottomSheet or spSignaturePad, before
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var frameBottomSheet: FrameLayout
    private var ivMoreOptions: AppCompatImageView? = null
    private var rlMoreOptions: RelativeLayout? = null
    private var rlSaveReset: RelativeLayout? = null
    private var llScanBarCodeAtDelivery: LinearLayout? = null
    private var tvChangingStatus: TextView? = null
    private var tvPositiveAction: TextView? = null
    private var tvPositiveSlider: TextView? = null
    private var tvNegativeSlider: TextView? = null
    private var tvName: TextView? = null
    private var tvOrderID: TextView? = null
    private var tvJobLoad: TextView? = null
    private var tvTimeAndTypeMinimized: TextView? = null
    private var tvDescription: TextView? = null
    private var tvBarCodesRequired: TextView? = null
    private var tvBarcodeRequiredAtDelivery: TextView? = null
    private var tvBarcodeAtDelivery: TextView? = null
    private var tvTaskId: TextView? = null
    private var scanBarCodeIVAtDelivery: AppCompatImageView? = null
    private var tvTaskAddress: TextView? = null
    private var tvTaskStatus: TextView? = null
    private var tvTaskTimeAndType: TextView? = null
    private var tvTaskStatusMinimized: TextView? = null
    private var tvAddressMinimized: TextView? = null
    private var tvNotesRequired: TextView? = null
    private var tvImagesRequired: TextView? = null
    private var tvSignatureRequired: TextView? = null
    private lateinit var slider: OnlySeekableSeekBar
    var rlSignatureProgress: RelativeLayout? = null
    private var rvRefrenceImages: RecyclerView? = null

    /*Mapping Data */
    private var layoutMap: View? = null
    private var vSignatureView: View? = null
    private var tvBackSignature: TextView? = null
    private lateinit var spSignaturePad: SignaturePad
    private var rlAddSignature: RelativeLayout? = null
    private var rlUploadSignature: RelativeLayout? = null
    var rlSignatureImage: RelativeLayout? = null
    private var imgSignature: ImageView? = null
    private var layoutActionButtons: View? = null
    private var rlPositiveAction: RelativeLayout? = null
    private var btnNegativeAction: Button? = null
    private var rlJobLoad: RelativeLayout? = null
    private var layoutSlider: View? = null
    private var layoutEarning: View? = null
    private var vScrollTaskDetails: NestedScrollView? = null
    /**
     * Public and nullable; the download receiver dereferences it with !!, so a null task there
     * throws inside that receiver's try block.
     */
    @JvmField var currentTask: Task? = null
    override fun getCurrentTask() = currentTask
    /**
     * Public, so code outside the class can read or replace the captured signature image.
     */
    var signatureBitmap: Bitmap? = null
    var signatureInsertedId: String? = null

    /**
     * Public mutable flags with no synchronisation, so they are meant to be read and written on
     * one thread.
     */
    var isAnyTaskInProgress: Boolean = false
    var isStatusChangeInProgress: Boolean = false
    private var noZoom: Boolean = false
    private lateinit var fabNavigation: FloatingActionButton

    private lateinit var rvAddedImages: RecyclerView
    private var googleMap: GoogleMap? = null
    private var alertdialog: AlertDialog? = null
    var taskDeleted: Boolean = false
    private var vTopColor: View? = null

    private var rvReferenceImages: RecyclerView? = null
    private var reloadTasksList: Boolean = false
    var reloadRelatedTask: Boolean = false

    private lateinit var fabCurrentLocation: FloatingActionButton
    private var tvLoadingText: TextView? = null

    /*Hippo Chat */
    @JvmField
    var tvHippoChatCount: TextView? = null
    private var hippoChatByUniqueIdAttributes: ChatByUniqueIdAttributes? = null

    private var vOverlay: View? = null
    private var rlShimmerSlider: RelativeLayout? = null
    private var locationFetcher: LocationFetcher? = null
    private var locationRefresh: LocationFetcher? = null
    private var barcodeReason: String? = null
    /**
     * Starts at 0 and holds an int request code until something assigns another.
     */
    internal var barcodeRequestCode = 0
    private var appOptionalFieldBarCodePosition = 0
    private var appOtionalFieldBarCodePosition = 0
    /**
     * Both maps start null rather than empty, so any use needs a null check or a prior assignment.
     */
    private var apiHitAppOptionalField: HashMap<String, String>? = null
    private var apiHitCustomField: HashMap<String, String>? = null

    var shouldAPiHit = false
    var imageUtils: ImageUtils? = null
    var addImagesAdapter: AddedImagesAdapter? = null
    var otpDialog: OtpDialog? = null
    var jobEarningsReport: JobEarningsReport? = null

    private var customFieldViewPosition: CustomField? = null

    /**
     * Resource IDs stored as read-only int fields; they are plain values, not view references, so
     * they exist before any layout is inflated.
     */
    private val iAddNotes = R.id.rlAddNote
    private val iAddImages = R.id.rlAddImages
    private val iAddBarcode = R.id.rlBarCode
    private val iAddSignature = R.id.rlAddSignature
    private val iResetSignature = R.id.tvReset
    private val iCancelSignature = R.id.tvCancel
    private val iBackToSignature = R.id.tvBack
    private val iSendSignature = R.id.rlUploadSignature
    private val iViewInvoice = R.id.rlViewInvoice
    private val iViewEarnings = R.id.rlViewEarnings
    private val iBack = com.RescueMate.Driver.R.id.llBack
    private val iNegativeAction = R.id.btnNegativeAction
    private val iPositiveAction = R.id.rlPositiveAction
    private val iAddress = R.id.rlAddress
    private val iSlide = R.id.rlSlide

    // Opens the downloaded invoice PDF once the download has finished
    private val mFileDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Reads the download ID from the broadcast and opens a PDF named after the current task's
        // job_id. It does not compare that ID to a stored request, so any completed-download
        // broadcast with an ID opens the file.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Falls back to -1 when the intent carries no download ID, and the check below
                // treats that as "nothing to open".
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                Log.e(TAG, "Receiver Called")
                if (downloadId != -1L) {
                    // No separator is added between the data directory and getDirectoryPath(), so
                    // that method's result must supply its own leading separator. For example,
                    // with a data dir of /data/app, a directory path of /inv and a job_id of 42,
                    // the opened file is /data/app/inv/42.pdf.
                    FileUtils.getInstance().openFile(this@TaskDetailsActivity, File(AppManager.getObvalinDataDir().toString() + getDirectoryPath() + File.separator + currentTask!!.job_id + ".pdf"))
                }
            } catch (e: Exception) {
                // Any failure is printed and swallowed, so the broadcast never crashes the screen
                // and simply opens nothing. This includes a null currentTask, a bad path or a
                // failure in openFile.
                e.printStackTrace()
            }
        }
    }
    /**
     * A fresh empty list for each activity instance; public and reassignable, so callers may swap
     * the whole list as well as edit it.
     */
    var addImageItems: ArrayList<AddImageItem> = ArrayList()

    private var isFilterAvailable: Boolean = false

    internal var fleetInfo: FleetInfo? = null

    /**
     * Private flags that all start false and only change through code in this class.
     */
    private var previewSeen = false
    private var acknowledgementImage: File? = null
    private var isTaskStatusChanged = false
    private var isPermissionDialogShowing = false
    private var isSetTaskLocation = false

    /**
     * Null until a task is stored in it; separate from currentTask, so the two can refer to
     * different tasks.
     */
    private var lastTask: Task? = null

    /**
     * The only flag here that starts true.
     */
    private var isTaskEditable = true

    /**
     * Non-null from the start, so reads never need a null check.
     */
    private var reason: String = ""

    /**
     * A new empty list per instance, public so other code can fill or read it.
     */
    var parentTasksList = ArrayList<Task>()

    companion object {
        // Private compile-time string constants, usable only inside this class.
        private const val CUSTOM_FIELD_IMAGE_VIEW_POSITION = "custom_field_image_view_position"
        private const val BARCODE_REQUEST_CODE = "barcode_request_code"
    }

    /*
     * Shows one task's details in a bottom sheet laid over a map. `onCreate` first works out which
     * task to show, from the intent extras on a fresh launch or from the saved state on restore, and
     * leaves through `performBackAction` when no task is found. Only then does it bind the views, set
     * up the bottom sheet and point the signature pad, slider and clickable views at this activity, so
     * every callback lands in one object. After that it asks for the map asynchronously and finally
     * calls `render()` and `setStrings()`, which need the resolved task and the bound views.
     * `currentTask`, `parentTasksList` and the boolean flags are the state shared across these
     * callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        // Cleared before anything else, so a new instance never starts with a status change marked
        // as running.
        isStatusChangeInProgress = false

        Log.e("Activity Name", TaskDetailsActivity::class.java.name)
        // Fetched before the branch; the restore path overwrites it from the bundle.
        fleetInfo = getFleetInfo()
        apiHitAppOptionalField = HashMap()
        apiHitCustomField = HashMap()

        // A null bundle means a fresh launch, so every value comes from the intent extras;
        // otherwise the activity is being recreated and reads its own saved bundle.
        if (savedInstanceState == null) {
            //normal case
            try {
                if (currentTask == null) {
                    // `intent.extras!!` throws if the intent has no extras; the catch below then
                    // finishes the activity.
                    currentTask = appManager.getCurrentTask(this, intent.extras!!.getString("job_id"))
                }
                // With no task there is nothing to render, so the method flags the deletion, goes
                // back and returns before any view is bound.
                if (currentTask == null) {
                    taskDeleted = true
                    performBackAction(false)
                    return
                }
                parentTasksList = appManager.getRelatedTaskList(this, currentTask)
                // Absent extras fall back to editable true, from-history false, and false for the
                // in-progress and filter flags.
                isTaskEditable = intent.extras!!.getBoolean("is_task_editable", true)
                isFromHistory = intent.extras!!.getBoolean("isFromHistory", false)
                isAnyTaskInProgress = intent.extras!!.getBoolean("is_task_in_progress")
                isFilterAvailable = intent.extras!!.getBoolean("is_filter_available")

            } catch (e: Exception) {
                // Any exception while reading the extras ends here: it is logged, the activity
                // finishes, and the return skips all the view setup that follows.
                Log.i("currentTask", "==" + currentTask)
                e.printStackTrace()
                finish()
                return
            }

        } else {
            // restoring
            currentTask = appManager.getCurrentTask(this, savedInstanceState.getString("job_id"))
            // On restore the task is looked up again by the `job_id` kept in the bundle, so a task
            // removed since then also sends the user back.
            if (currentTask == null) {
                taskDeleted = true
                performBackAction(false)
                return
            }
            parentTasksList = appManager.getRelatedTaskList(this, currentTask)
            isTaskEditable = savedInstanceState.getBoolean("is_task_editable", true)
            // Replaces the value fetched from `getFleetInfo()` a few lines earlier.
            fleetInfo = savedInstanceState.getParcelable(FleetInfo::class.java.name)
            customFieldViewPosition = savedInstanceState.getParcelable(CustomField::class.java.name)
            // A missing key gives -1, which tells a restored state without a pending scan apart
            // from the default of 0.
            barcodeRequestCode = savedInstanceState.getInt("barcode_request_code", -1)
            isAnyTaskInProgress = savedInstanceState.getBoolean("is_task_in_progress")
            isFilterAvailable = savedInstanceState.getBoolean("is_filter_available")
        }

        // The property is declared near the end of the class; its initializer runs when the object
        // is built, so it is already null here before being assigned.
        layoutEarning = findViewById(R.id.layoutEarning)

        // Matches the sheet being forced to `STATE_EXPANDED` below.
        isExpanded = true
        vTopColor = findViewById(R.id.vTopColor)
        imgGoBack = findViewById(R.id.imgGoBack)
        frameBottomSheet = findViewById(R.id.frameBottomSheet)
        val imgSlide = findViewById(R.id.imgSlide) as ImageView
        val view : View = findViewById(R.id.content_task_details)
        val parent : FrameLayout = view.parent as FrameLayout
        // `BottomSheetBehavior.from` takes the behavior already set on the parent's layout params
        // and throws if the parent has none.
        mBottomSheetBehavior = BottomSheetBehavior.from(parent)

        val heightDisplay = resources.displayMetrics.heightPixels
        // The sheet is made shorter than the screen by `Utils.dpToPx(this, 92F)`; for example, if
        // that returns 276 on a 1920-pixel-high display, the sheet becomes 1644 pixels tall.
        frameBottomSheet.layoutParams.height = heightDisplay - Utils
        .dpToPx(this, 92F)
        // Needed so the changed `layoutParams.height` takes effect in the next layout pass.
        frameBottomSheet.requestLayout()
        val layoutBack: LinearLayout = findViewById(iBack)
        tvTaskId = findViewById(R.id.tvTaskId)
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider)
        fabNavigation = findViewById(R.id.fabNavigation)
        // Both floating buttons start hidden.
        fabNavigation.hide()
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation)
        fabCurrentLocation.hide()
        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType)
        tvTaskStatus = findViewById(R.id.tvTaskStatus)
        rvReferenceImages = findViewById(R.id.rvReferenceImages)
        tvTaskAddress = findViewById(R.id.tvAddress)
        rlCall = findViewById(R.id.rlCall)
        tvName = findViewById(R.id.tvName)
        tvDescription = findViewById(R.id.tvDescription)
        rlMessage = findViewById(R.id.rlMessage)
        tvHippoChatCount = findViewById(R.id.tvHippoChatCount)
        rlVideoCall = findViewById(R.id.rlVideoCall)
        vScrollTaskDetails = findViewById(R.id.vScrollTaskDetails)
        tvNotesRequired = findViewById(R.id.tvNotesRequired)
        llNotes = findViewById(R.id.llNotes)
        rlAddNotes = findViewById(iAddNotes)
        tvImagesRequired = findViewById(R.id.tvImagesRequired)
        llImages = findViewById(R.id.llImages)
        rvAddedImages = findViewById(R.id.rvImages)

        // Added images scroll sideways in a single row, not in a vertical list.
        rvAddedImages.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        rlAddImages = findViewById(iAddImages)
        tvBarCodesRequired = findViewById(R.id.tvBarCodesRequired)
        llBarcode = findViewById(R.id.llBarcode)
        rlBarCode = findViewById(iAddBarcode)

        layoutMap = findViewById(R.id.layoutMap)

        vSignatureView = findViewById(R.id.layout_signature_pad)

        spSignaturePad = findViewById(R.id.spSignaturePad)
        spSignaturePad.setOnSignedListener(this)
        tvSignatureRequired = findViewById(R.id.tvSignatureRequired)
        rlSignatureImage = findViewById(R.id.rlSignatureImage)
        imgSignature = findViewById(R.id.imgSignature)
        rlAddSignature = findViewById(iAddSignature)
        rlSaveReset = findViewById(R.id.rlSaveReset)
        rlUploadSignature = findViewById(iSendSignature)

        val tvResetSignature: TextView = findViewById(iResetSignature)
        val tvCancelSignature: TextView = findViewById(iCancelSignature)
        tvBackSignature = findViewById(iBackToSignature)

        tvOrderID = findViewById(R.id.tv_order_id)
        rlOrderID = findViewById(R.id.rlOrderID)
        tvJobLoad = findViewById(R.id.tv_job_load)
        rlJobLoad = findViewById(R.id.rlJobLoad)
        rlSignatureProgress = findViewById(R.id.rlSignatureProgress)
        tvBarcodeAtDelivery = findViewById(R.id.tvBarcodeCustomFieldLabel)
        tvBarcodeRequiredAtDelivery = findViewById(R.id.tvBarcodeRequiredAtDelivery)
        scanBarCodeIVAtDelivery =
                findViewById(R.id.scanBarCodeIVAtDelivery)
        llScanBarCodeAtDelivery = findViewById(R.id.llScanBarCodeAtDelivery)

        // The collapsed sheet keeps `Utils.dpToPx(this, 170F)` pixels visible.
        mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 170F)
        mBottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // All state-dependent UI changes go through `setUIonStateChange`, passing the new
                // sheet state.
                setUIonStateChange(newState)
            }

            // flips the handle arrow as the sheet slides
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // `slideOffset` of 0 (collapsed) gives 0 degrees, 0.5 gives -90 and 1 (expanded)
                // gives -180, so the arrow turns over as the sheet opens.
                imgSlide.rotationX = 180 * -slideOffset
            }
        })
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Set directly so the arrow matches the expanded start without relying on a slide
        // callback; 180 looks the same as the -180 that `onSlide` gives at full expansion.
        imgSlide.rotationX = 180F



        llCustomFields = findViewById(R.id.llCustomFields)


        layoutActionButtons = findViewById(R.id.layoutActionButtons)


        rlPositiveAction = findViewById(iPositiveAction)
        tvPositiveAction = findViewById(R.id.tvPositiveAction)

        rlMoreOptions = findViewById(R.id.rlMoreOptions)
        vOverlay = findViewById(R.id.vOverlay)

        btnNegativeAction = findViewById(iNegativeAction)


        tvLoadingText = findViewById(R.id.tvLoadingText)
        progressBar = findViewById(R.id.progressBar)

        layoutSlider = findViewById(R.id.layoutSlider)
        tvPositiveSlider = findViewById(R.id.tvPositiveSlider)
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider)
        slider = findViewById(R.id.slider)
        // Slider progress events go to this activity's `SeekBar.OnSeekBarChangeListener` methods.
        slider.setOnSeekBarChangeListener(this)

        tvChangingStatus = findViewById(R.id.tvChangingStatus)
        llSlider = findViewById(R.id.llSlider)


        rlAddressMinimized = findViewById(R.id.rlAddressMinimized)
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized)
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized)
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized)
        ivMoreOptions = findViewById(R.id.ivMoreOptions)

        // One listener covers every actionable view, so a single `onClick` in this activity
        // receives them all; some views are looked up inline and never stored in a field.
        Utils.setOnClickListener(this, layoutBack, rlAddNotes, rlAddImages, rlBarCode,
                rlAddSignature, tvResetSignature, tvBackSignature,
                tvCancelSignature, rlUploadSignature, rlSignatureImage, findViewById(iViewInvoice), findViewById(iViewEarnings), findViewById(iSlide),
                ivMoreOptions, rlMoreOptions, rlPositiveAction, btnNegativeAction, vOverlay,
                findViewById(iAddress), fabNavigation, fabCurrentLocation, rlCall, rlMessage, rlVideoCall, scanBarCodeIVAtDelivery, tvTaskId, tvOrderID)

        // The minimized address row starts hidden, since the sheet opens expanded.
        rlAddressMinimized.visibility = View.GONE


        // The cast is non-null, so the layout must contain the `google_map` fragment or creation
        // fails here.
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.google_map) as SupportMapFragment

        // The map is delivered later through this activity's `onMapReady`, not during `onCreate`.
        mapFragment.getMapAsync(this)
        //setting text
        render()
        // Called last because `render()` and `setStrings()` use `lateinit` views that would throw
        // `UninitializedPropertyAccessException` if they were read before the lookups above.
        setStrings()
    }

    /*
     * Shows the details of one task on screen. render() reads the Task held in currentTask and fills
     * the header, order, load, time, address, status, description and earnings views, then calls
     * helper routines for contacts, notes, images, custom fields, signature, map and action buttons.
     * The view fields must be bound before render() runs, because it dereferences them with !!.
     * render() also pushes the task to appManager, and onRestoreInstanceState reads it back by its
     * saved job id when the activity is recreated without one.
     */
    //endregion
    //region code block
    private fun setStrings() {
        findViewById<TextView>(R.id.tvTotalEarnings).text =
            Restring.getString(this, R.string.more_details)
        findViewById<TextView>(R.id.tvInvoiceLabel).text =
            Restring.getString(this, R.string.invoice)
        findViewById<TextView>(com.RescueMate.Driver.R.id.tvSignatureLabel).text =
            Restring.getString(this, R.string.signature)
        findViewById<TextView>(R.id.tvBarCodes).text =
            Restring.getString(this, R.string.barcode)
        findViewById<TextView>(R.id.tvImages).text =
            Restring.getString(this, R.string.images)
        findViewById<TextView>(R.id.tvNotes).text =
            Restring.getString(this, R.string.notes)

        //signature view
        findViewById<TextView>(R.id.tvHeader).text =
            Restring.getString(this, R.string.please_sign)
        findViewById<TextView>(R.id.tvReset).text =
            Restring.getString(this, R.string.reset_text)
        findViewById<TextView>(R.id.tvCancel).text =
            Restring.getString(this, R.string.cancel_text)
        findViewById<TextView>(R.id.tvBack).text =
            Restring.getString(this, R.string.cancel_text)
    }

    /**
     * This is the PersistableBundle overload. It reloads the task only when currentTask is still
     * null, looking it up by the "job_id" string saved in the bundle. A null bundle passes a null
     * id to appManager.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        Log.e(TAG, "onRestoreInstanceState")
        if (currentTask == null) {
            currentTask = appManager.getCurrentTask(
                this,
                savedInstanceState?.getString("job_id")
            )
        }
    }

    /**
     * Pushes the task to appManager first, then fills the fixed views, then runs the section
     * helpers in a fixed order, and finally relabels the action buttons and sliders from the
     * task's next statuses.
     */
    internal fun render() {
        appManager.setCurrentTask(currentTask)
        // region handle images change and delete that on fly
        try {
            // Re-runs setImages() whenever the task history list reports an update, so the shown
            // images follow additions and removals while the screen is open. Any exception here is
            // printed and rendering continues.
            currentTask!!.task_history.setListener(object : ResponsiveList.Listener {
                override fun onUpdate(isAdded: Boolean) {
                    setImages()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // endregion

        if (currentTask == null) {
            taskDeleted = true
            performBackAction(false)
            return
        }

        val recipientName = assign(currentTask!!.customerName)
        val taskAddress = assign(currentTask!!.jobAddress)
        // Later compared against "-" to decide whether the description block is shown at all.
        var description = assign(currentTask!!.job_description, "", "-")
        val orderId = assign(currentTask!!.order_id)
        val jobLoad = assign(currentTask!!.job_capacity)
        val taskType = currentTask!!.taskType

        // When present, the order id is shown after the order_id label and " #", e.g. order id
        // 1234 is appended after "#".
        if (!isEmpty(orderId)) {
            rlOrderID!!.visibility = View.VISIBLE
            tvOrderID!!.text = getString(R.string.order_id) + " #"
            tvOrderID!!.append(orderId)
        } else rlOrderID!!.visibility = View.GONE
        // Load is hidden when empty or equal to "0" (compared ignoring case). For example, "5"
        // shows the job_load label, a space, then "5".
        if (!isEmpty(jobLoad) && !jobLoad.equals("0", true)) {
            rlJobLoad!!.visibility = View.VISIBLE
            tvJobLoad!!.text = getString(R.string.job_load) + " "
            tvJobLoad!!.append(jobLoad)
        } else rlJobLoad!!.visibility = View.GONE
        val timeAndType:String
        // Pickup and delivery tasks show the lower-cased time text, " - ", then the type text.
        // Other task types show only the lower-cased time.
        if (taskType == PICK_UP || taskType == DELIVERY) {
            timeAndType =
                "${currentTask!!.getTimeOfTask(this).lowercase()} - ${currentTask!!.getTaskTypeText(this)}"
        } else {
            timeAndType = currentTask!!.getTimeOfTask(this).lowercase()
        }
        tvTaskTimeAndType!!.text = timeAndType
        tvTimeAndTypeMinimized!!.text = timeAndType
        // The earnings section is visible for a completed task when the report has driver or
        // customer formula fields. If it has neither, the section is hidden only when rating and
        // comments are disabled and both driver and customer totals are null. Tasks that are not
        // completed always hide it.
        layoutEarning!!.visibility = if (currentTask!!.isCompleted) {
            val formulaFields = jobEarningsReport?.hasFormulaFields()
            val customerFormulaFields = jobEarningsReport?.hasCustomerFormulaFields()
            if ((formulaFields != null && formulaFields) ||
                (customerFormulaFields != null && customerFormulaFields)
            ) {
                View.VISIBLE
            } else if (!currentTask!!.isRatingAndCommentEnable() &&
                currentTask!!.driverJobTotal == null &&
                currentTask!!.customerJobTotal == null
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } else View.GONE
        // The regex matches newline characters and removes them, so both the full and the
        // minimized address show on one line.
        tvTaskAddress!!.text = taskAddress.replace("\\n".toRegex(), "")
        tvAddressMinimized!!.text = taskAddress.replace("\\n".toRegex(), "")

        tvTaskId!!.text = currentTask!!.job_id
        // The status text and its colour both come from the task's status, and the minimized copy
        // below repeats them.
        tvTaskStatus!!.text = Restring.getString(this, currentTask!!.taskStatusDescription)
        tvTaskStatus!!.setTextColor(
            ContextCompat.getColor(
                this,
                currentTask!!.taskStatus.colorResourceId
            )
        )
        tvTaskStatusMinimized!!.text =
            Restring.getString(this, currentTask!!.taskStatusDescription)
        tvTaskStatusMinimized!!.setTextColor(
            ContextCompat.getColor(
                this,
                currentTask!!.taskStatus.colorResourceId
            )
        )

        tvName!!.text = recipientName
        // An empty recipient name is replaced by the no-recipient text.
        if (recipientName.isEmpty())
            tvName!!.text = Restring.getString(this, R.string.no_recipient_text)

        // The description block appears if the task has reference images or a description other
        // than "-". Text that contains HTML is rendered through fromHtml; otherwise it is shown as
        // plain text.
        if (currentTask!!.hasReferenceImages() || !description.equals("-", true)) {
            findViewById<View>(R.id.rlDescription).visibility = View.VISIBLE
            description = parseText(description)
            if (isContainHtml(description))
                tvDescription!!.text = fromHtml(description)
            else
                tvDescription!!.text = description
            // Reference images are shown in a horizontal list built from fields.ref_images.
            if (currentTask!!.hasReferenceImages()) {
                rvReferenceImages!!.visibility = View.VISIBLE
                rvReferenceImages!!.layoutManager =
                    LinearLayoutManager(this, HORIZONTAL, false)
                rvReferenceImages!!.adapter =
                    ReferenceImagesAdapter(this, currentTask!!.fields.ref_images)
            }
        } else findViewById<View>(R.id.rlDescription).visibility = View.GONE
        // These section helpers run only after the header fields are filled and the task is known
        // to be non-null.
        setContactDetailsVisibility()
        setNotesAndBarCodes()
        setImages()
        showCustomFields()
        showSignature()
        setAppOptionalFields()
        updateMap()
        manageActionButtonsVisibility()
        setAutomaticBarcode()
        // Hides the loading state and the negative button. The timer below may show the negative
        // button again.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText)
        // Button and slider captions come from activeResourceId of the next positive and negative
        // statuses.
        tvPositiveAction!!.text =
            Restring.getString(this, currentTask!!.nextPositiveStatus.activeResourceId)
        btnNegativeAction!!.text =
            Restring.getString(this, currentTask!!.nextNegativeStatus.activeResourceId)
        tvPositiveSlider!!.text =
            Restring.getString(this, currentTask!!.nextPositiveStatus.activeResourceId)
        tvNegativeSlider!!.text =
            Restring.getString(this, currentTask!!.nextNegativeStatus.activeResourceId)
        manageNegativeButtonsVisibility(rlMoreOptions)

        // A 1000 ms timer with 500 ms ticks. The ticks do nothing, and after about one second it
        // shows the negative button unless previewSeen has become true.
        object : CountDownTimer(1000, 500) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if (!previewSeen) {
                    showNegativeButton()
                }
            }
        }.start()

        // Navigation is offered only for tasks that are not completed.
        findViewById<View>(R.id.rlNavigation).visibility =
            if (currentTask!!.isCompleted) View.GONE else View.VISIBLE
        findViewById<View>(iAddress).isEnabled = !currentTask!!.isCompleted

    }

    /*
     * Sets what the task details screen shows, based on the current task's status and fields and on
     * the fleet's settings. Three private methods read currentTask and switch views on or off: the
     * delivery barcode block, the status action area (a slider or a button), and the optional notes,
     * barcode, images and signature sections with their "required" labels. The view fields are
     * nullable but are dereferenced with !!, so they must be bound before any of these methods runs.
     * Only manageActionButtonsVisibility handles a null task. The others assume one is loaded.
     */
    // <editor-fold defaultstate="collapsed" desc="Show Barcode Views">
    private fun setAutomaticBarcode() {
        // The block is shown only when all three hold: the task has a barcode, its next status is
        // SUCCESSFUL, and the fleet has automatic_barcode on. If the next status is ARRIVED, for
        // example, the block stays hidden. getFleetInfo() must return a non-null value here.
        if (Utils.isEmpty(currentTask!!.barcode) || currentTask!!.nextPositiveStatus.value != Constants.TaskStatus.SUCCESSFUL.value || !getFleetInfo()!!.automatic_barcode) {
            findViewById<View>(R.id.layoutBarcodeAtDelivery).visibility = View.GONE
        } else {
            findViewById<View>(R.id.layoutBarcodeAtDelivery).visibility = View.VISIBLE
            // A verified barcode shows the scanned row instead of the scan icon. An unverified one
            // shows only the icon.
            if (currentTask!!.isBarcodeVerified) {
                llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
                scanBarCodeIVAtDelivery!!.visibility = View.GONE
            } else {
                llScanBarCodeAtDelivery!!.visibility = View.GONE
                scanBarCodeIVAtDelivery!!.visibility = View.VISIBLE
            }
            tvBarcodeRequiredAtDelivery!!.visibility = if (currentTask!!.fields.verify_barcode_at_delivery) View.VISIBLE else View.GONE
        }
    }

    private fun manageActionButtonsVisibility() {
        // With no task there is nothing to show, so the in-progress flag is cleared before leaving
        // the screen.
        if (currentTask == null) {
            isStatusChangeInProgress = false
            performBackAction(true)
            return
        }
        // A task that cannot be edited and is not completed loses its slider and positive action,
        // and a snackbar explains why. A completed task that cannot be edited falls through to the
        // normal logic.
        if (!isTaskEditable) {
            if (!currentTask!!.isCompleted) {
                Utils.setVisibility(View.GONE, layoutSlider, rlPositiveAction)
                showDisableSnackbar()
                return
            }
        }
        dismissSnackbar()
        // -1 means the task has no next status to move to
        if (currentTask!!.nextPositiveStatus.value == -1) {
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider)
        } else
            if (currentTask!!.hasSliders()) {
                if (vSignatureView!!.visibility != View.VISIBLE) {
                    layoutSlider!!.visibility = View.VISIBLE
                }
                layoutActionButtons!!.visibility = View.GONE
                rlPositiveAction!!.visibility = View.GONE
                resetSliders()
            } else {
                rlPositiveAction!!.visibility = View.VISIBLE
                layoutSlider!!.visibility = View.GONE
                layoutActionButtons!!.visibility = View.VISIBLE
            }
    }

    private fun setAppOptionalFields() {
        // Because && binds tighter than ||, this reads as isInProgress || (isCompleted && has
        // content). For example, a completed task with a notes field but no notes added leaves the
        // notes section hidden. The next three lines apply the same rule to barcodes, images and
        // signature.
        val hasNotes = currentTask!!.hasNotes() && (currentTask!!.isInProgress || currentTask!!.isCompleted && llNotes!!.childCount > 0)
        val hasBarcode = currentTask!!.hasBarcode() && (currentTask!!.isInProgress || currentTask!!.isCompleted && llBarcode!!.childCount > 0)
        val hasImages = currentTask!!.hasImages() && (currentTask!!.isInProgress || currentTask!!.isCompleted && addImageItems.size > 0)
        val hasSignature = currentTask!!.hasSignature() && (currentTask!!.isInProgress || currentTask!!.isCompleted && signatureInsertedId != null)
        // The invoice section is only ever turned on here. Once visible, it is not hidden again by
        // this method.
        val hasInvoice = currentTask!!.isSuccessful && currentTask!!.hasInvoice(this@TaskDetailsActivity)
        if (hasInvoice) {
            findViewById<View>(R.id.layoutInvoice).setVisibility(View.VISIBLE)
        }

        if (hasNotes) {
            // The "required" label shows only while the task is in progress, the section is empty,
            // and the field is marked mandatory. The same test follows for the other three
            // sections.
            tvNotesRequired!!.visibility = if (currentTask!!.isInProgress && llNotes!!.childCount == 0 && currentTask!!.getAppOptionalField("notes").isMandatory) View.VISIBLE else View.GONE
            findViewById<View>(R.id.layoutNotes).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.layoutNotes).visibility = View.GONE
        }

        if (hasBarcode) {
            tvBarCodesRequired!!.visibility = if (currentTask!!.isInProgress && llBarcode!!.childCount == 0 && currentTask!!.getAppOptionalField("barcode").isMandatory) View.VISIBLE else View.GONE
            findViewById<View>(R.id.layoutBarcode).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.layoutBarcode).visibility = View.GONE
        }

        if (hasImages) {
            tvImagesRequired!!.visibility = if (currentTask!!.isInProgress && addImageItems.isEmpty() && currentTask!!.getAppOptionalField("images").isMandatory) View.VISIBLE else View.GONE
            findViewById<View>(R.id.layoutImages).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.layoutImages).visibility = View.GONE
        }

        if (hasSignature) {
            tvSignatureRequired!!.visibility = if (currentTask!!.isInProgress && signatureInsertedId == null && currentTask!!.getAppOptionalField("signature").isMandatory) View.VISIBLE else View.GONE
            findViewById<View>(R.id.layoutSignature).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.layoutSignature).visibility = View.GONE
        }

        // For a completed task, this overrides the label decisions above, so no "required" label
        // remains.
        if (currentTask!!.isCompleted) {
            // hiding these on task detail at completed level
            tvNotesRequired!!.visibility = View.GONE
            tvBarCodesRequired!!.visibility = View.GONE
            tvImagesRequired!!.visibility = View.GONE
            tvSignatureRequired!!.visibility = View.GONE
        }

        // The add buttons for images, notes and barcodes follow the task's own isEditable flag.
        if (currentTask!!.isEditable) {
            rlAddImages!!.visibility = View.VISIBLE
            rlAddNotes!!.visibility = View.VISIBLE
            rlBarCode!!.visibility = View.VISIBLE
        } else {
            rlAddImages!!.visibility = View.GONE
            rlAddNotes!!.visibility = View.GONE
            rlBarCode!!.visibility = View.GONE
        }

        // The signature image is enabled only when the task is not editable, the opposite of the
        // add buttons.
        imgSignature!!.isEnabled = !currentTask!!.isEditable

        // These overrides must run after the per-section decisions. For a non-editable task that
        // is ASSIGNED, ACCEPTED or ACKNOWLEDGED, they hide all four sections whatever was decided
        // above.
        if (!currentTask!!.isEditable) {
            when (currentTask!!.taskStatus) {
                TaskStatus.ASSIGNED, TaskStatus.ACCEPTED, TaskStatus.ACKNOWLEDGED -> {
                    findViewById<View>(R.id.layoutNotes).visibility = View.GONE
                    findViewById<View>(R.id.layoutBarcode).visibility = View.GONE
                    findViewById<View>(R.id.layoutImages).visibility = View.GONE
                    findViewById<View>(R.id.layoutSignature).visibility = View.GONE
                }
                else -> {
                }
            }
        }

        // A non-editable task that is STARTED and whose next status is ARRIVED also has all four
        // sections hidden.
        if (!currentTask!!.isEditable && currentTask!!.taskStatus == TaskStatus.STARTED && currentTask!!.nextPositiveStatus ==TaskStatus.ARRIVED) {
            findViewById<View>(R.id.layoutNotes).visibility = View.GONE
            findViewById<View>(R.id.layoutBarcode).visibility = View.GONE
            findViewById<View>(R.id.layoutImages).visibility = View.GONE
            findViewById<View>(R.id.layoutSignature).visibility = View.GONE
        }
    }

    private fun setContactDetailsVisibility() {
        val contactDetailsVisibility = (currentTask!!.taskStatus == Constants.TaskStatus.ACCEPTED || currentTask!!.taskStatus == Constants.TaskStatus.STARTED || currentTask!!.taskStatus == Constants.TaskStatus.ARRIVED);
        val hasContactNumber = contactDetailsVisibility && !Utils.isEmpty(currentTask!!.phoneNumber);
        rlCall!!.visibility = if (hasContactNumber) View.VISIBLE else View.GONE;
        val hasChat = getFleetInfo() != null && getFleetInfo()!!.isHippoChatEnable && currentTask!!.isAdminTask && (currentTask!!.created_by == 4 || currentTask!!.created_by == 7);
        rlMessage!!.visibility = if (contactDetailsVisibility && getFleetInfo() != null && getFleetInfo()!!.isPeerToPeerChatEnabled && (hasChat || (!currentTask!!.hasMasking() && hasContactNumber))) View.VISIBLE else View.GONE;

        if (rlMessage!!.visibility == View.VISIBLE && hasChat) {
            hippoChatByUniqueIdAttributes = chatByUniqueIdAttributes;
            if (hippoChatByUniqueIdAttributes != null && NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
                HippoConfig.getInstance().fetchUnreadCountForRequest(hippoChatByUniqueIdAttributes!!) { hasSuccess, hasErrors ->
                    try {
                        if (hasSuccess && hasErrors == null) {
                            Log.e(
                                "TaskDetailsFactor",
                                "callbacks called onSuccess fetchUnreadCountForRequest"
                            );
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        rlCall!!.isEnabled = hasContactNumber;
        rlMessage!!.isEnabled = hasContactNumber || hasChat;
    }

    fun checkTransactionIDExist(message: JSONObject?) {
        if (message != null) {
            HippoConfig.getInstance().setUpdatedChannelForCount(message)
        }
    }

    private val chatByUniqueIdAttributes: ChatByUniqueIdAttributes?
        private get() {
            val tags =
                arrayListOf<String>("Customer Support", "Obvalin")
            val otherUserKeys = arrayListOf<String>()

            var transactionId = ""
            var channelName = ""
            if (currentTask!!.created_by == 4 || currentTask!!.created_by == 7) {
                if (currentTask!!.created_by == 4) {
                    transactionId = currentTask!!.job_id
                    channelName = currentTask!!.job_id
                    otherUserKeys.add("cust" + currentTask!!.order_id)
                } else if (currentTask!!.created_by == 7) {
                    try {
                        // The order id looks like "<prefix>-<id>,<rest>"; the id part names the channel
                        transactionId = "${currentTask!!.order_id.split("-").toTypedArray()[1]
                            .split(",").toTypedArray()[0]}_driver${Utils.toInt(getFleetInfo()!!.fleet_id)}"
                        channelName = "#${transactionId}"

                        otherUserKeys.add("" + currentTask!!.fields.extras.jobAdditionalInfo.yeloCustomerId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }
                }
            }
            return ChatByUniqueIdAttributes.Builder()
                .setTransactionId(transactionId)
                .setUserUniqueKey("driver${Utils.toInt(getFleetInfo()!!.fleet_id)}")
                .setOtherUserUniqueKeys(otherUserKeys)
                .setChannelName(channelName)
                .setTags(tags)
                .build()
        }

    private fun showNegativeButton() {
        if (rlMoreOptions!!.visibility == View.VISIBLE && Prefs.with(this).getInt("cancel_count",0) < 10) {
            manageNegativeActionUI()
            previewSeen = true
            val currentCount = Prefs.with(this).getInt("cancel_count",0)
            Prefs.with(this).save("cancel_count",currentCount+1)
            Log.e("CurrentCount", "$currentCount")
            object : CountDownTimer(1500, 100) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    if (vOverlay!!.visibility == View.VISIBLE) {
                        manageNegativeActionUI()
                    }
                }
            }.start()
        }
    }

    /**
     * [manageNegativeButtonsVisibility] shows or hides the negative action and
     * styles the positive slider according to the task's current status
     *
     * @param tvFailed the negative action [View]
     */
    private fun manageNegativeButtonsVisibility(tvFailed: View?) {
        if (isFinishing) {
            return
        }
        if (currentTask!!.taskStatus == Constants.TaskStatus.ASSIGNED) {
            val showNegativeAction =
                currentTask!!.acceptOptionalFieldValue == 1 || currentTask!!.nextPositiveStatus == Constants.TaskStatus.STARTED && !currentTask!!.isHideCancelOption
            tvFailed!!.visibility = if (showNegativeAction) View.VISIBLE else View.GONE
            slider.progress = if (showNegativeAction) 50 else 5
            slider.thumb = ContextCompat.getDrawable(this, if (showNegativeAction) R.mipmap.start_ride else R.drawable.ic_only_positive_thumb)
            tvPositiveSlider!!.setPadding(0, 0, if (showNegativeAction) Utils.dpToPx(this,40.0f) else 0,  0)
            tvPositiveSlider!!.gravity = if (showNegativeAction) (Gravity.END or  Gravity.CENTER_VERTICAL) else (Gravity.CENTER)
            rlShimmerSlider!!.setPadding(Utils.dpToPx(this,if (showNegativeAction) 0.0f else 33.0f), 0, 0,0)

        } else {
            when {
                currentTask!!.isEditable -> {
                    tvFailed!!.visibility = if (currentTask!!.isHideFailedOption) View.GONE else View.VISIBLE
                    slider.progress = if (currentTask!!.isHideFailedOption) 5 else 50
                    slider.thumb = ContextCompat.getDrawable(this,
                        if (currentTask!!.isHideFailedOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride
                    )
                    tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideFailedOption) 0 else Utils.dpToPx(this,40.0f),  0)
                    tvPositiveSlider!!.gravity = if (currentTask!!.isHideFailedOption) (Gravity.CENTER) else (Gravity.END or  Gravity.CENTER_VERTICAL)
                    rlShimmerSlider!!.setPadding(Utils.dpToPx(this,if (currentTask!!.isHideFailedOption) 33.0f else 0.0f), 0, 0,0)
                }
                currentTask!!.isCompleted -> {
                    tvFailed!!.visibility = View.GONE
                }
                else -> {
                    rlShimmerSlider!!.setPadding(Utils.dpToPx(this,if (currentTask!!.isHideCancelOption) 33.0f else 0.0f), 0, 0,0)
                    tvFailed!!.visibility = if (currentTask!!.isHideCancelOption) View.GONE else View.VISIBLE
                    slider.progress = if (currentTask!!.isHideCancelOption) 5 else 50
                    slider.thumb = ContextCompat.getDrawable(this,
                        if (currentTask!!.isHideCancelOption) R.drawable.ic_only_positive_thumb else R.mipmap.start_ride
                    )
                    tvPositiveSlider!!.setPadding(0, 0, if (currentTask!!.isHideCancelOption) 0 else Utils.dpToPx(this,40.0f),  0)
                    tvPositiveSlider!!.gravity = if (currentTask!!.isHideCancelOption) (Gravity.CENTER) else (Gravity.END or  Gravity.CENTER_VERTICAL)
                }
            }
        }

    }

    /*
     * Shows one task over a map with a bottom sheet, rebuilding the custom-field views, images, notes,
     * barcodes and latest signature from the task's field list and its task_history entries.
     * currentTask is the shared state every builder reads, and most of them dereference it with !!, so
     * it must be set before they run. setImages refills addImageItems and then calls showImages, which
     * binds that list to the RecyclerView. onMapReady stores the map that the bottom-sheet state
     * handler needs before it tries to place the task location.
     */
    /**
     * Clears the container first so repeated calls don't stack duplicate views, then adds one view
     * per field with isShow true, in list order, choosing the renderer by data_type; hidden fields
     * are skipped and their required flag is left unchanged.
     */
    private fun showCustomFields() {
        llCustomFields!!.removeAllViews()
        if (currentTask!!.hasCustomFields()) {
            for (customField in currentTask!!.fields.custom_field) {
                Log.e(TAG, customField.toString())
                if (customField.isShow) {
                    // Unknown or missing data types render nothing and are no longer required
                    val view = when (customField.data_type) {
                        null -> {
                            customField.setRequired("0"); null
                        }
                        "Number", "Telephone", "URL", "Text", "Email", "Barcode" -> CustomFieldTextView(this).render(customField)
                        "Checklist", "Table" -> CustomFieldCheckList(this).render(customField)
                        "BarcodeVerification" -> CustomFieldVerifyBarcodeView(this).render(customField)
                        "Signature" -> CustomFieldSignature(this).render(customField)
                        "Conditional-Dropdown", "Conditional-Checkbox" -> CustomFieldConditionalView(this).render(customField)
                        "Dropdown" -> CustomFieldDropDownView(this).render(customField)
                        "Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" -> CustomFieldCalendarView(this).render(customField)
                        "Audio" -> CustomFieldAudioView(this).render(customField)
                        "Image" -> CustomFieldImageView(this).render(customField)
                        "Document", "DocumentWithExpiry" -> CustomFieldDocumentView(this).render(customField)
                        "Checkbox" -> CustomFieldCheckBox(this).render(customField)
                        else -> {
                            customField.setRequired("0"); null
                        }
                    }
                    if (view != null) {
                        llCustomFields!!.addView(view)
                    }
                }
            }
        }

    }

    /**
     * Maps a bottom-sheet state to the map buttons, the minimized address bar and the peek height.
     */
    private fun setUIonStateChange(newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_COLLAPSED -> {
                if (!isSetTaskLocation && NetworkUtils.isDeviceOnline(this) && googleMap != null) {
                    setTaskLocation()
                }
                Utils.hideSoftKeyboard(this)

                // With the signature view open the sheet peeks only 30dp and both buttons hide.
                if (vSignatureView!!.visibility == View.VISIBLE) {
                    mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 30f)
                    fabNavigation.hide()
                    fabCurrentLocation.hide()
                } else {
                    rlAddressMinimized.visibility = View.VISIBLE
                    // Gives -1 when there is no task, which picks the smaller offsets. For -1 the
                    // navigation button sits 72dp up, current-location 110dp and peek is 100dp;
                    // otherwise 142, 180 and 170dp. Each value grows by 70dp, so the buttons stay
                    // 28dp and 38dp apart relative to the peek edge.
                    val taskStatusValue = if (currentTask != null) currentTask!!.nextPositiveStatus.value else -1

                    val params = fabNavigation.layoutParams as CoordinatorLayout.LayoutParams
                    params.setMargins(0, 0, Utils.dpToPx(this, 28f), Utils.dpToPx(this, if (taskStatusValue == -1) 72f else 142f))
                    fabNavigation.layoutParams = params

                    val param = fabCurrentLocation.layoutParams as CoordinatorLayout.LayoutParams
                    param.setMargins(Utils.dpToPx(this, 28f), 0, 0, Utils.dpToPx(this, if (taskStatusValue == -1) 110f else 180f))
                    fabCurrentLocation.layoutParams = param

                    mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, if (taskStatusValue == -1) 100f else 170f)
                    // Navigation is offered only for an uncompleted task, while current-location
                    // is always shown.
                    if (currentTask != null && !currentTask!!.isCompleted) {
                        fabNavigation.show()
                    }
                    fabCurrentLocation.show()
                }
                isExpanded = false
            }

            // Buttons hide while the sheet moves; the address bar is hidden only on a drag that
            // starts from the collapsed side, since expanded already hid it.
            BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_SETTLING -> {
                fabNavigation.hide()
                fabCurrentLocation.hide()
                if (!isExpanded) {
                    rlAddressMinimized.visibility = View.GONE
                }
            }
            // Expanding closes the signature view and brings the map layout back.
            BottomSheetBehavior.STATE_EXPANDED -> {
                if (vSignatureView!!.visibility == View.VISIBLE) {
                    vSignatureView!!.visibility = View.GONE
                    layoutMap!!.visibility = View.VISIBLE
                }
                manageActionButtonsVisibility()
                fabNavigation.hide()
                fabCurrentLocation.hide()
                rlAddressMinimized.visibility = View.GONE
                isExpanded = true
            }
        }
    }

    /**
     * Does nothing when no task is set; otherwise keeps only "image_added" entries, in history
     * order, before refreshing the image list.
     */
    private fun setImages() {
        currentTask?.let {
            val taskHistories = it.task_history

            addImageItems.clear()

            for (i in taskHistories.indices) {
                when (taskHistories[i].type) {
                    "image_added" -> addImageItems.add(AddImageItem(taskHistories[i]))
                }
            }

            showImages()
        }
    }

    /**
     * Both containers are emptied before rebuilding, so a refresh reflects the current history
     * instead of appending to old rows; entries are added in history order.
     */
    private fun setNotesAndBarCodes() {

        llBarcode!!.removeAllViews()
        llNotes!!.removeAllViews()

        val taskHistories = currentTask!!.task_history
        for (i in taskHistories.indices) {
            when (currentTask!!.task_history[i].type) {
                "text_added", "text_updated" -> addNote(AddNoteItem(currentTask!!.task_history[i] as TaskHistory, this))
                "barcode_updated", "barcode_added" -> addBarcode(AddBarcodeItem(currentTask!!.task_history[i] as TaskHistory, this), false)
            }
        }
    }

    /**
     * Bitmap and id are cleared up front so a task with no signature doesn't keep the previous
     * task's one.
     */
    private fun showSignature() {
        signatureBitmap = null
        signatureInsertedId = null
        var hasSignature = false
        val taskHistories = currentTask!!.task_history
        // The latest signature entry wins
        for (index in taskHistories.indices.reversed()) {
            val taskHistory = taskHistories[index]
            if (taskHistory.type == "signature_image_added" || taskHistory.type == "signature_image_updated") {
                signatureInsertedId = taskHistory.id
                showSignature(taskHistory.getDescription())
                hasSignature = true
                break
            }
        }
        // Progress is always dismissed here; the add-signature control appears only for an
        // editable task without any signature entry.
        rlSignatureProgress!!.visibility = View.GONE
        rlSignatureImage!!.visibility = if (hasSignature) View.VISIBLE else View.GONE
        rlAddSignature!!.visibility = if (currentTask!!.isEditable && !hasSignature) View.VISIBLE else View.GONE
    }

    /**
     * When the task reports no images, llImages is left as it was; it is hidden only when images
     * are expected but none were collected.
     */
    private fun showImages() {

        if (currentTask!!.hasImages()) {

            if (addImageItems.size > 0) {

                val taskStatus = currentTask!!.taskStatus
                // && binds tighter than ||, so STARTED counts only when the task has no arrive
                // option, while ARRIVED, SUCCESSFUL and FAILED always show the images.
                val isVisible = taskStatus == Constants.TaskStatus.ARRIVED ||
                        taskStatus == Constants.TaskStatus.SUCCESSFUL ||
                        taskStatus == Constants.TaskStatus.FAILED ||
                        taskStatus == Constants.TaskStatus.STARTED && !currentTask!!.hasArriveOption()

                Utils.setVisibility(if (isVisible) View.VISIBLE else View.GONE, llImages)

                // The adapter is created once with the shared list; later calls only notify it of
                // changes.
                if (addImagesAdapter == null) {
                    addImagesAdapter = AddedImagesAdapter(this, addImageItems)
                    rvAddedImages.adapter = addImagesAdapter
                } else {
                    addImagesAdapter!!.notifyDataSetChanged()
                }
            } else {
                llImages!!.visibility = View.GONE
            }

        }
    }

    /**
     * Storing the map enables the collapse handler's location step, which is skipped while
     * googleMap is null.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        updateMap()
    }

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
            Codes.Permission.LOCATION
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
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100f).toInt())
                    if (noZoom) {
                        googleMap!!.moveCamera(cameraUpdate)
                    } else {
                        googleMap!!.animateCamera(cameraUpdate, object : GoogleMap.CancelableCallback {
                            override fun onFinish() {
                                // After the framing, scrolls the camera down by 40 dp so the
                                // framed points move up on screen, clear of the bottom sheet.
                                val cu = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(this@TaskDetailsActivity, 40f).toFloat())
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
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50f).toInt())
                    if (noZoom) {
                        googleMap!!.moveCamera(cameraUpdate)
                    } else {
                        try {
                            googleMap!!.animateCamera(cameraUpdate, object : GoogleMap.CancelableCallback {
                                override fun onFinish() {
                                    val cu = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(this@TaskDetailsActivity, 40f).toFloat())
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
                    .zoom(Utils.dpToPx(this, 13f).toFloat()).tilt(41.25f).build()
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
                Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), Codes.SnackBarType.ERROR)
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
                .setRequestCode(Codes.Request.VERIFY_BARCODE_AT_DELIVERY_MANUALLY)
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

    /*
     * Drives the task details screen's option menu and the navigation and network actions it starts.
     * It builds a popup whose items depend on access rights and the current task's state, exports the
     * task as a PDF for download, hands off to the earnings screen, switches between related tasks,
     * and asks the server for a masked call. Nearly every method force-unwraps currentTask, so it must
     * be set before any of them runs. parentTasksList, isTaskEditable and currentTask are shared state
     * that the related-task paths rewrite before calling render(), and appManager.currentTask is kept
     * in step on most of those paths.
     */
    /**
     * Anchors the popup to a hidden view at END gravity and changes item visibility and titles
     * after show(), on the menu that is already displayed.
     */
    private fun openTaskOptions() {
        val view = findViewById<View>(R.id.vHiddenView)
        val popupMenu = PopupMenu(this, view, Gravity.END, 0, R.style.appPopupMenu)
        popupMenu.menuInflater.inflate(R.menu.menu_task, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
        val menuRelatedTask = popupMenu.menu.findItem(R.id.menu_related_task)
        // The related-task entry appears for every related_job_type except SINGLE.
        menuRelatedTask.isVisible = currentTask!!.related_job_type != Constants.RelatedTaskType.SINGLE.value
        val menuExportTask = popupMenu.menu.findItem(R.id.menu_export_task)
        // Replaces the English word for "task" with the account's own term; the word is used as a
        // regex pattern.
        menuExportTask.title = Restring.getString(this, R.string.export_task).replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this))

        if (AccessControl.isUpdateTask(this)) {
            // Editing stays open unless the task was completed without failing or being canceled
            if (currentTask!!.taskStatus.value != Constants.TaskStatus.FAILED.value && currentTask!!.taskStatus.value != Constants.TaskStatus.CANCELED.value && currentTask!!.isCompleted) {
                popupMenu.menu.findItem(R.id.menu_edit_task).isVisible = false
            } else {
                popupMenu.menu.findItem(R.id.menu_edit_task).isVisible = true
                popupMenu.menu.findItem(R.id.menu_edit_task).title = Restring.getString(this, R.string.edit_task_menu).replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this))
            }
        } else {
            popupMenu.menu.findItem(R.id.menu_edit_task).isVisible = false
        }

        val menuChangeStatus = popupMenu.menu.findItem(R.id.menu_change_status)
        // Uses the same completed-successfully test as the Edit item, and also needs the
        // change-status permission.
        menuChangeStatus.isVisible = AccessControl.isChangeJobStatus(this) && !(currentTask!!.taskStatus.value != Constants.TaskStatus.FAILED.value && currentTask!!.taskStatus.value != Constants.TaskStatus.CANCELED.value && currentTask!!.isCompleted)

        val title: String
        // For related_job_type 3 in English, the title joins go_to_related, the custom task term
        // lowercased with the current language's locale, and s_word; every other case uses the
        // task's relatedTaskText resource.
        if (currentTask!!.related_job_type == 3 && appManager.isEnglishLanguage(this)) {
            title = Restring.getString(this, R.string.go_to_related) + " " + appManager.callTaskas(this)
                    .lowercase(Locale(appManager.getLanguage(this))) + Restring.getString(this, R.string.s_word)
        } else {
            title = Restring.getString(this, currentTask!!.relatedTaskText)
        }

        popupMenu.menu.findItem(R.id.menu_related_task).title = title
    }

    private fun apiExportJob() {
        // Returns without exporting if storage permission isn't granted yet; the request uses code
        // 10, and the export has to be started again afterwards.
        if (!appManager.askUserToGrantPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Restring.getString(this, R.string.please_grant_permission_to_storage), Codes.Permission.REQUEST_PERMISSION_DOWNLOAD_FILE)) {
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.exportJobPdf(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    Utils.snackBar(this@TaskDetailsActivity, getString(R.string.file_downloading), Toast.LENGTH_LONG)
                    // The response data is the file location, passed to DownloadService with the
                    // relative documents path and the job id.
                    startService(DownloadService.getDownloadService(this@TaskDetailsActivity, commonResponse.data, getDirectoryPath(), currentTask!!.job_id))
                } catch (e: Exception) {
                    // Fall back to opening the file URL directly
                    Utils.redirectUserToUrl(this@TaskDetailsActivity, commonResponse.data)
                    e.printStackTrace()
                }

            }

            override fun failure(error: APIError<*>) {
            }
        })
    }

    private fun getDirectoryPath(): String {
        // Builds a relative path that starts with a separator, of the form "/<app name>/<documents
        // directory>".
        return File.separator + getString(R.string.app_name) + File.separator + Constants.FileType.DOCUMENTS.directory
    }

    /**
     * Bundles the current task's earnings, rating and admin flags, then moves on to nextTask when
     * there is one or the rating flow asks for it, before starting the earnings screen with
     * request code 535.
     */
    private fun openEarningsActivity(changeRating: Boolean, nextTask: Task?) {
        stopPlayer()
        val bundle = Bundle()
        bundle.putString("show_details", "earning")
        bundle.putBoolean("change_rating", changeRating)
        bundle.putParcelable(FleetInfo::class.java.name, getFleetInfo())
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("job_id", currentTask!!.job_id)
        bundle.putBoolean("is_rating_and_comment_enable", currentTask!!.isRatingAndCommentEnable)

        // customer_rating is force-unwrapped, so a task without a rating throws here.
        bundle.putFloat("customer_rating", currentTask!!.customer_rating!!)
        bundle.putBoolean("is_next_task_available", nextTask != null)
        bundle.putBoolean("is_admin_task", currentTask!!.isAdminTask)
        // Saved before currentTask is replaced, because the bundle above describes the old task
        // while currentTask may now point at the next one. Without a next task, only the rating
        // flow moves on from the current task.
        lastTask = currentTask
        if (changeRating || nextTask != null) {
            currentTask = nextTask
            appManager.currentTask = currentTask
        }
        Transition.transitForResult(this, TaskEarningDetailsActivity::class.java, Codes.Request.OPEN_EARNINGS_DETAILS_ACTIVITY, bundle)

    }

    /**
     * For sequential work, a task is editable only if it is the first incomplete task of its own
     * kind in list order, with deliveries and non-deliveries counted separately. Example: in
     * [pickup A done, pickup B open, delivery C open], B and C are editable and A is not. Routed
     * tasks and a null or empty list are always editable.
     */
    fun isTaskEditable(currentJob: Task?, jobList: ArrayList<Task>?): Boolean {
        if (currentJob!!.isRoutedTask || jobList == null || jobList.isEmpty()) {
            return true
        } else if (currentJob.taskType == Constants.TaskType.DELIVERY) {
            for (task in jobList) {
                if (task.taskType == Constants.TaskType.DELIVERY && !task.isCompleted) {
                    return task.job_id.equals(currentJob.job_id, ignoreCase = true)
                }
            }
        } else {
            for (task in jobList) {
                if (task.taskType != Constants.TaskType.DELIVERY && !task.isCompleted) {
                    return task.job_id.equals(currentJob.job_id, ignoreCase = true)
                }
            }
        }
        // Reached when no incomplete task of the same kind exists in the list.
        return false
    }

    private fun renderRelatedTask() {

        // With more than two related jobs, the fresh currentTask is written back into the list and
        // selection moves to RelatedTaskActivity, request code 531.
        if (currentTask!!.related_job_count > 2) {
            for (task in parentTasksList!!) {
                if (task.job_id.equals(currentTask!!.job_id, ignoreCase = true)) {
                    // Replaces the first match only, at the index found by indexOf; set does not
                    // change the list's size, so the loop stays valid until the break.
                    parentTasksList!![parentTasksList!!.indexOf(task)] = currentTask!!
                    break
                }
            }
            val bundle = Bundle()
            bundle.putBoolean("reload_related_task", reloadRelatedTask)
            bundle.putString("job_id", currentTask!!.job_id)
            appManager.currentTask = currentTask
            Transition.transitForResult(this, RelatedTaskActivity::class.java, Codes.Request.OPEN_RELATED_TASK_ACTIVITY, bundle)
        } else {
            // With an exact pair and no reload asked for, the other task is shown from the local
            // list without a network call; every other case fetches from the server.
            if (!reloadRelatedTask && parentTasksList!!.size == 2) {
                // Switch to the other task of the pair
                for (task in parentTasksList!!) {
                    if (!task.job_id.equals(currentTask!!.job_id, ignoreCase = true)) {
                        if (getFleetInfo()!!.isSequentialTask) {
                            isTaskEditable = isTaskEditable(task, parentTasksList)
                        }
                        currentTask = task
                        appManager.currentTask = currentTask
                        render()
                        break
                    }
                }
            } else {
                getRelatedTask()
            }
        }


        // After 300 ms it expands the bottom sheet, whichever branch ran, including the one that
        // starts another activity; the ticks do nothing.
        object : CountDownTimer(300, 100) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }.start()
    }

    /**
     * Asks the server for the tasks related to the current one and makes the first returned task
     * with a different job id the current task. If every returned task has the current id, nothing
     * changes.
     */
    private fun getRelatedTask() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", if (currentTask == null) null else currentTask!!.pickupDeliveryRelationship)
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getRelatedTask(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    val task = commonResponse.toResponseModel(Array<Task>::class.java)
                    // The loop breaks after the first task that differs, so any later tasks in the
                    // response are ignored.
                    for (mTask in ArrayList(Arrays.asList(*task))) {
                        if (currentTask!!.job_id != mTask.job_id) {
                            if (parentTasksList != null && !parentTasksList!!.isEmpty()) {
                                for (i in parentTasksList!!.indices) {
                                    if (parentTasksList!![i].job_id.equals(mTask.job_id, ignoreCase = true)) {
                                        // Overwrites every list entry whose id matches, ignoring
                                        // case, so the list holds the server's copy before
                                        // render().
                                        parentTasksList!![i] = mTask
                                    }
                                }
                            }
                            if (getFleetInfo()!!.isSequentialTask) {
                                isTaskEditable = isTaskEditable(mTask, parentTasksList)
                            }
                            currentTask = mTask

                            render()
                            break
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception while parsing or rendering is reported in a short snackbar
                    // anchored to the content view.
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_parse_response), this@TaskDetailsActivity.window.decorView.findViewById(android.R.id.content), Toast.LENGTH_SHORT)
                }

            }

            override fun failure(error: APIError<*>) {


            }
        })
    }

    private fun callMe() {
        // The message appears at once, before the request is sent; the request's success and
        // failure callbacks are empty.
        showAlert(Restring.getString(this, R.string.mask_call_message))
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask!!.job_id)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.makeMaskCall(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {

            }

            override fun failure(error: APIError<*>) {


            }
        })
    }

    private fun showAlert(message: String) {
        // Dismissing first keeps two alerts from stacking when this is called again.
        if (alertdialog != null)
            alertdialog!!.dismiss()
        alertdialog = AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(object : AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {}
                })
                .build()
        alertdialog!!.show()
    }

    /*
     * Shows one task and lets the user act on it. A bottom sheet over the map trades places with a
     * signature pad. Note and barcode rows are added only after the previous row is filled. Runtime
     * permission results are routed to the action that asked for them. Attached images are recorded in
     * two lists: a new entry is appended to both addImageItems and the task's history, and the history
     * entry is carried through an upload or a local cache, both indexes looked up from it again when
     * it ends (each history add or removal rebuilds addImageItems). On failure those indexes are used
     * to roll the entries back.
     */
    /**
     * Both views take the same new state, the opposite of the overlay's current one. A visible
     * overlay hides both; a hidden overlay shows both. Two calls restore the original state.
     */
    private fun manageNegativeActionUI() {
        val isOverlayVisible = vOverlay!!.visibility == View.VISIBLE
        btnNegativeAction!!.visibility = if (isOverlayVisible) View.GONE else View.VISIBLE
        vOverlay!!.visibility = if (isOverlayVisible) View.GONE else View.VISIBLE
    }

    /**
     * Undoes openSignaturePad: shows the map, hides the pad and expands the sheet with a 170dp
     * peek.
     */
    private fun hideSignatureView() {
        layoutMap!!.visibility = View.VISIBLE
        vSignatureView!!.visibility = View.GONE
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 170f)
    }

    /**
     * Collapses the sheet to a 30dp peek and hides the map, slider and positive action so the pad
     * fills the screen. With a saved bitmap the pad is read-only. An open task then shows the
     * save/reset row, and a completed task shows only the back label. The upload row is hidden in
     * both cases. Without a bitmap the pad is cleared.
     */
    private fun openSignaturePad() {
        rlPositiveAction!!.visibility = View.GONE
        layoutSlider!!.visibility = View.GONE

        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        vSignatureView!!.visibility = View.VISIBLE

        layoutMap!!.visibility = View.GONE
        mBottomSheetBehavior.peekHeight = Utils.dpToPx(this, 30f)
        Utils.hideSoftKeyboard(this)

        Log.i("signatureBitmap", "==" + signatureBitmap)
        if (signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(signatureBitmap)
            spSignaturePad.isEnabled = false
            if (!currentTask!!.isCompleted) {
                rlSaveReset!!.visibility = View.VISIBLE
                tvBackSignature!!.visibility = View.GONE
                rlUploadSignature!!.visibility = View.GONE
            } else {
                rlSaveReset!!.visibility = View.GONE
                tvBackSignature!!.visibility = View.VISIBLE
                rlUploadSignature!!.visibility = View.GONE
            }
        } else {
            clearSignaturePad()
        }
    }

    /**
     * A new row is refused while the first matching field under llNotes is empty or still enabled,
     * meaning it has not been saved. A blank item goes to index 0 so it appears on top; a filled
     * one is appended.
     */
    private fun addNote(addNoteItem: AddNoteItem) {
        val addNotesView = AddNotesView(this).render(addNoteItem)
        if (llNotes!!.childCount > 0) {
            val editText = llNotes!!.findViewById<View>(R.id.etCustomFieldValue) as EditText
            if (editText.text.toString().isEmpty() || editText.isEnabled) {
                Utils.snackBar(this,
                        Restring.getString(this, R.string.please_enter_note_value), window.decorView.findViewById(android.R.id.content), Codes.SnackBarType.MESSAGE)
                Utils.hideSoftKeyboard(this)
                return
            }
        }
        if (addNoteItem.note.isEmpty()) {
            llNotes!!.addView(addNotesView, 0)
        } else {
            llNotes!!.addView(addNotesView)
        }
    }

    private fun addBarcode(addBarcodeItem: AddBarcodeItem, isFocus: Boolean) {
        val addNotesView = AddBarcodeView(this).render(addBarcodeItem)
        if (llBarcode!!.childCount > 0) {
            // Checks child 0 specifically, because blank barcode rows are inserted at index 0
            // below.
            val editText = llBarcode!!.getChildAt(0).findViewById<View>(R.id.etCustomFieldValue) as EditText
            if (editText.text.toString().isEmpty() || editText.isEnabled) {
                Utils.snackBar(this,
                        Restring.getString(this, R.string.please_enter_barcode_value), window.decorView.findViewById(android.R.id.content), Codes.SnackBarType.MESSAGE)
                Utils.hideSoftKeyboard(this)
                return
            }
        }
        if (addBarcodeItem.note.isEmpty()) {
            llBarcode!!.addView(addNotesView, 0)
        } else {
            llBarcode!!.addView(addNotesView)
        }
        // Only callers that pass isFocus open the keyboard on the new row.
        if (isFocus) {
            Utils.showSoftKeyboard(this, addNotesView)
        }
    }

    fun removeNotes(addNotesView: View) {
        llNotes!!.removeView(addNotesView)
    }

    private fun selectImage() {
        if (imageUtils == null) {
            imageUtils = ImageUtils(this)
        }
        // ImageUtils is created lazily, here and in the permission and compression paths, so
        // whichever runs first creates it.
        imageUtils!!.pickImage(Codes.Request.OPEN_CAMERA_ADD_IMAGE, Codes.Request.OPEN_GALLERY_ADD_IMAGE, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult$requestCode")
        // Android delivers empty arrays when the request was interrupted; nothing is run then.
        if (permissions.isEmpty()) {
            return
        }
        val areAllPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (!areAllPermissionsGranted) {
            // A permission that is neither granted nor eligible for a rationale is treated as
            // permanently denied. One such permission is enough to offer the settings screen.
            var isNeverAskAgain = false
            for (permission1 in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission1)) { //denied
                    Log.e("denied", permission1)
                } else if (ActivityCompat.checkSelfPermission(this, permission1) == PackageManager.PERMISSION_GRANTED) { //allowed
                    Log.e("allowed", permission1)
                } else { //set to never ask again
                    Log.e("set to never ask again", permission1)
                    isNeverAskAgain = true
                }
            }
            if (isNeverAskAgain && !isPermissionDialogShowing) {
                val alertDialog = android.app.AlertDialog.Builder(this)
                alertDialog.setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings") { dialog, which ->
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null))
                            // Added because the settings screen is started as a separate task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }
                        .setNegativeButton("Cancel"){ _, _ ->
                            isPermissionDialogShowing = false
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                // Set after show() so later results skip the dialog until a button clears the
                // flag.
                isPermissionDialogShowing = true
            }
            // After any denial the requested action is not run, even if some permissions were
            // granted.
            return
        }

        if (imageUtils == null) {
            imageUtils = ImageUtils(this)
        }
        // Maps each request code to the action waiting on the permission. Codes 3 and 5 both lead
        // to compression.
        when (requestCode) {
            Codes.Permission.LOCATION -> startLocationFetcher()
            Codes.Permission.CAMERA ->
                //start the camera intent to get the image.
                imageUtils!!.startCamera()
            Codes.Permission.READ_FILE ->
                //compress and save the picked image.
                compressAndSaveImageBitmap()
            Codes.Permission.OPEN_GALLERY ->
                //start the intent to pick image from gallery.
                imageUtils!!.openGallery()
            Codes.Permission.SAVE_BITMAP ->
                //compress and save the picked image.
                compressAndSaveImageBitmap()
            Codes.Permission.REQUEST_PERMISSION_DOWNLOAD_FILE -> apiExportJob()
        }
    }

     /**
      * Shows the progress dialog, then posts the compression runnable to the current thread's
      * looper, so it runs after the current message. The try only covers creating and posting; the
      * runnable runs later, outside it.
      */
     fun compressAndSaveImageBitmap() {
        try {
            if (imageUtils == null) {
                imageUtils = ImageUtils(this)
            }
            ProgressDialog.show(this)
            Handler().post { TaskDetailsActivityCompressAndSaveImageBitmapClosure1x1(this, imageUtils!!.compressImage()).run() }
        } catch (e: Exception) {
            e.printStackTrace()
            ProgressDialog.dismiss()
            Utils.snackBar(this,
                    Restring.getString(this, R.string.could_not_read_from_source_text), window.decorView.findViewById(android.R.id.content), Codes.SnackBarType.MESSAGE)
        }

    }

    /**
     * The caption screen gets the image list and whether the "images_caption" optional field is
     * mandatory; its result returns under the same requestCode.
     */
    override fun openAddCaptionsActivity(imageListItems: ArrayList<ImageListItem>, requestCode: Int) {
        val intent = Intent(this, EditImageActivity::class.java)
        intent.putParcelableArrayListExtra("image_list_items", imageListItems)
        val appOptionalField: AppOptionalField = currentTask!!.getAppOptionalField("images_caption")
        intent.putExtra("required", appOptionalField.isMandatory)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Sends the image event with the current location. The history index goes to the callback, which
     * keeps that entry and finds both matching entries in addImageItems and task_history from it.
     */
    private fun apiImageAppOptionField(position2: Int, filePath: String?, extraFields: String?) {
        val requestParams = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask!!.job_id)
                .add("extra_fields", extraFields)
                .add("image", filePath)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build()

        RestClient.getApiInterface(this).addTaskDetails(requestParams.map).enqueue(
                TaskDetailsActivityApiImageAppOptionFieldClosure(this, position2, filePath, extraFields, this, false, true))

    }

    /**
     * Appends a new item and takes the last index. With two items already present, position is 2.
     * A matching history entry is appended the same way for position2.
     */
    internal fun sendImageToServer(filePath: String, caption: String) {
        addImageItems.add(AddImageItem())
        val position = addImageItems.size - 1
        addImageItems[position].image = filePath
        addImageItems[position].captions = caption

        currentTask!!.task_history.add(addImageItems[position].toTaskHistory())
        val position2 = currentTask!!.task_history.size - 1
        val historyEntry = currentTask!!.task_history[position2]
        // Marked as uploading before either branch, so the adapter can show progress until the
        // cache or the callback changes it.
        addImageItems[position].event = Constants.ActionEvent.UPLOADING
        // When caching is required the image is stored locally right away and the upload is
        // skipped.
        if (AppManager.getInstance().isCachingRequiredForTask(this)) {
            cacheImageAppOptionalField(position, position2, filePath, caption)
        } else {
            AppManager.getInstance().updateImage(this, filePath, "acknowledgement_images",
                    object : AWSUploadListener {
                        override fun onUploaded(awsUrl: String) {
                            // The API call is made only after the upload succeeds, using the
                            // uploaded URL rather than the local path.
                            apiImageAppOptionField(currentTask!!.task_history.indexOf(historyEntry), awsUrl, caption)
                        }

                        override fun onError(error: String) {
                            // Other uploads may have failed and been removed since this one began
                            val position = imagePosition(historyEntry)
                            val position2 = currentTask!!.task_history.indexOf(historyEntry)
                            // Caching is checked again because the requirement can change while
                            // the upload runs; if so, the image is kept locally instead of
                            // dropped.
                            if (AppManager.getInstance().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                                cacheImageAppOptionalField(position, position2, filePath, caption)
                            } else {
                                //Image upload failed
                                Utils.snackBar(this@TaskDetailsActivity,
                                        Utils.assign(error, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_upload_image)),
                                        window.decorView.findViewById(android.R.id.content), Codes.SnackBarType.MESSAGE)
                                // Rollback removes the item and the history entry at their current
                                // indexes, each guarded by a size check, and reports
                                // "image_deleted".
                                if (Utils.hasData(addImageItems) && position < addImageItems.size) {
                                    addImageItems.removeAt(position)
                                }
                                if (addImagesAdapter != null) {
                                    addImagesAdapter!!.notifyDataSetChanged()
                                }
                                itemAdded("image_deleted")
                                if (currentTask != null && Utils.hasData(currentTask!!.task_history) && position2 < currentTask!!.task_history.size) {
                                    currentTask!!.task_history.removeAt(position2)
                                }
                            }
                        }

                    })
        }
    }

    /** The image's place in addImageItems, which is rebuilt from the history's "image_added" entries. */
    internal fun imagePosition(historyEntry: TaskHistory): Int {
        return currentTask!!.task_history.takeWhile { it !== historyEntry }.count { "image_added" == it.type }
    }

    internal fun cacheImageAppOptionalField(position: Int, position2: Int, filePath: String?, caption: String?) {
        // A local id from the current time in milliseconds. The history entry is rebuilt next so
        // it carries this id.
        addImageItems[position].id = "" + System.currentTimeMillis()
        currentTask!!.task_history[position2] = addImageItems[position].toTaskHistory()
        // The task is saved with the new history before the image row is queued, so both records
        // exist locally.
        RealmOperations.updateRealmDatabase(this, currentTask!!)
        RealmOperations.insertImage(this, null, "image_added", currentTask!!.job_id, filePath, "", caption)
        // Marked as uploaded locally even though no request was sent, then the change is reported
        // as "image_added", the related-task reload is flagged and the shared task is updated.
        addImageItems[position].event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        if (addImagesAdapter != null) {
            addImagesAdapter!!.notifyDataSetChanged()
        }
        itemAdded("image_added")
        reloadRelatedTask = true
        appManager.currentTask = currentTask
    }

    /*
     * Routes results returned to the task details screen from other activities to the matching task
     * update, keyed by request code. Most branches read a payload from the result intent, such as a
     * custom field, a barcode scan, image URIs or a document URI. They hand it either to currentTask
     * or to a custom field view obtained through a getter, then store the task back with
     * appManager.setCurrentTask. The fields currentTask, lastTask, barcodeReason and
     * barcodeRequestCode are shared state that other code sets before the matching result arrives. For
     * example, barcodeRequestCode decides where a scan result that reaches the else branch goes.
     */
	/**
	 * Only RESULT_OK results are dispatched by request code, and several branches dereference data
	 * with !!, so they expect a non-null result intent.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		Log.e(TAG, "onActivityResult")
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				Codes.Request.OPEN_RELATED_TASK_ACTIVITY -> {//Job edited
					isTaskEditable = data!!.getBooleanExtra("is_task_editable", true)
					// The task is reloaded by the returned job id so that render draws the edited
					// version instead of the stale one.
					currentTask = appManager.getCurrentTask(this, data.getStringExtra("job_id"))
					if (isTaskEditable) {
						dismissSnackbar()
					}
					render()
				}

				Codes.Request.OPEN_EARNINGS_DETAILS_ACTIVITY//show next trip
				-> {
					val extras = data!!.extras
					if (extras != null) {
						// A missing boolean reads as false, so the screen goes back through
						// performBackAction unless the next task is flagged available and
						// currentTask is set, or the task whose earnings were viewed is still shown.
						val isNextTaskAvailable = extras.getBoolean("is_next_task_available")
						if (lastTask != null) {
							// Bundle.getFloat returns 0 when "customer_rating" is absent, so the
							// stored rating then becomes 0.
							lastTask?.setCustomerRating(extras.getFloat("customer_rating"))
							RealmOperations.updateTaskIfExist(this, lastTask)
						}
						if (currentTask != null && isNextTaskAvailable) {
							openNextJob(currentTask!!)
						} else if (currentTask == null || currentTask !== lastTask) {
							performBackAction(false)
						}
					}
				}

				Codes.Request.OPEN_INVOICE_ACTIVITY//show next trip
				-> {
					// Only whether extras exist matters here; their contents are never read.
					if (data!!.extras != null) {
						if (currentTask != null) {
							openNextJob(currentTask!!)
						} else {
							performBackAction(false)
						}
					} else {
						performBackAction(false)
					}
				}
				Codes.Request.OPEN_EDIT_TASK_ACTIVITY -> {
					taskDeleted = true
					performBackAction(false)
				}
				Codes.Request.OPEN_CAMERA_ADD_IMAGE -> {//Click image camera
					compressAndSaveImageBitmap()
					appManager.logFirebaseEvent("task_detail_add_image_camera")
				}

				Codes.Request.OPEN_SUBTASK_ACTIVITY//Custom field received
				-> {
					// The label is the matching key: the first task field whose label equals the
					// returned one is replaced, and the loop breaks, so a later field with the
					// same label keeps its old value.
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)!!
					if (currentTask != null) {
						Log.e(TAG, "CustomField Received: $customField")
						for (index in currentTask!!.fields.custom_field.indices) {
							val customField1 = currentTask!!.fields.custom_field[index]
							if (customField1.label == customField.label) {
								// The stored field's listener is copied onto the returned field
								// and reflect is called with it, but only when the returned field
								// already carries a listener.
								if (customField.listener != null) {
									customField.listener = customField1.listener
									customField.listener.reflect(customField)
								}
								currentTask!!.fields.custom_field[index] = customField
								Log.e(TAG, "CustomField Changed")
								break
							}
						}
						// After the task list is updated, the checklist view is refreshed with the
						// same field and the task is stored on appManager.
						val customFieldRadioLevel = customFieldChecklist
						customFieldRadioLevel?.updateCustomField(customField)
						appManager.setCurrentTask(currentTask)
					}
				}

				Codes.Request.OPEN_CHECKLIST_ACTIVITY//Custom field received
				-> {
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)!!
					if (currentTask != null) {
						Log.e(TAG, "CustomField Received: $customField")
						for (index in currentTask!!.fields.custom_field.indices) {
							val customField1 = currentTask!!.fields.custom_field[index]
							if (customField1.label == customField.label) {
								// This matches 521 except that an exception while rebinding the
								// listener is caught; the replacement is then skipped, but the
								// loop still stops at the first matching label.
								try {
									if (customField.listener != null) {
										customField.listener = customField1.listener
										customField.listener.reflect(customField)
									}
									currentTask!!.fields.custom_field[index] = customField
									Log.e(TAG, "CustomField Changed")
								} catch (e: Exception) {
									e.printStackTrace()
								}
								break
							}
						}
						val customFieldRadioLevel = customFieldChecklist
						customFieldRadioLevel?.updateCustomField(customField)
						appManager.setCurrentTask(currentTask)
					}
				}

				Codes.Request.OPEN_CUSTOM_SIGNATURE_ACTIVITY//Custom field signature received
				-> {
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)!!
					Log.e(TAG, "CustomField Received: $customField")
					for (index in currentTask!!.fields.custom_field.indices) {
						val customField1 = currentTask!!.fields.custom_field.get(index)
						if (customField1.label == customField.label) {
							try {
								// Unlike 521, the listener is copied and reflect is called without
								// a null check on the returned field's listener, and any exception
								// leaves the old field in place.
								customField.listener = customField1.listener
								customField.listener.reflect(customField)
								currentTask!!.fields.custom_field.set(index, customField)
								Log.e(TAG, "CustomField Changed")
							} catch (e: Exception) {
								e.printStackTrace()
							}
							break
						}
					}
					val customFieldSignature = customFieldSignature
					customFieldSignature?.updateCustomField(customField)
					appManager.setCurrentTask(currentTask)
				}

				Codes.Request.OPEN_GALLERY_CUSTOM_FIELD_IMAGE -> {
					//multiple image selected from gallery
					var mClipData: ClipData?
					val customFieldImageView = customFieldImageView
					if (customFieldImageView != null) {
						showLoading("")
						try {
							// A single picked image arrives in data.data. It is wrapped in a
							// ClipData so that getUrisFromClipData serves both single and multiple
							// selections.
							if (data!!.data != null) {
								mClipData = ClipData.newUri(contentResolver, "CustomImageFieldItem", data.data)
								val uris = ImageUtils.getUrisFromClipData(mClipData)
								customFieldImageView.updateMultipleImages(uris)
							} else if (data.clipData != null) {
								mClipData = data.clipData
								// Multi-select is capped at five: with 6 items the loader is
								// hidden, a snackbar naming 5 is shown, and no image is added.
								if (mClipData!!.itemCount > 5) {
									hideLoading()
									Utils.snackBar(this, resources.getString(R.string.you_can_select_only_a_maximum_of_max_images, 5), Codes.SnackBarType.ERROR)
									return
								}
								mClipData = data.clipData

								val uris = ImageUtils.getUrisFromClipData(mClipData!!)

								customFieldImageView.updateMultipleImages(uris)
							}
						} catch (e: Exception) {
							e.printStackTrace()
							hideLoading()
							Utils.snackBar(this,
									Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this,
											R.string.please_try_again_later), Codes.SnackBarType.ERROR)
						}
					}

				}
				// Delegates the photo just taken by the camera to the custom field image view for
				// compression and saving.
				Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE -> customFieldImageView?.compressAndSaveImageBitmap()

				Codes.Request.VERIFY_BARCODE_REQUEST -> {
					//barcode received
					val scanResult = IntentIntegrator.parseActivityResult(resultCode, data)

					// A scan with null contents leaves the verify-barcode field unchanged.
					if (scanResult != null && scanResult.contents != null) {
						val customFieldVerifyBarCode = customFieldVerifyBarcode
						customFieldVerifyBarCode?.verifyBarCodeAndUpdate(scanResult.contents)
					}
				}

				Codes.Request.VERIFY_BARCODE_AT_DELIVERY_AUTOMATICALLY -> {
					//barcode received
					val result = IntentIntegrator.parseActivityResult(resultCode, data)
					if (result != null) {
						if (result.contents != null) {
							// Both sides are compared ignoring case, after the scan is trimmed of
							// characters up to and including space, so a scan of " abc12\n"
							// matches a task barcode "ABC12".
							if (currentTask!!.barcode.equals(result.contents.trim { it <= ' ' }, ignoreCase = true)) {
								currentTask!!.setBarcodeVerified(1)
								tvBarcodeRequiredAtDelivery!!.visibility = View.GONE
								scanBarCodeIVAtDelivery!!.visibility = View.GONE
								llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
								// On a match the task is marked verified, the required label and
								// scan icon are hidden, the confirmation row is shown, and the
								// status change continues with the saved reason. A mismatch or an
								// empty scan resets the sliders instead.
								changeTaskStatus(true, barcodeReason, false)
								barcodeReason = ""
							} else {
								resetSliders()
								Utils.snackBar(this, R.string.invalid_barcode)
							}

						} else {
							resetSliders()
						}
					}
				}

				Codes.Request.VERIFY_BARCODE_AT_DELIVERY_MANUALLY -> {
					//barcode received
					val result = IntentIntegrator.parseActivityResult(resultCode, data)
					// This is the same check as 555 but it only marks the barcode verified; it
					// neither changes the task status nor resets the sliders.
					if (result != null && result.contents != null) {
						if (currentTask!!.barcode.equals(result.contents.trim { it <= ' ' }, ignoreCase = true)) {
							currentTask!!.setBarcodeVerified(1)
							tvBarcodeRequiredAtDelivery!!.visibility = View.GONE
							scanBarCodeIVAtDelivery?.visibility = View.GONE
							llScanBarCodeAtDelivery!!.visibility = View.VISIBLE
							barcodeReason = ""
						} else {
							Utils.snackBar(this, R.string.invalid_barcode)
						}
					}
				}

				Codes.Request.OPEN_GALLERY_ADD_IMAGE//custom field image received from gallery
				-> try {
					if (imageUtils == null) {
						imageUtils = ImageUtils(this)
					}
					ProgressDialog.show(this)
					Handler().post(GalleryImageRunnable(this, data))
					appManager.logFirebaseEvent("task_detail_add_image_gallery")
				} catch (e: Exception) {
					e.printStackTrace()
					ProgressDialog.dismiss()
					Utils.snackBar(this, Restring.getString(this, R.string.problem_in_fetching_image), Codes.SnackBarType.ERROR)
				}

				Codes.Request.OPEN_DOCUMENT_PICKER -> {
					val selectedFileUri = data!!.data
					// The file path is resolved on a background thread in doInBackground, with the
					// progress dialog shown before the work and dismissed in onPostExecute.
					object : AsyncTask<Uri?, Int, String?>() {
						override fun onPreExecute() {
							ProgressDialog.show(this@TaskDetailsActivity)
						}

						override fun doInBackground(vararg params: Uri?): String? {
							return DocumentUtils.getFilePath(this@TaskDetailsActivity, params[0])
						}

						override fun onPostExecute(path: String?) {
							ProgressDialog.dismiss()
							// Accepted types are PDF, CSV, Word, PowerPoint and Excel (both the
							// legacy and the OpenXML formats) and plain text. An empty path, an
							// unknown type or any other type shows the unsupported-document alert,
							// and nothing is uploaded.
							if (!Utils.isEmpty(path) && Utils.getMimeType(path!!) != null) {
								if (Utils.getMimeType(path) != "application/pdf" &&
										Utils.getMimeType(path) != "text/csv" &&
										Utils.getMimeType(path) != "text/comma-separated-values" &&
										Utils.getMimeType(path) != "application/msword" &&
										Utils.getMimeType(path) != "application/vnd.openxmlformats-officedocument.wordprocessingml.document" &&
										Utils.getMimeType(path) != "application/vnd.ms-powerpoint" &&
										Utils.getMimeType(path) != "application/vnd.openxmlformats-officedocument.presentationml.presentation" &&
										Utils.getMimeType(path) != "application/vnd.ms-excel" &&
										Utils.getMimeType(path) != "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" &&
										Utils.getMimeType(path) != "text/plain"
								) {
									AlertDialog.Builder(this@TaskDetailsActivity)
											.message(Restring.getString(this@TaskDetailsActivity, R.string.unsupported_documented_added))
											.button(R.string.ok_text)
											.listener(object : AlertDialog.Listener {
												override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
												}
											}).build()
											.show()
									return
								}
								val customfieldDocumentView = customFieldDocumentView
								// The "captions" extra from the same result intent is uploaded
								// together with the resolved path.
								customfieldDocumentView?.uploadCustomFieldDocument(path, data.getStringExtra("captions"))
								return
							}
							// Empty path or unknown mime type
							AlertDialog.Builder(this@TaskDetailsActivity)
									.message(Restring.getString(this@TaskDetailsActivity, R.string.unsupported_documented_added))
									.button(R.string.ok_text)
									.listener(object : AlertDialog.Listener {
										override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
										}
									}).build()
									.show()
						}
					}.execute(selectedFileUri)
				}

				Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD -> {
					val customFieldImageView = customFieldImageView
					customFieldImageView?.uploadMultipleImages(data?.getParcelableArrayListExtra<ImageListItem>("image_list_items"))
				}
				Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY -> {
					val imageList = data!!.getParcelableArrayListExtra<ImageListItem>("image_list_items")!!
					// Only the first returned item's URL and caption are sent to the server.
					val imageUrl = imageList[0].imageUrl
					val imageCaption = imageList[0].caption
					sendImageToServer(imageUrl, imageCaption)
				}

				else -> {
					//barcode received
					val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
					if (scanResult != null && scanResult.contents != null) {
						when (barcodeRequestCode) {
							Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE -> {
								val customFieldBarCode = customFieldBarcode
								customFieldBarCode?.addBarcode(scanResult.contents)
							}

							Codes.Request.OPEN_SCANNER_ADD_BARCODE -> addBarcode(scanResult.contents)

						}
					}
				}
			}
		} else {
			// Code 527 is checked only for results other than RESULT_OK. Settings.canDrawOverlays
			// exists from API 23 (M) onward, which is why the version is checked first.
			if (requestCode == Codes.Request.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Settings.canDrawOverlays(this)
				}
			}
		}
	}

    /*
     * Captures, saves, uploads and shows a task's signature, and swaps barcode rows into a container
     * for the task detail screen. A stroke on the pad reveals the save and upload controls. Saving
     * fills the pad's transparent strokes onto the signature background colour and writes them as a
     * PNG in the app's files directory. The file then goes either to Realm, when caching is required,
     * or to image upload followed by an add or update API call. Every path ends by adding a task
     * history entry and showing the local file. acknowledgementImage, signatureInsertedId and
     * currentTask are shared across these steps and must be set before a send starts.
     */
    private fun addBarcode(barcode: String) {
        // The new view is inserted at the same index it removed from, so the barcode keeps its
        // place among its siblings; setBarcodeView must run first to point at the right child.
        llBarcode!!.removeViewAt(appOptionalFieldBarCodePosition)
        val addBarcodeView = AddBarcodeView(this)
        val render = addBarcodeView.render(AddBarcodeItem(barcode))
        llBarcode!!.addView(render, appOptionalFieldBarCodePosition)
        // The note is attached after rendering, using a second AddBarcodeItem built from the same
        // barcode text.
        addBarcodeView.addNote(AddBarcodeItem(barcode))
    }

    fun removeBarcode(view: View) {
        llBarcode!!.removeView(view)
    }

    fun openScanner() {
        appManager.logFirebaseEvent("barcode_add_scan")
        val integrator = IntentIntegrator(this)
        // Unlocking orientation lets the scan screen rotate with the device instead of staying
        // fixed.
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

    /**
     * Stores the request code handed over by a custom view.
     */
    override fun setBarcodeRequestCode(barcodeRequestCode: Int) {
        this.barcodeRequestCode = barcodeRequestCode
    }

    override fun setBarcodeView(view: View) {
        // Records the child's current index; if the view is not a child of llBarcode, indexOfChild
        // gives -1.
        appOptionalFieldBarCodePosition = llBarcode!!.indexOfChild(view)
    }

    /**
     * SignaturePad calls this when a stroke begins, so the back option gives way to save/reset and
     * upload only after the user has drawn something.
     */
    override fun onStartSigning() {
        tvBackSignature!!.visibility = View.GONE
        rlSaveReset!!.visibility = View.VISIBLE
        rlUploadSignature!!.visibility = View.VISIBLE
    }

    /**
     * Clears the signature pad and shows the back option again.
     */
    private fun clearSignaturePad() {
        try {
            appManager.logFirebaseEvent("signature_reset")
            // Clearing the pad and re-enabling it lets the user draw again; the buttons then
            // return to the pre-signing state.
            spSignaturePad.clear()
            spSignaturePad.isEnabled = true
            rlSaveReset!!.visibility = View.GONE
            tvBackSignature!!.visibility = View.VISIBLE
        } catch (e: Throwable) {
            e.printStackTrace()
            // Any failure while clearing is reported in a snackbar anchored to the save/reset bar
            // rather than propagated.
            Utils.snackBar(this, Restring.getString(this@TaskDetailsActivity, R.string.an_error_occured_while_clearing_signature), rlSaveReset, Codes.SnackBarType.MESSAGE)
        }

    }

    /**
     * Saves the signature with [saveUserSignature] and then sends it with [sendUserSignature],
     * or updates the existing one with [updateUserSignature], when the device is online or caching is on.
     */
    private fun verifyAndSendUserSignature() {
        // Going ahead only needs one of the two conditions, because the caching path stores the
        // signature without any network call.
        if (!NetworkUtils.isDeviceOnline(this) && !appManager.isCachingRequiredForTask(this)) {
            Utils.snackBar(this@TaskDetailsActivity, getString(R.string.not_connected_to_internet_text))

        } else {
            appManager.logFirebaseEvent("signature_done")
            try {
                // A save that throws is reported and stops here, so nothing is sent.
                saveUserSignature()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
                return
            } catch (io: IOException) {
                io.printStackTrace()
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
                return
            }

            rlSignatureProgress!!.visibility = View.VISIBLE
            rlSignatureImage!!.visibility = View.VISIBLE

            // No recorded id means nothing has been added to this task yet, so the signature is
            // added; otherwise the existing entry is updated.
            if (Utils.isEmpty(signatureInsertedId)) {
                sendUserSignature()
            } else {
                updateUserSignature()
            }
        }
    }

    /**
     * Updates the already added signature, in the cache or by uploading it to the server.
     */
    private fun updateUserSignature() {
        // With caching required, the update is written to the task history and to Realm with the
        // local file path, and nothing is uploaded.
        if (appManager.isCachingRequiredForTask(this)) {
            updateSignature(signatureInsertedId + "")
            RealmOperations.updateRealmDatabase(this, currentTask!!)
            RealmOperations.updateSignature(this, "signature_image_updated", currentTask!!.job_id, acknowledgementImage!!.absolutePath, signatureInsertedId)
        } else {
            hideSignatureView()
            rlSignatureImage!!.isClickable = false
            // The unique id pairs this in-progress entry with the decreaseHitCount call in each
            // upload and API callback, so the counter returns to where it started on every
            // outcome.
            val uniqueId = Utils.getUniqueId()
            increaseHitCount(getString(R.string.update_signature) + "(" + getString(R.string.in_progress) + ")", uniqueId, 1)
            // The file is uploaded to the acknowledgement_images folder first; only its returned
            // URL goes to the update API.
            AppManager.getInstance().updateImage(this, acknowledgementImage!!.path, "acknowledgement_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiUpdateSignatureOptionalField(url, uniqueId)
                }

                // If caching has become required since the send began, a failed upload falls back
                // to the cache; otherwise the image view is hidden and made tappable again.
                override fun onError(error: String) {
                    decreaseHitCount(uniqueId)
                    if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                        cacheUpdateSignatureOptionalField()
                    } else {
                        rlSignatureImage!!.isEnabled = true
                        rlSignatureImage!!.isClickable = true
                        rlSignatureImage!!.visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * @param uniqueId Identifier of the in-progress entry added with [increaseHitCount].
     */
    private fun apiUpdateSignatureOptionalField(imageUrl: String, uniqueId: String) {
        // Sends the update as type signature_image_updated with the existing entry id, an empty
        // text and the device's last stored coordinates.
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_updated")
                .add("text", "")
                .add("job_id", currentTask!!.job_id)
                .add("id", signatureInsertedId)
                .add("image", imageUrl)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.updateTaskDetail(params.map).enqueue(object : ApiResponseCallback<CommonResponse>(this, false, true) {
            // The task history and Realm keep the local file path, not the uploaded URL, so the
            // signature can be shown without downloading it.
            override fun onSuccess(baseModel: CommonResponse, message: String?) {
                updateSignature(signatureInsertedId + "")
                RealmOperations.updateRealmDatabase(this@TaskDetailsActivity, currentTask!!)
                RealmOperations.updateSignature(this@TaskDetailsActivity, "signature_image_updated", currentTask!!.job_id, acknowledgementImage!!.absolutePath, signatureInsertedId)

                decreaseHitCount(uniqueId)
            }

            // A server error is shown as a snackbar only when the signature cannot fall back to
            // the cache.
            override fun onError(error: NetworkError) {
                decreaseHitCount(uniqueId)
                if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                    cacheUpdateSignatureOptionalField()
                } else {
                    error.showSnackBar(Codes.SnackBarType.MESSAGE)
                }
            }

            // A transport failure falls back to the cache when it is required; otherwise the
            // progress is hidden and a message is shown.
            override fun onFailure(failure: Throwable?) {
                decreaseHitCount(uniqueId)
                if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                    cacheUpdateSignatureOptionalField()
                } else {
                    rlSignatureProgress!!.visibility = View.GONE
                    rlSignatureImage!!.isClickable = true
                    Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.please_try_again_later), Codes.SnackBarType.ERROR)
                }
            }
        })
    }

    /**
     * Records a signature update locally in the same way as a successful update request.
     */
    internal fun cacheUpdateSignatureOptionalField() {
        updateSignature(signatureInsertedId + "")
        RealmOperations.updateRealmDatabase(this, currentTask!!)
        RealmOperations.updateSignature(this, "signature_image_updated", currentTask!!.job_id, acknowledgementImage!!.absolutePath, signatureInsertedId)
    }

    /**
     * Adds a new signature, in the cache or by uploading it to the server.
     */
    private fun sendUserSignature() {
        // When caching is required, the new signature is recorded locally at once and the upload
        // below is skipped.
        if (appManager.isCachingRequiredForTask(this)) {
            cacheSignatureOptionalField()
        } else {
            rlSignatureImage!!.isClickable = false
            hideSignatureView()
            val uniqueId = Utils.getUniqueId()
            // The add path uses its own in-progress label with a space before the bracket; the id
            // ties it to the matching decreaseHitCount call.
            increaseHitCount(getString(R.string.add_signature) + " (" + getString(R.string.in_progress) + ")", uniqueId, 1)
            AppManager.getInstance().updateImage(this, acknowledgementImage!!.absolutePath, "acknowledgement_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiSignatureOptionalField(url, uniqueId)
                }

                // On upload failure without caching, the progress view is hidden and the upload
                // error text is shown.
                override fun onError(error: String) {
                    decreaseHitCount(uniqueId)
                    if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                        cacheSignatureOptionalField()
                    } else {
                        rlSignatureProgress!!.visibility = View.GONE
                        Utils.snackBar(this@TaskDetailsActivity, error)
                    }
                }
            })
        }
    }

    /**
     * @param uniqueId Identifier of the in-progress entry added with [increaseHitCount].
     */
    private fun apiSignatureOptionalField(imageUrl: String, uniqueId: String) {
        // Builds the add request as type signature_image_added with the uploaded image URL, a null
        // app_id, empty text and the last stored coordinates.
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_added")
                .add("job_id", currentTask!!.job_id)
                .add("text", "")
                .add("image", imageUrl)
                .add("app_id", null)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.addTaskDetails(params.map).enqueue(object : ApiResponseCallback<CommonResponse>(this, false, true) {
            // The id the server returns for the new entry becomes the id of the local history
            // entry.
            override fun onSuccess(baseModel: CommonResponse, message: String?) {
                decreaseHitCount(uniqueId)
                addSignature(baseModel.toResponseModel(UniversalPojo::class.java).insertedID)
            }

            override fun onError(error: NetworkError) {
                decreaseHitCount(uniqueId)
                if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                    cacheSignatureOptionalField()
                } else {
                    rlSignatureProgress!!.visibility = View.GONE
                    error.showSnackBar(Codes.SnackBarType.MESSAGE)
                }
            }

            override fun onFailure(failure: Throwable?) {
                decreaseHitCount(uniqueId)
                if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                    cacheSignatureOptionalField()
                } else {
                    rlSignatureProgress!!.visibility = View.GONE
                }
            }
        })
    }

    /**
     * The given id is stored in signatureInsertedId and used as the id of the history entry.
     */
    internal fun addSignature(signatureInsertedId: String?) {
        this.signatureInsertedId = signatureInsertedId
        val history = TaskHistory()
        history.id = signatureInsertedId
        history.type = "signature_image_added"
        // The description holds the local path, so showSignature takes its file branch for this
        // entry.
        history.description = acknowledgementImage!!.absolutePath
        currentTask!!.task_history.add(history)
        hideSignatureView()
        showSignature(acknowledgementImage!!.absolutePath)
    }

    /**
     * Records a new signature locally and saves it to Realm with an empty id.
     */
    internal fun cacheSignatureOptionalField() {
        // Setting the field to "" keeps later signing on the add path.
        signatureInsertedId = ""
        addSignature(signatureInsertedId + "")
        rlSignatureProgress!!.visibility = View.GONE
        rlSignatureImage!!.isClickable = true
        RealmOperations.updateRealmDatabase(this, currentTask!!)
        RealmOperations.updateSignature(this, "signature_image_added", currentTask!!.job_id, acknowledgementImage!!.absolutePath, "")
    }

    /**
     * Adds an update entry for the signature to the task history and shows the saved signature.
     */
    internal fun updateSignature(insertedId: String?) {
        // Unlike addSignature, this also hides the progress view and makes the image tappable
        // again, because the update paths depend on it to finish their UI.
        val history = TaskHistory()
        history.id = insertedId
        history.type = "signature_image_updated"
        history.description = acknowledgementImage!!.absolutePath
        currentTask!!.task_history.add(history)
        hideSignatureView()
        showSignature(acknowledgementImage!!.absolutePath)
        rlSignatureProgress!!.visibility = View.GONE
        rlSignatureImage!!.isClickable = true

    }

    /**
     * Writes the signature, drawn on the signature background colour, to a PNG file in the app's files directory.
     */
    @Throws(OutOfMemoryError::class, IOException::class)
    private fun saveUserSignature() {

        val path = filesDir
        // The name joins the job id and the current time in milliseconds, for example
        // task_signature_42_<millis>.png for job 42, so repeated signatures of one task do not
        // overwrite each other.
        acknowledgementImage = File(path, "task_signature_" + currentTask!!.job_id + "_" + System.currentTimeMillis() + ".png")
        // If no bitmap is available, the user sees an error and no file is written, although
        // acknowledgementImage has already been pointed at the new name.
        val bitmap = blackSignatureBitmap ?: run {
            Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
            return
        }
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality argument of 0 and keeps every pixel.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)
        FileOutputStream(acknowledgementImage).use { fos ->
            fos.write(bos.toByteArray())
            fos.flush()
        }
    }

    /**
     * Builds an opaque copy of the pad's drawing: an ARGB_8888 bitmap of the same size is filled
     * with color_signature_bg and the transparent strokes are drawn over it at the origin.
     */
    private val blackSignatureBitmap: Bitmap?
        get() {
            val srcBitmap: Bitmap = spSignaturePad.transparentSignatureBitmap

            val destBitmap: Bitmap = Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(destBitmap)
            canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg))
            canvas.drawBitmap(srcBitmap, 0f, 0f, null)
            return destBitmap
        }

    /**
     * Shows a signature from a remote URL or a local file path; a null argument only gets logged.
     */
    private fun showSignature(image: String?) {
        Log.e(TAG, "loadImage: " + image)
        image ?: return
        rlSignatureImage!!.isClickable = false
        rlSignatureImage!!.visibility = View.VISIBLE

        // The http and https prefixes decide between a network load and a local file load.
        if (image.startsWith("http://") || image.startsWith("https://")) {
            imgSignature?.let {
                PicassoUtils.loadImage(image, it, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        rlSignatureProgress?.visibility = View.GONE
                        // After a remote load, the image is tappable only when a task is loaded
                        // and can still be edited.
                        rlSignatureImage!!.isClickable = currentTask != null && currentTask!!.isEditable
                    }

                    override fun onError(e: Exception) {
                        rlSignatureProgress?.visibility = View.GONE
                    }
                })
            }
        } else {
            Log.e("Local Image", image)
            val f = File(image)
            // A path that no longer exists on disk leaves the image container visible but loads
            // nothing into it.
            if (f.exists()) {
                // Remembering the existing file lets a later update re-upload it without drawing
                // it again.
                acknowledgementImage = f
                imgSignature?.let {
                    PicassoUtils.loadImage(image, it, object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            rlSignatureImage!!.isClickable = currentTask != null && currentTask!!.isEditable

                        }

                        override fun onError(e: Exception) {

                        }
                    })
                }

                // The file is also decoded into signatureBitmap as ARGB_8888; decode errors and
                // out-of-memory errors are caught and leave the previous bitmap in place.
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                try {
                    signatureBitmap = BitmapFactory.decodeFile(image, options)
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.fillInStackTrace()
                }

            }
        }
    }

    /**
     * A custom view calls this to report which CustomField it belongs to.
     */
    override fun setCustomFieldPosition(customFieldViewPosition: CustomField) {
        this.customFieldViewPosition = customFieldViewPosition
    }

    /*
     * Decides whether a task may move to its next status when the user acts on a status slider, and
     * shows what is still missing when it may not. resolveAction stops playback, logs the chosen
     * status and runs the requirement checks. A start needs its before-start custom fields; a move to
     * SUCCESSFUL needs the mandatory notes, barcodes, images, signature and remaining custom fields,
     * and no upload still in progress. Missing items appear in a TaskMandatoryFieldsDialog whose
     * dismissal resets the sliders. All of this reads the shared currentTask, which must be set before
     * resolveAction runs because it is dereferenced with !!.
     */
    /**
     * Copies the property to a local first, so the null check and the call act on the same
     * reference; when no image view exists, nothing happens.
     */
    override fun deleteCustomFieldImage(position: Int) {
        val customFieldImageView = customFieldImageView
        customFieldImageView?.deleteImage(position)
    }

    /**
     * Same pattern as image deletion: when no document view exists, nothing happens.
     */
    override fun deleteCustomFieldDocument(position: Int) {
        val customFieldDocument = customFieldDocumentView
        customFieldDocument?.deleteDocument(position)
    }

    /**
     * Offers two ways to add a barcode and logs which one was chosen, so analytics can tell a
     * camera scan from typed entry.
     */
    override fun scanBarcodePopup(message: String) {
        appManager.logFirebaseEvent("barcode_add")
        OptionsDialog.Builder(this).message(message).positiveButton(R.string.scan)
            .negativeButton(R.string.manually)
            .listener(object : com.obvalin.dialog.OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    appManager.logFirebaseEvent("barcode_add_scan")
                    IntentIntegrator(this@TaskDetailsActivity).apply {
                        // Unlocking orientation lets the ZXing scanner follow the device rotation
                        // instead of a fixed orientation.
                        setOrientationLocked(false)
                    }.initiateScan()
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    appManager.logFirebaseEvent("barcode_add_manual")
                    // For any other request code the manual choice only logs the event and closes
                    // the dialog.
                    if (barcodeRequestCode == Codes.Request.OPEN_SCANNER_CUSTOMFIELD_BARCODE) {
                        Utils.showSoftKeyboard(this@TaskDetailsActivity)
                        customFieldBarcode?.addBarcodeManually()
                    }
                }
            }).build().show()
    }

    /**
     * Runs the checks in a fixed order: completion requirements first, then before-start fields,
     * then an optional confirmation. Any failing check returns early, so the status never changes
     * while something is missing.
     */
    private fun resolveAction(isPositive: Boolean) {
        stopPlayer()
        logFirebaseEvent(isPositive)
        var isTaskForMandatoryFieldCompleted = true

        // For a negative action the flag stays true, so only positive moves are gated by
        // requirements.
        if (isPositive) {// checking all mandatory fields are added or not.
            isTaskForMandatoryFieldCompleted = checkTaskForCompletion()
        }

        // user is marking task as started
        if (isPositive && currentTask!!.isNextStatusIsStart) {
            // checking all before start mandatory fields are added or not.
            if (currentTask!!.hasCustomFields()) {
                var isCustomFieldPassed = true
                val inCompleteCustomFields = arrayListOf<String>()
                for (customField in currentTask!!.fields.custom_field) {
                    // Only fields flagged before-start are validated here. Conditional fields are
                    // still walked so that before-start children under the selected option are
                    // also checked.
                    if (customField.isBeforeStart) {
                        isCustomFieldPassed =
                            checkFieldsRequired(isCustomFieldPassed, inCompleteCustomFields, customField)
                    }
                    if ((customField.data_type.equals("Conditional-Checkbox", true)
                                || customField.data_type.equals("Conditional-Dropdown", true))
                    ) {
                        isCustomFieldPassed = checkConditionalFieldsRequired(
                                isCustomFieldPassed, inCompleteCustomFields, customField, true)
                    }
                }
                // The dialog lists each incomplete label. Returning here skips the status change
                // entirely; the sliders are reset only after the user dismisses the dialog.
                if (!isCustomFieldPassed) {
                    TaskMandatoryFieldsDialog.Builder(this)
                        .message(Restring.getString(this, R.string.fields_mandatory_text))
                        .add(Restring.getString(this, R.string.custom_fields_text),
                            inCompleteCustomFields.toTypedArray(), View.OnClickListener { })
                        .itemBullet('*').subItemBullet('-')
                        .listener(object : TaskMandatoryFieldsDialog.Listener {
                            override fun performPostAlertAction(backpack: Bundle?) {
                                resetSliders()
                            }
                        }).build().show()
                    return
                }
            }
        }
        // checkTaskForCompletion has already shown a dialog or snackbar for this failure, so
        // simply returning is enough.
        if (!isTaskForMandatoryFieldCompleted) {
            return
        }
        // When the "confirm" optional field is shown, the user is asked first; otherwise the
        // status changes immediately.
        val appOptionalField = currentTask!!.getAppOptionalField("confirm")

        if (appOptionalField != null && appOptionalField.isShow) {
            askUserToChangeTaskStatus(isPositive)
        } else {
            performChangeTaskStatusAction(isPositive)
        }
    }

    /**
     * Adds the field to [inCompleteCustomFields] if it is incomplete or holds an invalid value.
     */
    private fun checkFieldsRequired(isCustomFieldPassed: Boolean, inCompleteCustomFields: java.util.ArrayList<String>,
        customField: CustomField
    ): Boolean {
        // The result can only turn false here, never back to true, so a failure carried in from
        // earlier fields survives across the whole loop.
        var isCustomFieldPassed1 = isCustomFieldPassed
        if (customField.isInComplete) {
            val status = customField.status
            // A status note is appended only for states other than NONE or SUCCESSFUL. A field in
            // such a state is listed as its label followed by " (message...)". Otherwise the entry
            // is the label plus a trailing space.
            val statusMessage = if (status != null && status != Constants.ActionEvent.NONE
                && status != Constants.ActionEvent.SUCCESSFUL)
                " (" + status.getMessage(this) + "...)" else ""
            inCompleteCustomFields.add(customField.getLabelName(this) + " " + statusMessage)
            isCustomFieldPassed1 = false
        }

        if (customField.needsUpdate()) {
            // The outer assign takes updatedValue together with the result of assigning fleet_data
            // and data, which sets the order in which those three sources are weighed.
            val initValue = Utils.assign(customField.updatedValue, Utils.assign(
                customField.fleet_data, customField.data))
            try {
                var errorMessage: String? = null
                if (customField.data_type != null) {
                    when (customField.data_type) {
                        "Email" -> if (initValue.isNotEmpty() || customField.isMandatory) if (!Utils.isEmailValid(
                                initValue
                            )
                        ) errorMessage = Restring.getString(this, R.string.invalid_email)
                        "URL" -> if (initValue.isNotEmpty() || customField.isMandatory) if (!Utils.isUrlValid(
                                initValue
                            )
                        ) errorMessage = Restring.getString(this, R.string.invalid_url)
                        "Telephone" -> if (initValue.isNotEmpty() || customField.isMandatory) if (!Utils.isValidPhoneNumber(
                                initValue
                            )
                        ) errorMessage = Restring.getString(this, R.string.invalid_phone_number)
                    }
                }
                if (errorMessage != null) {
                    try {
                        inCompleteCustomFields.add(customField.getLabelName(this) + "(" + errorMessage + ")")
                        isCustomFieldPassed1 = false
                    } catch (e: Exception) {
                        isCustomFieldPassed1 = false
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A mandatory conditional checkbox fails when its fleet_data is empty or equals "false" in
        // any case; "FALSE" fails the same as "false".
        if (customField.data_type.equals("Conditional-Checkbox", true)) {
            if (customField.isMandatory && (Utils.isEmpty(customField.fleet_data)
                    || customField.fleet_data.equals("false", true))
            ) {
                isCustomFieldPassed1 = false
                inCompleteCustomFields.add(customField.getLabelName(this))
            }
        }
        return isCustomFieldPassed1
    }

    /**
     * Used to log the task status event.
     *
     * @param isPositive indicates whether user tapped on positive slider.
     */
    private fun logFirebaseEvent(isPositive: Boolean) {
        // Picks the status matching the slider that was used, so the logged event names the target
        // state.
        val nextStatus = (if (isPositive) currentTask!!.nextPositiveStatus else
            currentTask!!.nextNegativeStatus)
        val status = Restring.getString(this, nextStatus.passiveResourceId)
        val eventParams = Bundle().apply {
            putString("status", status)
            putBoolean("is_slider_enable", currentTask!!.hasSliders())
        }
        appManager.logFirebaseEvent("task_detail_view_task_status", eventParams)
    }

    /**
     * Used to check all mandatory information have been added to the task to mark task successful.
     */
    private fun checkTaskForCompletion(): Boolean {
        // Only a move to SUCCESSFUL is gated here; any other next status passes at once, for
        // example a start, whose own checks are in resolveAction.
        if (currentTask!!.nextPositiveStatus.value != Constants.TaskStatus.SUCCESSFUL.value) {
            return true
        }
        var areAllRequirementsFulfilled: Boolean
        val isSignatureAdded = signatureInsertedId != null // signature is added
        var noOfNotes = 0
        var noOfImages = 0
        var noOfBarcodes = 0
        // Both added and updated text entries count as notes, and both barcode kinds count as
        // barcodes. History types not listed here are ignored.
        for (historyItem in currentTask!!.getTask_history()) { // [text_added,text_updated,image_added,barcode_added,barcode_updated]
            when(historyItem.type) {
                "text_added", "text_updated" -> noOfNotes++
                "image_added" -> noOfImages ++
                "barcode_updated", "barcode_added" -> noOfBarcodes ++
            }
        }
        // Each upload check shows its own snackbar and resets the sliders. Because of
        // short-circuiting, only the first busy upload reports; later checks never run.
        if (!isAppOptionalImageUploading() && !isAudioUploading() && !isDocumentUploading()
            && !isCustomFieldImageUploading()
        ) {
            // checking whether notes field is added or not.
            val areNotesAdded: Boolean

            // checking whether image field is added or not.
            val areImagesAdded : Boolean

            // checking whether barcode is added or not.
            val areBarcodesAdded : Boolean

            // checking whether signature is added or not.
            val isSignatureAdded1 : Boolean

            // Each requirement fails only when its optional field exists, is mandatory and has no
            // entries; for example, mandatory notes with noOfNotes 0 gives false. An absent field
            // always passes.
            areNotesAdded = currentTask!!.hasAppOptionalField("notes").let {
                if (it) {
                    val notesField = currentTask?.getAppOptionalField("notes")
                    !(notesField!!.isMandatory && noOfNotes <= 0)
                } else true
            }

            areBarcodesAdded = currentTask!!.hasAppOptionalField("barcode").let {
                if (it) {
                    val barcodeField = currentTask?.getAppOptionalField("barcode")
                    !(barcodeField!!.isMandatory && noOfBarcodes <= 0)
                } else true
            }

            areImagesAdded = currentTask!!.hasAppOptionalField("images").let {
                if (it) {
                    val imageField = currentTask?.getAppOptionalField("images")
                    !(imageField!!.isMandatory && noOfImages <= 0)
                } else true
            }

            isSignatureAdded1 = currentTask!!.hasAppOptionalField("signature").let {
                if (it) {
                    val signatureField = currentTask?.getAppOptionalField("signature")
                    !(signatureField!!.isMandatory && !isSignatureAdded)
                } else true
            }

            var isCustomFieldPassed = true
            var inCompleteCustomFields: ArrayList<String>? = null
            // This is the mirror of the start check in resolveAction: only fields not flagged
            // before-start are validated. Conditional fields are walked with checkBeforeStart
            // false.
            if (currentTask!!.hasCustomFields()) {
                isCustomFieldPassed = true
                inCompleteCustomFields = ArrayList()
                for (customField in currentTask!!.fields.custom_field) {
                    if (!customField.isBeforeStart) {
                        isCustomFieldPassed = checkFieldsRequired(isCustomFieldPassed,
                                inCompleteCustomFields, customField)
                    }
                    if ((customField.data_type.equals("Conditional-Checkbox", true)
                                || customField.data_type.equals("Conditional-Dropdown", true))
                    ) {
                        isCustomFieldPassed =
                            checkConditionalFieldsRequired(isCustomFieldPassed, inCompleteCustomFields
                                , customField, false)
                    }
                }
            }
            areAllRequirementsFulfilled = areNotesAdded && areBarcodesAdded && areImagesAdded &&
                    isSignatureAdded1 && isCustomFieldPassed
            // One line is added per unmet group, so the dialog lists exactly what blocks
            // completion.
            if (!areAllRequirementsFulfilled) {
                val builder = TaskMandatoryFieldsDialog.Builder(this)
                    .message(Restring.getString(this, R.string.fields_mandatory_text))
                if (!areNotesAdded) {
                    builder.add(Restring.getString(this, R.string.add_notes))
                }
                if (!areBarcodesAdded) {
                    builder.add(Restring.getString(this, R.string.add_barcode))
                }
                if (!areImagesAdded) {
                    builder.add(Restring.getString(this, R.string.add_images))
                }
                if (!isSignatureAdded1) {
                    builder.add(Restring.getString(this, R.string.add_signature))
                }
                if (!isCustomFieldPassed) {
                    // The list is non-null here: isCustomFieldPassed can only be false when the
                    // custom-field branch ran and created it.
                    builder.add(Restring.getString(this, R.string.custom_fields_text), inCompleteCustomFields!!
                        .toTypedArray(), View.OnClickListener { })
                }
                // The bottom sheet is expanded before the dialog is shown, so the missing inputs
                // are visible once the dialog closes.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                builder.itemBullet('*').subItemBullet('-').listener(
                    object : com.obvalin.dialog.TaskMandatoryFieldsDialog.Listener {
                        override fun performPostAlertAction(backpack: Bundle?) {
                            resetSliders()
                        }
                    }).build().show()
            }
        } else {
            // An upload still in progress counts as unfulfilled, so completion is refused until it
            // finishes.
            areAllRequirementsFulfilled = false
        }
        return areAllRequirementsFulfilled
    }

    /**
     * Used to check whether mandatory conditional fields are added or not.
     */
    private fun checkConditionalFieldsRequired(
        isCustomFieldPassed: Boolean, inCompleteCustomFields: java.util.ArrayList<String>,
        customField: CustomField, checkBeforeStart: Boolean
    ): Boolean {
        // Only children of the option whose value equals fleet_data (ignoring case) are checked.
        // For example, with fleet_data "Yes" and options "Yes" and "No", only the items under
        // "Yes" are validated.
        var isCustomFieldPassed1 = isCustomFieldPassed
        // With no selection recorded, no children are checked and the incoming flag is returned
        // unchanged.
        if (Utils.hasData(customField.fleet_data)) {
            var i = 0
            val size = customField.childItemList.size
            while (i < size) {
                val value = customField.childItemList[i]
                // The loop does not stop at the first match, so several options with the same
                // value are all checked.
                if (value.value.equals(customField.fleet_data, ignoreCase = true)) {
                    for (childCustomField in value.items) {
                        if (checkBeforeStart) {
                            if (childCustomField.isBeforeStart) {
                                isCustomFieldPassed1 = checkFieldsRequired(isCustomFieldPassed1, inCompleteCustomFields, childCustomField)
                            }
                        } else {
                            if (!childCustomField.isBeforeStart) {
                                isCustomFieldPassed1 = checkFieldsRequired(isCustomFieldPassed1, inCompleteCustomFields, childCustomField)
                            }
                        }

                        if ((childCustomField.data_type.equals("Conditional-Checkbox", true)
                                    || childCustomField.data_type.equals("Conditional-Dropdown", true))
                        ) {
                            // Recurses into nested conditional fields with the same before-start
                            // mode, so selected branches are validated at any depth.
                            isCustomFieldPassed1 = checkConditionalFieldsRequired(
                                    isCustomFieldPassed1, inCompleteCustomFields, childCustomField, checkBeforeStart)
                        }
                    }
                }
                i++
            }
        }
        return isCustomFieldPassed1
    }

    /**
     * @return true if image is uploading or in process of uploading else false.
     */
    private fun isCustomFieldImageUploading(): Boolean {
        // Guards every level against null, because a task may have no fields or no custom fields
        // at all.
        if (currentTask != null && currentTask!!.fields != null && currentTask!!.fields.custom_field != null) {
            for (customField in currentTask!!.fields.custom_field) {
                if (customField.data_type.equals("Image", ignoreCase = true)
                    && Utils.hasData(customField.imageListItems)
                ) {
                    for (imageItem in customField.imageListItems) {
                        // The first image still processing resets the sliders, shows a snackbar
                        // and ends the scan. A single busy image in any Image field blocks
                        // completion.
                        if (imageItem.event.isProcessing) {
                            resetSliders()
                            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text),
                                Codes.SnackBarType.MESSAGE)
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * @return true if image is uploading or in process of uploading else false.
     */
    private fun isAppOptionalImageUploading(): Boolean {
        // Stops at the first item whose event is UPLOADING; the result reflects only whether such
        // an item exists.
        var isImageUploading = false

        for (item in addImageItems) {
            isImageUploading = item.event === Constants.ActionEvent.UPLOADING
            if (isImageUploading) {
                break
            }
        }
        if (isImageUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text),
                Codes.SnackBarType.MESSAGE)
            resetSliders()
        }
        return isImageUploading
    }

    /**
     * @return true if audio is uploading or in process of uploading else false.
     */
    private fun isAudioUploading(): Boolean {
        // A missing audio view counts as not uploading; only the UPLOADING status blocks
        // completion.
        val isInProcess = customFieldAudioView != null && customFieldAudioView?.status === Constants.ActionEvent.UPLOADING
        if (isInProcess) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_audio_text),
                Codes.SnackBarType.MESSAGE)
            resetSliders()
        }
        return isInProcess
    }

    /**
     * @return true if document is uploading or in process of uploading else false.
     */
    private fun isDocumentUploading(): Boolean {
        // Same rule as audio: only a document view whose status is UPLOADING blocks completion,
        // and a missing view counts as idle.
        val isInProcess = customFieldDocumentView != null && customFieldDocumentView?.status === Constants.ActionEvent.UPLOADING
        if (isInProcess) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text),
                Codes.SnackBarType.MESSAGE)
            resetSliders()
        }
        return isInProcess
    }

    /*
     * Drives a task's status change from a driver's confirmation through optional failure reason
     * entry, location freshness handling, customer OTP verification and a distance-to-task check. A
     * confirmed action goes to performChangeTaskStatusAction, which asks for a reason when the next
     * negative status is a failure, then to sendLocationAndChangeTaskStatus, which either uploads
     * stored paths first or calls performChangeTaskStatus directly. performChangeTaskStatus shows an
     * OtpDialog when the fleet requires OTP at the target status, and checkOtp verifies it on the
     * server before the status change proceeds. Most methods dereference currentTask with !!, so it
     * must be set before any of them runs. fleetInfo is cached lazily from appManager.
     */
    private fun askUserToChangeTaskStatus(isPositive: Boolean) {
        // Confirming runs the status change, and declining only resets the sliders, so nothing is
        // sent.
        ConfirmationDialog.Builder(this@TaskDetailsActivity)
            .listener(object : ConfirmationDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    performChangeTaskStatusAction(isPositive)
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    resetSliders()
                }
            })
            .build()
            .show()
    }

    private fun performChangeTaskStatusAction(isPositive: Boolean) {
        // Only negative moves can need a reason; positive moves always go straight on with a null
        // reason.
        if (!isPositive) {
            if (checkTaskForFailure()) {
                addReasonDialog()
                return
            }
        }
        sendLocationAndChangeTaskStatus(isPositive, null)
    }

    private fun addReasonDialog() {
        // Predefined cancel reasons get their own selection dialog
        if (getFleetInfo()!!.cancel_reasons != null && getFleetInfo()!!
                .cancel_reasons.isNotEmpty()
        ) {
            addReasonForUpdatingStatusDialog(currentTask!!.nextNegativeStatus.value, true)
            return
        }
        val context = this
        val alertDialog = android.app.AlertDialog.Builder(context)
        alertDialog.setTitle(
            Restring.getString(
                context,
                R.string.add_a_reason_text
            )
        )
        val dialogInflater = LayoutInflater.from(context)
        // Uses the decor view's root only for layout parameters; attachToRoot is false, so the
        // dialog owns the view.
        val view =
            dialogInflater.inflate(
                R.layout.text_inpu_password,
                window.decorView.rootView as ViewGroup, false
            )
        val input = view.findViewById<EditText>(R.id.input)

        input.hint =
            Restring.getString(context, R.string.add_a_reason_text)
        alertDialog.setView(view)
        // The positive button gets its own click listener once the dialog is shown
        alertDialog.setPositiveButton(
            Restring.getString(
                context,
                R.string.submit
            )
        ) { _, _ -> }
        alertDialog.setNegativeButton(
            Restring.getString(
                context,
                R.string.discard_text
            )
        ) { dialog, _ ->
            Utils.hideSoftKeyboard(
                this@TaskDetailsActivity,
                input
            )
            val bundle = Bundle()
            bundle.putString(
                "status", Restring.getString(
                    this@TaskDetailsActivity,
                    currentTask!!.nextNegativeStatus.passiveResourceId
                )
            )
            appManager.logFirebaseEvent("task_failed_reason_cancelled", bundle)
            dialog.cancel()
            resetSliders()
        }
        val dialog = alertDialog.create()
        dialog.show()
        // Both flags are set so the only ways out are Submit with text or Discard.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        input.requestFocus()
        // Installed after show() so it replaces the default handler that would dismiss the dialog,
        // which keeps it open when the input is blank.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener { _ ->
                val text = input.text.toString().trim { it <= ' ' }
                if (text.isEmpty()) {
                    input.error =
                        Restring.getString(
                            this@TaskDetailsActivity,
                            R.string.please_add_text_to_proceed_text
                        )
                } else {
                    Utils.hideSoftKeyboard(
                        this@TaskDetailsActivity,
                        input
                    )
                    val bundle = Bundle()
                    bundle.putString(
                        "status", Restring.getString(
                            this@TaskDetailsActivity,
                            currentTask!!.nextNegativeStatus.passiveResourceId
                        )
                    )
                    appManager.logFirebaseEvent("task_failed_reason_submitted", bundle)
                    // The typed reason travels with a negative status change through the same path
                    // as other changes.
                    sendLocationAndChangeTaskStatus(false, text)
                    dialog.dismiss()
                }
            }
    }

    private fun sendLocationAndChangeTaskStatus(isPositive: Boolean, reason: String?) {
        val context: Context = this
        // Timestamp in milliseconds of the last stored location update, compared against the
        // current time below.
        val updatedLongTime = PathUploadReceiver.getLastLocationUpdated(context)
        isTaskStatusChanged = true
        // Location older than 5 seconds: upload paths first, otherwise change the status directly
        if (System.currentTimeMillis() - updatedLongTime > 5000) {
            showLoading(true)
            Prefs.with(context)
                .save("hit_in_progress", false)
            PathUploadReceiver.retrievePaths(
                context,
                isPositive,
                reason
            )
        } else {
            performChangeTaskStatus(isPositive, reason, false)
        }
    }

    /**
     * While loading, both action controls are hidden and a progress indicator with text is shown;
     * hiding it lets manageActionButtonsVisibility decide which buttons return.
     */
    fun showLoading(show: Boolean) {
        if (show) {
            rlPositiveAction!!.visibility = View.GONE
            btnNegativeAction!!.visibility = View.GONE
            tvLoadingText!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE
        } else {
            manageActionButtonsVisibility()
            tvLoadingText!!.visibility = View.GONE
            progressBar!!.visibility = View.GONE
        }
    }

    private fun checkTaskForFailure(): Boolean {
        // True only when the negative move targets CANCELED or FAILED; any other negative status
        // is sent without a reason.
        val value = currentTask!!.nextNegativeStatus.value
        return value == Constants.TaskStatus.CANCELED.value || value == Constants.TaskStatus.FAILED.value
    }

    /**
     * If appManager has no fleet info yet, the cache stays null and the next call tries again.
     */
    fun getFleetInfo(): FleetInfo? {
        if (fleetInfo == null) {
            fleetInfo = appManager.fleetInfo
        }
        return fleetInfo
    }

    fun performChangeTaskStatus(
        isPositive: Boolean,
        reason: String?,
        errorInLocationUpdate: Boolean,
        otpListener: OtpListener? = null
    ) {
        // The direction picks which of the task's two candidate next statuses is compared with the
        // fleet's OTP status.
        val nextTaskStatus =
            if (isPositive) currentTask!!.nextPositiveStatus.value else currentTask!!.nextNegativeStatus.value
        // Check for otp
        if (nextTaskStatus == fleetInfo!!.verify_otp_before_job_status && getFleetInfo() != null &&
            getFleetInfo()!!.isCustomerOtpEnabled && currentTask!!
                .isOtpNotVerified && currentTask!!.isAdminTask
        ) {
            // runOnUiThread lets the dialog be shown even when this public method is called from
            // another thread.
            runOnUiThread {
                // The entered OTP is passed to checkOtp together with the original arguments, so
                // the change can resume after verification.
                otpDialog = OtpDialog.Builder(this@TaskDetailsActivity).listener(object : OtpDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        val otp = backpack!!.getString(OtpDialog.MESSAGE)
                        checkOtp(otp, isPositive, reason, errorInLocationUpdate, otpListener)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    }
                }).build()
                otpDialog!!.show()
            }
        } else {
            changeTaskStatus(isPositive, reason, errorInLocationUpdate)
        }
    }

    fun checkOtp(
        otp: String?,
        isPositive: Boolean,
        reason: String?,
        errorInLocationUpdate: Boolean,
        otpListener: OtpListener? = null
    ) {
        val context: Context = this
        // The request carries the access token, the task's job_id and the OTP exactly as entered.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(context))
            .add("job_id", currentTask!!.job_id)
            .add("otp", otp)
            .build()

        val apiInterface = RestClient.getApiInterface(context)
        val call = apiInterface.verifyTaskOtp(params.map)
        // The two false arguments are passed to ResponseResolver's constructor.
        call.enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                // The task's OTP state is updated locally before the status change continues.
                currentTask!!.setOtpVerified(0)
                if (otpDialog != null) {
                    otpDialog!!.hide()
                }
                // Without a listener the status change continues here; with one, the caller
                // receives the task and decides what follows.
                if (otpListener == null) {
                    changeTaskStatus(isPositive, reason, errorInLocationUpdate)
                } else {
                    otpListener.onOtpSuccess(currentTask)
                }
            }

            override fun failure(error: APIError<*>) {
                // On failure the dialog stays open with its input cleared so the driver can try
                // another code.
                if (otpDialog != null) {
                    otpDialog!!.clearOtp()
                }
                otpListener?.onOtpFailure()
            }
        })
    }

    private fun startLocationFetcher() {
        // Without location permissions no fetcher is created or reconnected.
        if (!checkLocationPermissions()) {
            return
        }
        if (locationFetcher == null) {
            // This activity is both the context and the location change listener.
            locationFetcher = LocationFetcher(
                this,
                1000,
                2,
                this
            )
        } else {
            locationFetcher!!.connect()
        }
    }

    private fun checkSuccessfulRadius(): Boolean {
        val successFulRadius = currentTask!!.successFulRadius
        // A radius of zero or less disables the range check, and the method returns true.
        if (successFulRadius > 0) {
            val taskLatLng = currentTask!!.latLng
            val context: Context = this
            val currentLatLng = LocationUtils.getLastLatLng(context)
            val goodLastLatLng = LocationUtils.getLastGoodLatLng(context)
            val meters = MapUtils.distanceInMeters(taskLatLng, currentLatLng)
            val metersGoodLatLng = MapUtils.distanceInMeters(taskLatLng, goodLastLatLng)
            var isSuccessful: Boolean
            // Foreground mode trusts only the last location; other modes first accept the last
            // good location.
            if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
                isSuccessful = meters < successFulRadius
            } else {
                // Example: radius 100, good location 150 m away and last location 80 m away, so
                // the update service is restarted and the check still fails.
                if (metersGoodLatLng < successFulRadius) {
                    isSuccessful = true
                } else if (meters < successFulRadius) {
                    // Last location is in range but the last good one is not, so restart the location update service
                    AppManager.getInstance()
                        .restartLocationUpdateService(applicationContext)
                    isSuccessful = false
                } else {
                    isSuccessful = false
                }
            }
            if (!isSuccessful) {
                runOnUiThread {
                    // Builds the range message from the radius, with "m" in English or the
                    // localized meters word otherwise, and replaces the lowercased task_en text
                    // with the lowercased name from callTaskas.
                    val message = (Restring.getString(
                        this@TaskDetailsActivity,
                        R.string.you_should_be_in_range_of
                    ) + " "
                            + successFulRadius
                            + (if (appManager.isEnglishLanguage(this@TaskDetailsActivity)) "m" else " " + Restring.getString(
                        this@TaskDetailsActivity,
                        R.string.meters
                    )) + " "
                            + Restring.getString(
                        this@TaskDetailsActivity,
                        R.string.to_complete_this_task
                    ).replace(
                        getString(R.string.task_en).lowercase(Locale.ENGLISH),
                        appManager.callTaskas(this@TaskDetailsActivity)
                            .lowercase(Locale.ENGLISH)
                    ))
                    Utils.snackBar(
                        this@TaskDetailsActivity,
                        message,
                        Codes.SnackBarType.ERROR
                    )
                    // Clearing the flag and resetting the sliders lets the driver try again once
                    // in range.
                    isStatusChangeInProgress = false
                    resetSliders()
                    // In foreground mode the fetcher is started or reconnected so a fresh location
                    // can be checked on the next attempt.
                    if (AppManager.getInstance()
                            .getLocationMode(this@TaskDetailsActivity) === Constants.LocationMode.FOREGROUND_MODE
                    ) {
                        startLocationFetcher()
                    }
                }
                return false
            }
        }
        return true
    }

    /*
     * Handles status changes and loading for the task shown on this screen. changeTaskStatus uses
     * isStatusChangeInProgress to block a second request while one is running. It then runs a chain of
     * checks: a failed location update, pending pickups, a barcode scan, the success radius and
     * offline caching. After those it posts the new status and any custom field values to the server.
     * When caching applies, isCachingRequired writes the status to Realm and queues it as a pending
     * action instead. getTaskById and getTaskFromServer fill currentTask and call render, and
     * updateCurrentTask copies currentTask back into parentTasksList.
     */
    /**
     * A true isFallFrom_updateLocation means the location update failed, so the user gets a
     * choice: Proceed calls this method again with the flag false, and Retry calls
     * sendLocationAndChangeTaskStatus.
     */
    private fun changeTaskStatus(isPositive: Boolean, reason: String?, isFallFrom_updateLocation: Boolean) {
        if (isStatusChangeInProgress) {
            return
        }

        isStatusChangeInProgress = true

        // The guard is cleared before the dialog opens because both dialog buttons call back into
        // status-changing code, which would otherwise return at the guard.
        if (isFallFrom_updateLocation) {
            isStatusChangeInProgress = false
            val context = this@TaskDetailsActivity
            val message = Restring.getString(context, R.string.task_without_location).replace(getString(R.string.task_en), appManager.callTaskas(context), false)
            OptionsDialog.Builder(this).message(message).positiveButton(Restring.getString(context, R.string.proceed)).negativeButton(Restring.getString(context, R.string.retry_text)).listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(dialogId: Int, bundle: Bundle?) {
                    changeTaskStatus(isPositive, reason, false)
                }

                override fun performNegativeAction(dialogId: Int, bundle: Bundle?) {
                    sendLocationAndChangeTaskStatus(isPositive, reason)
                }
            }).build().show()
            // Records the failed location call as an api_failure analytics event.
            val logParam = Bundle()
            logParam.putString("api", "update_fleet_location")
            appManager.logFirebaseEvent("api_failure", logParam)
            return
        }

        // The slider direction picks the target, e.g. a positive swipe on a task whose
        // nextPositiveStatus is STARTED sends STARTED.
        val intendedStatus: Int = if (isPositive) {
            currentTask!!.nextPositiveStatus.value
        } else {
            currentTask!!.nextNegativeStatus.value
        }

        // Every target except ACCEPTED first consults isPickupAvailable; a true result ends the
        // change here.
        if (intendedStatus != TaskStatus.ACCEPTED.value)
            if (isPickupAvailable()) {
                isStatusChangeInProgress = false
                return
            }

        // -1 means there is no next status, so the sliders are hidden and the method returns
        // here.
        if (intendedStatus == -1) {
            showLoading(false)
            resetSliders()
            isStatusChangeInProgress = false
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider)
            return
        }

        if (intendedStatus == TaskStatus.ACCEPTED.value) {
            taskDeleted = true
        }

        if (showHitsProgressError()) {
            return
        }

        // for barcode verification
        if (!Utils.isEmpty(currentTask!!.barcode) && !currentTask!!.isBarcodeVerified && isPositive && currentTask!!.nextPositiveStatus.value == TaskStatus.SUCCESSFUL.value && getFleetInfo()!!.automatic_barcode && currentTask!!.fields.verify_barcode_at_delivery) {
            barcodeReason = reason
            isStatusChangeInProgress = false
            IntentIntegrator(this).setRequestCode(Codes.Request.VERIFY_BARCODE_AT_DELIVERY_AUTOMATICALLY).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity::class.java).initiateScan()
            return
        }

        // SUCCESSFUL only goes ahead when checkSuccessfulRadius passes.
        if (intendedStatus == TaskStatus.SUCCESSFUL.value && !checkSuccessfulRadius()) return

        // A locally handled change ends here, so no network request is sent for it.
        if (isCachingRequired(intendedStatus, isPositive, reason)) {
            if (currentTask!!.isAdminTask) {
                // Goes straight to performChangeTaskStatus only for on-demand fleets whose OTP
                // step is not tied to STARTED, with no other task in progress and a next status of
                // start.
                if (getFleetInfo() != null && getFleetInfo()!!.isOnDemand && fleetInfo!!.verify_otp_before_job_status != TaskStatus.STARTED.value && !isAnyTaskInProgress && currentTask!!.isNextStatusIsStart) {
                    performChangeTaskStatus(true, "", false)
                } else {
                    isStatusChangeInProgress = false
                }
            }
            return
        }

        // Sends the current coordinates from LocationUtils; custom_fields is null when
        // getUpdatableCustomFields finds nothing to send.
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_status", intendedStatus).add("job_id", currentTask!!.job_id).add("reason", reason).add("custom_fields", getUpdatableCustomFields(intendedStatus)).add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity)).add("version", "v2").add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity)).build()

        // Both callbacks clear the guard. Success applies the status locally through updateTask,
        // and failure only resets the sliders, so currentTask stays unchanged.
        RestClient.getApiInterface(this).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity) {
            override fun success(commonResponse: CommonResponse) {
                isStatusChangeInProgress = false
                updateTask(intendedStatus, isPositive)
            }

            override fun failure(error: APIError<*>) {
                isStatusChangeInProgress = false
                resetSliders()
            }
        })
    }

    /**
     * Returns true when the change was handled without a direct request. That happens when a
     * pickup prompt is shown, when the status is stored offline, or when pending actions are
     * synced first. It returns false when caching is disabled.
     */
    private fun isCachingRequired(intendedStatus: Int, isPositive: Boolean, reason: String?): Boolean {

        if (appManager.isCachingEnable(this@TaskDetailsActivity)) {
            if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {

                isStatusChangeInProgress = false

                // A delivery cannot start while its linked pickup is incomplete; the screen
                // re-renders and the user is directed to the pickup.
                if (currentTask!!.hasPickup() && intendedStatus == TaskStatus.STARTED.value) {
                    val pickupTask = getPickupTask(currentTask!!.pickupJobId)
                    if ((pickupTask != null) && !pickupTask.isCompleted) {
                        render()
                        askUserToGoToPickup(pickupTask)
                        return true
                    }
                }
                // check for routed task
                if (intendedStatus == TaskStatus.ACCEPTED.value || intendedStatus == TaskStatus.DECLINED.value) {
                    for (task1 in parentTasksList!!) {
                        if (currentTask!!.isRoutedTask) {
                            if (task1.isRoutedTask && task1.route_id.equals(currentTask!!.route_id, true)) {
                                task1.setJob_status("" + intendedStatus)
                                RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, task1)
                            }
                        } else {
                            task1.setJob_status("" + intendedStatus)
                            RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, task1)
                        }
                    }
                }

                // The status is stored as a string on the task. The pending action keeps the job
                // id, status and reason so it can be sent later.
                currentTask!!.setJob_status(intendedStatus.toString() + "")
                RealmOperations.updateRealmDatabase(this@TaskDetailsActivity, currentTask!!)
                RealmOperations.insertPendingAction(this@TaskDetailsActivity, currentTask!!.job_id, intendedStatus, reason)

                updateTask(intendedStatus, isPositive)

                return true
            } else {
                // Caching is on but not required for this task, so existing pending actions are
                // synced and this request stops.
                if (RealmOperations.isPending(this@TaskDetailsActivity)) {
                    isStatusChangeInProgress = false
                    RealmOperations.syncPendingTask(this@TaskDetailsActivity, isPositive, reason)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds the custom_fields payload only for SUCCESSFUL or STARTED; any other status, or no
     * field needing an update, returns null rather than an empty array.
     */
    private fun getUpdatableCustomFields(newJobStatus: Int): JSONArray? {
        Log.e(TAG, "getUpdatableCustomFields")

        val customFieldArray = JSONArray()
        if (newJobStatus == TaskStatus.SUCCESSFUL.value || newJobStatus == TaskStatus.STARTED.value) {
            if (currentTask!!.hasCustomFields()) {
                for (customField in currentTask!!.fields.custom_field) {
                    if (customField.needsUpdate()) {
                        // before-start fields are sent when the task starts, the others on success
                        val isUpdatable = if (newJobStatus == TaskStatus.SUCCESSFUL.value) {
                            !customField.isBeforeStart
                        } else {
                            customField.isBeforeStart && newJobStatus == TaskStatus.STARTED.value
                        }

                        if (isUpdatable) {
                            Utils.assign(customField.parentLabel, customField.label)
                            // The chosen value is written back to fleet_data below, so later
                            // renders and conditional lookups see what was sent.
                            val valueToUpdate = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))

                            val fieldItem = JSONObject()
                            customField.getParamsAccordingToLevel(fieldItem, valueToUpdate)

                            customField.fleet_data = valueToUpdate
                            // Clearing the flag keeps a field from being sent again on a later
                            // status change, e.g. once at STARTED and again at SUCCESSFUL.
                            customField.setNeedsUpdate(false)
                            customFieldArray.put(fieldItem)
                        }
                    }

                    // Conditional fields are walked even when they need no update, because their
                    // selected branch may hold children that do.
                    if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                        addFieldsToArray(newJobStatus, customFieldArray, customField)
                    }
                }
            }
        }

        return if (customFieldArray.length() == 0) null else customFieldArray
    }

    /**
     * Looks up the child branch whose value matches the parent's fleet_data, ignoring case, and
     * adds that branch's fields under the same before-start rule. It calls itself on nested
     * conditional fields, so any depth is covered. Only getUpdatableCustomFields and this method
     * call it, so newJobStatus here is always SUCCESSFUL or STARTED.
     */
    private fun addFieldsToArray(newJobStatus: Int, customFieldArray: JSONArray, customField: CustomField) {
        if (Utils.hasData(customField.fleet_data)) {
            var j = 0
            val size = customField.getChildItemList().size
            while (j <size) {
                val childItem = customField.childItemList[j]
                // Every branch with a matching value is processed, not just the first one.
                if ((childItem.value.equals(customField.fleet_data, ignoreCase = true))) {
                    for (accordingToChild in childItem.items) {
                        if (accordingToChild.needsUpdate()) {
                            // before-start fields are sent when the task starts, the others on success
                            val isUpdatable = if (newJobStatus == TaskStatus.SUCCESSFUL.value) {
                                !accordingToChild.isBeforeStart
                            } else {
                                accordingToChild.isBeforeStart
                            }

                            if (isUpdatable) {
                                Utils.assign(accordingToChild.parentLabel, accordingToChild.label)
                                val dataToUpdate =
                                        Utils.assign(accordingToChild.updatedValue, Utils.assign(accordingToChild.fleet_data, accordingToChild.data))

                                val fieldItem = JSONObject()
                                accordingToChild.getParamsAccordingToLevel(fieldItem, dataToUpdate)

                                accordingToChild.fleet_data = dataToUpdate
                                accordingToChild.setNeedsUpdate(false)
                                customFieldArray.put(fieldItem)
                            }
                        }

                        if (accordingToChild.data_type == "Conditional-Dropdown" || accordingToChild.data_type == "Conditional-Checkbox") {
                            addFieldsToArray(newJobStatus, customFieldArray, accordingToChild)
                        }
                    }

                }

                j++;

            }
        }
    }

    /**
     * When caching is required the task is read from Realm by taskId, taking the first match and
     * parsing its stored JSON into a Task with Gson. Any parse error is swallowed, and no match
     * shows a not-connected snackbar. Otherwise the task is fetched from the server.
     */
    fun getTaskById(jobId: String) {
        Log.e(TAG, "getTaskById: " + jobId)
        if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
            var taskArray: RealmResults<*>? = null
            val realm1 = RealmOperations.getRealmInstance(this)
            if (realm1 != null) {
                val query1 = realm1.where(RealmTask::class.java)
                if (query1 != null) {
                    taskArray = query1.equalTo("taskId", jobId)?.findAll()
                }
            }
            if (taskArray != null && taskArray.size > 0) {
                try {
                    val completedJsonObject = JSONObject((taskArray[0] as RealmTask?)!!.task)
                    Log.i("realm task", "==" + (taskArray[0] as RealmTask?)!!.task)
                    currentTask = Gson().fromJson<Any>(completedJsonObject.toString(), object : TypeToken<Task>() {}.type) as Task
                    render()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR)
            }
        } else {
            val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_id", jobId).build()
            // render runs even when the response holds no task, leaving currentTask unchanged;
            // failures are ignored.
            RestClient.getApiInterface(this).viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    val `object` = commonResponse.toResponseModel(Array<Task>::class.java)
                    if (`object` != null && `object`.isNotEmpty()) {
                        currentTask = `object`[0]
                        RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                        taskDeleted = true
                    }
                    render()
                }

                override fun failure(error: APIError<*>) {

                }

            })

        }
    }

    /**
     * Always fetches from the server. When the fleet has an active task and this task is already
     * completed, the screen closes through performBackAction(false) without rendering. An empty
     * response does nothing.
     */
    private fun getTaskFromServer(jobId: String) {
        Log.e(TAG, "getTaskFromServer: " + jobId)

        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_id", jobId).build()
        RestClient.getApiInterface(this).viewTaskViaId(params.map).enqueue(object : ResponseResolver<CommonResponse>(this@TaskDetailsActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                val tasksList = commonResponse.toResponseModel(Array<Task>::class.java)
                if (tasksList.isNotEmpty()) {
                    currentTask = tasksList[0]
                    RealmOperations.updateTaskIfExist(this@TaskDetailsActivity, currentTask)
                    if (appManager.fleetInfo != null && appManager.fleetInfo.isActiveTask) {
                        if (currentTask!!.isCompleted) {
                            performBackAction(false)
                            return
                        }
                    }
                    render()
                }
            }

            override fun failure(error: APIError<*>) {

            }
        })
    }

    /**
     * Replaces the first entry whose job_id matches currentTask so the list holds the current
     * object. An empty or missing list is left alone.
     */
    private fun updateCurrentTask() {
        if (Utils.hasData(parentTasksList)) {
            for (i in parentTasksList!!.indices) {
                if (parentTasksList!![i].job_id == currentTask!!.job_id) {
                    parentTasksList!![i] = currentTask!!
                    break
                }
            }
        }
    }

    /*
     * Runs the status flow of the task-details screen. updateTask records a state-change history entry
     * and saves the task, then picks the next unfinished task from parentTasksList. That task is
     * started directly or passed to checkNextOption, which opens the earnings screen, an invoice or
     * the next job, or else exits or re-renders. The reload, delete and status flags gathered in
     * fields are packed by performBackAction into the result Intent, unless a status change, upload or
     * open signature view blocks leaving. onResume registers and onPause unregisters the
     * download-complete receiver that opens the downloaded PDF.
     */
    /**
     * <p>This function checks whether next task available or not if available then change current task status to next status</p>
     *
     * @param intendedStatus status to set on the current task
     * @param isPositive     result of dialogue
     */
    internal fun updateTask(intendedStatus: Int, isPositive: Boolean) {
        dismissSnackbar()
        var mNextTask: Task? = null
        // The status is stored as a string, so intended status 2 becomes "2". It is set before the
        // history entry below is built.
        currentTask!!.setJob_status("" + intendedStatus)
        val mTaskHistory = TaskHistory()
        mTaskHistory.type = "state_changed"
        mTaskHistory.description = "${Restring.getString(this, currentTask!!.getTaskStatusDescription())} ${Restring.getString(this, R.string.at_text)}"
        // The date is formatted with a literal 'Z' in the pattern, then passed through
        // convertToUTC before being stored on the history entry.
        val datetime = DateUtils.getInstance().getFormattedDate(Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        mTaskHistory.creation_datetime = DateUtils.getInstance().convertToUTC(datetime)
        appManager.updateTaskStatus(LocationUtils.getLastLatLng(this))    // update task processing status
        currentTask!!.task_history.add(mTaskHistory)
        // update current task
        updateCurrentTask()
        appManager.currentTask = currentTask
        // The search runs only on unfinished siblings. A routed task takes the first unfinished
        // routed task with the same route_id, compared case-insensitively. Any other task takes
        // the first unfinished task with a different job_id. For example, with A done and B and C
        // pending, completing a non-routed A yields B.
        if (!isFilterAvailable && currentTask!!.isCompleted && parentTasksList != null && !parentTasksList!!.isEmpty()) {
            val onGoingTask = parentTasksList!!.stream().filter { p -> !p.isCompleted }.collect(Collectors.toList())
            loop@ for (task in onGoingTask) {
                if (currentTask!!.isRoutedTask) {
                    if (currentTask!!.route_id.equals(task.route_id, true) && task.isRoutedTask) {
                        mNextTask = task
                        break@loop
                    }
                } else if (task.job_id != currentTask!!.job_id) {
                    mNextTask = task
                    break@loop
                }
            }
        }
        // A negative result makes the caller receive "update_all_data" as true when the screen
        // closes.
        if (!isPositive) {
            taskDeleted = true
        }
        // A pickup with a linked delivery, or a delivery with a linked pickup, affects the other
        // leg, so the caller must reload its list.
        if (currentTask!!.taskType == Constants.TaskType.PICK_UP && currentTask!!.hasDelivery()) {
            reloadTasksList = true
        } else if (currentTask!!.taskType == Constants.TaskType.DELIVERY && currentTask!!.hasPickup()) {
            reloadTasksList = true
        }
        if (isPositive) {
            // If there is any more task to be performed then perform that otherwise exit
            if (mNextTask != null) {
                // start the next on-demand task directly when no OTP check and no pre-start step is required
                if (fleetInfo!!.verify_otp_before_job_status != Constants.TaskStatus.STARTED.value && !mNextTask.isTaxiTask &&
                        getFleetInfo()!!.isOnDemand &&
                        mNextTask.isNextStatusIsStart && !isBeforeStartEnable(mNextTask)) {
                    changeTaskStatus(mNextTask)
                } else {
                    checkNextOption(mNextTask)

                }
                // The app-wide current task points at the next task in both branches, even when an
                // earnings or invoice screen is shown first.
                appManager.currentTask = mNextTask
            } else {
                checkNextOption(null)
            }
        } else {
            performBackAction(true)
        }
    }

    /**
     * First if user is moving pickup from delivery than user should completed pickup task first.
     */
    private fun isPickupAvailable(): Boolean {
        // Only a non-routed delivery is checked. The first incomplete pickup in the list triggers
        // the dialog on the UI thread, and the true result tells the caller to stop.
        if (!currentTask!!.isRoutedTask && parentTasksList != null && !parentTasksList!!.isEmpty() && currentTask!!.taskType == Constants.TaskType.DELIVERY) {
            for (task in parentTasksList!!) {
                if (task.taskType == Constants.TaskType.PICK_UP && !task.isCompleted) {
                    runOnUiThread {
                        askUserToGoToPickup(task)
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * The checks are in priority order: earnings screen, then invoice, then next job, then leaving
     * if completed, else re-rendering the same task.
     */
    internal fun checkNextOption(nextTask: Task?) {
        if (isOpenEarningScreen()) {
            openEarningsActivity(true, nextTask)
        } else if (isInvoiceAvailable()) {
            showInvoice(false, nextTask)
        } else if (nextTask != null) {
            openNextJob(nextTask)
        } else if (currentTask!!.isCompleted) {
            performBackAction(true)
        } else {
            render()
        }
    }

    /**
     * Whether an invoice can be shown for the current task.
     */
    private fun isInvoiceAvailable(): Boolean {
        // Requires a successful task, an invoice for it and a network connection.
        return currentTask!!.isSuccessful && currentTask!!.hasInvoice(this) && NetworkUtils.isDeviceOnline(this)
    }

    /**
     * This method is used to open earning screen or not.
     */
    private fun isOpenEarningScreen(): Boolean {
        // When the earnings report has formula fields, the report's total_fields replaces the
        // driver total, but only if the task already has one. Without formula fields, the screen
        // opens only for an admin task with rating and comment enabled while online.
        if (currentTask!!.isSuccessful) {
            if (jobEarningsReport != null && (jobEarningsReport!!.hasFormulaFields() || jobEarningsReport!!.hasCustomerFormulaFields())) {
                if (currentTask!!.getDriverJobTotal() != null) {
                    currentTask!!.setDriver_job_total(jobEarningsReport!!.total_fields)
                }
                return true
            }
            return currentTask!!.isRatingAndCommentEnable && currentTask!!.isAdminTask && NetworkUtils.isDeviceOnline(this)
        }
        return false
    }

    /**
     * Shows the given task on this screen.
     */
    private fun openNextJob(nextTask: Task?) {
        // Scrolls to the top before swapping tasks, so the new task is shown from its beginning.
        vScrollTaskDetails!!.scrollTo(0, 0)
        currentTask = nextTask
        isSetTaskLocation = false
        if (googleMap != null && fabCurrentLocation.visibility == View.VISIBLE && NetworkUtils.isDeviceOnline(this)) {
            setTaskLocation()
        }
        render()
    }

    /**
     * Get pickup task using task id
     */
    private fun getPickupTask(pickupJobId: String?): Task? {
        // Reads the cached RealmTask by taskId and parses its stored JSON string into a Task with
        // Gson. Returns null when there is no Realm instance, no match or a parse error.
        val realmInstance = RealmOperations.getRealmInstance(this)
        if (realmInstance != null) {
            val results = realmInstance.where(RealmTask::class.java).equalTo("taskId", pickupJobId).findAll()
            if (results != null) {
                try {
                    if (results.size > 0) {
                        val task = results[0] as RealmTask
                        // Wrapping the string in JSONObject means malformed JSON throws here and
                        // is caught below, instead of reaching Gson.
                        val jsonObject = JSONObject(task.task)
                        return Gson().fromJson<Task>(jsonObject.toString(), object : TypeToken<Task>() {}.type)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * This method ask user to perform other task
     *
     * @param pickupTask ask user to perform pickup or delivery task
     */
    private fun askUserToGoToPickup(pickupTask: Task?) {
        val message: String = Restring.getString(this, R.string.pickup_not_completed) + " " + Restring.getString(this, R.string.first_text)
        // The positive button switches the screen to the pickup task. Cancel hides the loader and
        // resets the sliders so the user can slide again.
        OptionsDialog.Builder(this).message(message).positiveButton(R.string.go_to_pickup_text).negativeButton(R.string.cancel_text).listener(object : OptionsDialog.Listener {
            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                currentTask = pickupTask
                render()
            }

            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                showLoading(false)
                resetSliders()
            }
        }).build().show()
    }

    private fun isRestrictBackScreen(): Boolean {
        if (currentTask != null) {
            // The order matters. A running status change blocks first, then any pending upload or
            // progress error, and finally an open signature view, which is hidden and uses up this
            // back press.
            return when {
                isStatusChangeInProgress -> {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text))
                    true
                }
                // These checks short-circuit, so only the first blocking condition is evaluated.
                showHitsProgressError() || isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading() || isCustomFieldImageUploading() -> {
                    true
                }
                else -> {
                    if (vSignatureView == null || vSignatureView!!.visibility != View.VISIBLE) {
                        false
                    } else {
                        hideSignatureView()
                        true
                    }
                }
            }
        }
        return false
    }

    /**
     * This method performs back action
     *
     * @param isShowTransition end with transition or not
     */
    fun performBackAction(isShowTransition: Boolean, message: String = "", isJobStatusChanged: Boolean = false) {
        try {
            // The task is saved before the restriction check, so it is persisted even when leaving
            // is refused.
            RealmOperations.updateTaskIfExist(this, currentTask)
            dismissSnackbar()
            if (isRestrictBackScreen()) {
                return
            }
            Utils.hideSoftKeyboard(this)
            val bundle = Bundle()
            // The caller reads these flags to decide what to reload. "job_status_changed" is added
            // only when the caller asks for it.
            bundle.putBoolean("reload_tasks_list", reloadTasksList)
            bundle.putBoolean("update_all_data", taskDeleted)
            bundle.putBoolean("is_task_status_changed", isTaskStatusChanged)
            bundle.putString("delete_message", message)
            bundle.putBoolean("should_api_hit", shouldAPiHit)
            if (isJobStatusChanged)
                bundle.putString("job_status_changed", message)
            val output = Intent()
            output.putExtras(bundle)
            setResult(RESULT_OK, output)
            // In active-task mode, a finished or missing task leaves through Transition.exit.
            // Otherwise the screen finishes with or without the shared-element transition.
            if (getFleetInfo() != null && getFleetInfo()!!.isActiveTask && (currentTask == null || currentTask!!.isCompleted)) {
                Transition.exit(this)
            } else if (isShowTransition) {
                supportFinishAfterTransition()
            } else {
                finish()
            }
        } catch (e: Exception) {
            // Any failure still closes the screen, so the user is never stuck on it.
            supportFinishAfterTransition()
            e.printStackTrace()
        }
    }

    override fun onTaskDeleted(message: String) {
        taskDeleted = true
        performBackAction(true, message)
    }

    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        // tasks list has been updated due to status change so reload the task list
        reloadTasksList = true
        if (backpack == null) {
            return
        }
        val appNotification = backpack.getParcelable<AppNotification>(AppNotification::class.java.name)
        // The notification's numeric job_id is compared with the current task's string id
        // converted by Utils.toInt.
        if (appNotification != null && appNotification.job_id == Utils.toInt(currentTask!!.job_id)) {
            // Open checklist or table-item screens over this one are closed first.
            if (appManager.getActivity() is TableItemsActivity) {
                (appManager.getActivity() as TableItemsActivity).performBackAction()
            } else if (appManager.getActivity() is CheckListActivity) {
                (appManager.getActivity() as CheckListActivity).performBackAction()
            }
            // The current task has been deleted
            if (appNotification.flag == Constants.NotificationFlags.JOB_DELETED) {
                taskDeleted = true
                Utils.snackBar(this, Restring.getString(this, R.string.this_job_has_been_deleted), Codes.SnackBarType.ERROR)
                // Waits 3 seconds so the deleted-job snackbar stays readable, ignoring the ticks,
                // then dismisses the notification dialog and leaves.
                object : CountDownTimer(3000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        appManager.dismissNotificationDialog()
                        performBackAction(true)
                    }
                }.start()
                return
            }
            // otherwise refresh the task from the server
            getTaskFromServer(currentTask!!.job_id)
        } else {
            // A notification for another job only marks related tasks for reload.
            reloadRelatedTask = true
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        locationFetcher?.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Stops audio playback and unregisters the receiver registered in onResume. A failure to
        // unregister is caught and only logged.
        stopPlayer()
            try {
                unregisterReceiver(mFileDownloadReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        // Cancels an open OTP dialog so it does not stay active while the screen is paused.
        if (otpDialog != null)
            otpDialog!!.onDialogCancel()

    }

    override fun onResume() {
        super.onResume()
        // Re-checks the background location permission and re-applies the stored fleet status each
        // time the screen returns.
        AppManager.getInstance().checkBackgroundLocationGranted(this)
        AppManager.getInstance().setFleetStatus(this, AppManager.getInstance().getFleetStatus(this))
        // Location updates start only when the device is online.
        if (NetworkUtils.isDeviceOnline(this)) {
            startLocationFetcher()
        }
        try {
            registerReceiver(mFileDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
     * Shows a task's details and lets the user change its status, either by dragging a slider or
     * through a popup menu that opens a status list dialog. Slider changes go from onProgressChanged
     * to onSlide, which previews the next status in tvChangingStatus with a colour and a fading alpha.
     * On release, onStopTrackingTouch snaps the slider to 0, 50 or 100, and onSlideCompleted then
     * either resolves the action or resets the slider. A choice in the status dialog goes through
     * updateJobStatus to apiUpdateJobStatus, and failed or canceled first asks for a reason. Most
     * views and currentTask are read with !!, so they must be assigned before any of these callbacks
     * fire.
     */
    // Hides or shows the "required" labels after an optional field item changes
    fun itemAdded(type: String?) {
        // Add and update events always hide the label. Delete events show it again only when the
        // list is empty and the field is mandatory. Notes and barcodes test the child count, but
        // images test whether llImages is gone. Signatures have no delete case, and unknown types
        // are ignored.
        when (type) {
            "text_added", "text_updated" -> tvNotesRequired!!.visibility = View.GONE
            "text_deleted" -> if (llNotes!!.childCount == 0) {
                val appOptionalField: AppOptionalField = currentTask!!.getAppOptionalField("notes")
                tvNotesRequired!!.visibility = if (!appOptionalField.isMandatory) View.GONE else View.VISIBLE
            }
            "image_added", "image_updated" -> tvImagesRequired!!.visibility = View.GONE
            "image_deleted" -> if (llImages!!.visibility == View.GONE) {
                val appOptionalField: AppOptionalField = currentTask!!.getAppOptionalField("images")
                tvImagesRequired!!.visibility = if (!appOptionalField.isMandatory) View.GONE else View.VISIBLE
            }
            "barcode_added", "barcode_updated" -> tvBarCodesRequired!!.visibility = View.GONE
            "barcode_deleted" -> if (llBarcode!!.childCount == 0) {
                val appOptionalField: AppOptionalField = currentTask!!.getAppOptionalField("barcode")
                tvBarCodesRequired!!.visibility = if (!appOptionalField.isMandatory) View.GONE else View.VISIBLE
            }
            "signature_image_added", "signature_image_updated" -> tvSignatureRequired!!.visibility = View.GONE
        }
    }

    private fun moveToCurrentPosition() {
        if (googleMap != null) {
            // Uses the coordinates held statically in LocationUtils; nothing happens while
            // googleMap is still null.
            val latLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            val cameraPosition = CameraPosition.Builder().target(latLng).zoom(13f).tilt(41.25f).build()
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    /**
     * The slider row is hidden on every change. With the negative action enabled, 50 is neutral:
     * progress 75 gives alpha 2*(25/100)=0.5 in the success colour, and progress 0 gives
     * |2*(-0.5)|=1.0 in the failed colour. At exactly 50 neither branch runs and the label is left
     * as it was.
     */
    private fun onSlide(progress: Int) {
        llSlider!!.visibility = View.GONE
        if (currentTask!!.isNegativeButtonEnable) {
            when {
                progress > 50 -> {
                    tvChangingStatus!!.visibility = View.VISIBLE
                    tvChangingStatus!!.setBackgroundColor(ContextCompat.getColor(this, TaskStatus.SUCCESSFUL.colorResourceId))
                    tvChangingStatus!!.text = Restring.getString(this, currentTask!!.getNextPositiveStatus().activeResourceId)
                    tvChangingStatus!!.alpha = 2 * ((progress - 50) / 100f)
                }
                progress < 50 -> {
                    tvChangingStatus!!.visibility = View.VISIBLE
                    tvChangingStatus!!.text = Restring.getString(this, currentTask!!.getNextNegativeStatus().activeResourceId)
                    tvChangingStatus!!.setBackgroundColor(ContextCompat.getColor(this, TaskStatus.FAILED.colorResourceId))
                    tvChangingStatus!!.alpha = Math.abs(2 * ((progress - 50) / 100f))
                }
            }
        } else {
            // Without a negative action the slider is positive only: progress 40 gives alpha 0.4,
            // and anything at or below 5 is pushed back to 5, so it cannot move left of that
            // point.
            if (progress > 5) {
                tvChangingStatus!!.visibility = View.VISIBLE
                tvChangingStatus!!.setBackgroundColor(ContextCompat.getColor(this, TaskStatus.SUCCESSFUL.colorResourceId))
                tvChangingStatus!!.text = Restring.getString(this, currentTask!!.getNextPositiveStatus().activeResourceId)
                tvChangingStatus!!.alpha = progress / 100f
            } else {
                slider.progress = 5
            }
        }

    }

    /**
     * Only the two ends trigger an action; any other resting value puts the slider back.
     */
    private fun onSlideCompleted(progress: Int) {
        when (progress) {
            0 -> performSlideNegativeAction()
            100 -> performSlidePositionAction()
            else -> resetSliders()
        }
    }

    private fun performSlidePositionAction() {
        tvChangingStatus!!.text = Restring.getString(this, R.string.changing)
        slider.visibility = View.GONE
        resolveAction(true)
    }

    /**
     * Reaching 0 does nothing when the task has no negative status, so the slider is simply reset.
     */
    private fun performSlideNegativeAction() {
        if (currentTask!!.isNegativeButtonEnable) {
            tvChangingStatus!!.text = Restring.getString(this, R.string.changing)
            slider.visibility = View.GONE
            resolveAction(false)
        } else {
            resetSliders()
        }
    }

    /**
     * The slider is made visible at once, while hiding the status label and showing llSlider is
     * posted 50 ms later on the current thread's looper.
     */
    internal fun resetSliders() {
        if (slider == null) {
            return
        }
        manageNegativeButtonsVisibility(tvNegativeSlider)
        slider.visibility = View.VISIBLE
        Handler().postDelayed({
            tvChangingStatus!!.visibility = View.INVISIBLE
            Utils.setVisibility(View.VISIBLE, llSlider)
        }, 50)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Every change, by the user or in code, goes through onSlide, including the snaps in
        // onStopTrackingTouch and the clamp to 5.
        onSlide(seekBar.progress)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // 85 snaps to 100 and 10 snaps to 0, while values from 20 to 80 inclusive snap to 50. In
        // positive-only mode a snap to 0 is clamped back to 5 by onSlide, so onSlideCompleted sees
        // 5 and resets.
        seekBar.progress = if (seekBar.progress > 80) {
            100
        } else if (seekBar.progress < 20) {
            0
        } else {
            50
        }
        onSlideCompleted(seekBar.progress)
    }

     override fun onCompletion(mediaPlayer: MediaPlayer) {
        // Stops the custom field audio player when playback ends; if no audio view is returned,
        // nothing happens.
        customFieldAudioView?.stopAudioPlayer(true)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // When showHitsProgressError() returns true, the item is reported as not handled and no
        // action runs.
        if (showHitsProgressError()) return false
        when (menuItem.itemId) {
            R.id.menu_edit_task -> {
                openEditTaskActivity()
                return true
            }
            R.id.menu_related_task -> {
                if (this.isStatusChangeInProgress) {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text))
                    return true
                }
                // The bottom sheet is collapsed before the related task is rendered.
                mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                renderRelatedTask()
                return true

            }
            R.id.menu_export_task -> {
                apiExportJob()
                return true
            }
            R.id.menu_change_status -> {
                openDialogWithList()
                return true
            }
            else -> return false
        }
    }

    private fun openDialogWithList() {
        // Without a connection no dialog is shown.
        if (!checkInternet()) return

        // The nine statuses are always offered in this fixed order, and the task's current status
        // value is passed along with them.
        val taskStatusList = ArrayList<TaskStatus>()
        taskStatusList.add(TaskStatus.UNASSIGNED)
        taskStatusList.add(TaskStatus.ASSIGNED)
        taskStatusList.add(TaskStatus.ACKNOWLEDGED)
        taskStatusList.add(TaskStatus.STARTED)
        taskStatusList.add(TaskStatus.ARRIVED)
        taskStatusList.add(TaskStatus.SUCCESSFUL)
        taskStatusList.add(TaskStatus.FAILED)
        taskStatusList.add(TaskStatus.DECLINED)
        taskStatusList.add(TaskStatus.CANCELED)

        DialogWithListAndButtons.with(this).show(Restring.getString(this, R.string.change_status),
                taskStatusList, true, object : OnListItemClickListener {
            // Only the status value is used; the list position is ignored.
            override fun onListItemSelected(position: Int, selectedTaskStatus: Int) {
                updateJobStatus(selectedTaskStatus)
            }
        }, currentTask!!.getTaskStatus().value)
    }

    private fun updateJobStatus(selectedTaskStatus: Int) {
        // Failed and canceled go through the reason dialog first. Every other status is sent
        // straight away with isCancelOrUpdate false, so no reason is included.
        if (selectedTaskStatus == TaskStatus.FAILED.value || selectedTaskStatus == TaskStatus.CANCELED.value) {
            addReasonForUpdatingStatusDialog(selectedTaskStatus, false)
        } else {
            apiUpdateJobStatus(false, selectedTaskStatus)
        }
    }

    private fun apiUpdateJobStatus(isCancelOrUpdate: Boolean, selectedTaskStatus: Int) {
        // The request always carries the access token, the chosen status value and the task's
        // job_id.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", selectedTaskStatus)
                .add("job_id", currentTask!!.job_id)
        if (isCancelOrUpdate) {
            params.add("reason", reason)
        }

        // The call runs asynchronously, and its result is handled by TaskDetailsActivityApiUpdateJobStatusClosure,
        // which receives the activity and the selected status.
        RestClient.getApiInterface(this)
                .agentChangeJobStatus(params.build().map).enqueue(TaskDetailsActivityApiUpdateJobStatusClosure(this, selectedTaskStatus, this, true))
    }

    /*
     * Shows one task's details and drives its status changes, custom field interactions, invoice
     * lookup and location capture. A negative status change first collects a reason, either from the
     * fleet's configured list or as free text. The slider path sends the location and the status with
     * that reason, while the button path calls apiUpdateJobStatus. Starting the next task goes through
     * changeTaskStatus, which caches the change offline or calls the API, and afterTaskStatusChanged
     * applies the result locally. Shared fields such as currentTask, parentTasksList and the pending
     * custom field survive recreation through onSaveInstanceState.
     */
  /**
   * This method is used to add reason for changing the task status
   *
   * @param selectedTaskStatus selected task status
   * @param isSlider           if the method is called through slider then true else false
   * if the method is called through button then false
   */
  private fun addReasonForUpdatingStatusDialog(selectedTaskStatus: Int, isSlider: Boolean) {
    val fleetInfo = appManager.fleetInfo
    val cancel_reasons = fleetInfo.cancel_reasons
    // When the fleet has configured reasons, a single-choice list is shown; otherwise a free-text
    // dialog is built in the else branch.
    if (cancel_reasons != null && cancel_reasons.size > 0) {
      val list = ArrayList<CancelReason>()
      for (i in cancel_reasons.indices) {
        val reason = CancelReason()
        reason.isChecked = false
        // Blank entries are skipped, so a list holding only empty strings still opens the list
        // dialog, but with no choices.
        if (!TextUtils.isEmpty(cancel_reasons[i])) {
          reason.reason = cancel_reasons[i]
          list.add(reason)
        }
      }
      DialogWithListAndRadioButton.with(this).show(Restring.getString(this, R.string.reason), list, object : OnItemCheckedListener {

        override fun onCancel() {
          val bundle = Bundle()
          // The passive label of the task's next negative status is logged before cancelling.
          bundle.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
          appManager.logFirebaseEvent("task_failed_reason_cancelled", bundle)
          // Cancelling puts the sliders back, so the status does not change.
          resetSliders()
        }

        override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
          // Stored in the field because apiUpdateJobStatus takes no reason argument; the slider
          // path passes it explicitly.
          reason = checkedItemText
          // The slider path sends the location together with the reason; the button path submits
          // the selected status through apiUpdateJobStatus.
          if (isSlider) {
            val bundle = Bundle()
            bundle.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
            appManager.logFirebaseEvent("task_failed_reason_submitted", bundle)
            sendLocationAndChangeTaskStatus(false, reason)
          } else {
            apiUpdateJobStatus(true, selectedTaskStatus)
          }
        }
      })
    } else {
      val builder = android.app.AlertDialog.Builder(this@TaskDetailsActivity)
      builder.setTitle(Restring.getString(this@TaskDetailsActivity, R.string.add_a_reason_text))
      val li = LayoutInflater.from(this@TaskDetailsActivity)
      val promptsView = li.inflate(
          R.layout.text_inpu_password, window
          .decorView.rootView as ViewGroup,
          false)
      val input = promptsView
          .findViewById<View>(R.id.input) as EditText
      input.hint = Restring.getString(this, R.string.add_a_reason_text)
      builder.setView(promptsView)
      // This listener is replaced after show(): a plain positive button would close the dialog
      // even when the input is empty.
      builder.setPositiveButton(Restring.getString(this@TaskDetailsActivity, R.string.submit), TaskDetailsActivityAddReasonForUpdatingStatusDialogClosure2)
      builder.setNegativeButton(Restring.getString(this@TaskDetailsActivity, R.string.discard_text),
          object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {

              Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
              di.cancel()
            }
          })
      val dialog = builder.create()
      dialog.show()
      // Making the dialog non-cancelable leaves Submit and Discard as the only ways to close it.
      dialog.setCanceledOnTouchOutside(false)
      dialog.setCancelable(false)
      // getButton returns the button only once the dialog has been shown, so this must run after
      // show().
      val b = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
      b.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          // Whitespace-only input fails this check and shows the error below, keeping the dialog
          // open.
          if (TextUtils.getTrimmedLength(input.text.toString()) > 0) {
            Utils.hideSoftKeyboard(this@TaskDetailsActivity, input)
            // Trims characters at or below a space, which covers ASCII control characters as well
            // as spaces.
            reason = input.text.toString().trim { it <= ' ' }
            if (isSlider) {
              val bundle = Bundle()
              bundle.putString("status", Restring.getString(this@TaskDetailsActivity, currentTask!!.nextNegativeStatus.passiveResourceId))
              appManager.logFirebaseEvent("task_failed_reason_submitted", bundle)
              sendLocationAndChangeTaskStatus(false, reason)
            } else {
              apiUpdateJobStatus(true, selectedTaskStatus)
            }
            dialog.dismiss()
          } else {
            input.error = Restring.getString(this@TaskDetailsActivity, R.string.please_add_text_to_proceed_text)
          }
        }
      })
    }
  }

  private fun openEditTaskActivity() {
    if (checkInternet()) {
      val bundle = Bundle()
      // Shares the task through appManager, so the edit screen gets the whole object while the
      // bundle carries only the job id; the result returns under request code 551.
      appManager.currentTask = currentTask
      bundle.putString("job_id", currentTask!!.job_id)
      Transition.transitForResult(this, EditTaskActivity::class.java,
          Codes.Request.OPEN_EDIT_TASK_ACTIVITY, bundle)
    }
  }

  /**
   * This api is used to fetch invoice data
   *
   * @param showProgress if show progress is true then loader is shown else hidden
   */
  private fun showInvoice(showProgress: Boolean, nextTask: Task?) {
    // The slider is hidden while the invoice is fetched, so no further status change can start.
    tvChangingStatus!!.text = Restring.getString(this, R.string.getting_invoice)
    slider.visibility = View.GONE
    // When offline, no invoice is requested and performBackAction(true) runs instead.
    if (!NetworkUtils.isDeviceOnline(this)) {
      performBackAction(true)
      return
    }
    val builder = CommonParams.Builder()
        .add("access_token", Dependencies.getAccessToken(this))
        .add("job_id", currentTask!!.job_id)
    val params = builder.build()
    RestClient.getApiInterface(this).apply {
      // InvoiceCallback gets this activity, the next task and the progress flag; it handles the
      // response.
      getExtras(params.map).enqueue(
          InvoiceCallback(
              this@TaskDetailsActivity,
              nextTask,
              showProgress,
              this@TaskDetailsActivity,
              showProgress,
              true
          )
      )
    }
  }

  /**
   * Opens the invoice screen with the extras of the current task
   * and makes the given task the current one
   */
  fun openInvoiceActivity(nextTask: Task?) {
    // Any playing audio is stopped before leaving for the invoice screen.
    stopPlayer()
    if (!NetworkUtils.isDeviceOnline(this)) {
      Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), Codes.SnackBarType.ERROR)
      return
    }
    val bundle = Bundle().apply {
      // The extras are taken from the current task before currentTask is replaced by nextTask
      // below, so this order matters.
      putParcelable(Extras::class.java.name, currentTask!!.fields.extras)
    }
    currentTask = nextTask
    Transition.transitForResult(this, InvoiceWebView::class.java, Codes.Request.OPEN_INVOICE_ACTIVITY, bundle)
  }

  /**
   * Save Items in case of OS destruction
   */
  override fun onSaveInstanceState(outState: Bundle) {
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    outState.putParcelable(CustomField::class.java.name, customFieldViewPosition)
    // Restores the request code of a pending barcode scan after the activity is recreated.
    outState.putInt("barcode_request_code", barcodeRequestCode)
    outState.putBoolean("is_task_editable", isTaskEditable)
    outState.putParcelable(FleetInfo::class.java.name, getFleetInfo())
    outState.putBoolean("is_task_in_progress", isAnyTaskInProgress)
    outState.putBoolean("is_filter_available", isFilterAvailable)
    // Without a loaded task, the intent's job id is saved so recreation can still find the task.
    if (currentTask == null) {
      outState.putString("job_id", intent.getStringExtra("job_id"))
    } else {
      outState.putString("job_id", currentTask!!.job_id)
      // Also kept in appManager so the full object can be restored alongside the job id.
      appManager.currentTask = currentTask
    }
    super.onSaveInstanceState(outState)
  }

  /**
   * On ACTION_UP or ACTION_MOVE while an EditText has focus, the content root takes focus from the
   * EditText, and the keyboard is hidden if the touch lies outside the EditText's bounds.
   */
  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    var ret = false
    try {
      val view = currentFocus
      if (ev != null && view != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE)
          && view is EditText) {
        //Get screen location
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        //Touch position relative to the focused EditText's parent
        val x = ev.rawX + view.left - location[0]
        val y = ev.rawY + view.top - location[1]

        //Request a focus change
        val view2 = findViewById<View>(android.R.id.content)
        view2.isFocusableInTouchMode = true
        findViewById<View>(android.R.id.content).clearFocus()

        //Keyboard is hidden when the touch is outside the EditText
        if (x < view.left || x > view.right || y < view.top || y > view.bottom) {
          Utils.hideSoftKeyboard(this)
        }
      }
      // Any exception is printed and swallowed, and the method then returns false.
      ret = super.dispatchTouchEvent(ev)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return ret
  }

  /**
   * Returns the pending custom field's view, or null when no field is pending.
   */
  private val customFieldView: Any?
    get() {
      return if (customFieldViewPosition != null) {
        customFieldViewPosition!!.view
      } else {
        null
      }
    }

  /**
   * Each typed getter returns the pending view only if it has that type, and null otherwise, so
   * callers can tell which kind of field is waiting.
   */
  private val customFieldAudioView: CustomFieldAudioView?
    get() {
      val view = customFieldView
      return if (view is CustomFieldAudioView) {
        view
      } else {
        null
      }
    }

  private val customFieldChecklist: CustomFieldCheckList?
    get() {
      val view = customFieldView
      return if (view is CustomFieldCheckList) {
        view
      } else {
        null
      }
    }

  private val customFieldImageView: CustomFieldImageView?
    get() {
      val view = customFieldView
      return if (view is CustomFieldImageView) {
        view
      } else {
        null
      }
    }

  private val customFieldDocumentView: CustomFieldDocumentView?
    get() {
      val view = customFieldView
      return if (view is CustomFieldDocumentView) {
        view
      } else {
        null
      }
    }

  private val customFieldBarcode: CustomFieldTextView?
    get() {
      val view = customFieldView
      return if (view is CustomFieldTextView) {
        view
      } else {
        null
      }
    }

  private val customFieldVerifyBarcode: CustomFieldVerifyBarcodeView?
    get() {
      val view = customFieldView
      return if (view is CustomFieldVerifyBarcodeView) {
        view
      } else {
        null
      }
    }

  //  CustomFields Actions
  private val customFieldSignature: CustomFieldSignature?
    get() {
      val view = customFieldView
      return if (view is CustomFieldSignature) {
        view
      } else {
        null
      }
    }

  /**
   * A null task, null fields or an empty custom field list makes this a no-op; otherwise every
   * audio field that is playing is stopped.
   */
  override fun stopPlayer() {
    //  Stopping the player which is playing the audio file
    if (currentTask != null) {
      if (currentTask!!.fields != null) {
        if (!currentTask!!.fields.custom_field.isNullOrEmpty()) {
          for (customField in currentTask!!.fields.custom_field) {
            (customField.view as? CustomFieldAudioView)?.takeIf { it.getAudioPlayer().isAudioPlaying }?.stopAudioPlayer(true)
          }
        }
      }
    }
  }

  /**
   * This task is used to change task status .
   *
   * @param mNextTask object containing data for the next task which will be shown on UI
   */
  private fun changeTaskStatus(mNextTask: Task) {
    // Always requests STARTED for the given task, whatever its current status.
    val intendedStatus = Constants.TaskStatus.STARTED.value
    // When caching applies, the change is saved locally and the UI moves on without any network
    // call.
    if (isTaskCachingRequired(intendedStatus, mNextTask)) {
      Log.e(TAG, "Cache Required:: true")
      afterTaskStatusChanged(intendedStatus, mNextTask)
      return
    }
    RestClient.getApiInterface(this).apply {
      val params = CommonParams.Builder()
          .add("access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
          .add("job_status", intendedStatus)
          .add("job_id", mNextTask.job_id).add("reason", "")
          .add("custom_fields", "")
          .add("lat", LocationUtils.getLATITUDE(this@TaskDetailsActivity))
          .add("version", "v2")
          .add("lng", LocationUtils.getLONGITUDE(this@TaskDetailsActivity)).build()
      // TaskDetailsActivityChangeTaskStatusClosure3 receives the intended status and the task, so a successful response can
      // finish in afterTaskStatusChanged.
      changeJobStatus(
          params.map
      ).enqueue(TaskDetailsActivityChangeTaskStatusClosure3(this@TaskDetailsActivity, intendedStatus, mNextTask, this@TaskDetailsActivity, true))
    }
  }

  /**
   * Requires parentTasksList to be non-null. It stores the status as a string, updates Realm only
   * when the task is already there, and replaces only the first list entry with the same job_id.
   */
  fun afterTaskStatusChanged(intendedStatus: Int, mNextTask: Task) {
    mNextTask.setJob_status(intendedStatus.toString())
    RealmOperations.updateTaskIfExist(this, mNextTask)
    for (i in parentTasksList!!.indices) {
      val o = parentTasksList!![i]
      if (o.job_id == mNextTask.job_id) {
        parentTasksList!![i] = mNextTask
        break
      }
    }
    Log.e(TAG, "Task Status :: " + mNextTask.taskStatus)
    // The next screen state is picked from the updated task.
    checkNextOption(mNextTask)
  }

  /**
   * Has side effects when it returns true: it writes the task to Realm and queues a pending action
   * with an empty reason for later sync.
   */
  fun isTaskCachingRequired(intendedStatus: Int, mTask: Task): Boolean {
    if (appManager.isCachingRequiredForTask(this)) {
      RealmOperations.updateRealmDatabase(this, mTask)
      RealmOperations.insertPendingAction(this, mTask.job_id, intendedStatus, "")
      return true
    }
    return false
  }

  private fun showDisableSnackbar() {
    // Posts the snackbar runnable with a 100 ms delay.
    Handler().postDelayed(ShowDisableSnackbarRunnable(this), 100)
  }

  private fun dismissSnackbar() {
    if (disableSnackbar != null)
      disableSnackbar!!.dismiss()
  }

  override fun onLocationChanged(location: Location?, priority: Int) {
    Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this, location))
    // A null fix, or one at exactly 0.0/0.0, is ignored. For example, 0.0/5.0 is accepted and
    // 0.0/0.0 is not.
    if (location != null && (location.latitude != 0.0 || location.longitude != 0.0)) {
      LocationUtils.saveLocation(this, location)
      // After the first usable fix is saved, the fetcher is destroyed, so each fetch delivers at
      // most one saved location.
      if (locationFetcher != null) {
        locationFetcher?.destroy()
      }
    }
  }

    /*
     * Runs a task's detail screen. It draws a driving route between two points on a Google map. It
     * also tracks field uploads that are still pending, in two maps: increaseHitCount fills them and
     * decreaseHitCount empties them. Before a status change, showHitsProgressError checks those maps
     * and can block the change by showing the pending uploads in a dialog. Both maps are dereferenced
     * with !!, so they must be assigned before any upload callback or status check runs.
     */
    /**
     * Asks GAPIDirections for a route. On success it adds the polyline and moves the camera, which
     * needs googleMap to be non-null by then.
     */
    private fun setRouteTask(source: LatLng, destination: LatLng) {
        val apiCallBack: ApiCallBack<PolylineOptions> = object : ApiCallBack<PolylineOptions> {
            override fun onDataObtained(polyLineOptionsPrimary: PolylineOptions) {
                googleMap!!.addPolyline(polyLineOptionsPrimary)
                moveMapCameraPosition(true)
            }

            // When the device is online the failure is only logged as a Firebase event. Only when
            // it is offline does the user see the message in a snackbar.
            override fun onFailure(message: String?) {
                if (NetworkUtils.isDeviceOnline(this@TaskDetailsActivity)) {
                    AppManager.getInstance().logFirebaseEvent(this@TaskDetailsActivity, "api_fail_junglemaps_directions")
                } else {
                    Utils.snackBar(this@TaskDetailsActivity, message)
                }
            }
        }

        // With ?., a null instance means no request is made and neither callback runs.
        GAPIDirections.getInstance()?.getPolyLineOptionsFromDirection(this@TaskDetailsActivity, source, destination, apiCallBack)
    }

    /**
     * Stops at the first custom field marked isBeforeStart. For flags [false, true, true] it stops
     * at the second field and returns true. A task without custom fields returns false, and mTask
     * must be non-null.
     */
    fun isBeforeStartEnable(mTask: Task?): Boolean {
        return if (mTask!!.hasCustomFields()) {
            var hasBeforeStart = false
            for (i in mTask.fields.custom_field.indices) {
                val customField = mTask.fields.custom_field[i]
                if (customField.isBeforeStart) {
                    hasBeforeStart = true
                    break
                }
            }

            hasBeforeStart

        } else false
    }

    /**
     * A repeated uniqueId overwrites its message, so the pending count does not grow.
     */
    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
        // Field type 1 is an app optional field, anything else a custom field
        if (fieldType == 1) {
            apiHitAppOptionalField!![uniqueId] = message
        } else {
            apiHitCustomField!![uniqueId] = message
        }


        Log.e(TAG, "Optional Field Hit Start " + apiHitAppOptionalField!!.size)
        Log.e(TAG, "Custom Filed Hit Start " + apiHitCustomField!!.size)
    }

    /**
     * Removes the id from both maps because no field type is given here; an unknown id leaves both
     * maps unchanged.
     */
    override fun decreaseHitCount(uniqueId: String) {
        apiHitAppOptionalField!!.remove(uniqueId)
        apiHitCustomField!!.remove(uniqueId)
        Log.e(TAG, "Hit End")
    }

    /**
     * Uploads count as in progress while either map has at least one entry.
     */
    private fun isHitsAreInProgress(): Boolean {
        Log.e(TAG, "Total Hits in Progress " + apiHitAppOptionalField!!.size + apiHitCustomField!!.size)
        return !(apiHitAppOptionalField!!.isEmpty() && apiHitCustomField!!.isEmpty())
    }

    /**
     * Returns true straight away, while the UI work is posted to the main thread: it hides
     * loading, resets the sliders and shows the dialog. Returns false when nothing is pending, so
     * the caller can go on.
     */
    private fun showHitsProgressError(): Boolean {
        Log.e(TAG, "Is hit in progress : " + isHitsAreInProgress())
        if (isHitsAreInProgress()) {
            runOnUiThread {
                showLoading(false)
                resetSliders()
                isStatusChangeInProgress = false
                val builder = TaskMandatoryFieldsDialog.Builder(this@TaskDetailsActivity)
                builder.message(Restring.getString(this@TaskDetailsActivity, R.string.fields_uploading_text))

                // A section is added only for a non-empty map, so a single pending custom upload
                // gives a dialog with one section.
                if (!apiHitAppOptionalField!!.isEmpty())
                    builder.add(Restring.getString(this@TaskDetailsActivity, R.string.app_optional_fields), apiHitAppOptionalField!!.values.toTypedArray())

                if (!apiHitCustomField!!.isEmpty())
                    builder.add(Restring.getString(this@TaskDetailsActivity, R.string.custom_field_text), apiHitCustomField!!.values.toTypedArray())

                // Items are bulleted with '*' and sub-items with '-'.
                val dialog = builder.itemBullet('*').subItemBullet('-').build()
                dialog.show()
                Log.e(TAG, "Show Hit Progress Error")
            }

            return true
        }

        return false
    }

    private fun openObvalinTok(isOnGoing: Boolean) {}

    override fun onClear() {}

    override fun onSigned() {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
}
