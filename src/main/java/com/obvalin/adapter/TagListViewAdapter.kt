/*
 * Shows each string of tagsList as a checkbox row in a RecyclerView. Every row gets the shared
 * TagClickListener, which adds nothing beyond the checkbox's own toggle.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import java.util.ArrayList

class TagListViewAdapter(activity: Activity, private val tagsList: ArrayList<String>)
    : RecyclerView.Adapter<TagListViewAdapter.ViewHolder>() {

    /**
     * The cast requires the caller to pass a VerificationActivity; any other Activity throws
     * ClassCastException at construction.
     */
    private val activity: VerificationActivity = activity as VerificationActivity

    private val checkedPositions = mutableSetOf<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_checklist_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.cbCheckListItem.setOnCheckedChangeListener(null)
        viewHolder.cbCheckListItem.text = tagsList[position]
        viewHolder.cbCheckListItem.isChecked = position in checkedPositions
        viewHolder.cbCheckListItem.setOnClickListener(TagClickListener)
        viewHolder.cbCheckListItem.setOnCheckedChangeListener { _, isChecked ->
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                if (isChecked) checkedPositions.add(pos) else checkedPositions.remove(pos)
            }
        }
    }

    override fun getItemCount(): Int {
        return tagsList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cbCheckListItem: AppCompatCheckBox = itemView.findViewById<AppCompatCheckBox>(R.id.cbCheckListItem)
    }
}
