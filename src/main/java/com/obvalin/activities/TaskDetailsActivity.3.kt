/*
 * Shows the details of one task on screen. render() reads the Task held in currentTask and fills
 * the header, order, load, time, address, status, description and earnings views, then calls
 * helper routines for contacts, notes, images, custom fields, signature, map and action buttons.
 * The view fields must be bound before render() runs, because it dereferences them with !!.
 * render() also pushes the task to appManager, and onRestoreInstanceState reads it back by its
 * saved job id when the activity is recreated without one.
 */
package com.obvalin.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PersistableBundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL
import androidx.recyclerview.widget.RecyclerView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.obvalin.R
import com.obvalin.adapter.ReferenceImagesAdapter
import com.obvalin.appdata.Constants.TaskType.DELIVERY
import com.obvalin.appdata.Constants.TaskType.PICK_UP
import com.obvalin.appdata.Restring
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.structure.ResponsiveList
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import com.obvalin.utility.Utils.assign
import com.obvalin.utility.Utils.fromHtml
import com.obvalin.utility.Utils.isContainHtml
import com.obvalin.utility.Utils.isEmpty
import com.obvalin.utility.Utils.parseText

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
    SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {

    internal val TAG = javaClass.simpleName
    //region declaration
    private val iAddress = 0
    private var tvDescription: TextView? = null
    private var tvName: TextView? = null
    private var tvTaskId: TextView? = null
    private var tvOrderID: TextView? = null
    private var tvTaskTimeAndType: TextView? = null
    private var tvTimeAndTypeMinimized: TextView? = null
    private var tvJobLoad: TextView? = null
    private var tvTaskAddress: TextView? = null
    private var tvAddressMinimized: TextView? = null
    private var tvTaskStatus: TextView? = null
    private var tvTaskStatusMinimized: TextView? = null
    private var rvReferenceImages: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var tvLoadingText: TextView? = null
    private var vOverlay: View? = null
    private var rlMoreOptions: RelativeLayout? = null
    private var rlJobLoad: RelativeLayout? = null
    private var tvPositiveAction: TextView? = null
    private var btnNegativeAction: Button? = null
    private var rlOrderID: RelativeLayout? = null

    private var tvPositiveSlider: TextView? = null
    private var tvNegativeSlider: TextView? = null
    private var layoutEarning: View? = null
    /**
     * Read by the one-second timer started in render(). While it is false, the negative button is
     * shown when that timer finishes.
     */
    private var previewSeen: Boolean = false
    /**
     * Source of every value render() shows. If it is null at that point, the activity sets
     * taskDeleted and goes back instead of rendering.
     */
    internal var currentTask: Task? = null
    /**
     * Only consulted for completed tasks. A null report counts as having no formula fields.
     */
    internal var jobEarningsReport: JobEarningsReport? = null
    /**
     * Set to true only when render() finds no task, just before performBackAction(false).
     */
    var taskDeleted: Boolean = false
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
                "${currentTask!!.getTimeOfTask(this).toLowerCase()} - ${currentTask!!.getTaskTypeText(this)}"
        } else {
            timeAndType = currentTask!!.getTimeOfTask(this).toLowerCase()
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



}
