/*
 * Shows one task over a map with a bottom sheet, rebuilding the custom-field views, images, notes,
 * barcodes and latest signature from the task's field list and its task_history entries.
 * currentTask is the shared state every builder reads, and most of them dereference it with !!, so
 * it must be set before they run. setImages refills addImageItems and then calls showImages, which
 * binds that list to the RecyclerView. onMapReady stores the map that the bottom-sheet state
 * handler needs before it tries to place the task location.
 */
package com.obvalin.activities

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.appdata.Constants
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
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddImageItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

/**
 * The activity is its own listener for the map callback, clicks, the signature pad, dialog, seek
 * bar, media completion, custom views, popup menu and location updates.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
    SignaturePad.OnSignedListener, TaskNotificationDialog.Listener,
    SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener,
    PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    private val TAG = this.javaClass.simpleName
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var fabCurrentLocation: FloatingActionButton
    private lateinit var rlAddressMinimized: RelativeLayout

    private var rlAddSignature: RelativeLayout? = null
    private var vSignatureView: View? = null
    private var llCustomFields: LinearLayout? = null
    private var llImages: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    private var llNotes: LinearLayout? = null

    private lateinit var rvAddedImages: RecyclerView

    /**
     * One list instance is shared with the adapter, so setImages clears and refills it in place
     * rather than replacing it, and notifyDataSetChanged then shows the new contents.
     */
    lateinit var addImageItems: ArrayList<AddImageItem>
    var addImagesAdapter: AddedImagesAdapter? = null

    private var layoutMap: View? = null
    /**
     * While this stays false, each collapse of the sheet retries setTaskLocation, but only when
     * the device is online and the map is ready.
     */
    private var isSetTaskLocation: Boolean = false
    /**
     * Set true on STATE_EXPANDED and false on STATE_COLLAPSED, so during a drag it tells which
     * state the sheet left.
     */
    private var isExpanded: Boolean = false

    var currentTask: Task? = null

    var rlSignatureProgress: RelativeLayout? = null
    var rlSignatureImage: RelativeLayout? = null
    /**
     * Id of the history entry behind the shown signature; showSignature resets it to null first,
     * so it stays null when the task has no signature entry.
     */
    var signatureInsertedId: String? = null
    var signatureBitmap: Bitmap? = null

    private var googleMap: GoogleMap? = null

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
}
