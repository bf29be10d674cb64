/*
 * Shows each prediction in Android's built-in two-line list row and passes the tapped prediction
 * to the listener given at construction. A null list, whether given to the constructor or to
 * refreshAdapterDataSet, counts as empty. A refresh replaces the whole list and redraws every row.
 */
package com.obvalin.utility.placeapi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.utility.placeapi.model.Predictions

/**
 * The places found for the typed text, each as its name over its address; a tap picks it.
 */
class PlaceSearchAdapter(private val listener: OnItemListener, predictions: ArrayList<Predictions>?) :
        RecyclerView.Adapter<PlaceSearchAdapter.ViewHolder>() {

    private var predictions: List<Predictions> = predictions ?: emptyList()

    interface OnItemListener {
        fun onAddressSelected(prediction: Predictions)
    }

    fun refreshAdapterDataSet(predictions: ArrayList<Predictions>?) {
        this.predictions = predictions ?: emptyList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prediction = predictions[position]
        // A prediction without a name shows its address on both lines. The click handler is set
        // again at each bind, so a recycled row reports the prediction it now shows.
        holder.tvName.text = prediction.name ?: prediction.address
        holder.tvAddress.text = prediction.address
        holder.itemView.setOnClickListener { listener.onAddressSelected(prediction) }
    }

    override fun getItemCount(): Int = predictions.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(android.R.id.text1)
        val tvAddress: TextView = itemView.findViewById(android.R.id.text2)
    }
}
