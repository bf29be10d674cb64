/*
 * Uploads the saved images of one custom field, chosen by key, and then sends that field's URLs,
 * captions and ids to the server. run starts the upload at index 0. Each success adds the returned
 * URL, caption and insert id to the CustomImageField held in imageFields. After the last image,
 * the field's params are built and posted, and responseResolver handles the reply. An upload error
 * sends no request and instead hands the image's serverInsertId to updateRealm.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.model.offlinedatabase.CustomImageField
import com.obvalin.model.offlinedatabase.CustomImageField.SavedImageField
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log

internal class RealmOperationsSendCustomFieldClosure6(
    private val activity: Activity,
    private val savedImageFields: HashMap<String, ArrayList<CustomImageField.SavedImageField>>,
    private val key: String,
    private val imageFields: HashMap<String, CustomImageField>,
    private val responseResolver: ResponseResolver<CommonResponse>,
    private val updateRealm: RealmOperationsSendCustomFieldUpdateRealm

) :
    Runnable {
    override fun run() {
        // The !! requires key to exist in savedImageFields, and starting at position 0 covers the
        // list from its first entry.
        RealmOperations.uploadMultipleImagesOnAws(activity, savedImageFields[key]!!, 0, object :
            ImageUtils.MultiImageUploadCallback<SavedImageField> {
            override fun imageUploadSuccess(url: String?, savedImageField: SavedImageField) {
                val customImageField = imageFields[key]!!
                // url and the imageFields entry must be non-null here, and each uploaded image
                // adds its own URL, caption and insert id to the same field object.
                customImageField.add(url!!, savedImageField.caption, savedImageField.insertId)
                imageFields[key] = customImageField
            }

            override fun allImagesUploaded() {
                val customImageField = imageFields[key]!!
                // The params are built only once the last image is done, so they include every URL
                // that imageUploadSuccess added.
                val builder = customImageField.paramsBuilder.add("custom_url", customImageField.images)
                    .add("captions", customImageField.captions)
                    .add("app_id", customImageField.appIds)
                val param = builder.build()
                // The request is queued asynchronously, and its outcome goes to responseResolver
                // rather than back to this callback.
                RestClient.getApiInterface(activity).updateCustomFields(param.map).enqueue(responseResolver)

            }

            override fun imageUploadError(error: String?, savedImageField: SavedImageField) {
                Log.e(RealmOperations.TAG, "On Upload Error ::$error")
                // Passing serverInsertId to updateRealm deletes the matching stored record and
                // still advances the shared hit count, so the sync can finish.
                updateRealm.updateRealmCustomField(savedImageField.serverInsertId)
            }
        })
    }

}
