/*
 * Lists task statuses as rows, each with a check icon that is filled only on the row at
 * mSelectedPos. A tap passes the row position and that status's value to the listener. The adapter
 * does not move the check itself: the caller sets a new position through setSelectedPosition and
 * then refreshes the list.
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
import com.obvalin.appdata.Constants
import com.obvalin.listener.OnListItemClickListener

class DialogListWithButtonAdapter(private val mContext: Context, private val mListItemClickListener: OnListItemClickListener, private val taskStatusArrayList: ArrayList<Constants.TaskStatus>, private var mSelectedPos: Int) : RecyclerView.Adapter<DialogListWithButtonAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView = itemView.findViewById(R.id.dialog_list_button_tv_name)
        val ivSelected: ImageView = itemView.findViewById(R.id.dialog_list_button_iv_selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_list_with_buttons, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return taskStatusArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The row text is the status's passive form, resolved with the context.
        viewHolder.tvItemName.text = taskStatusArrayList[position].getPassive(mContext)
        // Exactly one row matches a valid mSelectedPos; -1 or any out-of-range value leaves every
        // row unchecked.
        if (mSelectedPos == position) {
            viewHolder.ivSelected.setBackgroundResource(R.drawable.ic_icon_filter_check)
        } else {
            viewHolder.ivSelected.setBackgroundResource(R.drawable.ic_icon_filter_uncheck)
        }
        // Captures the bind-time position, so stale positions are possible if the list changes
        // without a rebind.
        viewHolder.itemView.setOnClickListener { mListItemClickListener.onListItemSelected(position, taskStatusArrayList[position].value) }
    }
    /**
     * Only stores the index: no notify call is made, so the icons stay as they are until the
     * caller refreshes.
     */
    fun setSelectedPosition(selectedPos: Int) {
        this.mSelectedPos = selectedPos
    }
}
