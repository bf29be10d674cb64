/*
 * Compresses the picked image on the thread that runs it, then switches to the UI thread to
 * dismiss the progress dialog. If compression gives no path, an error snackbar is shown; otherwise
 * the image goes either to the caption screen or straight to the field.
 */
package com.obvalin.customview

import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

internal class CustomFieldImageViewCompressAndSaveImageBitmapClosure internal constructor(private val view: CustomFieldImageView) : Runnable {

  override fun run() {
    val imagePath = view.imageUtils.compressImage()
    view.activity!!.runOnUiThread {
      ProgressDialog.dismiss()
      Log.e(view.TAG, "Image Path: $imagePath")
      if (imagePath == null) {
        Utils.snackBar(view.activity, Restring.getString(view.activity, R.string.could_not_read_from_source_text), view.rlAddImages, Codes.SnackBarType.ERROR)
      } else {
        // When the task wants captions, a single UPLOADING item is sent to the caption screen, and
        // the result comes back under the custom-field edit request code. Without captions the
        // image is saved at once with an empty caption.
        if (view.task!!.hasImagesCaption()) {
          val imageList = arrayListOf(ImageListItem(imagePath, Constants.ActionEvent.UPLOADING))
          view.customViewListener.openAddCaptionsActivity(imageList, Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD)
        } else {
          view.updateAndSaveCustomField(imagePath, "")
        }
      }
    }
  }
}
