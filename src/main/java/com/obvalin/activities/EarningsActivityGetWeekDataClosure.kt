/*
 * Receives the result of a week earnings request and writes it straight into the fields and views
 * of the EarningsActivity it holds. On success it collects per-day hourly earnings and the week's
 * tasks into the activity's lists and tags each task with its place in its group. When
 * numberOfDays is 7 it also fills the bar labels, the bar values, the graph step and the month and
 * week headers. Both success and failure clear loading, hide the shimmer and pass the activity's
 * lists to its adapter. This code only appends to those lists and never clears them.
 */
package com.obvalin.activities

import android.app.Activity
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.obvalin.R
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS.FIRST_TASK
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS.LAST_TASK
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS.ONLY_TASK
import com.obvalin.model.earnings.Earnings
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils.Companion.getInstance

/**
 * Handles the response of the week earnings request and fills the earnings screen.
 */
class EarningsActivityGetWeekDataClosure internal constructor(private val earningsActivity: EarningsActivity,
                                private val date: String,
                                private val numberOfDays: Int,
                                private val updateGraph: Int, context: Activity?,
    progressCancelable: Boolean?,
    isProgressShown: Boolean?
) : ResponseResolver<CommonResponse>(context, progressCancelable, isProgressShown) {

    override fun success(commonResponse: CommonResponse) {
        earningsActivity.shimmerFrameLayout.visibility = View.GONE
        val earnings: Earnings = commonResponse.toResponseModel(Earnings::class.java) as Earnings
        // Reset to zero first, so a response without week_hourly_earnings, or with the addon off,
        // leaves no value from an earlier load; the empty-state check below compares this field
        // with 0.0.
        earningsActivity.week_hourly_earnings = 0.0
        if (earningsActivity.isAgentHourlyEarningAddonEnabled) {
            if (earnings.week_hourly_earnings != null) {
                earningsActivity.week_hourly_earnings = earnings.week_hourly_earnings.earnings
            }
            // current_date starts at date and moves forward once per report entry, so each
            // HourlyEarningData gets the date stepped by getNextDate as many times as there are
            // earlier entries.
            var current_date: String = date
            for (i in earnings.week_report.indices) {
                earningsActivity.hourlyEarningData.add(HourlyEarningData(current_date,
                        earnings.week_report[i].hourly_earnings_data.onDutyTime,
                        earnings.week_report[i].hourly_earnings_data.earnings))

                current_date = getInstance().getNextDate(current_date)
                // hourlyEarningData[i] is the item just added only if the list was empty before
                // this loop; range keeps the largest earning seen and is later compared with the
                // bar totals too.
                if (earningsActivity.range < earningsActivity.hourlyEarningData[i].earning) {
                    earningsActivity.range = earningsActivity.hourlyEarningData[i].earning
                }
            }
        }

        // Each inner list is one group of tasks. A single task gets ONLY_TASK, the first of
        // several gets FIRST_TASK and the last gets LAST_TASK. Middle tasks keep the
        // linkedLineStatus they already had, so a group of 3 ends up as FIRST, unchanged, LAST.
        for (j in 0 until earnings.week_tasks.size) {
            for (k in 0 until earnings.week_tasks[j].size) {
                if (earnings.week_tasks[j].size == 1) {
                    earnings.week_tasks[j][k].linkedLineStatus = ONLY_TASK.status
                } else if (k == 0) {
                    earnings.week_tasks[j][k].linkedLineStatus = FIRST_TASK.status
                } else if (k == earnings.week_tasks[j].size - 1) {
                    earnings.week_tasks[j][k].linkedLineStatus = LAST_TASK.status
                }

                earningsActivity.weekTaskList.add(earnings.week_tasks[j][k])
            }
        }

        // Only a seven-day request updates the headers, bar labels, bar values and graph scale;
        // any other count just adds tasks and hourly data.
        if (numberOfDays == 7) {

            // When the start date and the date six days later fall in different months, the header
            // shows both month names separated by a slash.
            if (getInstance().getMonthByDate(date) !=
                    getInstance().getMonthByDate(getInstance().getPostSixDate(date))) {
                earningsActivity.tvCurrentMonth.text = """
                            ${getInstance().getMonthByDate(date)}/
                            ${getInstance().getMonthByDate(getInstance().getPostSixDate(date))}
                            """.trimIndent()
            } else {
                earningsActivity.tvCurrentMonth.text = getInstance().getMonthByDate(date)
            }
            earningsActivity.weekReportList = earnings.week_report

            // barDateList must hold at least as many views as weekReportList has entries, or the
            // index with !! fails. The label is the day, a newline and then the date, and only its
            // first character is bolded.
            for (i in earningsActivity.weekReportList.indices) {
                val fancyString = """
    ${earningsActivity.weekReportList[i].day}
    ${earningsActivity.weekReportList[i].date}
    """.trimIndent()
                val spannable: Spannable = SpannableStringBuilder(fancyString)
                spannable.setSpan(
                        StyleSpan(Typeface.BOLD), 0, 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                earningsActivity.barDateList!![i]!!.text = spannable
                earningsActivity.barValueList!!.add(earningsActivity.weekReportList[i].total.toDouble())
                if (earningsActivity.range < earningsActivity.barValueList!![i].toDouble()) {
                    earningsActivity.range = earningsActivity.barValueList!![i].toDouble()
                }
            }

            // round the highest value up to a multiple of 100 and split it into four graph steps
            earningsActivity.range = Math.round(earningsActivity.range.toDouble()).toDouble()

            // Example: a top value of 1234.4 rounds to 1234, steps up to 1300 and becomes 325 per
            // step after the division by four. A top value of 0 stays 0.
            while (earningsActivity.range % 100 != 0.0) {
                earningsActivity.range++
            }

            earningsActivity.range /= 4.0

            earningsActivity.setRange(earningsActivity.range)

            // Reads entries 0 and 6, so a seven-day response must contain at least seven report
            // entries.
            earningsActivity.tvCurrentWeek.text = earningsActivity.weekReportList[0].date + "-" +
                    earningsActivity.weekReportList[6].date + " " +
                    getInstance().getMonthByDate(getInstance().getPostSixDate(date)) + " " +
                    getInstance().getYearByDate(getInstance().getPostSixDate(date))
            // The empty-state frame is shown only when there are no tasks and the addon did not
            // give a nonzero week hourly total.
            if (earningsActivity.weekTaskList.isEmpty() &&
                    !(earningsActivity.isAgentHourlyEarningAddonEnabled && earningsActivity.week_hourly_earnings != 0.0)) {

                earningsActivity.frameNoTask.visibility = View.VISIBLE
                earningsActivity.layoutEarnings.visibility = View.GONE
            } else {
                earningsActivity.frameNoTask.visibility = View.GONE
                earningsActivity.layoutEarnings.visibility = View.VISIBLE
            }

            // highlight today's bar label when the shown week is in the current month
            val current_day: Int = getInstance().getCurrentDay()
            val monthStr: String = getInstance().getMonthForInt(getInstance().getCurrentMonth())
            for (i in earningsActivity.barDateList!!.indices) {
                // The label is day, newline, date, so substring(2) equals the date only when the
                // day part is one character long; it is then compared with today's day number.
                val s = earningsActivity.barDateList!![i]!!.text.toString()
                val s1 = s.substring(2)
                // Labels are recolored only when the week's start or end year matches today's year
                // and the current month name contains the start or end month. Otherwise the loop
                // breaks at the first label and leaves every color unchanged.
                if ((getInstance().getYearByDate(date) ==
                                getInstance()
                                        .getYearByDate(getInstance().getTodaysDate()) ||
                                getInstance().getYearByDate(getInstance().getPostSixDate(date)) ==
                                getInstance().getYearByDate(getInstance().getTodaysDate()))
                        && (monthStr.contains(getInstance().getMonthByDate(date)) || monthStr.contains(getInstance().getMonthByDate(getInstance().getPostSixDate(date)))))

                    if (s1 == current_day.toString()) {
                        earningsActivity.barDateList!![i]!!.setTextColor(ContextCompat.getColor(earningsActivity, R.color.black))
                    } else {
                        earningsActivity.barDateList!![i]!!.setTextColor(ContextCompat.getColor(earningsActivity, R.color.black_50))
                    }
                else break
            }

            // Stores the requested start date on the activity once the seven-day view has been
            // filled.
            earningsActivity.currentMondayDate = date
        }

        // These steps run for every successful response, whatever numberOfDays is; the
        // not-touchable flag is cleared only after the adapter has been given the updated lists.
        earningsActivity.loading = false
        earningsActivity.taskWeekEarning = earnings.week_total
        earningsActivity.graphUpdateAccordingToPager(updateGraph)
        earningsActivity.offset = earnings.offset
        earningsActivity.adapter!!.notifyDataSetChanged(earningsActivity.weekTaskList, earningsActivity.hourlyEarningData)
        earningsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * FLAG_NOT_TOUCHABLE is cleared here only when weekTaskList is empty, together with showing
     * the empty-state frame; the adapter is refreshed in either case.
     */
    override fun failure(error: APIError<*>?) {
        earningsActivity.loading = false
        earningsActivity.shimmerFrameLayout.visibility = View.GONE
        if (earningsActivity.weekTaskList.isEmpty()) {
            earningsActivity.frameNoTask.visibility = View.VISIBLE
            earningsActivity.layoutEarnings.visibility = View.GONE
            earningsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

        earningsActivity.adapter!!.notifyDataSetChanged(earningsActivity.weekTaskList, earningsActivity.hourlyEarningData)

    }
}
