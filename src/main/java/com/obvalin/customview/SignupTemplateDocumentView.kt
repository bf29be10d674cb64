/*
 * Builds and runs one form row for a document-type custom field inside VerificationActivity.
 * render() fills the row from the field's stored JSON list of file URLs, and the add button
 * launches a picker. uploadCustomFieldDocAndImage() then shows each chosen file at once, uploads
 * it and writes the list of server URLs back into the field's fleet_data and data. imagesList is
 * the shared state: it feeds the adapter, the six-item cap on the add button, getStatus() and the
 * JSON. For the DocumentWithExpiry type, an expiry-date row appears once a file exists and is
 * filled from DatePickerFragment. render() must run before any click, upload or delete, since
 * those dereference customField with !!.
 */
package com.obvalin.customview

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateDocumentAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.io.File
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the CustomField.Listener that the form drives, and as the date-set callback for its own
 * date picker.
 */
class SignupTemplateDocumentView(context: Context) : CustomField.Listener, DatePickerDialog.OnDateSetListener {
    private val TAG = SignupTemplateDocumentView::class.java.simpleName

    companion object {
        const val PERM_CAMERA = 201
        const val PERM_READ_FILE = 202
        const val PERM_OPEN_GALLERY = 203
        const val PERM_SAVE_BITMAP = 204
    }

