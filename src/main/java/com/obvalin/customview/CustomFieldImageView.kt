/*
 * Shows a task's image custom field as a horizontal strip of images and keeps the field's stored
 * value in step with that strip. render parses the stored value, which may be a JSON array, a
 * bracketed list or a single string, into ImageListItem entries held in imagesList; the adapter
 * shows that same list. The add paths (updateAndSaveCustomField, updateMultipleImages then
 * uploadMultipleImages) and deleteImage change imagesList and call updateCustomField to rewrite
 * the field. Each change is then either saved to Realm when the task needs caching, or uploaded
 * through AppManager.updateImage and sent to the server. render must run before the other methods,
 * since they use customField with !!.
 */
package com.obvalin.customview

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.CustomFieldImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

/**
 * Serves as the CustomField.Listener for one field; the listener passed in also acts as the host
 * Activity when it is one.
 */
class CustomFieldImageView(internal val customViewListener: CustomViewListener) : CustomField.Listener {

    private val view: View
    private val tvCustomFieldLabel: TextView
    internal val tvRequired: TextView
    internal val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    /**
     * Shared by the adapter, getStatus and updateCustomField; every change is followed by
     * notifyDataSetChanged so the strip matches the list.
     */
    internal var imagesList: ArrayList<ImageListItem>? = null
    internal var customField: CustomField? = null
    internal var customFieldImageAdapter: CustomFieldImageAdapter? = null
    internal val task: Task?
    internal var activity: Activity? = null
    internal var isEditTask = false
    var imageUtils: ImageUtils
    internal val TAG = CustomFieldImageView::class.java.simpleName

    init {
        // activity stays null when the listener is not an Activity, and the methods that use
        // activity!! then need it set.
        if (customViewListener is Activity) {
            activity = customViewListener
        }
        task = customViewListener.currentTask
        // isEditTask is passed to isShowRequired and isEditable, so the required and editable
        // rules can differ on the edit screen.
        if (customViewListener is EditTaskActivity) {
            isEditTask = true;
        }
        // Inflated with no parent; callers get the view through getItemView or render and attach
        // it themselves.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_image, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        rvAddedImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        imagesList = ArrayList()
        imageUtils = ImageUtils(activity)
    }

    override fun getItemView(): View
        = view

    /**
     * Returns this widget object itself, not an Android view; getItemView gives the inflated
     * layout.
     */
    override fun getView(): Any {
        return this
    }

