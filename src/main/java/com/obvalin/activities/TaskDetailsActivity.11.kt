/*
 * Captures, saves, uploads and shows a task's signature, and swaps barcode rows into a container
 * for the task detail screen. A stroke on the pad reveals the save and upload controls. Saving
 * fills the pad's transparent strokes onto the signature background colour and writes them as a
 * PNG in the app's files directory. The file then goes either to Realm, when caching is required,
 * or to image upload followed by an add or update API call. Every path ends by adding a task
 * history entry and showing the local file. acknowledgementImage, signatureInsertedId and
 * currentTask are shared across these steps and must be set before a send starts.
 */
package com.obvalin.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.AddBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.UniversalPojo
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.retrofit2.ApiResponseCallback
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.NetworkError
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Acts as the listener for the map, clicks, the signature pad, dialogs, the seek bar, media
 * completion, custom views, popup menus and location, so each callback below runs on this
 * activity.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    private var barcodeRequestCode = 0
    private var llBarcode: LinearLayout? = null
    /**
     * Index in llBarcode of the child that addBarcode replaces; it stays 0 until setBarcodeView
     * records a real position.
     */
    private var appOptionalFieldBarCodePosition: Int = 0
    /**
     * Holds the last CustomField passed to setCustomFieldPosition.
     */
    private var customFieldViewPosition: CustomField? = null
    private var imgSignature: ImageView? = null
    var rlSignatureImage: RelativeLayout? = null
    private var signatureBitmap: Bitmap? = null
    private var rlSignatureProgress: RelativeLayout? = null
    private var rlSaveReset: RelativeLayout? = null
    private var tvBackSignature: TextView? = null
    private var rlUploadSignature: RelativeLayout? = null
    private lateinit var spSignaturePad: SignaturePad
    /**
     * Local PNG of the current signature, set by saveUserSignature or by showSignature when it
     * finds an existing local file; the upload, Realm and history steps all read its path.
     */
    private var acknowledgementImage: File? = null
    /**
     * Empty or null sends a signature through the add path; any other value sends it through the
     * update path and is used as the id of the entry being updated.
     */
    private var signatureInsertedId: String? = null
    private val TAG = javaClass.simpleName

    var currentTask: Task? = null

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
            Utils.snackBar(this, Restring.getString(this@TaskDetailsActivity, R.string.an_error_occured_while_clearing_signature), rlSaveReset, 2)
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
                // A failed save is only printed, and the send step below still runs with whatever
                // acknowledgementImage now holds.
                saveUserSignature()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (io: IOException) {
                io.printStackTrace()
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
                    error.showSnackBar(2)
                }
            }

            // A transport failure shows no message; only the cache fallback runs.
            override fun onFailure(failure: Throwable?) {
                decreaseHitCount(uniqueId)
                if (appManager.isCachingRequiredForTask(this@TaskDetailsActivity)) {
                    cacheUpdateSignatureOptionalField()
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
                    error.showSnackBar(2)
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
     * The parameter shadows the field, so the given id goes only into the history entry and
     * signatureInsertedId stays as it was.
     */
    internal fun addSignature(signatureInsertedId: String) {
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
    internal fun updateSignature(insertedId: String) {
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
            Utils.snackBar(this@TaskDetailsActivity, Restring.getString(this@TaskDetailsActivity, R.string.unable_to_capture_signature), 0)
            return
        }
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality argument of 0 and keeps every pixel.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)
        val fos = FileOutputStream(acknowledgementImage)
        fos.write(bos.toByteArray())
        fos.flush()
        fos.close()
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
}
