/*
 * Full-screen screen that shows, captures and saves the signature for one custom field of a task.
 * init reads the field and task from saved state or the launching intent, decides whether the pad
 * is editable, and shows any existing signature from a cached local file or a remote address.
 * Saving composites the drawn strokes onto a background colour and writes a PNG, then either
 * stores it locally through Realm or uploads it and reports the address to the server. The event
 * field gates back and save while an upload runs, and every exit returns the updated field as the
 * activity result.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.gcacace.signaturepad.views.SignaturePad
import com.hippo.retrofit.CommonParams
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CustomFieldSignatureView : BaseActivity(), View.OnClickListener, SignaturePad.OnSignedListener {
    private val TAG = CustomFieldSignatureView::class.java.getName();
    internal lateinit var spSignaturePad: SignaturePad
    private lateinit var rlUploadSignature: RelativeLayout
    private lateinit var rlSaveReset: RelativeLayout

    private lateinit var tvCancel: TextView
    private lateinit var tvReset: TextView
    private lateinit var tvBack: TextView
    /**
     * Read from the launching bundle or saved state, and written back as the activity result under
     * the class-name key.
     */
    var customField: CustomField? = null
        private set
    var currentTask: Task? = null
        private set
    /**
     * Whether the task lets this field be edited; every path that re-enables the pad restores this
     * value rather than true.
     */
    internal var isEnabled = false
    /**
     * Either the stable cached file for this field and job, or a timestamped temporary file after
     * a save.
     */
    internal var signatureImage: File? = null
    internal var signatureBitmap: Bitmap? = null
    /**
     * Stored signature value, a local path or an http(s) address; replaced by the uploaded address
     * on upload success.
     */
    private var signatureImageUrl = ""
    /**
     * Null until a save starts; UPDATING blocks both back and save until the upload reports
     * success or error.
     */
    internal var event: ActionEvent? = null

    private var isEditTask = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signature_pad)
        init(savedInstanceState)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvCancel -> performBackAction()
            R.id.tvBack -> performBackAction()
            R.id.tvReset -> clearSignaturePad()
            R.id.rlUploadSignature -> saveUserSignature()
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init");
        (savedInstanceState ?: intent.extras)!!.let {
            customField = it.getParcelable(CustomField::class.java.name);
            currentTask = it.getParcelable(Task::class.java.name);
            isEditTask = it.getBoolean("is_edit_task");
        }
        rlUploadSignature = findViewById(R.id.rlUploadSignature)
        spSignaturePad = findViewById(R.id.spSignaturePad);
        rlSaveReset = findViewById(R.id.rlSaveReset)
        tvCancel = findViewById(R.id.tvCancel)
        tvReset = findViewById(R.id.tvReset)
        tvBack = findViewById(R.id.tvBack)
        tvBack.setText(Restring.getString(this, R.string.back))
        // The task decides editability; signing callbacks are registered only when editing is
        // allowed, so a read-only pad never shows save controls.
        isEnabled = currentTask!!.isEditable(customField, isEditTask)
        spSignaturePad.isEnabled = isEnabled
        if (isEnabled) {
            spSignaturePad.setOnSignedListener(this)
        }
        Utils.setOnClickListener(this, rlUploadSignature, tvCancel, tvReset, tvBack);
        // Same name that cacheUpdateCustomField writes, so a signature cached earlier for this
        // label and job is found here.
        signatureImage = File(filesDir, "custom_signature_" + customField!!.label + "_" + currentTask!!.job_id + ".png")
        // The stored value is taken from fleet_data, data or input through Utils.assign.
        signatureImageUrl = Utils.assign(customField!!.fleet_data, Utils.assign(customField!!.data, customField!!.input))
        if (signatureImageUrl.equals("", true)) {
            // An empty mandatory field is flagged for update with an empty value, so the caller
            // sees it still needs a signature.
            if (customField!!.isMandatory) {
                customField!!.setNeedsUpdate(true);
                customField!!.updatedValue = ""
            }
        }
        // The local copy is preferred only when a value is recorded and the cached file exists;
        // otherwise the stored value, possibly empty, is shown as given.
        if (!Utils.isEmpty(signatureImageUrl) && signatureImage != null && signatureImage!!.exists()) {
            showSignature(signatureImage!!.absolutePath)
        } else {
            showSignature(signatureImageUrl)
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(Task::class.java.name, currentTask);
        outState.putParcelable(CustomField::class.java.name, customField);
        outState.putBoolean("is_edit_task", isEditTask);
        super.onSaveInstanceState(outState)
    }

    private fun showSignature(imagePathOrURL: String) {
        if (!Utils.isEmpty(imagePathOrURL)) {
            // Remote addresses are loaded on a new thread; any other non-empty value is treated as
            // a file path.
            if (imagePathOrURL.startsWith("http://") || imagePathOrURL.startsWith("https://")) {
                val showSignatureThread = Thread(CustomFieldSignatureViewShowSignatureThreadClosure(this, imagePathOrURL))
                showSignatureThread.start()
            } else {
                Log.e("Local Image", imagePathOrURL)
                val imageFile = File(imagePathOrURL)

                if (imageFile.exists()) {
                    signatureImage = imageFile
                    val options = BitmapFactory.Options()
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    try {
                        signatureBitmap = BitmapFactory.decodeFile(imagePathOrURL, options)
                        // Decoding runs on the calling thread, but the pad is updated on the UI
                        // thread because view changes must happen there.
                        runOnUiThread { openSignaturePad() }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } catch (e: OutOfMemoryError) {
                        e.fillInStackTrace()
                    }
                } else {
                    // No image to show, so only the pad's editability is restored.
                    spSignaturePad.isEnabled = isEnabled;
                }
            }
        } else {
            spSignaturePad.isEnabled = isEnabled;
        }
    }

    /**
     * Shared by cancel, back and the system back key.
     */
    fun performBackAction() {
        if (event == ActionEvent.UPDATING) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlSaveReset, Codes.SnackBarType.MESSAGE)
        } else {
            appManager.logFirebaseEvent("custom_field_signature_back");
            val intent = Intent();
            val bundle = Bundle();
            bundle.putParcelable(CustomField::class.java.name, customField);
            Log.e(TAG, "CustomField Sent: " + customField)
            intent.putExtras(bundle);
            // The result is RESULT_OK on every exit, whether or not a new signature was saved.
            setResult(Activity.RESULT_OK, intent);
            Transition.exit(this);
        }
    }


    // Draws the transparent signature onto the signature background colour
    private fun getBlackSignatureBitmap(): Bitmap? {
        val transparent = spSignaturePad.transparentSignatureBitmap
        val blackBitmap = Bitmap.createBitmap(transparent.width, transparent.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(blackBitmap)
        canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg))
        canvas.drawBitmap(transparent, 0f, 0f, null)
        return blackBitmap
    }

    private fun saveUserSignature() {
        if (event == ActionEvent.UPDATING) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlSaveReset, Codes.SnackBarType.MESSAGE)
        } else {
            // A timestamp in the name gives each save its own file, e.g.
            // custom_signature_temp42_1700000000000.png for job 42.
            signatureImage = File(filesDir, "custom_signature_temp" + currentTask!!.job_id + "_" + System.currentTimeMillis() + ".png")
            val blackBitmap = getBlackSignatureBitmap()
            if (blackBitmap == null) {
                Utils.snackBar(this, Restring.getString(this, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
                return
            }
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 0 is ignored.
            blackBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            signatureBitmap = blackBitmap;
            try {
                FileOutputStream(signatureImage).use { output ->
                    output.write(stream.toByteArray())
                    output.flush()
                }
            } catch (e: IOException) {
                Log.e(TAG, "Signature write failed: " + e.message)
                Utils.snackBar(this, Restring.getString(this, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
                return
            }
            // When the task must be cached the signature is kept locally with no upload; otherwise
            // the upload path updates the server.
            if (appManager.isCachingRequiredForTask(this))
                cacheUpdateCustomField();
            else
                uploadSignatureToAWS(signatureImage?.absolutePath);
        }
    }

    private fun cacheUpdateCustomField() {
        // The field no longer needs an update because a local signature now exists.
        customField!!.setNeedsUpdate(false)
        val imageFile = File(filesDir, "custom_signature_" + customField!!.label + "_" + currentTask!!.job_id + ".png")
        // Copying the temporary file to the stable name lets init find and show it the next time
        // this field opens.
        signatureImage?.copyTo(imageFile, true)
        val imageURL = imageFile.absolutePath


        RealmOperations.insertSignature(this, customField, "custom_field_signature_added", currentTask!!.job_id, imageURL)
        event = ActionEvent.SUCCESSFULLY_UPLOADED;
        updateDatabase(imageURL);
        Utils.snackBar(this, "Signature Updated", Codes.SnackBarType.SUCCESS);
        // Leaves the screen at once, returning the updated field.
        performBackAction();
    }

    /**
     * Writes the same path or address into fleet_data, data and input, so init reads it back
     * whichever of them Utils.assign takes.
     */
    fun updateDatabase(imageURL: String) {

        customField?.setFleet_data(imageURL)
        customField?.data = imageURL
        customField?.input = imageURL
        customField!!.setNeedsUpdate(false)
        event = ActionEvent.SUCCESSFUL
        val fields = currentTask!!.fields.custom_field

        for (i in fields.indices) {
            val cus = fields[i]
            // Fields are matched by label and only the first match is replaced; if no label
            // matches, the task list is left unchanged but the task is still saved.
            if (cus.label == customField!!.label) {
                fields[i] = customField
                break
            }
        }
        RealmOperations.updateRealmDatabase(this, currentTask);

    }


    private fun uploadSignatureToAWS(imagePath: String?) {
        if (null == imagePath)
            return;
        event = ActionEvent.UPDATING
        // The pad is locked during the upload so the strokes being sent cannot change.
        spSignaturePad.isEnabled = false
        showLoading(Restring.getString(this, R.string.uploading))
        // The upload goes to the acknowledgement_images folder; success hands the returned address
        // on, while errors restore editability and end the UPDATING state so back works again.
        AppManager.getInstance().updateImage(this, imagePath, "acknowledgement_images", object : AWSUploadListener {
            override fun onUploaded(signatureURL: String) {
                signatureImageUrl = signatureURL
                apiUpdateCustomField(signatureURL)
            }

            override fun onError(error: String) {
                spSignaturePad.isEnabled = isEnabled
                Log.i(TAG, "Upload Error: $error")
                hideLoading()
                Utils.snackBar(this@CustomFieldSignatureView, "Upload Error: $error", Codes.SnackBarType.ERROR)
                event = ActionEvent.SUCCESSFUL
            }
        })
    }

    private fun apiUpdateCustomField(signatureURL: String) {
        // The caching requirement is checked again after the upload, and if it now applies the
        // field is cached locally instead of being sent.
        if (appManager.isCachingRequiredForTask(this)) {
            cacheUpdateCustomField();
            return;
        }
        // The signature travels as custom_signature with data left empty, together with the job id
        // and the current coordinates.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", customField!!.label)
                .add("data", "")
                .add("custom_signature", signatureURL)
                .add("job_id", currentTask!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build()
        val apiInterface = RestClient.getApiInterface(this);
        // The response is handled by CustomFieldSignatureViewApiUpdateCustomFieldClosure, which receives this activity
        // and the uploaded address.
        apiInterface.updateCustomFields(params.map).enqueue(CustomFieldSignatureViewApiUpdateCustomFieldClosure(this, signatureURL, this, false, true))

    }

    /**
     * Called after a stored signature is decoded; a null bitmap, e.g. from a failed decode, falls
     * back to a cleared pad.
     */
    fun openSignaturePad() {
        Utils.hideSoftKeyboard(this)
        if (signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(signatureBitmap)
            spSignaturePad.isEnabled = isEnabled;
            if (isEnabled) {
                tvBack.visibility = View.GONE;
                rlSaveReset.visibility = View.VISIBLE
            }
            // An already-saved signature hides the upload button, and cancel is relabelled back
            // because there is nothing to discard.
            rlUploadSignature.visibility = View.GONE
            tvCancel.setText(Restring.getString(this, R.string.back))
        } else {
            clearSignaturePad()
        }

    }

    /**
     * Returns the screen to its unsigned state: empty pad, save/reset hidden, back shown and
     * cancel labelled cancel.
     */
    private fun clearSignaturePad() {
        try {
            appManager.logFirebaseEvent("signature_reset");
            spSignaturePad.clear()
            spSignaturePad.isEnabled = isEnabled
            rlSaveReset.visibility = View.GONE
            tvBack.visibility = View.VISIBLE
            tvCancel.setText(Restring.getString(this, R.string.cancel))
        } catch (e: Throwable) {
            Utils.snackBar(this, Restring.getString(this, R.string.an_error_occured_while_clearing_signature), rlSaveReset, Codes.SnackBarType.MESSAGE)
        }

    }

    /**
     * The first stroke switches to editing mode, showing save/reset and upload and hiding back.
     */
    override fun onStartSigning() {
        tvBack.visibility = View.GONE;
        rlSaveReset.visibility = View.VISIBLE
        rlUploadSignature.visibility = View.VISIBLE
        tvCancel.setText(Restring.getString(this, R.string.cancel))
    }

    override fun onSigned() { // actual signing completed. Means stroke stopped.

    }

    override fun onClear() {} // when clear signature pad

}
