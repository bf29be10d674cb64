/*
 * Shows the documents attached to one custom field as horizontal-scroll items, each with a name, a
 * type icon or rounded thumbnail, an upload progress overlay and a delete button. The name and
 * MIME type come from the caption text split on "&&", or, failing that, from the URL's last path
 * segment and extension. Tapping an item opens a local file through a view intent, or else treats
 * the stored URL as a remote address. Deletion asks for confirmation and then hands the position
 * back to the host through CustomViewListener. The host must be an Activity, and its current task
 * is read once, when the adapter is built.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

import java.io.File
import java.net.URL

/**
 * to display the documents
 */
class CustomFieldDocumentAdapter(private val customViewListener: CustomViewListener,
                                 private val mDocumentsList: ArrayList<ImageListItem>, private val customField: CustomField
)
    : RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder>() {
    private val TAG = CustomFieldDocumentAdapter::class.java.name
    /**
     * The listener is cast to Activity here, so building the adapter with a listener that is not
     * an Activity throws ClassCastException.
     */
    private val activity: Activity = customViewListener as Activity

    /**
     * current task opened in the form
     */
    private val task: Task? = customViewListener.currentTask

    /**
     * True only when the host is EditTaskActivity; Task.isEditable uses it together with the
     * custom field to decide whether deleting is offered.
     */
    private var isEditTask = false

    init {
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
    }

    /**
     * There is a single view type, so every row inflates the same document item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_document_item, parent, false)
        return ViewHolder(view)

    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The item is read through adapterPosition, while the click listeners below capture the
        // bound position.
        val pos = viewHolder.adapterPosition
        val item = mDocumentsList[pos]
        val imageUrl = item.imageUrl

        // The progress overlay shows only while the item's event is exactly the UPLOADING
        // constant.
        viewHolder.rlProgressBar.visibility = if (item.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        // caption text is stored as "path&&name&&mimeType"
        var mimeType: String? = ""
        var name = ""
        // With a caption, parts 1 and 2 give the name and type; for example
        // "/files/a.pdf&&a.pdf&&application/pdf" yields name "a.pdf" and type "application/pdf".
        if ((item.captionText?.length ?: 0) > 0) {
            var strings: Array<String>? = item.captionText?.split("&&".toRegex())?.toTypedArray()
            name = strings!![1]
            mimeType = strings[2]

        } else if (imageUrl?.length?:0 > 0) {
            val map = MimeTypeMap.getSingleton()
            mimeType = map.getMimeTypeFromExtension(Utils.fileExt(imageUrl))
        }
        Log.e(TAG, name)
        // The text is cleared first because holders are recycled, and a name is shown only while
        // no upload is in progress.
        viewHolder.tvName.text = ""
        if (viewHolder.rlProgressBar.visibility != View.VISIBLE) {
            if (name.isNotEmpty()) {
                viewHolder.tvName.text = name
            } else if (imageUrl != null && imageUrl.isNotEmpty() && imageUrl.contains("/") && imageUrl.lastIndexOf("/") > -1) {
                name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1)
                viewHolder.tvName.text = name
            }
        }

        // The placeholder is set first so a recycled holder does not keep the previous row's icon.
        viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        // Office, text, CSV and PDF types get fixed icons, PNG and JPEG load the URL as a rounded
        // thumbnail, and any other or null type keeps the placeholder.
        when (mimeType) {
            "text/plain" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)
            "application/msword" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_docx)
            "application/vnd.ms-excel" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx)
            "text/comma-separated-values","text/csv" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)
            "application/vnd.ms-powerpoint" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx)
            "application/pdf" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)
            "image/png","image/pjpeg", "image/jpeg" -> PicassoUtils.loadRoundedImage(imageUrl, viewHolder.imgSnapshot)
            else -> viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        }

        viewHolder.imgSnapshot.setOnClickListener {
            try {
                // The path is the caption's first part when a caption exists, otherwise the image
                // URL.
                val name = if (mDocumentsList[position].captionText != null) {
                    val strings = mDocumentsList[position].captionText?.split("&&".toRegex())?.toTypedArray()
                    strings!![0]
                } else {
                    mDocumentsList[position].imageUrl
                }
                val file = File(name)
                if (file.exists()) {
                    val map = MimeTypeMap.getSingleton()
                    val intent = Intent(Intent.ACTION_VIEW)
                    val mimeType = map.getMimeTypeFromExtension(Utils.fileExt(name))
                    try {
                        // From Android N onward a file URI cannot be handed to another app, so a
                        // FileProvider content URI is used with a read grant.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            intent.flags= Intent.FLAG_GRANT_READ_URI_PERMISSION
                            intent.setDataAndType(FileProvider.getUriForFile(activity, "com.RescueMate.Driver.provider", file), mimeType)
                        }else{
                            intent.setDataAndType(Uri.fromFile(file), mimeType)
                        }
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A path with no local file is treated as a remote URL; a string that is not a
                    // valid URL throws here and reaches the outer catch, which shows the "Unable
                    // to open" toast.
                    val urlRequested = mDocumentsList[position].imageUrl
                    val document = Uri.parse(Uri.parse(URL(urlRequested).toURI().toString()).toString())
                    val i = Intent(Intent.ACTION_VIEW, document)
                    activity.startActivity(i)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, "Unable to open this document.", Toast.LENGTH_SHORT).show()
            }
        }

        // The delete listener is attached only when the field is editable, and the same check sets
        // the button's visibility.
        if (task!!.isEditable(customField, isEditTask)) {
            viewHolder.llDeleteImage.setOnClickListener { checkDeleteStatus(position) }
        }
        viewHolder.llDeleteImage.visibility = if (task.isEditable(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return mDocumentsList.size
    }

    /**
     * Caches the item's views once per holder so binding does not look them up again.
     */
    inner class ViewHolder(snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)
        val tvName:TextView = snapshotView.findViewById(R.id.tvName)
    }

    /**
     * While the item's event is not idle, only a please-wait snackbar appears; otherwise a
     * confirmation dialog is shown.
     */
    private fun checkDeleteStatus(pos: Int) {
        val item = mDocumentsList[pos]
        if (!item.event.isIdle) {
            var msg = item.event.getMessage(activity).replace("...", "")
            // The text shown is the localized please-wait string from Restring.
            msg = Restring.getString(activity, R.string.please_wait_while_uploading_document_text)
            Utils.snackBar(activity, msg, activity.window.decorView, Codes.SnackBarType.MESSAGE)
            return
        }
        val event = item.event
        OptionsDialog.Builder(activity)
                .message(R.string.delete_this_document_text)
                .listener(object : OptionsDialog.Listener {
                    // The custom field is handed to the host first, and then the document at the
                    // position captured when the row was bound is deleted.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        customViewListener.setCustomFieldPosition(customField)
                        customViewListener.deleteCustomFieldDocument(pos)
                        Log.e(TAG, "Position :: $pos")
                    }

                    // Cancelling takes no action.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

                    }
                }).build().show()
    }
}
