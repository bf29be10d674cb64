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
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.R
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * The activity implements every listener interface itself, and `onCreate` passes `this` to the
 * signature pad, the seek-bar slider, `Utils.setOnClickListener` and the map fragment, so all of
 * those events come back to this one object.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback,
        View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {

    /**
     * Bound in `onCreate`, which registers this activity as its `OnSignedListener`.
     */
    private lateinit var spSignaturePad: SignaturePad

    private lateinit var layoutMap: View
    private lateinit var vSignatureView: View

    private lateinit var tvTaskId: TextView
    private lateinit var tvTaskTimeAndType: TextView
    private lateinit var tvOrderID: TextView
    private lateinit var tvJobLoad: TextView
    private lateinit var tvBarcodeAtDelivery: TextView
    private lateinit var tvBarcodeRequiredAtDelivery: TextView
    private lateinit var scanBarCodeIVAtDelivery: AppCompatImageView
    private lateinit var llScanBarCodeAtDelivery: LinearLayout
    private lateinit var tvTaskAddress: TextView
    private lateinit var tvTaskStatus: TextView
    private lateinit var tvImagesRequired: TextView
    private lateinit var tvBarCodesRequired: TextView
    private lateinit var tvNotesRequired: TextView
    private lateinit var tvSignatureRequired: TextView
    private lateinit var tvChangingStatus: TextView
    /**
     * Public rather than private, so code outside this class can reach this counter view; it is
     * bound in `onCreate`.
     */
    lateinit var tvHippoChatCount: TextView

    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var fabCurrentLocation: FloatingActionButton

    private lateinit var layoutActionButtons: View
    private lateinit var layoutSlider: View
    private lateinit var rlOrderID: RelativeLayout
    private lateinit var rlJobLoad: RelativeLayout
    private lateinit var rlMoreOptions: RelativeLayout
    private lateinit var rlPositiveAction: RelativeLayout
    private lateinit var rlShimmerSlider: RelativeLayout
    /**
     * Public like `rlSignatureProgress` below, so code outside this class can toggle them.
     */
    lateinit var rlSignatureImage: RelativeLayout
    lateinit var rlSignatureProgress: RelativeLayout
    private lateinit var rlAddImages: RelativeLayout
    private lateinit var rlBarCode: RelativeLayout
    private lateinit var rlAddNotes: RelativeLayout
    private lateinit var rlAddSignature: RelativeLayout
    private lateinit var rlSaveReset: RelativeLayout
    private lateinit var rlUploadSignature: RelativeLayout
    private lateinit var rlCall: RelativeLayout
    private lateinit var rlMessage: RelativeLayout
    private lateinit var rlVideoCall: RelativeLayout
    private lateinit var rlAddressMinimized: RelativeLayout


    private lateinit var tvName: TextView
    private lateinit var tvDescription: TextView
    private lateinit var tvLoadingText: TextView
    private lateinit var tvPositiveAction: TextView
    private lateinit var tvBackSignature: TextView
    private lateinit var tvPositiveSlider: TextView
    private lateinit var tvNegativeSlider: TextView
    private lateinit var tvAddressMinimized: TextView
    private lateinit var tvTimeAndTypeMinimized: TextView
    private lateinit var tvTaskStatusMinimized: TextView

    private lateinit var imgSignature: ImageView
    private lateinit var imgGoBack: ImageView


    private lateinit var llImages: LinearLayout
    private lateinit var llNotes: LinearLayout
    private lateinit var llSlider: LinearLayout
    private lateinit var llBarcode: LinearLayout
    private lateinit var llCustomFields: LinearLayout

    private lateinit var rvReferenceImages: RecyclerView
    private lateinit var rvAddedImages: RecyclerView

    private lateinit var progressBar: ProgressBar

    private lateinit var ivMoreOptions: AppCompatImageView

    private lateinit var frameBottomSheet: FrameLayout
    private lateinit var slider: OnlySeekableSeekBar

    private lateinit var btnNegativeAction: Button

    private lateinit var vScrollTaskDetails: NestedScrollView
    private lateinit var vTopColor: View
    private lateinit var vOverlay: View

    /**
     * First set from `getFleetInfo()` in `onCreate`, then replaced by the saved parcelable on
     * restore, so it is null if the bundle lacks that entry.
     */
    private var fleetInfo: FleetInfo? = null

    /**
     * Both maps are created empty in `onCreate` before the fresh-or-restore branch, so they are
     * non-null on every path that continues past it.
     */
    private var apiHitCustomField: HashMap<String, String>? = null
    private var apiHitAppOptionalField: HashMap<String, String>? = null
    /**
     * Only ever set on restore, from the saved bundle; on a fresh launch it stays null.
     */
    private var customFieldViewPosition: CustomField? = null

    /**
     * Attached to the parent `FrameLayout` of `content_task_details`, not to `frameBottomSheet`.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * Set to true just before `performBackAction(false)` whenever the task cannot be found.
     */
    private var taskDeleted: Boolean = false
    /**
     * Set to true in `onCreate`, matching the sheet's initial `STATE_EXPANDED`.
     */
    private var isExpanded: Boolean = false
    private var isFilterAvailable = false
    private var isAnyTaskInProgress: Boolean = false
    /**
     * Public, and reset to false at the start of every `onCreate`.
     */
    var isStatusChangeInProgress: Boolean = false
    var isFromHistory = false

    /**
     * Zero until restored; on restore a missing key yields -1 instead of 0.
     */
    private var barcodeRequestCode: Int = 0


    /**
     * These ints are passed to `findViewById` as view ids for the action views, and most of those
     * views are then registered for clicks.
     */
    private val iAddNotes: Int
    private val iAddImages: Int
    private val iAddBarcode: Int

    private val iAddSignature: Int
    private val iResetSignature: Int
    private val iCancelSignature: Int
    private val iBackToSignature: Int
    private val iSendSignature: Int
    private val iViewInvoice: Int
    private val iViewEarnings: Int
    private val iBack: Int
    private val iNegativeAction: Int
    private val iPositiveAction: Int
    private val iAddress: Int
    private val iSlide: Int

    /**
     * Null until `onCreate` resolves it through `appManager`; a fresh launch only looks it up when
     * it is still null.
     */
    var currentTask: Task? = null

    /**
     * Filled from `appManager.getRelatedTaskList` once `currentTask` is known, on both the fresh
     * and the restore path.
     */
    var parentTasksList: ArrayList<Task>? = null

    /**
     * Defaults to true on both paths when the key is absent.
     */
    private var isTaskEditable: Boolean = false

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

    /**
     * Nullable rather than `lateinit`, and assigned from `findViewById` in `onCreate`.
     */
    private var layoutEarning: View? = null


}
