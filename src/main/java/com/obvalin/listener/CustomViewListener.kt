package com.obvalin.listener

import android.view.View
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task

/**
 * The task screen that hosts the custom-field views: it holds the task they edit, learns which
 * field is active, counts the uploads still running, and takes over the screen-level actions
 * (captions, barcode scanning, deletions, stopping the audio player, a deleted task).
 */
interface CustomViewListener {
    val currentTask: Task?

    fun setCustomFieldPosition(customFieldViewPosition: CustomField)

    fun setBarcodeRequestCode(barcodeRequestCode: Int)

    fun setBarcodeView(view: View)

    fun increaseHitCount(message: String, uniqueId: String, fieldType: Int)

    fun decreaseHitCount(uniqueId: String)

    fun openAddCaptionsActivity(imageListItems: ArrayList<ImageListItem>, requestCode: Int)

    fun deleteCustomFieldImage(position: Int)

    fun deleteCustomFieldDocument(position: Int)

    fun scanBarcodePopup(message: String)

    fun stopPlayer()

    fun onTaskDeleted(message: String)
}
