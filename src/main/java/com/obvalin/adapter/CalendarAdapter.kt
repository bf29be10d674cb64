/*
 * Feeds a calendar grid with one cell per DateInfo. Each cell shows its day number, a dot for days
 * with incomplete tasks when the host is HomeActivity, and a highlight on the selected day.
 * getView inflates or reuses a cell, records its index in a ViewHolder and hands it to render,
 * which styles the cell and installs a click handler. The adapter remembers the last highlighted
 * TextView and whether it showed today, so a click can restore that cell before highlighting the
 * new one. Selections are reported back through the listener's updateCalender and onDateSelected.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.FreeLancerTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.ArrayList
import java.util.Locale

/**
 * calenderListener must also be an Activity, because the cast into mActivity throws
 * ClassCastException otherwise; dateInfoList is read by index on every render.
 */
class CalendarAdapter(private val calenderListener: CalenderListener, private val dateInfoList: ArrayList<DateInfo>) :
    BaseAdapter() {
    /**
     * Taken from the parent on each getView call and then used for resource lookups in render and
     * in click handlers.
     */
    private var mContext: Context? = null
    private val mActivity: Activity = calenderListener as Activity
    /**
     * The day label last drawn as selected; a new selection clears its background and, unless it
     * is today, resets its text to black.
     */
    private var tvPreviousItem: TextView? = null
    private var isPreviousItemTodayDate = false
    private var alertDialog: AlertDialog? = null
    /**
     * Cached child views of one cell, kept in the cell's tag so that a recycled cell skips
     * findViewById; position links the cell to its entry in dateInfoList.
     */
    private class ViewHolder {
        var tvDay: TextView? = null
        var imgDot: ImageView? = null
        var rlDateItem: RelativeLayout? = null
        var position = 0
    }

    override fun getCount(): Int {
        return dateInfoList.size
    }

    override fun getItem(position: Int): Any {
        return dateInfoList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A non-null convertView is a recycled cell, so holder.position is set again on every call
     * rather than only when the cell is inflated.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        mContext = parent?.context
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_date_item, parent, false)
            holder = ViewHolder()
            holder.tvDay = convertView.findViewById(R.id.tvDay)
            holder.imgDot = convertView.findViewById(R.id.imgDotPickup)
            holder.rlDateItem = convertView.findViewById(R.id.rlDateItem)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.position = position
        render(holder)
        return convertView
    }

    /**
     * Steps run in a fixed order: the task dot, the selection colours, the greying of extra days,
     * the click handler, and last today's accent colour. Because the accent step runs last it
     * overrides the earlier text colours, so a selected today cell gets the oval background with
     * accent text.
     */
    private fun render(holder: ViewHolder) {
        val dateInfo = dateInfoList[holder.position]
        val dateItem = dateInfo.dateItem
        val dateTasks = dateInfo.dateTasks
        if (mActivity is HomeActivity) {
            if (dateTasks != null && dateTasks.incomplete_tasks != null) {
                // incomplete_tasks holds a number as a string, and toInt throws
                // NumberFormatException on non-numeric text; for example "3" shows the dot and "0"
                // clears it.
                val incompleteTasks = dateTasks.incomplete_tasks.toInt()
                if (incompleteTasks > 0) {
                    holder.imgDot!!.setImageResource(R.drawable.accent_color_oval)
                } else {
                    holder.imgDot!!.setImageDrawable(null)
                }
            } else {
                holder.imgDot!!.setImageDrawable(null)
            }
        } else {
            holder.imgDot!!.setImageDrawable(null)
        }
        if (calenderListener != null) {
            // Drawing a selected cell also pushes its task data to the listener and records the
            // cell as the previous item, so the next click can un-highlight it.
            if (calenderListener.isDateSelected(dateItem)) {
                holder.tvDay!!.background = ContextCompat.getDrawable(mContext!!, R.drawable.black_20_color_oval)
                holder.tvDay!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
                if (dateTasks != null) {
                    calenderListener.updateCalender(dateTasks)
                }
                tvPreviousItem = holder.tvDay
                isPreviousItemTodayDate = dateItem.isTodayDate
            } else {
                holder.tvDay!!.background = null
                holder.tvDay!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
            }
        } else {
            holder.tvDay!!.background = null
            holder.tvDay!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
        }
        // Filler days outside the shown month are greyed out, hidden and not clickable
        if (dateInfo.isExtra) {
            holder.tvDay!!.setTextColor(Color.LTGRAY)
            holder.rlDateItem!!.isEnabled = false
            holder.tvDay!!.visibility = View.INVISIBLE
        } else {
            holder.rlDateItem!!.isEnabled = true
            if (dateTasks != null) {
                if ("0" != dateTasks.total_tasks) {
                    holder.rlDateItem!!.isEnabled = true
                }
                if (alertDialog != null) {
                    alertDialog!!.dismiss()
                }
                holder.tvDay!!.visibility = View.VISIBLE
            } else {
                holder.tvDay!!.visibility = View.VISIBLE
            }
        }
        // A fresh listener is attached on every render so the closure captures this cell's holder,
        // dateItem and dateTasks instead of those of an earlier position.
        holder.rlDateItem!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // In FreeLancerTaskActivity any enabled date is selected at once without task
                // data; other hosts need dateTasks to be loaded first.
                if (calenderListener is FreeLancerTaskActivity) {
                    if (tvPreviousItem != null) {
                        tvPreviousItem!!.background = null
                        // Today's cell keeps its accent text colour when it is deselected, so only
                        // non-today cells are reset to black.
                        if (!isPreviousItemTodayDate) {
                            tvPreviousItem!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
                        }
                    }
                    tvPreviousItem = holder.tvDay
                    isPreviousItemTodayDate = dateItem.isTodayDate
                    holder.tvDay!!.background = ContextCompat.getDrawable(mContext!!, R.drawable.black_20_color_oval)
                    // Today's number stays accent-coloured even when selected; only other days
                    // turn white on the grey oval.
                    if (!dateItem.isTodayDate) {
                        holder.tvDay!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
                    }
                    calenderListener.onDateSelected(dateItem.selectedDate!!)
                } else {
                    // Without task data for this date, the click only shows a waiting snackbar and
                    // leaves the current selection as it is.
                    if (dateTasks == null) {
                        var message: String? = null
                        if (mActivity is HomeActivity) {
                            // In English the message is built from pieces, lower-casing the word
                            // returned by callTaskas in the locale of the app's chosen language;
                            // other languages use one ready-made string.
                            if (AppManager.getInstance().isEnglishLanguage(mContext)) {
                                message = Restring.getString(mContext, R.string.fetching)
                                message = message + " " + AppManager.getInstance()
                                    .callTaskas(mContext).lowercase(Locale(AppManager.getInstance().getLanguage(mContext)))
                                message = message + "...." + Restring.getString(
                                    mContext,
                                    R.string.please_wait_text
                                )
                            } else {
                                message = Restring.getString(mContext, R.string.fetching_task_please_wait)
                            }
                        } else {
                            message = mActivity.getString(R.string.fetching_transaction_please_wait)
                        }
                        Utils.snackBar(mActivity!!, message, Codes.SnackBarType.MESSAGE)
                    } else {
                        if (tvPreviousItem != null) {
                            tvPreviousItem!!.background = null
                            if (!isPreviousItemTodayDate) {
                                tvPreviousItem!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
                            }
                        }
                        tvPreviousItem = holder.tvDay
                        isPreviousItemTodayDate = dateItem.isTodayDate
                        holder.tvDay!!.background = ContextCompat.getDrawable(mContext!!, R.drawable.black_20_color_oval)
                        if (!dateItem.isTodayDate) {
                            holder.tvDay!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
                        }
                        // The listener receives this day's task data before the selected date is
                        // reported.
                        calenderListener.updateCalender(dateTasks)
                        calenderListener.onDateSelected(dateItem.selectedDate!!)
                    }
                }
            }
        })
        // Formatting with Locale.getDefault renders the day number in the device locale's digits.
        holder.tvDay!!.text = String.format(Locale.getDefault(), "%d", dateItem.day)
        if (dateItem.isTodayDate) {
            holder.tvDay!!.setTextColor(ContextCompat.getColor(mContext!!, R.color.accent))
        }
        Log.e("date: ", "" + dateItem.day)
    }
}
