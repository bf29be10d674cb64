/*
 * Shows a signup custom field's attached images as a RecyclerView list, each tile a rounded
 * thumbnail with an upload spinner and a delete control. Binding resolves each item's URL with
 * Utils.assign and loads it through PicassoUtils, and a tap opens the gallery dialog over all
 * images at that tile's index. Delete goes through checkDeleteStatus, which blocks while the item
 * is busy and otherwise asks for confirmation before passing the field and position to the
 * VerificationActivity.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

class SignupTemplateImageAdapter(private val activity: VerificationActivity, private val imagesList: ArrayList<ImageListItem>, private val customField: CustomField?) : RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder>() {

    init {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Uses the bound position parameter, which is also the index both click listeners below
        // capture.
        val item = imagesList[position]
        val imageUrl = Utils.assign(item.imageUrl, item.serverUrl)
        // The spinner shows only when the event is UPLOADING, compared by identity.
        viewHolder.rlProgressBar.visibility = if (item.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        // No reset to a placeholder here, so what appears while loading depends on PicassoUtils.
        PicassoUtils.loadRoundedImage(imageUrl, viewHolder.imgSnapshot)

        viewHolder.imgSnapshot.setOnClickListener { viewImages(position) }

        // Read-only fields hide delete; a null customField leaves it visible.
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

    /**
     * Resolves every item the same way binding does, so the dialog's list lines up with the tiles;
     * e.g. tapping the third tile opens index 2 of all resolved URLs.
     */
    private fun viewImages(position: Int) {
        val imagesArray = ArrayList<String>()
        for (imageListItem in imagesList) {
            imagesArray.add(Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl))
        }
        val addImagesDialog: AddImagesDialog
        addImagesDialog = AddImagesDialog.Builder(activity)
                .images(imagesArray)
                .title("Images")
                .position(position)
                .build()
        addImagesDialog.show()
    }

    private fun checkDeleteStatus(position: Int) {
        val item = imagesList[position]
        // A non-idle event shows "Please wait: X is in progress...", with the "..." stripped from
        // the event's message; only an idle item gets the confirmation dialog.
        if (!item.event.isIdle) {
            val msg = "Please wait: " + item.event.getMessage(activity).replace("...", "") + " is in progress..."
            Utils.snackBar(activity, msg, Codes.SnackBarType.MESSAGE)
        } else {
            OptionsDialog.Builder(activity).message(R.string.delete_this_image_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            // The field is set on the activity before deleteCustomFieldImage,
                            // which takes only the position.
                            activity.setCustomFieldPosition(customField!!)
                            activity.deleteCustomFieldImage(position)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                    }).build().show()
        }
    }

    /**
     * Caches the three child views found when the tile is created.
     */
    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView
        val rlProgressBar: RelativeLayout
        val llDeleteImage: LinearLayout

        init {
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot)
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress)
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage)
        }
    }
}
