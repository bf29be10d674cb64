package com.obvalin.utility

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Documents picked from other apps, as files of this app.
 */
object DocumentUtils {

    /**
     * The path of a picked document: a file uri as it is, a content uri copied under the name it
     * carries (so its extension still tells the type); null when it can't be read.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        val folder = File(context.cacheDir, "documents")
        folder.mkdirs()
        val file = File(folder, getDisplayName(context, uri) ?: uri.lastPathSegment?.let { File(it).name } ?: return null)
        return try {
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) return null
                FileOutputStream(file).use { input.copyTo(it) }
            }
            file.path
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: SecurityException) {
            e.printStackTrace()
            null
        }
    }

    private fun getDisplayName(context: Context, uri: Uri): String? {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return File(cursor.getString(0)).name
        }
        return null
    }
}
