/*
 * Lists AdditionalResponseModel.Datum entries as rows, each with a key label and a value formatted
 * by its type, bound through data binding. The context used for formatting is taken from the
 * parent when a row is created.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.databinding.LayoutAddtionalInfoBinding
import com.obvalin.utility.Utils

internal class AdditionalHistoryAdapter private constructor(private val arrayList: ArrayList<AdditionalResponseModel.Datum>?) : RecyclerView.Adapter<AdditionalHistoryAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder, which runs before any bind, so getValue can read it as non-null.
     */
    private var context: Context? = null


    internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val additionalInfoBinding: LayoutAddtionalInfoBinding?

        init {
            // Binds the layout that onCreateViewHolder inflated; the result type is nullable, so
            // onBind reads it with !!.
            additionalInfoBinding = DataBindingUtil.bind(itemView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_addtional_info, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.additionalInfoBinding!!.tvText.text = arrayList!![position].key
        holder.additionalInfoBinding!!.tvTextValue.text = getValue(position)
    }


    override fun getItemCount(): Int {
        // A null list counts as empty, so no row is ever bound, and the !! in onBind and getValue
        // never meets a null list.
        return if (arrayList != null) arrayList.size else 0
    }

    // Type 2 is a money amount, type 1 is a task status value
    private fun getValue(position: Int): String {
        val type = arrayList!![position].type
        var value = arrayList[position].value
        if (type != null && type == 2) {
            value = context!!.getString(R.string.rupees_value_format, Utils.getMoneyDecimalFormat().format(value.toDouble()))
        } else if (type != null && type == 1) {
            // The stored value is looked up as a status, and that status's statusType text
            // replaces it.
            value = Constants.StatusType.getStatusByValue(value).statusType
        }
        return value
    }

    companion object {

        private val TAG = AdditionalHistoryAdapter::class.java.simpleName
    }
}
