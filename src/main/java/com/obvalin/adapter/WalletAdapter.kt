/*
 * Shows each Wallet as a row with its name and its balance as text. Callers replace the data
 * through refreshAdapterDataSet. It clears and refills the same list the adapter was built with,
 * then redraws all rows.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obvalin.R
import com.obvalin.model.Wallet

class WalletAdapter(private val mContext: Context, private val walletList: ArrayList<Wallet>) : androidx.recyclerview.widget.RecyclerView.Adapter<WalletAdapter.ViewHolder>() {

    private var mString: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallet, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val position = holder.adapterPosition
        val wallet= walletList[position]

        holder.tvWalletBalanceLabel.text = wallet.walletName
        // The balance goes through toString only, so it appears with no number or currency
        // formatting.
        holder.tvWalletBalanceValue.text = wallet.walletBalance.toString()
    }

    override fun getItemCount(): Int {
        return walletList.size
    }

    /**
     * The passed entries are copied into the adapter's own list. A null argument throws
     * NullPointerException at the !! step. Passing the adapter's own list empties it, because
     * clear runs before addAll.
     */
    fun refreshAdapterDataSet(walletList: ArrayList<Wallet>?) {
        this.walletList.clear()
        this.walletList.addAll(walletList!!)
        // The whole list may have changed, so every row is redrawn rather than only changed ones.
        this.notifyDataSetChanged()
    }
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val tvWalletBalanceLabel: TextView = itemView.findViewById(R.id.tvWalletBalanceLabel)
        val tvWalletBalanceValue: TextView = itemView.findViewById(R.id.tvWalletBalanceValue)
    }
}
