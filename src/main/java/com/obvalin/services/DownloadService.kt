/*
 * Downloads a remote file as a PDF through the system DownloadManager. Callers build the start
 * intent with getDownloadService, and onHandleIntent reads the same three extras back and passes
 * them to startDownload. startDownload removes an earlier copy, then queues the request. If any
 * step throws, it sends the user to the source URL instead.
 */
package com.obvalin.services

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.utility.FileUtils
import com.obvalin.utility.Utils
import java.io.File

class DownloadService : IntentService(DownloadService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        // A missing extra makes the !! throw before any download starts, so all three keys from
        // getDownloadService must be present and non-null.
        val downloadPath: String = intent!!.getStringExtra("download_path")!!
        val destinationPath: String = intent.getStringExtra("destination_path")!!
        val filename: String = intent.getStringExtra("file_name")!!
        startDownload(downloadPath, destinationPath, filename)
    }

    private fun startDownload(downloadPath: String, destinationPath: String, filename: String) {
        try {
            // The delete uses a path built from the app data directory, while the download target
            // on the destination line is the public external directory named by destinationPath.
            FileUtils.getInstance().deleteFile(File(AppManager.getObvalinDataDir() + destinationPath + File.separator + filename + ".pdf"))
            val request = DownloadManager.Request(Uri.parse(downloadPath))
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(getString(R.string.export_task) + " : " + filename)
            request.setVisibleInDownloadsUi(true)
            // The file name always gets a ".pdf" suffix, so jobId "42" is saved as "42.pdf".
            request.setDestinationInExternalPublicDir(destinationPath, "$filename.pdf")
            // The cast is nullable, so if no DownloadManager is returned the request is silently
            // not queued.
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager?
            manager?.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
            // Falls back to opening the source URL through the current activity held by
            // AppManager.
            Utils.redirectUserToUrl(AppManager.getInstance().activity, downloadPath)
        }
    }

    companion object {

        @JvmStatic
        fun getDownloadService(context: Context?, source: String?, destination: String?, jobId: String?): Intent {
            return Intent(context, DownloadService::class.java)
                    .putExtra("download_path", source)
                    .putExtra("destination_path", destination)
                    .putExtra("file_name", jobId)
        }
    }
}
