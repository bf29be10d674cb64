package com.obvalin.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.webkit.MimeTypeMap
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.StripeCustomFieldDocument
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.KycDetails
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Utils
import java.io.File
import java.io.IOException

class StripeActivity : BaseActivity(), View.OnClickListener,
    DatePickerDialog.OnDateSetListener, OnStripListener {

    var kycDetails: KycDetails? = null
    private var stripeCustomField: StripeCustomField? = null
    private var additionalStripeCustomField: StripeCustomField? = null
    private var imageUtils: ImageUtils? = null
    private var isAdditionalDoc: Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = this@StripeActivity
        Utils.hideSoftKeyboard(activity)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // image already written to the ImageUtils file
                514 -> compressAndSaveImageBitmap()

                // image picked from a content uri, copied before compressing
                515 -> try {
                    imageUtils!!.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Utils.snackBar(
                        activity,
                        Restring.getString(activity, R.string.could_not_read_from_source_text) + " , " + Restring.getString(
                            activity, R.string.please_try_again_later
                        ),
                        0
                    )
                }
                PICK_CUSTOM_FIELD_DOC -> {
                    val docPath = DocumentUtils.getFilePath(activity, data!!.data!!)
                    if (!Utils.isEmpty(docPath) && Utils.getMimeType(docPath!!) != null) {
                        val type = Utils.getMimeType(docPath)
                        if (type == "text/csv"
                            || type == "text/comma-separated-values"
                            || type == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            || type == "image/jpeg"
                            || type == "application/pdf"
                            || type == "image/png"
                            || type == "application/vnd.ms-excel"
                            || type == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            || type == "application/msword"
                            || type == "image/gif"
                        ) {
                            if (stripeCustomField != null) {
                                var fileType: String?
                                if (Utils.hasData(data!!.getStringExtra("captions"))) {
                                    fileType =
                                        data.getStringExtra("captions")!!.split("&&".toRegex())
                                            .toTypedArray()[2]
                                } else {
                                    fileType = getMimeType(docPath)
                                }
                                (stripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                                    docPath, fileType
                                )
                            }
                        } else {
                            AlertDialog.Builder(activity).message(
                                Restring.getString(activity, R.string.unsupported_documented_added)
                            ).button(Restring.getString(activity, R.string.ok_text))
                                .listener(unsupportedStripeFileListener()).build().show()
                        }
                    } else {
                        AlertDialog.Builder(activity).message(
                            Restring.getString(activity, R.string.unsupported_documented_added)
                        ).button(Restring.getString(activity, R.string.ok_text))
                            .listener(unsupportedFileListener()).build().show()
                    }
                }

                PICK_ADDITIONAL_CUSTOM_FIELD_DOC -> {
                    val docPath = DocumentUtils.getFilePath(activity, data!!.data!!)
                    if (!Utils.isEmpty(docPath) && Utils.getMimeType(docPath!!) != null) {
                        val type = Utils.getMimeType(docPath)
                        if (type == "text/csv"
                            || type == "text/comma-separated-values"
                            || type == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            || type == "image/jpeg"
                            || type == "application/pdf"
                            || type == "image/png"
                            || type == "application/vnd.ms-excel"
                            || type == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            || type == "application/msword"
                            || type == "image/gif"
                        ) {
                            if (additionalStripeCustomField != null) {
                                var fileType: String?
                                if (Utils.hasData(data!!.getStringExtra("captions"))) {
                                    fileType =
                                        data.getStringExtra("captions")!!.split("&&".toRegex())
                                            .toTypedArray()[2]
                                } else {
                                    fileType = getMimeType(docPath)
                                }
                                (additionalStripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                                    docPath, fileType
                                )
                            }
                        } else {
                            AlertDialog.Builder(activity).message(
                                Restring.getString(activity, R.string.unsupported_documented_added)
                            ).button(Restring.getString(activity, R.string.ok_text))
                                .listener(unsupportedAdditionalFileListener()).build()
                                .show()
                        }
                    } else {
                        AlertDialog.Builder(activity).message(
                            Restring.getString(activity, R.string.unsupported_documented_added)
                        ).button(Restring.getString(activity, R.string.ok_text))
                            .listener(unsupportedFileListener()).build().show()
                    }
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun compressAndSaveImageBitmap() {
        val compressedImagePath = imageUtils!!.compressImage()
        if (compressedImagePath == null) {
            Utils.snackBar(
                this@StripeActivity,
                Restring.getString(this@StripeActivity, R.string.could_not_read_from_source_text),
                findViewById<View>(R.id.rlParent),
                0
            )
        } else {
            if (isAdditionalDoc) {
                (additionalStripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                    compressedImagePath, "image/pjpeg"
                )
            } else {
                (stripeCustomField!!.getView() as StripeCustomFieldDocument).uploadCustomFieldDocument(
                    compressedImagePath, "image/pjpeg"
                )
            }
        }
    }

    override fun updateDocument(path: String, isAdditionalDoc: Boolean) {
        if (kycDetails != null && !Utils.isEmpty(path)) {

            if (!isAdditionalDoc) {
                kycDetails!!.getLegalEntity()!!.getVerification()!!.document = path
            } else {
                kycDetails!!.getLegalEntity()!!.getVerification()!!.additionalDocument = path
            }
            uploadDocument(isAdditionalDoc)
        }
    }

    private fun uploadDocument(isAdditionalDoc: Boolean) {
        if (kycDetails == null) {
            return
        }
        val activity = this@StripeActivity
        ProgressDialog.show(activity)
        val builder = MultipartParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(activity))
        if (!isAdditionalDoc) {
            builder.addFile(
                "stripe_doc", File(kycDetails!!.getLegalEntity()!!.getVerification()!!.document)
            )
            builder.add(
                "stripe_purpose",
                if (kycDetails != null) kycDetails!!.getLegalEntity()!!.getVerification()!!
                    .documentBack else ""
            )
        } else {
            builder.add("stripe_purpose", "additional_verification")
            builder.addFile(
                "stripe_additional_doc",
                File(kycDetails!!.getLegalEntity()!!.getVerification()!!.additionalDocument)
            )
        }
        RestClient.getApiInterface(activity).updateStripeDocsFleet(builder.build().map)
            .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    ProgressDialog.dismiss()
                }

                override fun failure(error: APIError<*>) {
                    ProgressDialog.dismiss()
                }
            })
    }

    private fun deleteAccount() {
        OptionsDialog.Builder(this@StripeActivity).message(
            Restring.getString(this@StripeActivity, R.string.do_you_want_to_delete_you_account)
        ).positiveButton(Restring.getString(this@StripeActivity, R.string.ok_text))
            .negativeButton(Restring.getString(this@StripeActivity, R.string.cancel_text))
            .listener(deleteAccountListener(this@StripeActivity)).build().show()
    }

    override fun isAdditionalDocSelected(isAdditionalDoc: Boolean) {
        this.isAdditionalDoc = isAdditionalDoc
    }

    companion object {
        private const val PICK_CUSTOM_FIELD_DOC = 546
        private const val PICK_ADDITIONAL_CUSTOM_FIELD_DOC = 557

        fun getMimeType(url: String): String? {
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                val mime = MimeTypeMap.getSingleton()
                type = mime.getMimeTypeFromExtension(extension)
            }
            return type
        }
    }
}
