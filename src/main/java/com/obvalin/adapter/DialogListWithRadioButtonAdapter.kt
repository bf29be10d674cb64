/*
 * Lists cancel reasons with a radio icon per row, taken from each item's isChecked flag rather
 * than from a position kept in the adapter. A tap reports the position and reason text to the
 * listener but changes no flag. The listener must update isChecked on the items and refresh the
 * list, either with updateAdapter or through a notify call. The radio rule of one checked item
 * therefore depends on the caller.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason

class DialogListWithRadioButtonAdapter(context: Context, onItemCheckedListener: OnItemCheckedListener, mArrayItems: ArrayList<CancelReason>) : RecyclerView.Adapter<DialogListWithRadioButtonAdapter.ViewHolder>() {
    private val mContext: Context
    private var mArrayItems: ArrayList<CancelReason>
    private var itemCheckedlistener: OnItemCheckedListener

    /**
     * Swaps in the new list by reference and rebinds every row, so later edits to updatedList show
     * on the next bind.
     */
    fun updateAdapter(updatedList: ArrayList<CancelReason>) {
        mArrayItems = updatedList
        notifyDataSetChanged()
    }

    /**
     * Stores the constructor arguments; mArrayItems keeps the caller's list, not a copy.
     */
    init {
        mContext = context
        itemCheckedlistener = onItemCheckedListener
        this.mArrayItems = mArrayItems
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView
        var ivButtonOff: AppCompatImageView

        init {
            tvItemName = itemView.findViewById(R.id.dialog_list_button_tv_name)
            ivButtonOff = itemView.findViewById(R.id.ivButtonOff)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.item_dialog_with_list_and_radio_buttons, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mArrayItems.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvItemName.setText(mArrayItems[position].reason)

        // Both branches set the icon, so a recycled row never keeps the previous item's state.
        if(mArrayItems[position].isChecked){
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_on)
        }else{
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_off)
        }

        // Passes the bind-time position and the reason text; isChecked is left for the listener to
        // change.
        viewHolder.itemView.setOnClickListener { itemCheckedlistener.onItemChecked(position,mArrayItems[position].reason) }
    }
}
