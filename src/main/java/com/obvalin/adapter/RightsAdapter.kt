/*
 * Lists rights entries as text rows. A tap on a row reports that entry's rightType to the
 * OnItemListener.
 */
package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.Rights

import java.util.ArrayList

class RightsAdapter(private val onItemListener: OnItemListener, private val rightsList: ArrayList<Rights>) : RecyclerView.Adapter<RightsAdapter.ViewHolder>() {

    interface OnItemListener {
        fun onFleetRightSelected(value: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_settings_rights, parent, false)
        return ViewHolder(itemView)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is indexed by the holder's adapter position rather than by the position
        // parameter.
        val pos = holder.adapterPosition
        // The vRights view is hidden on the first row and shown on every later row.
        holder.vRights.visibility = if (pos == 0) View.GONE else View.VISIBLE
        val rights = rightsList[pos]
        holder.tvRight.text = rights.rightText
        // The listener gets the numeric rightType, not the row index, e.g. a tap on the third row
        // reports rightsList[2].rightType.
        holder.parentLayout.setOnClickListener { onItemListener.onFleetRightSelected(rights.rightType) }
    }

    override fun getItemCount(): Int {
        return rightsList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRight: TextView = itemView.findViewById(R.id.tv_right)
        val parentLayout: View = itemView.findViewById(R.id.parent_layout)
        val vRights: View = itemView.findViewById(R.id.vRights)
    }

}
