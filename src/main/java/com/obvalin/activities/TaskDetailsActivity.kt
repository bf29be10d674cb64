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
    private var rlAddressMinimized: RelativeLayout? = null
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
    private var slider: OnlySeekableSeekBar? = null
    private var rlSignatureProgress: RelativeLayout? = null
    private var rvRefrenceImages: RecyclerView? = null

    /*Mapping Data */
    private var layoutMap: View? = null
    private var vSignatureView: View? = null
    private var tvBackSignature: TextView? = null
    private lateinit var spSignaturePad: SignaturePad
    private var rlAddSignature: RelativeLayout? = null
    private var rlUploadSignature: RelativeLayout? = null
    private var rlSignatureImage: RelativeLayout? = null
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
    var currentTask: Task? = null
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
    private var fabNavigation: FloatingActionButton? = null

    private var rvAddedImages: RecyclerView? = null
    private var googleMap: GoogleMap? = null
    private var alertdialog: AlertDialog? = null
    var taskDeleted: Boolean = false
    private var vTopColor: View? = null

    private var rvReferenceImages: RecyclerView? = null
    private var reloadTasksList: Boolean = false
    var reloadRelatedTask: Boolean = false

    private var fabCurrentLocation: FloatingActionButton? = null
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
    private var barcodeRequestCode = 0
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

    private var fleetInfo: FleetInfo? = null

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
}
