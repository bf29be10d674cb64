/*
 * Shows a document-attachment custom field on a task screen. It parses the field's stored URLs
 * into a list of items, lets the user pick a file and upload it, and lets the user delete
 * attachments. When the user picks a file, uploadCustomFieldDocument adds a row, then either
 * caches it in Realm or uploads it to storage and calls updateCustomFields. The in-memory
 * imagesList is the shared state: updateCustomField writes it back as JSON into the field's data
 * and fleet_data after each change. The required marker is recomputed after uploads and deletes.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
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
import com.obvalin.adapter.CustomFieldDocumentAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.io.File
import java.io.IOException

/**
 * Renders and manages one document custom field for the screen that owns customViewListener;
 * render must run before upload, delete or status calls, because they dereference customField and
 * the adapter.
 */
class CustomFieldDocumentView(internal val customViewListener: CustomViewListener) : CustomField.Listener {
    private val TAG = CustomFieldDocumentView::class.java.simpleName
    private val view: View
    internal var customField: CustomField? = null
    internal var customFieldDocumentAdapter: CustomFieldDocumentAdapter? = null
    private val tvCustomFieldLabel: TextView
    internal val tvRequired: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    internal var activity: Activity? = null
    internal var isEditTask: Boolean = false
    /**
     * Holds one entry per attached document; each entry's event marks loading, uploading, uploaded
     * or failed. The list is passed to the adapter and serialized by updateCustomField.
     */
    internal var imagesList: ArrayList<ImageListItem>?
    internal val task: Task?

