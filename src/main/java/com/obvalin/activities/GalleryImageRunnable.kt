package com.obvalin.activities

import android.content.Intent
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.utility.Utils

/**
 * Copies the gallery image picked for the task (request 515) into the ImageUtils file and then
 * compresses and saves it the way a camera image is; a failed copy closes the progress dialog.
 */
internal class GalleryImageRunnable(private val activity: TaskDetailsActivity, private val data: Intent?) : Runnable {
    override fun run() {
        try {
            activity.imageUtils!!.copyFileFromUri(data!!.data)
            activity.compressAndSaveImageBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
            ProgressDialog.dismiss()
            Utils.snackBar(activity, Restring.getString(activity, R.string.problem_in_fetching_image), Codes.SnackBarType.ERROR)
        }
    }
}
