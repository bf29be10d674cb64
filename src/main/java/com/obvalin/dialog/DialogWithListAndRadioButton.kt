/*
 * Shows a modal dialog that lists cancel reasons as radio buttons, with an extra "other" entry and
 * a free-text field, and reports the choice to a listener supplied by the caller. show() builds
 * the dialog and gives the list to DialogListWithRadioButtonAdapter, with this class as the
 * adapter's OnItemCheckedListener. Row taps therefore come back through onItemChecked, which
 * enables submit and keeps a single item checked. onClick passes the selection or a cancel on to
 * the caller's listener, and afterTextChanged clears the error background once text is typed.
 * show() must run first because it sets every lateinit field.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.adapter.DialogListWithRadioButtonAdapter
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.utility.Utils

class DialogWithListAndRadioButton(context: Context) :
    OnItemCheckedListener, View.OnClickListener,
    TextWatcher {
    private val dimAmount = 0.6f
    private var mContext = context
    private var mDialog: Dialog? = null
    private lateinit var listItems: ArrayList<CancelReason>
    /**
     * A value of -1 means no row has been chosen yet.
     */
    private var mSelectedPos = -1
    private var mSelectedText = ""
    private lateinit var onItemCheckedListener: OnItemCheckedListener

    private lateinit var mDialogWithListAndRadioButtonAdapter: DialogListWithRadioButtonAdapter
    private lateinit var etOther: EditText
    private lateinit var scrollView: NestedScrollView

    companion object {
        fun with(context: Context): DialogWithListAndRadioButton {
            return DialogWithListAndRadioButton(context)
        }
    }

    /**
     * Appends the "other" entry to the caller's own list, so the last index always stands for the
     * free-text option.
     */
    fun show(header: String, listItems: ArrayList<CancelReason>, onItemCheckedListener: OnItemCheckedListener) {
        try {
            this.onItemCheckedListener = onItemCheckedListener
            val cancelReason = CancelReason()
            cancelReason.isChecked = false
            cancelReason.setReason(Restring.getString(mContext, R.string.other_new))

            listItems.add(cancelReason)
            this.listItems = listItems

            mDialog = Dialog(mContext)
            // A transparent window background means only the inflated layout draws the dialog's
            // shape.
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            mDialog!!.setContentView(R.layout.dialog_with_list_and_radio_buttons)
            mDialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            mDialog!!.window!!.attributes.dimAmount = dimAmount
            mDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // Back presses and outside touches are ignored, so the dialog closes only through the
            // button handlers.
            mDialog!!.setCancelable(false)
            mDialog!!.setCanceledOnTouchOutside(false)

            val llHeader = mDialog!!.findViewById<TextView>(R.id.dialog_radio_buttons_tv_header)
            val tvCancel = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_cancel)
            val tvOk = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok)
            tvOk.text = Restring.getString(mContext, R.string.submit)
            tvCancel.text = Restring.getString(mContext, R.string.discard)
            etOther = mDialog!!.findViewById<EditText>(R.id.etOther)
            scrollView = mDialog!!.findViewById(R.id.scrollView)

            tvOk.setOnClickListener(this)
            tvCancel.setOnClickListener(this)
            // This must follow setOnClickListener, because that call makes the view clickable
            // again. Reversing the order would leave submit active before any choice. The 0.6
            // alpha shows the button as disabled.
            tvOk.isClickable = false
            tvOk.alpha = 0.6f

            etOther.addTextChangedListener(this)
            // Keep the parent from stealing touches while the text field is being scrolled
            etOther.setOnTouchListener { v, event ->
                if (v.id == R.id.etOther && event != null) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    // ACTION_MASK strips the pointer-index bits, so a release is detected
                    // whichever pointer produced it.
                    if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                // Returning false lets the EditText still handle the event itself, for the cursor
                // and its own scrolling.
                false
            }

            val listView = mDialog!!.findViewById<RecyclerView>(R.id.dialog_radio_buttons_rv_list)
            listView.itemAnimator = DefaultItemAnimator()
            listView.layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)

            // An empty header hides the title view instead of showing a blank line.
            if (header.isEmpty())
                llHeader.visibility = View.GONE
            else
                llHeader.text = header

            mDialogWithListAndRadioButtonAdapter = DialogListWithRadioButtonAdapter(mContext, this, listItems)
            mDialogWithListAndRadioButtonAdapter.notifyDataSetChanged()
            listView.adapter = mDialogWithListAndRadioButtonAdapter

            mDialog!!.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCancel() {}

    /**
     * The adapter calls this when a row is tapped. With three reasons from the caller the size
     * becomes 4, so position 3 is the "other" entry and shows the text field.
     */
    override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
        mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok).apply {
            alpha = 1f
            isClickable = true
        }

        if (checkedItemPosition == listItems.size - 1) {
            etOther.visibility = View.VISIBLE
        } else {
            etOther.visibility = View.GONE
            // The cast requires mContext to be an Activity; any other Context throws here.
            Utils.hideSoftKeyboard(mContext as Activity, etOther)
            // Posting waits until the layout has updated after the field is hidden, so the scroll
            // reaches the real bottom.
            scrollView.post {
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }

        // This keeps exactly one item checked. Tapping a row that is already checked skips the
        // loop.
        if (!listItems[checkedItemPosition].isChecked) {
            listItems[checkedItemPosition].isChecked = true

            for (i in 0 until listItems.size) {
                if (i != checkedItemPosition) {
                    listItems[i].isChecked = false
                }
            }
        }

        mSelectedPos = checkedItemPosition
        mSelectedText = checkedItemText
        // The adapter receives the updated flags so it can redraw the radio states.
        mDialogWithListAndRadioButtonAdapter.updateAdapter(listItems)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_radio_buttons_btn_ok -> {
                // For the "other" entry, an empty field turns red and nothing is reported.
                // Otherwise the typed text replaces the row label as the reported text.
                if (mSelectedPos == listItems.size - 1) {
                    if (Utils.isEmpty(etOther))
                        etOther.setBackgroundResource(R.drawable.edit_box_red)
                    else {
                        mSelectedText = etOther.text.toString()
                        onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                        mDialog!!.dismiss()
                    }
                } else {
                    onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                    mDialog!!.dismiss()
                }
            }
            R.id.dialog_radio_buttons_btn_cancel -> {
                // The dialog is dismissed first, and then the caller is notified through onCancel.
                mDialog!!.dismiss()
                onItemCheckedListener.onCancel()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // This only restores the normal background. Clearing the text does not bring back the red
        // one, which is set only on submit.
        if (!s.isNullOrEmpty()) {
            etOther.setBackgroundResource(R.drawable.edit_box)
        }
    }
}
