/*
 * Lists template names and acts as a picker. Tapping a row returns the chosen name to whoever
 * started the hosting activity, then closes it. The name travels with RESULT_OK in the result
 * Intent's extras under the key "selected_template".
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.utility.Utils
import java.util.ArrayList

class TemplatesAdapter(private val activity: Activity, private val templatesArray: ArrayList<String>) : RecyclerView.Adapter<TemplatesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).
                inflate(R.layout.template_item_create_task, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTemplate.text = templatesArray[holder.adapterPosition]
        holder.rlParent.setOnClickListener {
            val resultIntent = Intent()
            val bundle = Bundle()
            // adapterPosition is read when the click happens, so the returned name matches the
            // row's current position rather than the position at bind time.
            bundle.putString("selected_template", templatesArray[holder.adapterPosition])
            resultIntent.putExtras(bundle)
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
            // Hides the soft keyboard through the tapped view as the screen closes.
            Utils.hideSoftKeyboard(activity, it)
        }
    }

    override fun getItemCount(): Int {
        return templatesArray.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTemplate: TextView = itemView.findViewById<View>(R.id.tvTemplate) as (TextView)
        val rlParent: RelativeLayout = itemView.findViewById<View>(R.id.rlParent) as (RelativeLayout)
    }
}
