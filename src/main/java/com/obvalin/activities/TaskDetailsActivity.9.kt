/*
 * Shows one task and lets the user act on it. A bottom sheet over the map trades places with a
 * signature pad. Note and barcode rows are added only after the previous row is filled. Runtime
 * permission results are routed to the action that asked for them. Attached images are recorded in
 * two lists: a new entry is appended to both addImageItems and the task's history, and its two
 * indexes are carried through an upload or a local cache. On failure those indexes are used to
 * roll the entries back. Assigning currentTask redraws the screen through render().
 */
package com.obvalin.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvalin.R
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.AddBarcodeView
import com.obvalin.customview.AddNotesView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddImageItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.AppOptionalField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * Assigned later, before the signature methods run; calling hideSignatureView or
     * openSignaturePad earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>

    private lateinit var spSignaturePad: SignaturePad
    private var layoutMap: View? = null
    private var layoutSlider: View? = null
    /**
     * When non-null, openSignaturePad shows this bitmap in a disabled pad instead of clearing it,
     * so the stored signature cannot be redrawn.
     */
    internal var signatureBitmap: Bitmap? = null

    private var rlPositiveAction: RelativeLayout? = null
    private var vSignatureView: View? = null


    private var tvBackSignature: TextView? = null

    private var rlSaveReset: RelativeLayout? = null
    private var rlUploadSignature: RelativeLayout? = null
    private var llNotes: LinearLayout? = null
    private var llBarcode: LinearLayout? = null
    private var vOverlay: View? = null
    private var btnNegativeAction: Button? = null

    /**
     * Kept in step with currentTask.task_history: each image adds one entry to each list, and both
     * indexes are passed along so the same entries can be updated or removed later.
     */
    internal var addImageItems: ArrayList<AddImageItem> = ArrayList()
    internal var addImagesAdapter: AddedImagesAdapter? = null

    protected var imageUtils: ImageUtils? = null

    /**
     * Stops a second settings dialog from stacking when several permission results arrive; only
     * the dialog's buttons set it back to false.
     */
    private var isPermissionDialogShowing = false

    /**
     * Set to true once an image is cached locally.
     */
    var reloadRelatedTask = false

    /**
     * Every assignment, including null, runs render(), so setting the task is also what refreshes
     * the UI.
     */
    override var currentTask: Task? = null
        set(currentTask) {
            field = currentTask
            render()
        }

    protected val TAG: String = javaClass.simpleName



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
                        Restring.getString(this, R.string.please_enter_note_value), window.decorView.findViewById(android.R.id.content), 2)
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
                        Restring.getString(this, R.string.please_enter_barcode_value), window.decorView.findViewById(android.R.id.content), 2)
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
        imageUtils!!.pickImage(514, 515, 0)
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
            1 -> startLocationFetcher()
            2 ->
                //start the camera intent to get the image.
                imageUtils!!.startCamera()
            3 ->
                //compress and save the picked image.
                compressAndSaveImageBitmap()
            4 ->
                //start the intent to pick image from gallery.
                imageUtils!!.openGallery()
            5 ->
                //compress and save the picked image.
                compressAndSaveImageBitmap()
            10 -> apiExportJob()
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
            Handler().post(CompressAndSaveImageBitmapRunnable(this))
        } catch (e: Exception) {
            e.printStackTrace()
            ProgressDialog.dismiss()
            Utils.snackBar(this,
                    Restring.getString(this, R.string.could_not_read_from_source_text), window.decorView.findViewById(android.R.id.content), 2)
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
     * Sends the image event with the current location. Both indexes go to the callback so it can
     * update the matching entries in addImageItems and task_history.
     */
    private fun apiImageAppOptionField(position: Int, position2: Int, filePath: String?, extraFields: String?) {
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
                ImageOptionFieldCallback(this, position, position2, filePath, extraFields, this, false, true))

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
                            apiImageAppOptionField(position, position2, awsUrl, caption)
                        }

                        override fun onError(error: String) {
                            // Caching is checked again because the requirement can change while
                            // the upload runs; if so, the image is kept locally instead of
                            // dropped.
                            if (AppManager.getInstance().isCachingRequiredForTask(this@TaskDetailsActivity)) {
                                cacheImageAppOptionalField(position, position2, filePath, caption)
                            } else {
                                //Image upload failed
                                Utils.snackBar(this@TaskDetailsActivity,
                                        Utils.assign(error, Restring.getString(this@TaskDetailsActivity, R.string.failed_to_upload_image)),
                                        window.decorView.findViewById(android.R.id.content), 2)
                                // Rollback removes the item and the history entry at the captured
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

    internal fun cacheImageAppOptionalField(position: Int, position2: Int, filePath: String, caption: String) {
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

}
