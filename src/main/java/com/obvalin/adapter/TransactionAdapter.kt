/*
 * Binds wallet transactions to rows. Each row shows an order reference, a debit or credit amount,
 * optional description and remarks, and the creation time shifted into the configured time zone.
 * Labels come from Restring and are upper-cased with the app's locale. refreshAdapterDataSet
 * replaces the list contents in place and redraws every row.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Transaction
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.util.ArrayList

class TransactionAdapter(private val mContext: Context, private val transactionList: ArrayList<Transaction>) :
        RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

    /**
     * Reused buffer: each bind builds the order-id text in it and then the amount text; no value
     * carries over between rows.
     */
    private var mString: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val position = holder.adapterPosition
        val transaction = transactionList[position]
        // A null or empty referenceId shows the n_a string instead. For example, id "A12" gives
        // the order_id label followed by " - A12".
        mString = if (!transaction.referenceId.isNullOrEmpty()) {
            Restring.getString(mContext, R.string.order_id) + " - " + transaction.referenceId!!
        } else {
            Restring.getString(mContext, R.string.order_id) + " - " + mContext.getString(R.string.n_a)
        }

        // walletType 4 hides the order-id line and draws the amount in black_100; every other type
        // shows the line and uses black_70. Both branches set visibility because recycled views
        // keep the previous row's state.
        if(transaction.walletType ==4) {
            holder.tvOrderId.visibility = View.GONE
            holder.tvWalletValue.setTextColor(ContextCompat.getColor(mContext, R.color.black_100))
        }else{
            holder.tvOrderId.visibility = View.VISIBLE
            holder.tvWalletValue.setTextColor(ContextCompat.getColor(mContext, R.color.black_70))
        }
        holder.tvOrderId.text = mString

        // Null and empty descriptions both hide the line. The else branches stop a recycled view
        // from keeping an earlier row's text visible; remarks below follow the same rule.
        transaction.description?.let { 
            if(it.isNotEmpty()){
                holder.tvDescriptionValue.visibility = View.VISIBLE
                holder.tvDescriptionValue.text = mContext.getString(R.string.description) + ": " + transaction.description
            } else {
                holder.tvDescriptionValue.visibility = View.GONE
            }
        } ?: run {
            holder.tvDescriptionValue.visibility = View.GONE
        }

        transaction.remarks?.let {
            if(it.isNotEmpty()){
                holder.tvRemarksValue.text = mContext.getString(R.string.remark) + ": " + transaction.remarks
                holder.tvRemarksValue.visibility = View.VISIBLE
            } else {
                holder.tvRemarksValue.visibility = View.GONE
            }
        } ?: run{
            holder.tvRemarksValue.visibility = View.GONE
        }

        // transactionType 1 is labelled debit and any other value credit. For type 1 the text
        // becomes the upper-cased debit label, then " - ", then the amount from
        // convertToTwoDecimal.
        mString = if (transaction.transactionType == 1) {
            Restring.getString(mContext, R.string.debit).uppercase(Dependencies.getLocale(mContext))
        } else {
            Restring.getString(mContext, R.string.credit).uppercase(Dependencies.getLocale(mContext))
        }
        mString += " - " + Utils.convertToTwoDecimal(transaction.amount, Dependencies.getLocale(mContext))
        holder.tvWalletValue.text = mString
        // creationDatetime is first shifted by the configured time-zone offset in minutes, then
        // formatted with the app's date-time pattern and locale.
        holder.tvDate.text =
                DateUtils.getInstance().getFormattedDate(DateUtils.getInstance().convertTimeIntoTimezone(transaction.creationDatetime,
                        Dependencies.getTimeZoneInMinutes(), mContext),
                        Dependencies.getDateAndTimeFormat(mContext), Dependencies.getLocale(mContext))
    }

    override fun getItemCount(): Int {
        return transactionList.size
    }

    /**
     * Refresh adapter with new data set  notify data set changed.
     *
     * @param transactionList the transaction list
     */
    fun refreshAdapterDataSet(transactionList: ArrayList<Transaction>) {
        // The constructor list is held by reference, so clearing it here also empties the list the
        // caller originally passed in.
        this.transactionList.clear()
        this.transactionList.addAll(transactionList)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWalletValue: TextView = itemView.findViewById(R.id.tvWalletValue)
        val tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        val tvDate: TextView = itemView.findViewById(com.RescueMate.Driver.R.id.tvDate)
        val tvDescriptionValue: TextView = itemView.findViewById(R.id.tvDescriptionValue)
        val tvRemarksValue: TextView = itemView.findViewById(R.id.tvRemarksValue)
    }

}
