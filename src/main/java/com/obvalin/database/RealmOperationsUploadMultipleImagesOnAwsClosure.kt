/*
 * Chains image uploads in sequence. When the image at position finishes, it reports the URL and
 * then starts the upload at position + 1, or calls allImagesUploaded after the last image. On
 * error it reports the failure and starts no further upload, so allImagesUploaded is not reached
 * from this chain.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.offlinedatabase.CustomImageField.SavedImageField
import com.obvalin.utility.ImageUtils

class RealmOperationsUploadMultipleImagesOnAwsClosure(
    private val multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<SavedImageField>,
    private val savedImageField: SavedImageField,
    private val position: Int,
    private val savedImageFields: ArrayList<SavedImageField>,
    private val activity: Activity
) : AWSUploadListener {
    override fun onUploaded(url: String) {
        multiImageUploadCallback.imageUploadSuccess(url, savedImageField)
        // Example: with three images, positions 0 and 1 start the next upload, and position 2
        // finishes the chain.
        if (position < savedImageFields.size - 1) {
            RealmOperations.uploadMultipleImagesOnAws(activity, savedImageFields, position + 1, multiImageUploadCallback)
        } else {
            multiImageUploadCallback.allImagesUploaded()
        }
    }

    override fun onError(error: String) {
        multiImageUploadCallback.imageUploadError(error, savedImageField)
    }

}
