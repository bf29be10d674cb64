/*
 * Shows a paged payout history in a RecyclerView in which each transaction row shows job id,
 * amount, local time and a colored status. The list can end in one spinner row. showLoading
 * appends the spinner and asks the listener for more. The caller then passes new data through
 * updateHistory or drops the spinner with removeLoading, and it calls setMore to allow the next
 * request. Row kind comes from each item's itemType, read by getItemViewType and turned into a
 * layout by onCreateViewHolder.
 */
package com.obvalin.adapter

import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.payoutModel.TransactionHistoryItem
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

import java.util.ArrayList

/**
 * The activity argument may be null, but it is stored only when non-null, so a non-null activity
 * is required before any row binds, because binding reads the lateinit field.
 */
class PayoutHistoryAdapter(private var onLoadMoreListener: OnLoadMoreListener, activity: FragmentActivity?, private var transferList: ArrayList<TransactionHistoryItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for transaction rows; onCreateViewHolder treats any other itemType value as a
     * spinner row.
     */
    private var DATA = 0
    private val ACCEPTED = 2
    private val SUCCESS = 1
    private val PROGRESS = 1
    /**
     * Guards showLoading so only one spinner is added until setMore reopens it.
     */
    private var isMoreLoading = true
    private lateinit var activity: FragmentActivity

    init {
        if (activity != null)
            this.activity = activity
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only itemType DATA (0) inflates a transaction row; every other value gets the progress
        // layout.
        return if (viewType == DATA) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stripe, parent, false)
            PayoutViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_progress_stripe, parent, false)
            ProgressViewHolder(view)
        }
    }

    /**
     * Keeps the passed list object itself, so later spinner inserts and removals change that same
     * list.
     */
    fun updateHistory(transferList: ArrayList<TransactionHistoryItem>) {
        this.transferList = transferList
        notifyDataSetChanged()
    }

    fun showLoading() {
        if (isMoreLoading) {
            isMoreLoading = false
            // The insert is posted to the current thread's Handler so it runs after this call
            // returns rather than inside it.
            Handler().post(object : Runnable {
                override fun run() {
                    // A fresh item is appended and then marked PROGRESS, so getItemViewType gives
                    // the spinner layout for the last position.
                    transferList.add(TransactionHistoryItem())
                    val transactionHistoryItem = transferList[transferList.size - 1]
                    transactionHistoryItem.itemType = PROGRESS
                    notifyItemInserted(transferList.size - 1)
                    // The listener is told to load only after the spinner row has been inserted.
                    onLoadMoreListener.onLoadMore()
                }
            })
        }
    }

    /**
     * Removes the trailing spinner, if present; an empty list or a last item of any other type is
     * left alone.
     */
    fun removeLoading() {
        if (transferList.size > 0) {
            val cardHistoryResult = transferList[transferList.size - 1]
            if (cardHistoryResult.itemType == PROGRESS) {
                transferList.removeAt(transferList.size - 1)
                // After removeAt the size equals the old last index, e.g. 5 items with the spinner
                // at index 4 become 4 items and index 4 is reported removed.
                notifyItemRemoved(transferList.size)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is PayoutViewHolder) {
            // Holders are recycled, so the reason is hidden first and shown again only for failed
            // rows with a message.
            holder.tvReason.visibility = View.GONE
            val data = transferList[position]
            holder.tvJobId.text = "#" + data.jobId
            holder.tvAmount.text = StringBuilder().append(Restring.getString(activity, R.string.amount)).append(" : ").append(Utils.convertToTwoDecimal(data.amount.toString())).toString()
            // The creation time is shifted by the app's timezone offset in minutes, then formatted
            // with the configured pattern and locale.
            holder.tvTimeAndType.text = DateUtils.getInstance().getFormattedDate(DateUtils.getInstance()
                    .convertTimeIntoTimezone(data.creationDatetime, Dependencies.getTimeZoneInMinutes(), activity),
                    Dependencies.getDateAndTimeFormat(activity), Dependencies.getLocale(activity))
            // Status 1 shows success, 2 shows pending, and any other value shows failed.
            when {
                data.status == SUCCESS -> {
                    holder.tvJobStatus.text = Restring.getString(activity, R.string.successful_text)
                    holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_success)
                }
                data.status == ACCEPTED -> {
                    holder.tvJobStatus.text = Restring.getString(activity, R.string.payout_pending)
                    holder.tvJobStatus.setBackgroundResource(R.color.app_button_normal_color)
                }
                else -> {
                    // A reason line is added only when Utils.isEmpty says the status message is
                    // not empty.
                    if (!Utils.isEmpty(data.statusMessage)) {
                        holder.tvReason.visibility = View.VISIBLE
                        holder.tvReason.text = StringBuilder().append(activity.getString(R.string.reason)).append(": ").append(data.statusMessage).toString()
                    }
                    holder.tvJobStatus.text = Restring.getString(activity, R.string.failed_text)
                    holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_error)
                }
            }

        }
    }

    fun getColoredString(mString: String, colorId: Int): Spannable {
        val spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    override fun getItemCount(): Int {
        return transferList.size
    }

    override fun getItemViewType(position: Int): Int {
        val transactionHistoryItem = transferList[position]
        return transactionHistoryItem.itemType
    }

    fun setMore() {
        isMoreLoading = true
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    class PayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvJobId: TextView = itemView.findViewById(R.id.tvJobId)
        val tvTimeAndType: TextView = itemView.findViewById(R.id.tvTimeAndType)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val tvJobStatus: TextView = itemView.findViewById(R.id.tvJobStatus)
        val tvReason: TextView = itemView.findViewById(R.id.tvReason)
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
