/*
 * Shows a signup custom field's attached documents as a RecyclerView list, with one tile per
 * ImageListItem. Each tile has a thumbnail or file-type icon, a file name, an upload spinner and a
 * delete control. onBindViewHolder resolves each item's URL with Utils.assign and picks the icon
 * from the URL's ending; a tap opens the document either as a local file or as a web URL. Delete
 * taps go through checkDeleteStatus, which blocks while the item is busy and otherwise asks for
 * confirmation before handing the position to the VerificationActivity.
 */
package com.obvalin.adapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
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
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

/**
 * Holds the caller's list by reference, so refreshAdapterDataSet changes that same instance;
 * customField decides read-only mode and is what the activity is given on delete.
 */
class SignupTemplateDocumentAdapter(private val activity: VerificationActivity, private val imagesList: ArrayList<ImageListItem>, private val customField: CustomField?) : RecyclerView.Adapter<SignupTemplateDocumentAdapter.ViewHolder>() {
    private val TAG = SignupTemplateDocumentAdapter::class.java.name

    init {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_document_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Reads the holder's current adapter position rather than the position parameter; the
        // delete listener below captures the parameter instead.
        val item = imagesList[viewHolder.adapterPosition]
        val documentUrl = Utils.assign(item.imageUrl, item.serverUrl)
        // The spinner shows only when the event is UPLOADING, compared by identity; any other
        // event, even a busy one, hides it.
        viewHolder.rlProgressBar.visibility = if (item.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        // Reset to the placeholder first so a recycled tile never keeps the previous item's
        // picture while the new one loads or when no branch below matches.
        viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        // Matching is case-sensitive and uses the end of the whole URL, so "scan.JPG" or a URL
        // with a query after the extension falls through to the placeholder; only jpeg, jpg and
        // png are loaded as rounded images, and every other match gets a fixed icon.
        if (documentUrl.endsWith(".jpeg") || documentUrl.endsWith(".jpg") || documentUrl.endsWith(".png")) {
            PicassoUtils.loadRoundedImage(documentUrl, viewHolder.imgSnapshot)
        } else if (documentUrl.endsWith(".pdf")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)
        } else if (documentUrl.endsWith(".csv")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)
        } else if (documentUrl.endsWith(".doc")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)
        } else if (documentUrl.endsWith(".docx")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_docx)
        } else if (documentUrl.endsWith(".ppt")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)
        } else if (documentUrl.endsWith(".pptx")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx)
        } else if (documentUrl.endsWith(".xls")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)
        } else if (documentUrl.endsWith(".xlsx")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx)
        } else if (documentUrl.endsWith(".txt")) {
            viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)
        } else {
            viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        }

        // Cleared first so a recycled tile shows no stale name when the URL has no slash.
        viewHolder.tvName.text = ""
        if (!TextUtils.isEmpty(documentUrl) && documentUrl.contains("/")) {
            val substring = documentUrl.substring(documentUrl.lastIndexOf("/") + 1)
            Log.e(TAG, substring)
            viewHolder.tvName.text = substring
        }

        viewHolder.imgSnapshot.setOnClickListener {
            try {
                // A path that exists on the device is opened as a file; anything else is treated
                // as a remote URL and handed to whatever app can view it.
                val file = File(documentUrl)
                if (file.exists()) {
                    val mime = MimeTypeMap.getSingleton()
                    val viewIntent = Intent(Intent.ACTION_VIEW)
                    val ext = Utils.fileExt(documentUrl)
                    // The MIME type comes from the extension alone; an unknown extension yields
                    // null and the intent then carries no type.
                    val type = mime.getMimeTypeFromExtension(ext)
                    try {
                        if (Build.VERSION.SDK_INT >= 24) {
                            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            viewIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.RescueMate.Driver.provider", file), type)
                        } else {
                            viewIntent.setDataAndType(Uri.fromFile(file), type)
                        }
                        activity.startActivity(viewIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Converting through URL and URI rejects malformed addresses before any intent
                    // is built; those failures land in the catches below and show a toast instead
                    // of crashing.
                    val uri = Uri.parse(URL(documentUrl).toURI().toString())
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
                    activity.startActivity(browserIntent)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                Toast.makeText(activity, "Unable to open this document.", Toast.LENGTH_SHORT).show()
            } catch (e: URISyntaxException) {
                e.printStackTrace()
                Toast.makeText(activity, "Unable to open this document.", Toast.LENGTH_SHORT).show()
            }
        }

        // Read-only fields hide the delete control; with no customField the control stays visible.
        if (customField != null && customField.isReadOnly) {
            viewHolder.llDeleteImage.visibility = View.GONE
        } else {
            viewHolder.llDeleteImage.visibility = View.VISIBLE
        }

        viewHolder.llDeleteImage.setOnClickListener {
            checkDeleteStatus(position)
        }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    private fun viewImages(position: Int) {
        val imagesArray = ArrayList<String>()
        for (imageListItem in imagesList) {
            imagesArray.add(imageListItem.imageUrl)
        }
        val addImagesDialog: AddImagesDialog
        addImagesDialog = AddImagesDialog.Builder(activity)
                .images(imagesArray)
                .title("Images")
                .position(position)
                .build()
        addImagesDialog.show()
    }

    /**
     * Refuses to delete while the item's event is not idle; e.g. if getMessage returns
     * "Uploading..." the snackbar reads "Please wait: Uploading is in progress...". Only an idle
     * item reaches the confirmation dialog.
     */
    private fun checkDeleteStatus(position: Int) {
        val item = imagesList[position]
        if (!item.event.isIdle) {
            val msg = "Please wait: " + item.event.getMessage(activity).replace("...", "") + " is in progress..."
            Utils.snackBar(activity, msg, Codes.SnackBarType.MESSAGE)
        } else {
            OptionsDialog.Builder(activity).message(R.string.delete_this_document_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            // The activity is told which field the document belongs to before the
                            // delete call, which names only the position within that field's list.
                            activity.setCustomFieldPosition(customField!!)
                            activity.deleteCustomFieldDocument(position)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                    }).build().show()
        }
    }

    /**
     * Copies into the existing backing list instead of replacing it, then redraws every row;
     * passing this adapter's own list instance would clear it before the copy and leave it empty.
     */
    fun refreshAdapterDataSet(imagesList: ArrayList<ImageListItem>) {
        this.imagesList.clear()
        this.imagesList.addAll(imagesList)
        notifyDataSetChanged()
    }

    /**
     * Looks up the tile's child views once, so binding does no repeated findViewById calls.
     */
    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView
        val rlProgressBar: RelativeLayout
        val llDeleteImage: LinearLayout
        val tvName: TextView

        init {
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot)
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress)
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage)
            tvName = snapshotView.findViewById(R.id.tvName)
        }
    }
}
