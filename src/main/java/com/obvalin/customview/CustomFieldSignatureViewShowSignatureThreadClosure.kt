/*
 * Downloads a signature image from a URL, decodes it and saves it as a PNG in the app's files
 * directory. The file name is built from the field label and job id. Whatever happens, loading is
 * hidden and the signature pad is opened on the UI thread.
 */
package com.obvalin.customview

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

internal class CustomFieldSignatureViewShowSignatureThreadClosure(private val view: CustomFieldSignatureView, private val imagePathOrURL: String) : Runnable {

    override fun run() {
        try {
            // A string without a URL scheme, such as a bare file path, makes the URL constructor
            // throw. That skips showLoading, and the flow goes straight to the finally block.
            val url = URL(imagePathOrURL)
            view.showLoading()
            view.signatureBitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
            // This inner try lets a failed file write leave the decoded bitmap set on the view.
            try {
                if (view.signatureBitmap != null) {
                    val filesDir = view.filesDir
                    view.signatureImage = File(filesDir, "custom_signature_" + view.customField!!.label + "_" + view.currentTask!!.job_id + ".png")
                    val bytes = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 0 has no effect.
                    view.signatureBitmap!!.compress(Bitmap.CompressFormat.PNG, 0, bytes)
                    FileOutputStream(view.signatureImage).use { fo ->
                        fo.write(bytes.toByteArray())
                        fo.flush()
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } finally {
            // The finally block still opens the pad after a failed download or an
            // OutOfMemoryError, and signatureBitmap may then be null.
            view.hideLoading()
            view.runOnUiThread { view.openSignaturePad() }
        }
    }
}
