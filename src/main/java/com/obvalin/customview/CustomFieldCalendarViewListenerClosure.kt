/*
 * Opens a date picker for a calendar custom field. It limits the selectable dates by the field's
 * data type and preselects any date already chosen. The field view itself receives the picked
 * date.
 */
package com.obvalin.customview

import android.os.Handler
import android.text.format.DateUtils
import android.view.View
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.utility.Utils

internal class CustomFieldCalendarViewListenerClosure(private val calendarView: CustomFieldCalendarView) : View.OnClickListener {

    override fun onClick(v: View) {
        Utils.hideSoftKeyboard(calendarView.activity, calendarView.tvCustomFieldLabel)
        calendarView.rootCustomFieldCalendar.setOnClickListener(null)
        // Re-enable clicks after a short delay to avoid opening the picker twice
        Handler().postDelayed({
            calendarView.rootCustomFieldCalendar.setOnClickListener(calendarView.listener)
        }, 1000)
        val fragment = DatePickerFragment()
        fragment.setListener(calendarView)
        val currentTask = calendarView.customViewListener.currentTask
        // The task's date bounds the date-only types. Both nullable values are forced, so a
        // missing task or date throws here.
        val onlyDateOfTask = currentTask!!.getOnlyDateOfTask(calendarView.activity)
        val date = onlyDateOfTask!!.time
        when (calendarView.customField!!.data_type) {
            "Date-Future" -> {
                fragment.setMinDate(date)
            }
            "Date-Past" -> {
                // The latest allowed time is the task date plus 86,400,000 minus 60,000 ms, which
                // is 23 h 59 min after it.
                fragment.setMaxDate(date + DateUtils.DAY_IN_MILLIS - 60 * DateUtils.SECOND_IN_MILLIS)
            }
            "Datetime-Past" -> {
                // Past date-times may reach up to one minute ahead of now.
                fragment.setMaxDate(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS)
            }
            "Datetime-Future" -> {
                fragment.setMinDate(System.currentTimeMillis())
            }
            "Date-Today" -> {
                // Setting min and max to the same value pins the picker to the task date.
                fragment.setMinDate(date)
                fragment.setMaxDate(date)
            }
        }
        // Month passes at 0, while year and day must be positive.
        if (calendarView.year > 0 && calendarView.month >= 0 && calendarView.day > 0) {
            fragment.setDay(calendarView.day)
            fragment.setMonth(calendarView.month)
            fragment.setYear(calendarView.year)
        }
        // The fragment manager comes from whichever host activity applies. The two checks are
        // independent of each other.
        if (calendarView.customViewListener is TaskDetailsActivity) {
            fragment.show(calendarView.taskDetailsActivity!!.supportFragmentManager, calendarView.TAG)
        }
        if (calendarView.isEditTask) {
            fragment.show(calendarView.editTaskActivity!!.supportFragmentManager, calendarView.TAG)
        }
    }
}
