/*
 * Lets a user draw, view, reset and upload a signature for a signup custom field, then returns
 * that field to the calling screen. init reads the CustomField from saved state or intent extras,
 * picks a cached local PNG or the field's stored value, and shows any existing image on the pad.
 * Saving draws the pad onto a solid background, writes it to a temp PNG, uploads it through
 * AppManager, then copies it to a per-label cache file and stores the returned URL in the field.
 * The event field blocks leaving or saving while an upload runs, and every exit goes through
 * performBackAction.
 */
package com.obvalin.customview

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
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class SignupFieldSignatureView : BaseActivity(), View.OnClickListener, SignaturePad.OnSignedListener {

    private val TAG = SignupFieldSignatureView::class.java.name
    lateinit var rlUploadSignature: RelativeLayout
    lateinit var spSignaturePad: SignaturePad
    lateinit var rlSaveReset: RelativeLayout
    private lateinit var tvCancel: TextView
    private lateinit var tvReset: TextView
    lateinit var tvBack: TextView
    /**
     * Starts as the field's stored value and is replaced by the uploaded URL after a successful
     * upload.
     */
    private var signatureImageUrl: String = ""
    /**
     * Points at the per-label cache file, a decoded local file, or the temp file written by
     * saveUserSignature.
     */
    private var signatureImage: File? = null
    /**
     * Null until the first upload. UPDATING blocks back and save, and both upload callbacks set it
     * to SUCCESSFUL so the screen is usable again.
     */
    private var event: Constants.ActionEvent? = null
    /**
     * Last image decoded or captured; openSignaturePad draws it on the pad, or clears the pad when
     * it is null.
     */
    var signatureBitmap: Bitmap? = null
    var customField: CustomField? = null
        private set
    private var isEditTask = false
    /**
     * Read each time the pad is re-enabled, so it decides whether the pad accepts drawing after
     * loads, resets and failed uploads.
     */
    var isEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signature_pad)
        init(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rlUploadSignature -> saveUserSignature()
            R.id.tvBack, R.id.tvCancel -> performBackAction()
            R.id.tvReset -> clearSignaturePad()
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init")
        // Saved state wins over intent extras so a recreated screen keeps edits.
        // onSaveInstanceState stores only the field, so after recreation is_edit_task reads false.
        // With neither bundle present, the !! throws.
        val bundle = savedInstanceState ?: intent.extras
        customField = bundle!!.getParcelable(CustomField::class.java.name)
        isEditTask = bundle.getBoolean("is_edit_task")
        rlUploadSignature = findViewById(R.id.rlUploadSignature)
        spSignaturePad = findViewById(R.id.spSignaturePad)
        rlSaveReset = findViewById(R.id.rlSaveReset)
        tvCancel = findViewById(R.id.tvCancel)
        tvReset = findViewById(R.id.tvReset)
        tvBack = findViewById(R.id.tvBack)
        spSignaturePad.setEnabled(isEnabled)
        if (isEnabled) spSignaturePad.setOnSignedListener(this)

        Utils.setOnClickListener(this, rlUploadSignature, tvCancel, tvReset, tvBack)

        // This name matches the copy target in onUploaded, so a signature uploaded earlier for the
        // same label is found here.
        signatureImage = File(filesDir, "signup_signature_" + customField!!.label + ".png")
        signatureImageUrl = Utils.assign(
            customField!!.fleet_data,
            Utils.assign(customField!!.data, customField!!.input)
        )

        // An empty value on a mandatory field marks it as needing an update with an empty value,
        // so the caller can see it is unfilled.
        if (signatureImageUrl.equals("", ignoreCase = true)) {
            if (customField!!.isMandatory) {
                customField!!.setNeedsUpdate(true)
                customField!!.updatedValue = ""
            }
        }

        // The cached file is used only when the field also has a stored value. Example: a stored
        // https URL plus an existing cache file shows the local file with no network call; an
        // empty value falls through and only enables the pad.
        if (!Utils.isEmpty(signatureImageUrl) && signatureImage != null && signatureImage!!.exists()) {
            showSignature(signatureImage!!.absolutePath)
            return
        }
        showSignature(signatureImageUrl)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(CustomField::class.java.name, customField)
        super.onSaveInstanceState(outState)
    }

    private fun showSignature(imagePathOrURL: String) {
        if (Utils.isEmpty(imagePathOrURL)) {
            spSignaturePad.setEnabled(isEnabled)
            return
        }
        // Anything without an http or https prefix is treated as a local path. A missing file just
        // enables the empty pad.
        if (!imagePathOrURL.startsWith("http://") && !imagePathOrURL.startsWith("https://")) {
            // Local Image
            Log.e("Local Image", imagePathOrURL)
            val file = File(imagePathOrURL)
            if (file.exists()) {
                signatureImage = file
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                try {
                    signatureBitmap = BitmapFactory.decodeFile(imagePathOrURL, options)
                    // When called from init this already runs on the main thread, so the block
                    // runs at once.
                    runOnUiThread {
                        openSignaturePad()
                        spSignaturePad.setEnabled(isEnabled)
                        // An existing signature shows the save/reset bar but hides the upload
                        // button until the user draws again (see onStartSigning).
                        tvBack.visibility = View.GONE
                        rlSaveReset.visibility = View.VISIBLE
                        rlUploadSignature.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.fillInStackTrace()
                }
            } else {
                spSignaturePad.setEnabled(isEnabled)
            }
        } else {
            // Remote image URL, loaded off the main thread
            val runnable = Runnable {
                // Runs on a background thread because the network read cannot run on the main
                // thread. Errors are only logged, leaving the pad empty.
                try {
                    val url = URL(imagePathOrURL)
                    // decodeStream returns null for data it cannot decode, and openSignaturePad
                    // then clears the pad.
                    signatureBitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                    runOnUiThread {
                        openSignaturePad()
                        spSignaturePad.setEnabled(isEnabled)
                        tvBack.visibility = View.GONE
                        rlSaveReset.visibility = View.VISIBLE
                        rlUploadSignature.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
            }
            Thread(runnable).start()
        }
    }

    fun performBackAction() {
        // Leaving during an upload is refused so the caller never gets a field without its new
        // URL.
        if (event === Constants.ActionEvent.UPDATING) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlSaveReset, Codes.SnackBarType.MESSAGE)
            return
        }
        appManager.logFirebaseEvent("custom_field_signature_back")
        val intent = Intent()
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, customField)
        Log.e(TAG, "SignupField Sent: " + customField.toString())
        intent.putExtras(bundle)
        // Always returns RESULT_OK with the current field, changed or not; the caller reads the
        // field from the extras.
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onStartSigning() {
        // A new stroke makes the upload button visible, which is the only way to reach
        // saveUserSignature.
        tvBack.visibility = View.GONE
        rlSaveReset.visibility = View.VISIBLE
        rlUploadSignature.visibility = View.VISIBLE
    }

    @Throws(IOException::class)
    private fun saveUserSignature() {
        if (event === Constants.ActionEvent.UPDATING) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlSaveReset, Codes.SnackBarType.MESSAGE)
            return
        }
        // One shared temp file is overwritten on each save. It becomes the per-label cache file
        // only after the upload succeeds.
        signatureImage = File(filesDir, "signup_signature_temp.png")
        val bitmap = getBlackSignatureBitmap()

        if (bitmap == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
            return
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 0 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
        signatureBitmap = bitmap
        try {
            FileOutputStream(signatureImage).use { outputStream ->
                outputStream.write(byteArrayOutputStream.toByteArray())
                outputStream.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Utils.snackBar(this, Restring.getString(this, R.string.unable_to_capture_signature), Codes.SnackBarType.ERROR)
            return
        }
        uploadSignatureToAWS(signatureImage?.absolutePath)
    }

    private fun uploadSignatureToAWS(imagePath: String?) {
        if (imagePath != null) {
            // UPDATING is set and the pad disabled before the upload starts, so repeated taps or
            // edits cannot start a second upload.
            event = Constants.ActionEvent.UPDATING
            spSignaturePad.setEnabled(false)
            AppManager.getInstance()
                .updateImage(this, imagePath, "acknowledgement_images", object : AWSUploadListener {
                    override fun onUploaded(uploadedUrl: String) {
                        signatureImageUrl = uploadedUrl
                        Utils.snackBar(this@SignupFieldSignatureView, "Signature Updated", Codes.SnackBarType.SUCCESS)
                        if (signatureImage != null) {
                            // Overwrites any older cache for this label so the next init shows the
                            // new image without downloading it.
                            signatureImage!!.copyTo(
                                File(filesDir, "signup_signature_" + customField!!.label + ".png"),
                                true
                            )
                        }
                        // All three fields get the URL, so whichever one init reads next gives the
                        // new signature.
                        customField?.fleet_data = uploadedUrl
                        customField?.data = uploadedUrl
                        customField?.input = uploadedUrl
                        customField!!.setNeedsUpdate(false)
                        // Must be set before performBackAction, which would otherwise refuse to
                        // leave while the state is UPDATING.
                        event = Constants.ActionEvent.SUCCESSFUL
                        performBackAction()
                    }

                    override fun onError(error: String) {
                        // On failure the field is left unchanged and the temp file is kept. The
                        // state is reset so the user can retry or go back.
                        spSignaturePad.setEnabled(isEnabled)
                        Log.i(TAG, "Upload Error: $error")
                        Utils.snackBar(this@SignupFieldSignatureView, "Upload Error: $error", Codes.SnackBarType.ERROR)
                        event = Constants.ActionEvent.SUCCESSFUL
                    }
                })
        }
    }

    override fun onSigned() {

    }

    override fun onClear() {

    }

    fun openSignaturePad() {
        // The keyboard is hidden first so it does not cover the pad.
        Utils.hideSoftKeyboard(this)
        if (signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(signatureBitmap)
        } else {
            clearSignaturePad()
        }
    }

    private fun clearSignaturePad() {
        try {
            appManager.logFirebaseEvent("signature_reset")
            // Reset returns the screen to its empty state: the save/reset bar is hidden and back
            // is shown. Any error here is shown to the user rather than thrown.
            spSignaturePad.clear()
            spSignaturePad.setEnabled(isEnabled)
            rlSaveReset.visibility = View.GONE
            tvBack.visibility = View.VISIBLE
        } catch (e: Throwable) {
            Utils.snackBar(
                this,
                Restring.getString(this, R.string.an_error_occured_while_clearing_signature),
                rlSaveReset,
                Codes.SnackBarType.MESSAGE
            )
        }
    }

    private fun getBlackSignatureBitmap(): Bitmap? {
        // The pad's strokes come on a transparent background. They are drawn over
        // color_signature_bg on a bitmap of the same size, so the saved PNG has a solid
        // background.
        val signatureBitmap = spSignaturePad.transparentSignatureBitmap
        val blackSignatureBitmap = Bitmap.createBitmap(
            signatureBitmap.width,
            signatureBitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(blackSignatureBitmap)
        canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg))
        canvas.drawBitmap(signatureBitmap, 0f, 0f, null)
        return blackSignatureBitmap
    }
}
