package com.obvalin.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.core.content.FileProvider
import com.obvalin.R
import com.obvalin.appdata.Restring
import java.io.File

/**
 * Files the app keeps on the device: the exported task PDFs.
 */
class FileUtils private constructor() {

    /** Removes a file left by an earlier download, so the new one takes its name. */
    fun deleteFile(file: File): Boolean = file.exists() && file.delete()

    /** Opens the file in an app that shows its type, or tells that there is none. */
    fun openFile(activity: Activity, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.RescueMate.Driver.provider", file),
                Utils.getMimeType(file.path))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.no_app_found_to_open_the_link))
        }
    }

    companion object {
        private val fileUtils = FileUtils()

        fun getInstance(): FileUtils = fileUtils
    }
}
