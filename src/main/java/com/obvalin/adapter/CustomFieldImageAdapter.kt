/*
 * Shows a custom field's images as rounded thumbnails with an upload overlay and a delete button.
 * Each thumbnail URL comes from Utils.assign applied to the item's local and server URLs. Tapping
 * a thumbnail opens AddImagesDialog with every image and caption, starting at the tapped one.
 * Deleting is blocked while an item is busy; otherwise it asks for confirmation and then calls
 * back into the host, which must be an Activity implementing CustomViewListener.
 */
package com.obvalin.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

/**
 * to display the images
 */
class CustomFieldImageAdapter(private val customViewListener: CustomViewListener, private val imagesList: ArrayList<ImageListItem>, private val customField: CustomField) : RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder>() {

    private val TAG = CustomFieldImageAdapter::class.java.name
    /**
     * current instance of activity
     */
    private val activity: Activity = customViewListener as Activity

    /**
     * current task opened in the form
     */
    private val task: Task?

    private var isEditTask= false

    /**
     * The task is read only once, so a later change to the listener's current task does not reach
     * this adapter.
     */
    init {

        this.task = customViewListener.currentTask

        // Edit mode is true only when the host is EditTaskActivity and feeds into Task.isEditable.
        if (customViewListener is EditTaskActivity) {
            isEditTask = true;
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val item = imagesList[position]
        // The same Utils.assign rule is used in viewImages, so the thumbnail and the full-size
        // view show the same URL.
        val imageUrl = Utils.assign(item.imageUrl, item.serverUrl)
        viewHolder.rlProgressBar.visibility = if (item.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        PicassoUtils.loadRoundedImage(imageUrl, viewHolder.imgSnapshot)
        // The tap opens the gallery at the position this row was bound to.
        viewHolder.imgSnapshot.setOnClickListener { this.viewImages(position) }
        // The delete listener is attached only for editable fields, and the same check hides the
        // button otherwise.
        if (task!!.isEditable(customField,isEditTask)) {
            viewHolder.llDeleteImage.setOnClickListener { this.checkDeleteStatus(position) }
        }
        viewHolder.llDeleteImage.visibility = if (task.isEditable(customField,isEditTask)) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    inner class ViewHolder(snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)
    }


    //view the full Images
    private fun viewImages(position: Int) {

        // Builds parallel URL and caption lists in list order, so a position indexes both; tapping
        // the third of five images opens a five-image dialog at position 2.
        val mRoundedImageList = ArrayList<String>()
        val mRoundedImageCaptionList = ArrayList<String>()
        for (item in imagesList) {
            mRoundedImageList.add(Utils.assign(item.imageUrl, item.serverUrl))
            mRoundedImageCaptionList.add(item.caption)
        }

        AddImagesDialog.Builder(activity)
                .images(mRoundedImageList)
                .caption(mRoundedImageCaptionList)
                .title("Images")
                .position(position)
                .build()
                .show()
    }

    /**
     * A busy item yields a message such as "Please wait: Uploading is in progress..." when its
     * event message is "Uploading...", because the first "..." is stripped.
     */
    private fun checkDeleteStatus(position: Int) {
        val item = imagesList[position]
        if (!item.event.isIdle) {
            val msg = "Please wait: " + item.event.getMessage(activity).replace("...", "") + " is in progress..."
            Utils.snackBar(activity, msg, activity.window.decorView, Codes.SnackBarType.MESSAGE)
            return
        }

        val event = item.event
        OptionsDialog.Builder(activity)
                .message(R.string.delete_this_image_text)
                .listener(object : OptionsDialog.Listener {
                    // The field is set on the host before the image at the bound position is
                    // deleted.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {

                        customViewListener.setCustomFieldPosition(customField)
                        customViewListener.deleteCustomFieldImage(position)
                        Log.e(TAG, "Position :: $position")
                    }

                    // Cancelling takes no action.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

                    }
                }).build().show()
    }
}
