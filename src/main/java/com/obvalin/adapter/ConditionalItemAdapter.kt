/*
 * Builds one row per custom field, choosing the row's view class from the field's data_type.
 * getItemViewType turns the type name into a number, and onCreateViewHolder turns that number into
 * a custom view whose itemView becomes the row. Several type names share a view class; for
 * example, every date and date-time kind uses the calendar view. The adapter keeps the list passed
 * in and changes it in place through clearAllItems and updateAdapter.
 */
package com.obvalin.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField

class ConditionalItemAdapter(
    private val customViewListener: CustomViewListener,
    private var fieldList: ArrayList<CustomField>
) : RecyclerView.Adapter<ConditionalItemAdapter.CustomItemHolder>() {


    /**
     * Empties the list object received in the constructor, which the caller also holds.
     */
    fun clearAllItems() {
        fieldList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomItemHolder {
        // This default also covers -1 and any number not listed below, so a field with a missing
        // or unknown data_type gets the barcode verification view, as does "Text" through its
        // number 1.
        var mView: View = CustomFieldVerifyBarcodeView(customViewListener).itemView
        when (viewType) {
            0, 1, 6, 7, 8, 17, 20 -> mView = CustomFieldVerifyBarcodeView(customViewListener).itemView
            2 -> mView = CustomFieldImageView(customViewListener).itemView
            3, 9, 10, 11, 14, 15, 16 -> mView = CustomFieldCalendarView(customViewListener).itemView
            4 -> mView = CustomFieldDropDownView(customViewListener).itemView
            5 -> mView = CustomFieldCheckBox(customViewListener).itemView
            12, 13 -> mView = CustomFieldCheckList(customViewListener).itemView
            18 -> mView = CustomFieldAudioView(customViewListener).itemView
            19 -> mView = CustomFieldDocumentView(customViewListener).itemView
        }
        return CustomItemHolder(mView)
    }

    override fun onBindViewHolder(holder: CustomItemHolder, position: Int) {
        val customField = fieldList[holder.adapterPosition]
    }

    // Maps a custom field data type to the view type used in onCreateViewHolder
    override fun getItemViewType(position: Int): Int {
        // A null or unlisted data_type falls through to -1.
        if (fieldList[position].data_type != null) {
            when (fieldList[position].data_type) {
                "Text" -> return 1
                "Number" -> return 0
                "Telephone" -> return 6
                "Email" -> return 7
                "URL" -> return 8
                "Date" -> return 3
                "Checkbox" -> return 5
                "Dropdown" -> return 4
                "Image" -> return 2
                "Datetime-Future" -> return 15
                "Datetime-Past" -> return 16
                "Date-Future" -> return 9
                "Date-Past" -> return 10
                "Date-Today" -> return 11
                "Date-Time" -> return 14
                "Barcode" -> return 17
                "BarcodeVerification" -> return 20
                "Checklist" -> return 12
                "Table" -> return 13
                "Audio" -> return 18
                "Document" -> return 19
            }
        }
        return -1
    }

    override fun getItemCount(): Int {
        return fieldList.size
    }

    fun updateAdapter(items: ArrayList<CustomField>) {
        // The previous list is emptied before the reference moves to items, so anyone else holding
        // the old list sees it empty.
        fieldList.clear()
        fieldList = items
        notifyDataSetChanged()
    }

    /**
     * A plain holder with no fields; the row's content is built by the custom field view classes.
     */
    inner class CustomItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