    /**
     * One entry per attached file, in the same order as adapter positions and the serialized JSON
     * array.
     */
    private var imagesList = ArrayList<ImageListItem>()
    private var activity: VerificationActivity? = null
    private val view: View
    private var customField: CustomField? = null
    private var signupTemplateDocumentAdapter: SignupTemplateDocumentAdapter? = null
    private val tvCustomFieldLabel: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    private val llExpiryDate: LinearLayout
    private val etExpiryDate: MaterialEditText
    private val vDocumentSeparator: View
    private var retryUploadDoc = 0
    private val mLocale: Locale
    /**
     * The last picked date, with a zero-based month as DatePicker delivers it; all stay 0 until a
     * date is set.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    var imageUtils: ImageUtils


    /**
     * The context must be a VerificationActivity, or activity stays null and the inflation below
     * throws on activity!!.
     */
    init {
        if (context is VerificationActivity) {
            activity = context
        }
        // Inflated with no parent, so the caller that receives the view from render() or
        // getItemView() must attach it.
        view = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE).let { inflater ->
            (inflater as LayoutInflater).inflate(R.layout.layout_signup_template_document, null)
        }
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        llExpiryDate = view.findViewById(R.id.llExpiryDate)
        etExpiryDate = view.findViewById(R.id.etExpiryDate)
        vDocumentSeparator = view.findViewById(R.id.vDocumentSeparator)
        mLocale = Dependencies.getLocale(activity!!)
        rvAddedImages.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        imageUtils = ImageUtils(activity)
        val onClick: (view: View) -> Unit = { view ->
            when (view.id) {
                R.id.rlAddImages -> {
                    Utils.hideSoftKeyboard(activity, tvCustomFieldLabel)
                    retryUploadDoc = 0
                    // Tells the activity which field is being edited before any picker opens; this
                    // throws if render() has not yet set customField.
                    activity!!.setCustomFieldPosition(customField!!)
                    // Expiry documents use the camera-capable chooser and also need the CAMERA
                    // permission. Other documents use the system content picker for any MIME type,
                    // with one file per pick.
                    if (isDocTypeExpiry()) {
                        // The picker opens only when the permission helper returns true; otherwise
                        // this tap does nothing more.
                        if (checkPermissionWithCamera())
                            imageUtils.showDocumentTypeExpiryChooserDialog(Codes.Request.OPEN_DOCUMENT_CAMERA_PICKER)
                    } else if (checkPermission()) {
                        val openGalleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                        openGalleryIntent.type = "*/*"
                        openGalleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                        activity!!.startActivityForResult(openGalleryIntent, Codes.Request.OPEN_DOCUMENT_PICKER)
                    }
                }
                R.id.etExpiryDate, R.id.llExpiryDate -> {
                    openDatePicker()
                }
            }
        }
        Utils.setOnClickListener(View.OnClickListener { onClick(it) }, rlAddImages, llExpiryDate, etExpiryDate)
    }

    private fun openDatePicker() {
        val datePicker = DatePickerFragment()
        datePicker.listener = this
        // Sets today as the earliest selectable day, so an expiry date cannot lie in the past.
        datePicker.setMinDate(System.currentTimeMillis())
        // Presets the dialog only after a date has been picked; month may be 0 because January is
        // zero-based.
        if (year > 0 && month >= 0 && day > 0) {
            datePicker.day = day
            datePicker.month = month
            datePicker.year = year
        }
        datePicker.show(activity!!.supportFragmentManager, TAG)
    }

    private fun checkPermission(): Boolean {

        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val requestCode = Codes.Permission.READ_WRITE_STORAGE
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, requestCode)
    }

    private fun checkPermissionWithCamera(): Boolean {

        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Uses the same request code as the storage-only check, even though this request adds the
        // camera permission.
        val requestCode = Codes.Permission.READ_WRITE_STORAGE
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, requestCode)
    }

    override fun render(instance: CustomField): View {
        customField = instance
        customField!!.listener = this

        // Prefers fleet_data and falls back to data when fleet_data is null, empty or the literal
        // "[]" in any letter case.
        var fleet_data: String = if (customField!!.fleet_data == null || customField!!.fleet_data!!.isEmpty() || customField!!.fleet_data.equals("[]", true)) customField!!.data else customField!!.fleet_data

        val ssb = SpannableStringBuilder()
        ssb.append(instance.getLabelName(activity))
        if (customField!!.isMandatory) {
            // Records the label length before the asterisk is added, so the red span covers only
            // the asterisk; for a 7-character label it spans 7 to 8.
            ssb.length.let {
                ssb.append("*")
                ssb.setSpan(ForegroundColorSpan(Color.RED), it, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvCustomFieldLabel.text = ssb
        // Gson returns null for empty input, which is why the list is nullable and read with ?.
        // below.
        val imageArrayList: ArrayList<String>? = try {
            Gson().fromJson(fleet_data, object : TypeToken<ArrayList<String>>() {}.type)
        } catch (e: Exception) {
            // Not valid JSON: fall back to a bracketed comma list or a single value
            fleet_data = Utils.assign(fleet_data)
            if (!Utils.isEmpty(fleet_data) && fleet_data[0] == '[')
                // Strips every bracket and splits on a comma plus any following whitespace, so
                // "[x, y]" becomes "x, y" and then ["x", "y"].
                ArrayList(fleet_data.replace("[\\[\\]]".toRegex(), "").split(",\\s*".toRegex()).toTypedArray().toMutableList())
            else
                ArrayList<String>().also { it.add(fleet_data) }
        }
        Log.e(TAG, "fleet_data: $fleet_data")
        // Clearing first keeps a repeated render() from duplicating entries.
        imagesList.clear()
        imageArrayList?.forEach {
            val imageListItem = ImageListItem(it)
            imageListItem.serverUrl = it
            // Stored entries already have a server URL, so they start in LOADING rather than
            // UPLOADING.
            imageListItem.event = Constants.ActionEvent.LOADING
            imagesList.add(imageListItem)
        }
        // The adapter is created here only for a non-empty list; otherwise it stays null until the
        // first upload creates it.
        if (imagesList.size > 0) {
            llImages.visibility = View.VISIBLE
            rvAddedImages.adapter = SignupTemplateDocumentAdapter(activity!!, imagesList, customField).also { signupTemplateDocumentAdapter = it }

        }
        checkForImageUpload()
        // This runs after checkForImageUpload(), so read-only mode hides the add button even when
        // fewer than six files exist.
        if (instance.isReadOnly) {
            rlAddImages.visibility = View.GONE
            vDocumentSeparator.visibility = View.VISIBLE
            etExpiryDate.isEnabled = false
            llExpiryDate.isEnabled = false
        } else {
            etExpiryDate.isEnabled = true
            llExpiryDate.isEnabled = true
        }
        checkExpiryVisibility()
        return view
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Adds the file locally as UPLOADING, shows it, and saves the JSON before the upload finishes,
     * so that pending entry is written with a null URL. The file goes to the "task_docs" folder
     * when isDocument is true and to "task_images" otherwise; success stores the URL and failure
     * removes the entry.
     */
    fun uploadCustomFieldDocAndImage(image: String, isDocument: Boolean) {
        val customFieldImage = ImageListItem(image)
        customFieldImage.event = Constants.ActionEvent.UPLOADING

        // With no items, the old adapter is dropped so that a fresh one is attached below, for
        // example after every file was deleted.
        if (imagesList.size == 0) {
            signupTemplateDocumentAdapter = null
        }
        imagesList.add(customFieldImage)
        llImages.visibility = View.VISIBLE
        val finalImage = File(customFieldImage.imageUrl)

        // With an existing adapter, the new last row is inserted and scrolled to; otherwise a new
        // adapter is built over the same imagesList.
        with(signupTemplateDocumentAdapter) {
            if (this != null) {
                notifyItemInserted(imagesList.size - 1)
                rvAddedImages.smoothScrollToPosition(imagesList.size - 1)
                checkForImageUpload()
            } else {
                rvAddedImages.adapter = SignupTemplateDocumentAdapter(activity!!, imagesList, customField).also { signupTemplateDocumentAdapter = it }
            }
        }
        updateCustomField()
        AppManager.getInstance().updateImage(activity, image, if (isDocument) "task_docs" else "task_images", object : AWSUploadListener {
            override fun onUploaded(url: String) {
                customFieldImage.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                checkForImageUpload()
                customField!!.needsUpdate = false
                customFieldImage.serverUrl = url
                // Looks the item up again because deletions may have shifted it during the upload;
                // -1 means it was already removed.
                val index = imagesList.indexOf(customFieldImage)
                if (index >= 0) {
                    imagesList.set(index, customFieldImage)
                    signupTemplateDocumentAdapter!!.notifyItemChanged(index)
                }
                updateCustomField()
            }

            override fun onError(error: String) {
                Utils.snackBar(activity, error)
                imagesList.remove(customFieldImage)
                signupTemplateDocumentAdapter!!.notifyDataSetChanged()
                if (imagesList.size > 0) {
                    llImages.visibility = View.VISIBLE
                } else {
                    llImages.visibility = View.GONE
                }
                checkForImageUpload()

                updateCustomField()
            }
        })

    }


    private fun checkForImageUpload() {
        // Caps attachments at six: the add button is hidden once the list holds 6 or more items.
        rlAddImages.visibility = if (imagesList.size >= 6) View.GONE else View.VISIBLE
    }

    /**
     * Returns NONE for an empty list, the first event whose isProcessing is true, or
     * SUCCESSFULLY_UPLOADED. For example, [SUCCESSFULLY_UPLOADED, UPLOADING] yields UPLOADING.
     */
    override fun getStatus(): Constants.ActionEvent {
        if (imagesList == null) return Constants.ActionEvent.NONE
        if (imagesList.isEmpty()) return Constants.ActionEvent.NONE
        var event: Constants.ActionEvent? = null
        for (imageListItem in imagesList) {
            event = imageListItem.event
            if (event.isProcessing) {
                break
            }
        }
        return event?.let { if (it.isProcessing) event!! else Constants.ActionEvent.SUCCESSFULLY_UPLOADED
            } ?: Constants.ActionEvent.SUCCESSFULLY_UPLOADED
    }


    /**
     * Only swaps the field reference; no views are refreshed here.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField


    }

    /**
     * position must be a valid index, or removeAt throws. Removing the last item clears the data,
     * fleet_data and expiry values to empty strings rather than "[]"; otherwise the remaining URLs
     * are serialized again.
     */
    fun deleteImage(position: Int) {
        imagesList.removeAt(position)
        signupTemplateDocumentAdapter!!.notifyDataSetChanged()
        checkForImageUpload()
        if (imagesList.size <= 0) {
            llImages.visibility = View.GONE
            customField!!.fleet_data = ""
            customField!!.data = ""
            etExpiryDate.setText("")
            customField!!.expiry_date = ""
            checkExpiryVisibility()
        } else {
            updateCustomField()
        }
    }

    /**
     * Serializes each server URL in list order, with nulls for pending uploads, for example ["u1",
     * null].
     */
    private fun updateCustomField() {
        val imageUrls = ArrayList<String?>()
        imagesList.forEach { imageUrls.add(it.serverUrl) }
        val json = Gson().toJson(imageUrls, object : TypeToken<ArrayList<String>>() {}.type)
        customField!!.fleet_data = json
        customField!!.data = json
        checkExpiryVisibility()
    }

    private fun checkExpiryVisibility() {
        // The expiry row shows only for DocumentWithExpiry with at least one file. It stays hidden
        // when read-only with an empty date, and the separator takes the opposite visibility.
        if (customField!!.data_type.equals("DocumentWithExpiry", true) && Utils.hasData(imagesList)) {
            if (!Utils.isEmpty(customField!!.expiry_date))
                etExpiryDate.setText(customField!!.expiry_date)
            llExpiryDate.visibility = if (Utils.isEmpty(etExpiryDate as EditText) && customField!!.isReadOnly) View.GONE else View.VISIBLE
            vDocumentSeparator.visibility = View.GONE
        } else {
            llExpiryDate.visibility = View.GONE
            vDocumentSeparator.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the picked values so openDatePicker() can preset them, then writes the date to both
     * the text box and the field.
     */
    private fun setDateVariables(yearInput: Int, monthOfYear: Int, dayOfMonth: Int) {
        year = yearInput
        month = monthOfYear
        day = dayOfMonth

        val now = Calendar.getInstance()
        Log.i("Year", "==" + year + "===" + now.get(Calendar.YEAR)) // Current year
        Log.i("month", "==" + month + "===" + now.get(Calendar.MONTH)) // Current month
        Log.i("day", "==" + day + "===" + now.get(Calendar.DAY_OF_MONTH))
        // Calendar.set changes only the date fields, and the time of day is not formatted. For
        // example, month 0 and day 15 format as Y/01/15.
        now.set(year, month, day)
        val dateFormat = DateUtils.getInstance().getFormattedDate(now.time, "yyyy/MM/dd")
        etExpiryDate.setText(dateFormat)
        customField!!.expiry_date = dateFormat
    }

    override fun onDateSet(datePicker: DatePicker, yearInput: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateVariables(yearInput, monthOfYear, dayOfMonth)
    }

    fun isDocTypeExpiry(): Boolean {
        return customField!!.data_type.equals("DocumentWithExpiry", true)
    }

    /**
     * Returns this object itself, while getItemView() returns the inflated row.
     */
    override fun getView(): Any {
        return this@SignupTemplateDocumentView
    }

    /**
     * Compresses the image that ImageUtils currently holds. A null path shows an error snackbar;
     * any other path is uploaded as an image to "task_images".
     */
    fun compressAndSaveImageBitmap() {
        val compressedImagePath = imageUtils.compressImage()
        Log.e(TAG, "Image Path: $compressedImagePath")
        if (compressedImagePath == null) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), Codes.SnackBarType.ERROR)
            return
        }
        uploadCustomFieldDocAndImage(compressedImagePath, false)
    }
}
