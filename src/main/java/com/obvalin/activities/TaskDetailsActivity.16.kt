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
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.DialogWithListAndButtons
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnListItemClickListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppOptionalField
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

/**
 * Implements the listener interfaces itself, so the activity is the receiver for seek bar, media
 * completion, popup menu and status update callbacks, and it passes itself to
 * UpdateJobStatusCallback.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    companion object {
    }

    private var tvNotesRequired: TextView? = null
    private var llNotes: LinearLayout? = null
    private var tvImagesRequired: TextView? = null
    private var tvSignatureRequired: TextView? = null
    private var tvBarCodesRequired: TextView? = null
    private var llBarcode: LinearLayout? = null
    private var llImages: LinearLayout? = null
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Read with !! by the slider, menu and status code, so it must be non-null while the screen is
     * interactive.
     */
    var currentTask: Task? = null
    private var llSlider: LinearLayout? = null
    private lateinit var slider: OnlySeekableSeekBar
    private var tvChangingStatus: TextView? = null
    private var tvNegativeSlider: TextView? = null
    private var googleMap: GoogleMap? = null
    
    /**
     * While true, the related-task menu item only shows a wait snackbar instead of opening related
     * tasks.
     */
    private var isStatusChangeInProgress = false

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
        getCustomFieldAudioView()?.stopAudioPlayer(true)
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

    /**
     * Sent to the server only when apiUpdateJobStatus is called with isCancelOrUpdate true; it
     * stays null if it is never set.
     */
    private var reason: String? = null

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

        // The call runs asynchronously, and its result is handled by UpdateJobStatusCallback,
        // which receives the activity and the selected status.
        RestClient.getApiInterface(this)
                .agentChangeJobStatus(params.build().map).enqueue(UpdateJobStatusCallback(this, selectedTaskStatus, this, true))
    }


}
