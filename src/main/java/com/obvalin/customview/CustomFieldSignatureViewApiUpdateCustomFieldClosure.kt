/*
 * Handles the server reply to saving a signature custom field, then updates
 * CustomFieldSignatureView. On an ACTION_COMPLETE status, the local signature image is copied to a
 * file named from the field label and job id, the field is set to the signature URL, and the
 * screen closes. Any other status re-enables the pad and shows the server message.
 */
package com.obvalin.customview

import android.app.Activity

import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

import java.io.File

class CustomFieldSignatureViewApiUpdateCustomFieldClosure(private val view: CustomFieldSignatureView,
                              private val signatureURL: String,
                              mActivity: Activity,
                              isToCache: Boolean?,
                              needToHandleResponseAfterCaching: Boolean?)
    : ResponseResolver<CommonResponse>(mActivity, isToCache, needToHandleResponseAfterCaching) {

    override fun success(pojo: CommonResponse) {
        view.event = Constants.ActionEvent.SUCCESSFUL
        view.hideLoading()
        if (pojo.status == Codes.StatusCode.ACTION_COMPLETE.statusCode) {
            Utils.snackBar(view, "Signature Updated", Codes.SnackBarType.SUCCESS)
            val file: File? = view.signatureImage
            if (file != null) {
                val filesDir = view.filesDir
                // Overwrites any earlier copy. For example, label Sign and job_id 42 give
                // custom_signature_Sign_42.png in filesDir, the same name used when a signature is
                // downloaded.
                file.copyTo(File(filesDir, "custom_signature_" + view.customField!!.label + "_" + view.currentTask!!.job_id + ".png"), true)
            }
            // The same URL goes into fleet_data, data and input, and needsUpdate is cleared so the
            // field is no longer pending.
            view.customField?.fleet_data = signatureURL
            view.customField?.data = signatureURL
            view.customField?.input = signatureURL
            view.customField!!.needsUpdate = false
            view.performBackAction()
        } else {
            view.spSignaturePad.isEnabled = view.isEnabled
            Utils.snackBar(view, "Error: " + pojo.message, Codes.SnackBarType.ERROR)
        }
    }

    override fun failure(error: APIError<*>) {
        // The pad is re-enabled before the caching check. A cacheable failure saves the URL
        // locally and leaves the screen; any other failure keeps the user on the screen.
        view.event = Constants.ActionEvent.SUCCESSFUL
        view.spSignaturePad.isEnabled = view.isEnabled
        view.hideLoading()
        if (view.appManager.isCachingRequiredForTask(view, error.statusCode)) {
            view.updateDatabase(signatureURL)
            view.performBackAction()
        }
    }
}
