/*
 * Builds and runs an image-attachment field for the verification screen: it inflates a layout,
 * shows the field label with a red asterisk when the field is mandatory, and lists images parsed
 * from the field's stored value in a horizontal RecyclerView. Tapping the add area hands picking
 * to ImageUtils. A picked image is compressed, appended as UPLOADING and sent through AppManager,
 * whose callback marks it uploaded or removes it. imagesList is the shared state that the adapter,
 * the six-image cap, getStatus and the JSON written back into fleet_data and data all read. render
 * must run before any click or upload, because those paths dereference customField with !!.
 */
package com.obvalin.customview

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.ArrayList
import java.util.Arrays

class SignupTemplateImageView(private val verificationActivity: VerificationActivity) : CustomField.Listener {

    companion object {
        /**
         * These codes are matched in onRequestPermissionsResult to choose which action to resume
         * once a permission is granted.
         */
        private const val PERM_CAMERA = 201
        private const val PERM_READ_FILE = 202
        private const val PERM_OPEN_GALLERY = 203
        private const val PERM_SAVE_BITMAP = 204
    }

    private val TAG = javaClass.simpleName
    private val view: View
    private val tvCustomFieldLabel: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    private var customField: CustomField? = null
    /**
     * The adapter is built on this same list object, so items are changed here and then followed
     * by notifyDataSetChanged rather than copied.
     */
    private var imagesList: ArrayList<ImageListItem>
    private var customFieldImageAdapter: SignupTemplateImageAdapter? = null
    var imageUtils: ImageUtils

