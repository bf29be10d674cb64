/*
 * Shows the label of each verification custom field as one text row. Each row's text comes from
 * CustomField.getLabelName with the activity as context. The list is read as given and never
 * modified.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.model.CustomField
import java.util.ArrayList

/**
 * Adapter class to display verification items.
 */

class VerificationDocumentsAdapter(private val activity: Activity, private val customFields: ArrayList<CustomField>):
        RecyclerView.Adapter<VerificationDocumentsAdapter.ViewHolder>(){
    private val TAG = javaClass.simpleName
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating against parent with attachToRoot false keeps the root layout parameters
        // without adding the view; RecyclerView attaches the view itself.
        val view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.verification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvVerificationItem.text = customFields[position].getLabelName(activity)
    }

    override fun getItemCount(): Int {
        return customFields.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvVerificationItem: TextView = itemView.findViewById<View>(R.id.tvVerificationItem) as TextView
    }
}