    override fun render(instance: CustomField): View {
        customField = instance
        // Registers this object on the field so the field can call reflect and getStatus.
        customField!!.listener = this
        // Uses fleet_data unless it has no data or is the literal "[]" (case ignored); in either
        // of those cases it uses data. For example, fleet_data "[]" with data ["a.jpg"] takes
        // data.
        var fleet_data: String =
            if (Utils.hasData(customField!!.fleet_data) && !customField!!.fleet_data.equals("[]", true)) customField!!.fleet_data else customField!!.data
        tvRequired.visibility =
            if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        var imagesUrlArrayList: ArrayList<String>?
        try {
            // The type token comes from the closure class, so Gson builds a list of strings.
            imagesUrlArrayList = Gson().fromJson<ArrayList<String>?>(fleet_data, CustomFieldImageViewRenderClosure().type)
        } catch (e: Exception) {
            // Not valid JSON: treat the data as a bracketed, comma-separated list or a single url
            fleet_data = Utils.assign(fleet_data)
            // A bracketed string that is not valid JSON is split by hand: [a.jpg, b.jpg] loses its
            // brackets and is split at commas with optional following spaces, giving a.jpg and
            // b.jpg. Any other string becomes one entry.
            if (!Utils.isEmpty(fleet_data) && fleet_data[0] == '[') {
                val array = fleet_data.replace("[\\[\\]]".toRegex(), "").split(",\\s*".toRegex()).toTypedArray()
                imagesUrlArrayList = ArrayList(Arrays.asList(*array))
            } else {
                imagesUrlArrayList = ArrayList()
                imagesUrlArrayList.add(fleet_data)
            }
        }

        Log.e(TAG, "fleet_data: " + fleet_data)
        // A fresh list on each render; every entry starts as LOADING until the adapter changes it.
        imagesList = ArrayList()
        if (imagesUrlArrayList != null) {
            for (imagesUrl in imagesUrlArrayList) {
                val imageListItem = ImageListItem(imagesUrl)
                imageListItem.event = ActionEvent.LOADING
                // Captions are matched by exact URL equality, and the first match wins.
                if (customField!!.caption != null) {
                    for (captionItem in customField!!.caption) {
                        if (captionItem.image_url == imagesUrl) {
                            imageListItem.caption = captionItem.caption_data
                            break
                        }
                    }
                }
                imagesList!!.add(imageListItem)
            }
        }

        // Marks this field as the current one on the listener before the camera or gallery picker
        // opens, then starts the picker with this field's request codes.
        Utils.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                customViewListener.setCustomFieldPosition(customField!!)
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel)
                imageUtils.pickImage(Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE, Codes.Request.OPEN_GALLERY_CUSTOM_FIELD_IMAGE, customField!!.attribute)
            }
        }, rlAddImages)

        rlAddImages.visibility =
            if (task.isEditable(customField, isEditTask)) View.VISIBLE else View.GONE
        // The adapter is only created here when images exist; otherwise the add paths create it on
        // first use.
        if (imagesList!!.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        return view
    }

    /**
     * Adds one image with its caption. It returns without adding anything when the task has
     * neither network nor cache. The item is shown as UPLOADING and written into the field before
     * the upload result arrives.
     */
    internal fun updateAndSaveCustomField(image: String, caption: String) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return
        val customFieldImage = ImageListItem(image, caption, ActionEvent.UPLOADING)
        imagesList!!.add(customFieldImage)
        llImages.visibility = View.VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        updateCustomField()
        // In caching mode the image goes straight to Realm and no upload is attempted.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            val customFieldImages = ArrayList<ImageListItem>()
            customFieldImages.add(customFieldImage)
            cacheUpdateCustomField(customFieldImages)
        } else {
            // On success the returned URL becomes serverUrl, and a one-item list is sent to the
            // server.
            AppManager.getInstance().updateImage(activity, image, "task_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    customFieldImage.serverUrl = url
                    val customFieldImages = ArrayList<ImageListItem>()
                    customFieldImages.add(customFieldImage)
                    apiUpdateCustomField(customFieldImages)
                }

                override fun onError(error: String) {
                    // Caching is checked again when the upload fails. If it is now required, the
                    // image is cached; otherwise the item is dropped from the list and the field
                    // is rewritten without it.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        val customFieldImages = ArrayList<ImageListItem>()
                        customFieldImages.add(customFieldImage)
                        cacheUpdateCustomField(customFieldImages)
                    } else {
                        Utils.snackBar(activity, error)
                        imagesList!!.remove(customFieldImage)
                        customFieldImageAdapter!!.notifyDataSetChanged()
                        updateCustomField()
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    }
                }
            })
        }
    }

    /**
     * Marks each item as uploaded and records it in Realm as custom_field_image_added under the
     * task's job_id. Each item must already be in imagesList, since indexOf returns -1 for an
     * absent item and the indexed assignment would throw.
     */
    internal fun cacheUpdateCustomField(customFieldImages: ArrayList<ImageListItem>) {
        for (imageListItem in customFieldImages) {
            imageListItem.event = ActionEvent.SUCCESSFULLY_UPLOADED
            RealmOperations.updateRealmDatabase(activity!!, this.task)
            RealmOperations.insertImage(activity!!, customField, "custom_field_image_added", task!!.job_id, imageListItem.serverUrl, "", imageListItem.caption)
            imagesList!![imagesList!!.indexOf(imageListItem)] = imageListItem
        }
        // Clears needsUpdate after saving to Realm, so the field no longer counts as changed.
        customField!!.needsUpdate = false
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        updateCustomField()
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    /**
     * Sends the uploaded images to the server as two parallel lists, custom_url and caption, built
     * in the same order. The response is handled by the closure class, which gets these images.
     * The empty second argument is where deleteImage passes the URL being removed.
     */
    private fun apiUpdateCustomField(customFieldImages: ArrayList<ImageListItem>) {
        Log.i(TAG, "Sending list to server ===> $customFieldImages")
        val commonParam = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
        commonParam.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("custom_url", customFieldImages.map { it.serverUrl })
                .add("caption", customFieldImages.map { it.caption })
                .add("lng", LocationUtils.getLONGITUDE(activity))

        RestClient.getApiInterface(activity).updateCustomFields(commonParam.build().map)
                .enqueue(CustomFieldImageViewApiUpdateCustomFieldClosure3(this, customFieldImages, activity, false, true))
    }

    /**
     * Copies each picked Uri into a new file with a timestamped name and compresses it. Images
     * that fail are skipped with a snackbar. The rest become UPLOADING items, either sent to the
     * caption screen or uploaded at once.
     */
    @Throws(IOException::class)
    fun updateMultipleImages(imageUris: ArrayList<Uri>) {
        if (activity == null || activity!!.isFinishing) return
        val pendingList = ArrayList<String>()
        for (uri in imageUris) {
            // The pattern is day, month, year, then 12-hour time with milliseconds; the
            // milliseconds make it less likely that two images copied in the same loop share a
            // name.
            val name = "Image_" + SimpleDateFormat("ddMMyyyy_hhmmss_SSS", Locale.ENGLISH).format(Date()) + ".jpg"
            var saveImagePath: String? = null
            imageUtils.copyFileFromUri(uri, name, object : ImageUtils.CopyFileCallback {
                override fun onFileCopied(copiedFile: File?) {
                    saveImagePath = imageUtils.compressImage(copiedFile)
                }
            })
            // saveImagePath is read straight after copyFileFromUri returns, so only a path that
            // the callback set by then counts. A null path means the image could not be read.
            if (saveImagePath == null) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, Codes.SnackBarType.ERROR)
                continue
            }
            pendingList.add(saveImagePath!!)
        }
        (activity as BaseActivity).hideLoading()
        val customFieldImages = ArrayList<ImageListItem>()
        for (i in pendingList.indices) {
            val customFieldImage = ImageListItem(pendingList[i])
            customFieldImage.event = ActionEvent.UPLOADING
            customFieldImage.caption = ""
            // Each new item gets the list size from before any of them are added, so all items in
            // one batch share the same position.
            customFieldImage.position = imagesList!!.size
            customFieldImages.add(customFieldImage)
        }

        // When the task wants image captions, the items go to the caption screen with this request
        // code. Otherwise they upload with empty captions.
        if (task!!.hasImagesCaption()) {
            this.customViewListener.openAddCaptionsActivity(customFieldImages, Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD)
        } else {
            uploadMultipleImages(customFieldImages)
        }
    }

    /**
     * A null list does nothing. An empty list still rewrites the field but starts no upload or
     * caching.
     */
    fun uploadMultipleImages(pendingList: ArrayList<ImageListItem>?) {
        if (pendingList != null) {
            imagesList!!.addAll(pendingList)
            llImages.visibility = View.VISIBLE
            if (customFieldImageAdapter != null) {
                customFieldImageAdapter!!.notifyDataSetChanged()
            } else {
                customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
                rvAddedImages.adapter = customFieldImageAdapter
            }
            updateCustomField()
            if (!pendingList.isEmpty()) {
                if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                    cacheUpdateCustomField(pendingList)
                } else {
                    // Uploads start at index 0 and run one at a time.
                    uploadMultipleImagesOnAws(pendingList, 0, object : ImageUtils.MultiImageUploadCallback<ImageListItem> {
                        override fun allImagesUploaded() {
                            // Only items whose serverUrl no longer equals imageUrl are sent; if
                            // none qualify, no API call is made.
                            val uploadedList = ArrayList(pendingList.filter { it.serverUrl != it.imageUrl })
                            if (uploadedList.isNotEmpty()) {
                                apiUpdateCustomField(uploadedList)
                            }
                        }

                        override fun imageUploadSuccess(url: String?, listItem: ImageListItem) {
                            // A null URL leaves serverUrl as it was.
                            if (url != null) {
                                listItem.serverUrl = url
                            }
                        }

                        // Failures are handled per image, in the same way as the single-image
                        // error path: cache it, or remove it and rewrite the field.
                        override fun imageUploadError(error: String?, listItem: ImageListItem) {
                            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                                val customFieldImages = ArrayList<ImageListItem>()
                                customFieldImages.add(listItem)
                                cacheUpdateCustomField(customFieldImages)
                            } else {
                                Utils.snackBar(activity, error)
                                imagesList!!.remove(listItem)
                                customFieldImageAdapter!!.notifyDataSetChanged()
                                updateCustomField()
                                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Uploads imageList[position], and only after its success or error callback does it start the
     * next index. For three items it uploads 0, 1 and 2, then calls allImagesUploaded once
     * position reaches size - 1, here 2. The list must not be empty. Each step first checks
     * network or cache and returns without calling any callback if neither is available.
     */
    private fun uploadMultipleImagesOnAws(imageList: ArrayList<ImageListItem>, position: Int, multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<ImageListItem>) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return
        val listItem = imageList[position]
        AppManager.getInstance().updateImage(activity, listItem.imageUrl, "task_images", object : AWSUploadListener {
            override fun onUploaded(url: String) {
                multiImageUploadCallback.imageUploadSuccess(url, listItem)
                uploadNext()
            }

            override fun onError(error: String) {
                multiImageUploadCallback.imageUploadError(error, listItem)
                uploadNext()
            }

            private fun uploadNext() {
                if (position < imageList.size - 1) {
                    uploadMultipleImagesOnAws(imageList, position + 1, multiImageUploadCallback)
                } else {
                    multiImageUploadCallback.allImagesUploaded()
                }
            }
        })
    }

    /**
     * Shows the progress dialog, then posts the work to the Handler of the current thread, so the
     * work runs only after this call returns.
     */
    fun compressAndSaveImageBitmap() {

        if (activity == null || activity!!.isFinishing)
            return

        ProgressDialog.show(activity!!)
        val handler = Handler()
        handler.post(CustomFieldImageViewCompressAndSaveImageBitmapClosure(this))
    }

    /**
     * Reports NONE for a null or empty list. Otherwise it reports the first item whose event is
     * still processing, or SUCCESSFULLY_UPLOADED when none is. For example, if only the second of
     * three items is processing, the loop stops there and returns that item's event.
     */
    override fun getStatus(): ActionEvent
        {
            if (imagesList == null)
                return ActionEvent.NONE
            if (imagesList!!.isEmpty())
                return ActionEvent.NONE
            var event: ActionEvent? = null
            for (item in imagesList!!) {
                event = item.event
                if (event.isProcessing) {
                    break
                }
            }
            return if (event != null && event.isProcessing) {
                event
            } else ActionEvent.SUCCESSFULLY_UPLOADED
        }

    /**
     * Swaps the field reference only; the strip is not rebuilt.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }


    /**
     * Removes one image from the strip first, then records the deletion either in Realm or on the
     * server.
     */
    fun deleteImage(position: Int) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return
        val serverUrl: String
        // An invalid position, or any other failure reading the item, is logged and ends the call
        // before anything is removed.
        try {
            serverUrl = Utils.assign(imagesList!![position].serverUrl, imagesList!![position].imageUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Log.e(TAG, "server url :: $serverUrl")

        imagesList!!.removeAt(position)
        customFieldImageAdapter!!.notifyDataSetChanged()
        // Once the last image is gone, the strip is hidden and the required marker is checked
        // again.
        if (imagesList!!.size <= 0) {
            llImages.visibility = View.GONE
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        }
        // In caching mode, removing the last image blanks both data and fleet_data instead of
        // writing an empty JSON list. The deletion is then logged in Realm under the removed URL.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if (imagesList!!.size > 0) {
                updateCustomField()
            } else {
                customField!!.data = ""
                customField!!.fleet_data = ""
            }
            RealmOperations.updateRealmDatabase(activity!!, task)
            RealmOperations.deleteImage(activity!!, serverUrl, customField, "delete", Utils.assign(task!!.job_id), serverUrl)
            tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        } else {

            // Without caching, the removed URL goes into the level-specific parameters and status
            // is set to delete; the closure class handles the response.
            val commonParam = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), serverUrl)
            commonParam.add("access_token", Dependencies.getAccessToken(activity))
                    .add("job_id", task!!.job_id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("status", "delete")
                    .add("lng", LocationUtils.getLONGITUDE(activity))
            RestClient.getApiInterface(activity).updateCustomFields(commonParam.build().map)
                    .enqueue(CustomFieldImageViewDeleteImageClosure(this, serverUrl, activity, false, true))
        }
    }

    /**
     * Writes imagesList into the field. Each item gives one string from serverUrl and imageUrl,
     * and the list is stored as JSON in both fleet_data and data; for two items that is
     * ["u1","u2"]. It must run after every change to imagesList so the stored value matches the
     * strip.
     */
    internal fun updateCustomField() {
        val imageList = ArrayList<String>()
        for (item in imagesList!!) {
            imageList.add(Utils.assign(item.serverUrl, item.imageUrl))
        }
        val data = Gson().toJson(imageList, CustomFieldImageViewUpdateCustomFieldFleetDataClosure().type)
        customField!!.imageListItems = imagesList
        customField!!.fleet_data = data
        customField!!.data = data
    }
}
