/*
 * Builds and shows a cancelable, dimmed dialog that lists task statuses in a RecyclerView, with an
 * optional Cancel/OK button row. A caller gets an instance from with() and then calls show().
 * show() stores the listener, the list and the preselected status, finds the matching row, and
 * passes this object to the adapter as its click listener. Row clicks come back through
 * onListItemSelected. With buttons, a click only moves the highlight and the remembered status
 * until OK reports them. Without buttons, a click dismisses the dialog and reports at once. The
 * fields carry state from show() to those later clicks, so show() must run first.
 */
package com.obvalin.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.DialogListWithButtonAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnListItemClickListener

/**
 * The private constructor means instances come only from with().
 */
class DialogWithListAndButtons private constructor(private val mContext: Context) : OnListItemClickListener {
    private var mDialog: Dialog?                            = null
    private var mDialogListAdapter: DialogListWithButtonAdapter? = null
    private var mListItemClickListener: OnListItemClickListener? = null
    private var taskStatusArrayList: ArrayList<Constants.TaskStatus>? = null
    /**
     * This is the status value OK reports; it starts as preSelectedStatus even when no row matches
     * it.
     */
    private var selectedStatus: Int                         = 0
    private var mIsButtonsRequired: Boolean                 = false
    /**
     * -1 means no row is selected, and OK does nothing while it stays -1.
     */
    private var mSelectedPos         = -1
    private var mSelectedText: String = ""
    private var rvListItems: RecyclerView?                  = null

    /**
     * If building the dialog throws, the stack trace is printed and the dialog is not shown.
     */
    fun show(header: String?, taskStatusArrayList: ArrayList<Constants.TaskStatus>, isButtonsRequired: Boolean, listener: OnListItemClickListener?, preSelectedStatus: Int) {
        try {
            mListItemClickListener = listener
            mIsButtonsRequired     = isButtonsRequired
            this.taskStatusArrayList = taskStatusArrayList
            this.selectedStatus      = preSelectedStatus
            mDialog           = Dialog(mContext)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_with_list_and_buttons)
            mDialog!!.window!!.attributes.dimAmount = DIM_AMOUNT
            mDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mDialog!!.setCancelable(true)
            mDialog!!.setCanceledOnTouchOutside(true)

            val tvHeader: TextView                              = mDialog!!.findViewById(R.id.dialog_buttons_tv_header)
            val llButtons: LinearLayout                         = mDialog!!.findViewById(R.id.dialog_buttons_ll_buttons)
            val btnCancel: Button                               = mDialog!!.findViewById(R.id.dialog_buttons_btn_cancel)
            val btnOk: Button                                   = mDialog!!.findViewById(R.id.dialog_buttons_btn_ok)
            btnOk.text = Restring.getString(mContext, R.string.submit)
            val rvDialogList: RecyclerView              = mDialog!!.findViewById(R.id.dialog_buttons_rv_list)
            rvDialogList.itemAnimator = DefaultItemAnimator()
            rvDialogList.layoutManager = LinearLayoutManager(mContext)

            // A null or empty header hides the header view instead of showing a blank line.
            if (header?.isEmpty() == false) {
                tvHeader.text = header
            } else {
                tvHeader.visibility = View.GONE
            }
            if (isButtonsRequired) {
                llButtons.visibility = View.VISIBLE
            } else {
                llButtons.visibility = View.GONE
            }
            // Preselect the first entry matching the given status
            for (status in taskStatusArrayList) {
                if (status.value == preSelectedStatus) {
                    // indexOf gives the position of the first equal entry; for example, values [1,
                    // 3, 5] with preSelectedStatus 3 give position 1.
                    mSelectedPos = taskStatusArrayList.indexOf(status)
                    break
                }
            }
            if (mSelectedPos != -1) {
                mSelectedText = taskStatusArrayList[mSelectedPos].getPassive(mContext)
            }
            btnCancel.setOnClickListener { mDialog!!.dismiss() }
            btnOk.setOnClickListener {
                // The listener is never called with position -1, because OK is ignored until some
                // row is selected.
                if (mSelectedPos != -1) {
                    mDialog!!.dismiss()
                    mListItemClickListener!!.onListItemSelected(mSelectedPos, selectedStatus)
                }
            }
            // The adapter gets this object as its listener, so row clicks arrive at
            // onListItemSelected below.
            mDialogListAdapter = DialogListWithButtonAdapter(mContext, this, taskStatusArrayList, mSelectedPos)
            mDialogListAdapter!!.setSelectedPosition(mSelectedPos)
            mDialogListAdapter!!.notifyDataSetChanged()
            rvDialogList.adapter = mDialogListAdapter
            mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The adapter calls this on a row click with that row's position and status value.
     */
    override fun onListItemSelected(clickedPosition: Int, selectedStatus: Int) {
        if (mIsButtonsRequired) {
            mSelectedPos = clickedPosition
            // The position is stored for every click, but the status changes only if its value
            // appears in the list.
            for (status in taskStatusArrayList!!) {
                if (status.value == selectedStatus) {
                    mSelectedText = status.getPassive(mContext)
                    this.selectedStatus = selectedStatus
                    break
                }
            }
            // The highlight is redrawn without closing the dialog, so the user can keep changing
            // the choice before pressing OK.
            mDialogListAdapter!!.setSelectedPosition(clickedPosition)
            mDialogListAdapter!!.notifyDataSetChanged()
        } else {
            // Without buttons, the click's position and status go straight to the caller's
            // listener after the dialog closes.
            mDialog!!.dismiss()
            mListItemClickListener!!.onListItemSelected(clickedPosition, selectedStatus)
        }

    }

    companion object {
        /**
         * This is the fraction of darkening behind the dialog, on the window's 0 to 1 dim scale.
         */
        private const val DIM_AMOUNT = 0.6f

        @JvmStatic
        fun with(context: Context): DialogWithListAndButtons = DialogWithListAndButtons(context)
    }
}