    init {
        // activity stays null unless the listener is itself an Activity, and later calls use it
        // with !!.
        if (customViewListener is Activity) {
            this.activity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        this.task = customViewListener.getCurrentTask()
        // The view is inflated without a parent; the caller adds the returned view to its own
        // layout.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_document, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        rvAddedImages.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        imagesList = ArrayList()
    }

    override fun getView(): Any {
        return this
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        customField!!.setListener(this)

        // Uses fleet_data unless it is null, empty or the literal "[]"; otherwise it falls back to
        // data.
        var fleet_data = if (customField!!.fleet_data != null && customField!!.fleet_data.isNotEmpty() && !customField!!.fleet_data.equals("[]", ignoreCase = true)) customField!!.fleet_data else customField!!.data
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = this.customField!!.getLabelName(activity)

        var imageUrlList: ArrayList<String>?
        try {
            val gson = Gson()
            val listType = CustomFieldDocumentViewRenderClosure().type
            imageUrlList = gson.fromJson(fleet_data, listType)
        } catch (e: Exception) {
            fleet_data = Utils.assign(fleet_data)
            if (!Utils.isEmpty(fleet_data) && fleet_data[0] == '[') {
                // Fallback for bracketed but non-JSON text: "[a.pdf, b.pdf]" loses its brackets,
                // then is split on commas plus optional spaces into ["a.pdf", "b.pdf"].
                val temp1 = fleet_data.replace("[\\[\\]]".toRegex(), "")
                val temp = temp1.split(",\\s*".toRegex()).toTypedArray()
                imageUrlList = ArrayList(listOf(*temp))
            } else {
                // Any other non-JSON value is kept whole as a single URL entry.
                imageUrlList = ArrayList()
                imageUrlList.add(fleet_data)
            }
        }
        Log.e(TAG, "fleet_data: $fleet_data")

        // Each render rebuilds the list from the field data, dropping any in-memory entries from
        // earlier.
        imagesList = ArrayList()
        if (imageUrlList != null) for (url in imageUrlList) {
            val item = ImageListItem(url)
            item.event = Constants.ActionEvent.LOADING
            if (this.customField!!.caption != null) {
                // Takes the first caption whose image_url exactly equals this URL; URLs without a
                // match keep no caption.
                for (caption in this.customField!!.caption) { // map caption with url
                    if (caption.image_url == url) {
                        item.caption = caption.caption_data
                        break
                    }
                }
            }
            imagesList!!.add(item)
        }

        val listener = View.OnClickListener {
            // The picker opens only when checkPermission reports the storage permissions are
            // granted. The position is recorded first so the activity result can be routed back to
            // this field.
            if (checkPermission()) {
                customViewListener.setCustomFieldPosition(this.customField!!)
                val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
                chooseFile.type = "*/*"
                // EXTRA_ALLOW_MULTIPLE is set to false on API 18 and above, so one document comes
                // back per pick.
                if (Build.VERSION.SDK_INT >= 18) {
                    chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
                activity!!.startActivityForResult(chooseFile, Codes.Request.OPEN_DOCUMENT_PICKER)
            }
        }
        rlAddImages.visibility = if (task.isEditable(this.customField, isEditTask)) View.VISIBLE else View.GONE
        Utils.setOnClickListener(listener, rlAddImages)
        // The adapter is created here only for a non-empty list; for an empty field,
        // uploadCustomFieldDocument creates it on the first add.
        if (imagesList!!.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldDocumentAdapter = CustomFieldDocumentAdapter(customViewListener, this.imagesList!!, this.customField!!)
            rvAddedImages.adapter = customFieldDocumentAdapter
        }
        return view
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Utils.getFileSizeinKB measures the file in kilobytes; sizes equal to or above DOC_SIZE are
     * rejected.
     */
    private fun isFileSizeValid(file: File): Boolean {
        val fileSizeInKB = Utils.getFileSizeinKB(file)
        return fileSizeInKB < DOC_SIZE
    }

    /**
     * Adds the picked document to the list and uploads it
     */
    fun uploadCustomFieldDocument(documentPath: String, caption: String) {
        // Nothing is added to the list when the size check or the network/cache check fails, so
        // rejected picks leave no row behind.
        if (!isFileSizeValid(File(documentPath))) {
            Utils.snackBar(activity!!, activity!!.getString(R.string.file_size_is_too_large))
            return
        }
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }

        // With an empty list, the old adapter is dropped so that a new one is built below and
        // bound to the current imagesList.
        if (imagesList!!.size == 0) {
            customFieldDocumentAdapter = null
        }
        val customFieldImage = ImageListItem(documentPath)
        customFieldImage.event = Constants.ActionEvent.UPLOADING
        // position is the index the item takes in the list, for example 2 when two documents are
        // already present.
        customFieldImage.position = imagesList!!.size
        customFieldImage.caption = caption
        imagesList!!.add(customFieldImage)
        llImages.visibility = View.VISIBLE
        if (customFieldDocumentAdapter != null) {
            customFieldDocumentAdapter!!.notifyItemInserted(imagesList!!.size - 1)
            rvAddedImages.smoothScrollToPosition(imagesList!!.size - 1)
        } else {
            customFieldDocumentAdapter = CustomFieldDocumentAdapter(customViewListener, this.imagesList!!, this.customField!!)
            rvAddedImages.adapter = customFieldDocumentAdapter
        }
        // The field data is updated before the upload finishes, so it already holds the local
        // path, which the server URL replaces on success.
        updateCustomField()

        // actual file to be upload to server
        val documentUrl = customFieldImage.imageUrl // file path in mobile
        val file = File(documentUrl)
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val fileName = file.name // file name of file to be uploade to server
        val mimeType = Utils.getMimeType(documentUrl)

        // creating a caption to be send to server
        val modifiedCaption = customFieldImage.imageUrl + "&&" + fileName + "&&" + mimeType

        // When caching is required, the storage upload is skipped and the local path is stored
        // instead of a remote URL.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheUpdateDocumentField(customFieldImage, documentUrl, modifiedCaption)
        } else {
            AppManager.getInstance().updateImage(activity, documentUrl, "task_docs", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    apiUpdateDocumentField(customFieldImage, url, modifiedCaption)
                }

                override fun onError(error: String) {
                    // If the storage upload fails while caching is now required, the item is saved
                    // locally instead of being marked FAILED.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        cacheUpdateDocumentField(customFieldImage, documentUrl, modifiedCaption)
                        return
                    }
                    customFieldDocumentAdapter!!.notifyDataSetChanged()
                    customFieldImage.event = Constants.ActionEvent.FAILED
                    updateCustomField()
                    Utils.snackBar(activity, error)
                }
            })
        }
    }

    // Adding a caption with url by separating with &&
    // this modified caption will be send to server
    // as well as stored locally in database
    private fun apiUpdateDocumentField(customFieldImage: ImageListItem, documentUrl: String, modifiedCaption: String) {
        // An empty string is passed here, while deleteDocument passes the URL being removed.
        val commonParam = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
        commonParam.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id).add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("custom_url", documentUrl)
                .add("is_doc", 1)
                .add("caption", modifiedCaption)
        RestClient.getApiInterface(activity).updateCustomFields(commonParam.build().getMap()).enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                customFieldImage.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                customField!!.setNeedsUpdate(false)
                customFieldImage.serverUrl = documentUrl
                customFieldImage.caption = modifiedCaption
                // Matches by identity (===), so the exact object added during upload is found even
                // if another entry has the same path. If the item was deleted meanwhile, index is
                // -1 and no row is refreshed.
                val index = imagesList!!.indexOfFirst { it === customFieldImage }
                if (index >= 0) {
                    imagesList!![index] = customFieldImage
                    customFieldDocumentAdapter!!.notifyItemChanged(index)
                }
                // Rewrites fleet_data and data so that the entry now resolves to serverUrl, and
                // then persists the task.
                updateCustomField()
                RealmOperations.updateTaskIfExist(activity!!, task)
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>) {
                // The status code decides whether this failure is cached for later or treated as
                // final.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    cacheUpdateDocumentField(customFieldImage, documentUrl, modifiedCaption)
                } else {
                    customFieldImage.event = Constants.ActionEvent.FAILED
                    // On a final failure, the row is removed and the field data is rebuilt without
                    // it, so the failed path is not kept in the field.
                    imagesList!!.remove(customFieldImage)
                    updateCustomField()
                    Log.e(TAG, "Document List Size :: " + imagesList!!.size)
                    customFieldDocumentAdapter!!.notifyDataSetChanged()
                    Utils.snackBar(activity, error.getMessage())
                }
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                // this to check is task deleted from portal side or not if yes then finish the task
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                if (universalPojo != null) {
                    if (activity != null) {
                        if (universalPojo.isJobRemoved) {
                            customViewListener.onTaskDeleted(error.getMessage())
                        }
                    }
                }
            }
        })
    }

    // this is the local update which stored in database in case of offline mode
    private fun cacheUpdateDocumentField(customFieldImage: ImageListItem, documentUrl: String, modifiedCaption: String) {
        // Marks the item as uploaded on the device, although no server call has run. The getStatus
        // method then counts it as done.
        customFieldImage.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        customFieldDocumentAdapter!!.notifyDataSetChanged()
        customField!!.setNeedsUpdate(false)
        RealmOperations.updateRealmDatabase(activity!!, task)
        customFieldImage.caption = modifiedCaption
        // Records a "custom_field_doc_added" row with the job id, local path and combined caption.
        // insertImage receives the caption after it has been assigned to the item.
        RealmOperations.insertImage(activity!!, customField, "custom_field_doc_added", task!!.job_id, documentUrl, "", modifiedCaption)
        updateCustomField()
        tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }


    /**
     * Returns NONE when the list is empty. It returns the first processing event found; otherwise
     * it returns SUCCESSFULLY_UPLOADED. For example, with events [uploaded, uploading], the result
     * is uploading.
     */
    override fun getStatus(): Constants.ActionEvent {
        if (imagesList == null) return Constants.ActionEvent.NONE
        if (imagesList!!.isEmpty()) return Constants.ActionEvent.NONE
        var event: Constants.ActionEvent? = null
        for (item in imagesList!!) {
            event = item.event
            if (event.isProcessing) break
        }
        // Reached only with at least one item, so event is non-null here. A last event that is not
        // processing is reported as SUCCESSFULLY_UPLOADED.
        if (!event!!.isProcessing) {
            event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        }
        return event
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * position indexes imagesList as shown by the adapter.
     */
    fun deleteDocument(position: Int) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }
        // The URL is resolved before removal, because removeAt discards the item it comes from.
        val serverUrl = Utils.assign(imagesList!![position].serverUrl, imagesList!![position].imageUrl)
        Log.e(TAG, "server url :: $serverUrl")
        imagesList!!.removeAt(position)
        customFieldDocumentAdapter!!.notifyDataSetChanged()
        // Hides the image strip and rechecks the required marker once the last document is gone.
        if (imagesList!!.size <= 0) {
            llImages.visibility = View.GONE
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        }
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if (imagesList!!.size > 0) {
                updateCustomField()
            } else {
                // With caching and no documents left, both fields are cleared to "" rather than
                // serialized as "[]".
                customField!!.data = ""
                customField!!.fleet_data = ""
            }
            RealmOperations.updateRealmDatabase(activity!!, task)
            // Queues a "delete" row for the resolved URL under the job id; no network call is made
            // on this path.
            RealmOperations.deleteImage(activity!!, serverUrl, customField, "delete", Utils.assign(task!!.job_id), serverUrl)
            tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            return
        }
        // Sends the removed URL through getParamsAccordingToLevel with status "delete"; the
        // response is handled by CustomFieldDocumentViewDeleteDocumentClosure.
        val params = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), serverUrl)
        params.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("status", "delete")
                .add("lng", LocationUtils.getLONGITUDE(activity))
        val apiInterface = RestClient.getApiInterface(activity)
        apiInterface.updateCustomFields(params.build().getMap()).enqueue(CustomFieldDocumentViewDeleteDocumentClosure(this, serverUrl, activity, true, true))
    }

    internal fun updateCustomField() {
        val fleetData = ArrayList<String>()
        // Each item contributes Utils.assign(serverUrl, imageUrl), the same pairing deleteDocument
        // uses, so the stored list and delete requests agree.
        for (item in imagesList!!) fleetData.add(Utils.assign(item.serverUrl, item.imageUrl))
        // The same JSON array string is written to both fleet_data and data, so render reads it
        // back whichever of the two it picks.
        val updatedFleetData = Gson().toJson(fleetData, CustomFieldDocumentViewUpdateCustomFieldFleetDataClosure().type)
        customField!!.fleet_data = updatedFleetData
        customField!!.data = updatedFleetData
    }

    companion object {
        /**
         * The size limit in kilobytes that isFileSizeValid compares against.
         */
        private const val DOC_SIZE = 6000L
    }

    private fun checkPermission(): Boolean {
        // Requests read and write storage permissions with request code READ_WRITE_STORAGE, and
        // returns the result of askUserToGrantPermission.
        return AppManager.getInstance().askUserToGrantPermission(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), null, Codes.Permission.READ_WRITE_STORAGE)
    }
}
