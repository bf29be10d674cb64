/*
 * Shows one task's details and drives its status changes, custom field interactions, invoice
 * lookup and location capture. A negative status change first collects a reason, either from the
 * fleet's configured list or as free text. The slider path sends the location and the status with
 * that reason, while the button path calls apiUpdateJobStatus. Starting the next task goes through
 * changeTaskStatus, which caches the change offline or calls the API, and afterTaskStatusChanged
 * applies the result locally. Shared fields such as currentTask, parentTasksList and the pending
 * custom field survive recreation through onSaveInstanceState.
 */
package com.obvalin.activities

import android.content.DialogInterface
import android.location.Location
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldSignature
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.DialogWithListAndRadioButton
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.CancelReason
import com.obvalin.model.CustomField
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Acts as its own listener for the map, clicks, the signature pad, the seek bar, media completion,
 * custom field callbacks, popup menus and location updates, so those callbacks all read and write
 * the fields below.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback,
    View.OnClickListener, SignaturePad.OnSignedListener,
    TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
    LocationFetcher.OnLocationChangedListener {

  /**
   * Log tag used for every log line in this class.
   */
  val TAG: String = TaskDetailsActivity::class.java.simpleName
  var parentTasksList: ArrayList<Task>? = null
  var currentTask: Task? = null
  /**
   * Written to the saved state so recreation restores whether the task can be edited.
   */
  private var isTaskEditable: Boolean = false
  private var tvChangingStatus: TextView? = null
  private var reason: String? = null
  var disableSnackbar: Snackbar? = null
  /**
   * The custom field whose view is waiting for a result; the typed getters below read its view.
   */
  private var customFieldViewPosition: CustomField? = null
  private var barcodeRequestCode: Int = 0
  /**
   * Persisted across recreation under "is_task_in_progress".
   */
  var isAnyTaskInProgress: Boolean = false
  private var isFilterAvailable: Boolean = false
  /**
   * Destroyed in onLocationChanged as soon as one usable fix arrives.
   */
  private var locationFetcher: LocationFetcher? = null
  private lateinit var slider: OnlySeekableSeekBar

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
      builder.setPositiveButton(Restring.getString(this@TaskDetailsActivity, R.string.submit), submitReasonListener())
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
          551, bundle)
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
      // invoiceCallback gets this activity, the next task and the progress flag; it handles the
      // response.
      getExtras(params.map).enqueue(
          invoiceCallback(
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
      Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0)
      return
    }
    val bundle = Bundle().apply {
      // The extras are taken from the current task before currentTask is replaced by nextTask
      // below, so this order matters.
      putParcelable(Extras::class.java.name, currentTask!!.fields.extras)
    }
    currentTask = nextTask
    Transition.transitForResult(this, InvoiceWebView::class.java, 533, bundle)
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
            (customField.view as? CustomFieldAudioView)?.takeIf { it.audioPlayer.isAudioPlaying }?.stopAudioPlayer(true)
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
      // taskStatusCallback receives the intended status and the task, so a successful response can
      // finish in afterTaskStatusChanged.
      changeJobStatus(
          params.map
      ).enqueue(taskStatusCallback(this@TaskDetailsActivity, intendedStatus, mNextTask, this@TaskDetailsActivity, true))
    }
  }

  /**
   * Requires parentTasksList to be non-null. It stores the status as a string, updates Realm only
   * when the task is already there, and replaces only the first list entry with the same job_id.
   */
  fun afterTaskStatusChanged(intendedStatus: Int, mNextTask: Task) {
    mNextTask.job_status = intendedStatus.toString()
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
    Handler().postDelayed(showDisableSnackbarRunnable(this), 100)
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

  companion object
}