    init {
        val inflater = verificationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent, so whoever calls render attaches the returned view.
        view = inflater.inflate(R.layout.layout_signup_template_image, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        rvAddedImages.layoutManager = LinearLayoutManager(verificationActivity, LinearLayoutManager.HORIZONTAL, false)
        imagesList = ArrayList()
        imagesList.clear()
        imageUtils = ImageUtils(verificationActivity)
        // The activity records this field's position before picking starts, so the pick result can
        // be routed back to this field; this throws if render has not yet set customField.
        Utils.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                verificationActivity.setCustomFieldPosition(customField!!)
                Utils.hideSoftKeyboard(verificationActivity, tvCustomFieldLabel)
                imageUtils.pickImage(Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE, Codes.Request.OPEN_GALLERY_SIGNUP_FIELD_IMAGE, customField!!.attribute)
            }
        }, rlAddImages!!)
    }

    override fun render(instance: CustomField): View {
        customField = instance
        customField!!.setListener(this)
        var fleet_data = customField!!.fleet_data
        // An empty or "[]" fleet_data falls back to data, so a value in either field is enough to
        // show images.
        if (TextUtils.isEmpty(fleet_data) || fleet_data == "[]") fleet_data = customField!!.data
        val spannableStringBuilder = SpannableStringBuilder()
        // Label
        spannableStringBuilder.append(instance.getLabelName(verificationActivity))
        // The span covers only the appended "*", so only the asterisk turns red and the label
        // keeps its normal colour.
        if (customField!!.isMandatory) {
            val start1 = spannableStringBuilder.length
            spannableStringBuilder.append("*")
            val end1 = spannableStringBuilder.length
            spannableStringBuilder.setSpan(ForegroundColorSpan(Color.RED), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvCustomFieldLabel!!.text = spannableStringBuilder
        var listImages: ArrayList<String>? = null
        try {
            val gson = Gson()
            val listType = object : TypeToken<ArrayList<String>>() {}.type
            // Valid JSON such as ["a.jpg","b.jpg"] parses straight into a list; a null fleet_data
            // gives a null list, and then no items are shown.
            listImages = gson.fromJson<ArrayList<String>>(fleet_data, listType)
        } catch (e: Exception) {
            // This branch runs only when the stored value is not valid JSON.
            fleet_data = Utils.assign(fleet_data)

            // A bracketed value without quotes is split by hand, for example "[a.jpg, b.jpg]"
            // loses its brackets and splits on a comma plus any spaces into a.jpg and b.jpg.
            if (!Utils.isEmpty(fleet_data) && fleet_data!!.toCharArray()[0] == '[') {  //List of string e.g, ["_cs_ap_64_cs_ap_1523258530544_.jpg","_cs_ap_64_cs_ap_1523258562451_.jpg"]
                val imagePathArray = fleet_data
                        .replace("[\\[\\]]".toRegex(), "")
                        .split(",\\s*".toRegex())
                        .toTypedArray()
                listImages = ArrayList<String>(Arrays.asList<String>(*imagePathArray))
            } else { //Single string path e.g, _cs_ap_64_cs_ap_1523258530544_.jpg
                listImages = ArrayList()
                listImages!!.add(fleet_data)
            }
        }
        Log.e(TAG, "fleet_data: $fleet_data")
        imagesList = ArrayList()
        if (listImages != null) {
            // Each stored path starts as LOADING, with serverUrl set to that same path, so
            // updateCustomField writes it back unchanged.
            for (url in listImages) {
                val model = ImageListItem(url)
                model.serverUrl = url
                model.event = Constants.ActionEvent.LOADING
                imagesList.add(model)
            }
        }

        // When there are no items, the adapter is not built here; uploadCustomFieldImage creates
        // it for the first image.
        if (imagesList!!.size > 0) {
            llImages!!.visibility = View.VISIBLE
            customFieldImageAdapter = SignupTemplateImageAdapter(verificationActivity, imagesList, customField)
            rvAddedImages!!.adapter = customFieldImageAdapter
        }
        checkForImageUpload()
        // This runs after checkForImageUpload, so a read-only field keeps the add area hidden even
        // when fewer than six images are present.
        if (instance.isReadOnly()) rlAddImages!!.visibility = View.GONE
        return view
    }

    override fun getItemView(): View? {
        return view
    }

    override fun getStatus(): Constants.ActionEvent {
        // Returns the first status that is still processing; for [SUCCESSFULLY_UPLOADED,
        // UPLOADING, LOADING] the loop stops at UPLOADING. If none is processing, the result is
        // SUCCESSFULLY_UPLOADED, and an empty list gives NONE.
        if (imagesList.isEmpty()) return Constants.ActionEvent.NONE
        var status = imagesList.get(0).event
        for (model in imagesList) {
            status = model.event
            if (status!!.isProcessing) break
        }
        if (status!!.isProcessing) {
            return status
        }
        status = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        return status
    }

    /**
     * Only the reference is replaced; the label and image list are not redrawn.
     */
    override fun reflect(customField: CustomField) {

        this.customField = customField
    }

    override fun getView(): Any {
        return this
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray) {
        // Only the first grant result is checked. A granted code not listed below does nothing,
        // and a denial shows a snackbar.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PERM_CAMERA -> {
                    imageUtils.cameraRequestCode = Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE
                    imageUtils.startCamera()
                }
                // Both the save and read permissions resume the same compress-then-upload step.
                PERM_SAVE_BITMAP, PERM_READ_FILE -> compressAndSaveImageBitmap()
                PERM_OPEN_GALLERY -> {
                    imageUtils.galleryRequestCode = Codes.Request.OPEN_GALLERY_SIGNUP_FIELD_IMAGE
                    imageUtils.openGallery()
                }
            }
        } else {
            Utils.snackBar(verificationActivity, Restring.getString(verificationActivity, R.string.permission_was_not_granted_text), rlAddImages, Snackbar.LENGTH_LONG)
        }
    }

    private fun uploadCustomFieldImage(imagePath: String) {
        // The item is added as UPLOADING before the upload starts, so the list, the cap and
        // getStatus count it right away.
        val cfImageModel = ImageListItem(imagePath)
        cfImageModel.event = Constants.ActionEvent.UPLOADING
        imagesList.add(cfImageModel)
        llImages!!.visibility = View.VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
            checkForImageUpload()
        } else {
            customFieldImageAdapter = SignupTemplateImageAdapter(verificationActivity, imagesList, customField)
            rvAddedImages!!.adapter = customFieldImageAdapter
        }
        // The stored JSON is refreshed before the upload finishes and again in each callback.
        updateCustomField()
        AppManager.getInstance().updateImage(verificationActivity, imagePath, "task_images", object : AWSUploadListener {
            // On success the returned URL replaces the item's serverUrl, so the next
            // updateCustomField writes the uploaded address.
            override fun onUploaded(url: String) {
                cfImageModel.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                customFieldImageAdapter!!.notifyDataSetChanged()
                checkForImageUpload()
                customField!!.setNeedsUpdate(false)
                cfImageModel.serverUrl = url
                val index = imagesList.indexOf(cfImageModel)
                if (index >= 0) imagesList[index] = cfImageModel
                updateCustomField()
            }

            // A failed upload drops the item entirely, so the user must pick it again.
            override fun onError(error: String) {
                imagesList.remove(cfImageModel)
                customFieldImageAdapter!!.notifyDataSetChanged()
                checkForImageUpload()
                updateCustomField()
            }
        })
    }

    private fun checkForImageUpload() {
        // Six is the cap: with five images the add area stays visible, and adding the sixth hides
        // it.
        if (imagesList!!.size >= 6) {
            rlAddImages!!.visibility = View.GONE
        } else {
            rlAddImages!!.visibility = View.VISIBLE
        }
    }

    fun compressAndSaveImageBitmap() {
        // A null path means the image could not be read; a snackbar appears and nothing is added.
        val filePath = imageUtils.compressImage()
        Log.e(TAG, "Image Path: $filePath")
        if (filePath == null) {
            Utils.snackBar(verificationActivity, Restring.getString(verificationActivity, R.string.could_not_read_from_source_text), rlAddImages, Codes.SnackBarType.ERROR)
            return
        }
        uploadCustomFieldImage(filePath)
    }

    fun deleteImage(position: Int) {
        // The position must be a valid index in imagesList. When the last image is removed, both
        // fields are set to "" rather than "[]".
        imagesList!!.removeAt(position)
        customFieldImageAdapter!!.notifyDataSetChanged()
        checkForImageUpload()
        if (imagesList!!.size <= 0) {
            llImages!!.visibility = View.GONE
            customField!!.fleet_data = ""
            customField!!.data = ""
        } else {
            updateCustomField()
        }
    }

    private fun updateCustomField() {
        // Items are written in list order, for example two uploaded items give ["u1","u2"], and
        // fleet_data and data receive the same string.
        val list = ArrayList<String?>()
        for (model in imagesList!!) {
            list.add(model.serverUrl)
        }
        val gson = Gson()
        val listType = object : TypeToken<ArrayList<String>>() {}.type
        val listString = gson.toJson(list, listType)
        customField!!.fleet_data = listString
        customField!!.data = listString
    }
}
