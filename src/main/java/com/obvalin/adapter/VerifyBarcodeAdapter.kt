/*
 * Shows a list of Datum entries as rows, each with a display name, a verified or not-verified
 * label and a tick or cross icon. onCreateViewHolder inflates the row layout and the ViewHolder
 * looks up its four views once. onBindViewHolder then fills those views for one position from the
 * shared list. getItemCount reports the list size, so the row count follows the list.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.verifybarcode.Datum

/**
 * The context is used only to resolve the status strings, and the list is indexed directly by row
 * position.
 */
class VerifyBarcodeAdapter(private val context: Context, private val mArrayList: ArrayList<Datum>) : RecyclerView.Adapter<VerifyBarcodeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_verify_barcode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvCustomFieldValue.text = mArrayList[position].displayName
        // Any isVerified above zero counts as verified, so 1 or 5 shows the verified text while 0
        // or a negative value shows not verified.
        viewHolder.verifyTV.text = if (mArrayList[position].isVerified > 0) context.getString(R.string.verified) else context.getString(R.string.not_verified)
        // The icon uses the same greater-than-zero test as the label, so the two always agree.
        viewHolder.verifyIV.setImageResource(if (mArrayList[position].isVerified > 0) R.drawable.ic_barcode_tick else R.drawable.ic_barcode_cross)

        // The last row has no separator below it
        viewHolder.vSeparator.setVisibility(if ((mArrayList.size - 1) != position) View.VISIBLE else View.GONE)
    }

    override fun getItemCount(): Int = mArrayList.size


    /**
     * Views are found once per holder, so rebinding a recycled row only sets text and images.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomFieldValue: TextView = view.findViewById(R.id.tvCustomFieldValue)
        val verifyTV: TextView = view.findViewById(R.id.verifyTV)
        val verifyIV: ImageView = view.findViewById(R.id.verifyIV)
        val vSeparator: View = view.findViewById(R.id.vSeparator)
    }

}
