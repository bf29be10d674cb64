/*
 * Shows a possibly null list of formula fields as label and value rows. A null list is treated as
 * empty.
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
import com.obvalin.model.FormulaField
import java.util.ArrayList

class JobEarningReportAdapter(
    private val activity: Activity,
    private val formulaFieldList: ArrayList<FormulaField>?
) : RecyclerView.Adapter<JobEarningReportAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_job_earning_report_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Binding happens only for positions below getItemCount, and that count is 0 when the list
        // is null, so the forced non-null read is reached only with a list.
        val fields = formulaFieldList!![position]
        viewHolder.tvLabel.text = fields.display_name
        // The sum is shown exactly as stored, with no formatting applied here.
        viewHolder.tvValue.text = fields.sum
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows instead of an exception.
        return formulaFieldList?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvValue: TextView = itemView.findViewById(R.id.tvValue)
    }
}
