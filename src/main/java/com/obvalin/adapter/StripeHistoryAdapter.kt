/*
 * Feeds a RecyclerView with a list of transfers plus an optional trailing progress row used for
 * paging. Each Transfer's itemType selects its view type: DATA rows show job id, amount, formatted
 * time, and a success or failure status with reason, while PROGRESS rows show a spinner layout.
 * showLoading appends a placeholder marked PROGRESS and calls onLoadMore. It then stays disarmed
 * until setMore is called, so only one page is requested at a time. removeLoading drops the
 * placeholder, and updateHistory swaps in a new list and redraws every row.
 */
package com.obvalin.adapter

import android.app.Activity
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

import java.util.ArrayList

class StripeHistoryAdapter(private var onLoadMoreListener: OnLoadMoreListener, private var activity: Activity, private var transferList: ArrayList<Transfer>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var DATA: Int = 0
    private val PROGRESS: Int = 1

    /**
     * Gate for showLoading: it starts true, showLoading clears it, and only setMore sets it again.
     */
    private var isMoreLoading = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so 0 inflates a transfer row and any other value
        // inflates the progress layout.
        if (viewType == DATA) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_stripe, parent, false)
            return StripeViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_progress_stripe, parent, false)
            return ProgressViewHolder(itemView)
        }
    }

    /**
     * Keeps the caller's list reference, so later showLoading and removeLoading edits change that
     * same list.
     */
    fun updateHistory(transferList: ArrayList<Transfer>) {
        this.transferList = transferList
        notifyDataSetChanged()
    }


    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    fun showLoading() {

        if (isMoreLoading) {
            isMoreLoading = false
            // Posting runs the insert on a later pass of the current thread's looper rather than
            // inside the caller's own call.
            Handler().post {

                // A blank Transfer acts as the placeholder, and setting its itemType to PROGRESS
                // makes getItemViewType choose the progress layout.
                transferList.add(Transfer())
                transferList[transferList.size - 1]?.let {
                    it.itemType = PROGRESS
                    notifyItemInserted(transferList.size - 1)
                }

                // The listener runs after the placeholder is inserted, so the spinner is visible
                // while the next page loads.
                onLoadMoreListener.onLoadMore()
            }
        }
    }

    fun removeLoading() {

        // The size check and the PROGRESS check make a repeated call, or a call on an empty list,
        // do nothing.
        if (transferList.size > 0 && transferList[transferList.size - 1]?.itemType == PROGRESS) {
            transferList.removeAt(transferList.size - 1)
            // After removeAt, size equals the removed row's old index: for example, 11 rows with
            // the spinner at 10 shrink to 10, and position 10 is reported removed.
            notifyItemRemoved(transferList.size)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is read directly from each item, so every Transfer must carry an itemType.
        return transferList[position]?.itemType as Int
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Progress holders need no binding.
        if (holder is StripeViewHolder) {
            transferList[position]?.let { transfer ->
                holder.tvJobId.text = "#${transfer.jobId}"
                holder.tvAmount.text = "${Restring.getString(activity, R.string.amount)} : ${Utils.convertToTwoDecimal(transfer.amount.toString())} ${transfer.currency}"
                // The creation time is first shifted by the configured timezone offset in minutes,
                // then formatted with the app's date format and locale.
                holder.tvTimeAndType.text = DateUtils.getInstance().getFormattedDate(DateUtils.getInstance().convertTimeIntoTimezone(transfer.creationDatetime, Dependencies.getTimeZoneInMinutes(), activity), Dependencies.getDateAndTimeFormat(activity), Dependencies.getLocale(activity))
                if (transfer.isTransfered) {
                    holder.tvJobStatus.text = Restring.getString(activity, R.string.successful_text)
                    holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_success)
                } else {
                    holder.tvJobStatus.text = Restring.getString(activity, R.string.failed_text)
                    holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_error)
                }
                // Both branches set visibility because recycled holders keep the state of the row
                // they last showed.
                if (transfer.isTransfered) {
                    holder.tvReason.visibility = View.GONE
                } else {
                    holder.tvReason.visibility = View.VISIBLE
                    holder.tvReason.text = Restring.getString(activity, R.string.reason) + ": " + transfer.stripeResponse
                }
            }

        }

    }

    /**
     * A single foreground span covers the whole string, and colorId is used directly as the color
     * value.
     */
    fun getColoredString(
            mString: String, colorId: Int): Spannable {
        val spannable = SpannableString(mString)

        val colorSpan = ForegroundColorSpan(colorId)
        spannable.setSpan(colorSpan, 0, spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }


    /**
     * The count includes the progress placeholder while it is present.
     */
    override fun getItemCount(): Int = transferList.size

    class StripeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvJobId: TextView = itemView.findViewById(R.id.tvJobId)
        val tvTimeAndType: TextView = itemView.findViewById(com.RescueMate.Driver.R.id.tvTimeAndType)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val tvJobStatus: TextView = itemView.findViewById(R.id.tvJobStatus)
        val tvReason: TextView = itemView.findViewById(R.id.tvReason)
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Re-arms showLoading so its next call appends a placeholder and requests another page.
     */
    fun setMore() {
        isMoreLoading = true
    }
}
