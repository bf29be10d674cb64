package com.obvalin.plugin

import android.app.Activity
import com.obvalin.listener.OnDownloadListener
import com.obvalin.utility.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Downloads inputPath (a URL) into the file at outputPath on a background thread as soon as it is
 * made, and tells the listener it started, then the file it wrote, or that it failed (an input
 * that is no URL, an HTTP error, or a write error).
 */
class DownloadHelper(
    activity: Activity,
    private val inputPath: String,
    private val outputPath: String,
    private val listener: OnDownloadListener
) {
    private val TAG = DownloadHelper::class.java.simpleName

    init {
        listener.onDownloadStartListener()
        Thread { download() }.start()
    }

    private fun download() {
        val outputFile = File(outputPath)
        try {
            val request = Request.Builder().url(inputPath).build()
            OkHttpClient().newCall(request).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    Log.e(TAG, "Download of $inputPath failed: ${response.code()}")
                    listener.onDownloadFailed()
                    return
                }
                outputFile.parentFile?.mkdirs()
                body.byteStream().use { input -> outputFile.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download of $inputPath failed: $e")
            listener.onDownloadFailed()
            return
        }
        listener.onDownloadComplete(outputFile)
    }
}
