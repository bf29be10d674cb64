package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Utils

/**
 * Handles the compressed image on the UI thread: either opens the captions
 * screen or uploads the image directly.
 */
internal class TaskDetailsActivityCompressAndSaveImageBitmapClosure1x1(private val activity: TaskDetailsActivity, private val image: String?) :
    Runnable {
    override fun run() {
        /**
         * close open progress dialog
         */
        ProgressDialog.dismiss()
        if (image == null) {
            Utils.snackBar(
                activity,
                Restring.getString(activity, R.string.could_not_read_from_source_text),
                activity.window.decorView.findViewById(android.R.id.content),
                Codes.SnackBarType.ERROR
            )
            return
        }
        if (activity.currentTask!!.hasImagesCaption()) {
            val imageList = ArrayList<ImageListItem>()
            imageList.add(ImageListItem(image, Constants.ActionEvent.UPLOADING))
            // request code of the add-captions screen
            activity.openAddCaptionsActivity(imageList, Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY)
        } else {
            activity.sendImageToServer(image, "")
        }
    }
}
