/*
 * Sets what the task details screen shows, based on the current task's status and fields and on
 * the fleet's settings. Three private methods read currentTask and switch views on or off: the
 * delivery barcode block, the status action area (a slider or a button), and the optional notes,
 * barcode, images and signature sections with their "required" labels. The view fields are
 * nullable but are dereferenced with !!, so they must be bound before any of these methods runs.
 * Only manageActionButtonsVisibility handles a null task. The others assume one is loaded.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.AddImageItem
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * The activity registers itself as the handler for maps, clicks, signatures, seek bars, media
 * completion, popup menus and location updates. The visibility logic below is shared state for
 * those callbacks.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    // <editor-fold defaultstate="collapsed" desc="Class Members.">
    // <editor-fold defaultstate="collapsed" desc="View Objects.">
    private var llNotes: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    private var llScanBarCodeAtDelivery: LinearLayout? = null
    private var scanBarCodeIVAtDelivery: AppCompatImageView? = null
    private var tvBarcodeRequiredAtDelivery: TextView? = null
    private var tvBarCodesRequired: TextView? = null
    private var tvImagesRequired: TextView? = null
    private var tvNotesRequired: TextView? = null
    private var tvSignatureRequired: TextView? = null
    private var rlPositiveAction: RelativeLayout? = null
    private var rlAddImages: RelativeLayout? = null
    private var rlAddNotes: RelativeLayout? = null
    private var rlBarCode: RelativeLayout? = null
    private var vSignatureView: View? = null
    private var imgSignature: ImageView? = null
    private var layoutActionButtons: View? = null
    private var layoutSlider: View? = null
    /**
     * Null means no signature has been recorded. setAppOptionalFields uses it to decide whether a
     * completed task shows its signature section and whether an in-progress task shows the
     * signature "required" label.
     */
    var signatureInsertedId: String? = null
    // </editor-fold>
    // </editor-fold>

    var isStatusChangeInProgress = false
        /**
         * Anyone can read the flag, but only this class or a subclass can set it.
         * manageActionButtonsVisibility clears it when there is no task.
         */
        protected set

    /**
     * Stays null until a task is loaded. Every method here except manageActionButtonsVisibility
     * dereferences it with !!.
     */
    protected var currentTask: Task? = null

    /**
     * This flag is separate from currentTask.isEditable. It only decides whether the action
     * controls appear for a task that is not completed.
     */
    private var isTaskEditable = false

    // <editor-fold defaultstate="collapsed" desc="Objects And Listeners">
    lateinit var addImageItems: ArrayList<AddImageItem>
    // </editor-fold>

    private var fleetInfo: FleetInfo? = null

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

    // </editor-fold>

}
