package com.obvalin.utility

import android.content.Context
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.DateItem
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as the server sends and takes them and as the screens show them. The server's dates are
 * `yyyy-MM-dd HH:mm:ss` or a bare `yyyy-MM-dd`; today's date goes out as `yyyy-MM-dd hh:mm aa`
 * (callers keep the part before the space); the day steppers read the leading `yyyy-MM-dd` of
 * either and give `yyyy-MM-dd`, the week steppers keep the time after it (EarningsActivity reads its
 * Monday back as `yyyy-MM-dd hh:mm aa`). Dates that go to the server are written with English digits.
 */
class DateUtils private constructor() {

    fun getTodaysDate(): String = getFormattedDate(Date(), TODAYS_DATE_FORMAT)

    // Kotlin callers read today's date and the current month both as properties and as getters
    val todaysDate: String
        @JvmName("todaysDate") get() = getTodaysDate()

    fun getTodaysDate(format: String, locale: Locale): String = getFormattedDate(Date(), format, locale)

    fun getTodayDateInUTC(format: String): String {
        val formatter = SimpleDateFormat(format, Locale.ENGLISH)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    fun getCurrentDay(): Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    /** 0-based, like [Calendar.MONTH] */
    fun getCurrentMonth(): Int = Calendar.getInstance().get(Calendar.MONTH)

    val currentMonth: Int
        @JvmName("currentMonth") get() = getCurrentMonth()

    val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)

    fun getFormattedDate(date: Date?, format: String): String = getFormattedDate(date, format, Locale.ENGLISH)

    fun getFormattedDate(date: Date?, format: String, locale: Locale): String =
            if (date == null) "" else SimpleDateFormat(format, locale).format(date)

    /** A server date (`yyyy-MM-dd HH:mm:ss` or `yyyy-MM-dd`); now when it can't be read. */
    fun getDate(date: String?, context: Context): Date = parseServerDate(date) ?: Date()

    /** A server date shown in [toFormat], in the app's language; the text as it came if unreadable. */
    fun parseDateAs(date: String?, toFormat: String, context: Context): String =
            parseDateAs(date, toFormat, Dependencies.getLocale(context), context)

    fun parseDateAs(date: String?, toFormat: String, locale: Locale, context: Context): String {
        val parsed = parseServerDate(date) ?: return date ?: ""
        return getFormattedDate(parsed, toFormat, locale)
    }

    fun parseDateAs(date: String?, fromFormat: String, toFormat: String): String =
            parseDateAs(date, fromFormat, toFormat, Locale.ENGLISH)

    fun parseDateAs(date: String?, fromFormat: String, toFormat: String, locale: Locale): String {
        val parsed = parse(date, fromFormat, TimeZone.getDefault()) ?: return date ?: ""
        return getFormattedDate(parsed, toFormat, locale)
    }

    /** A local `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` time written again as the same instant in UTC. */
    fun convertToUTC(date: String): String {
        val parsed = parse(date, ISO_FORMAT, TimeZone.getDefault()) ?: return date
        val formatter = SimpleDateFormat(ISO_FORMAT, Locale.ENGLISH)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(parsed)
    }

    /**
     * A UTC time from the server, moved so that formatting it on this device shows the wall-clock
     * time at [timeZoneInMinutes] east of UTC; null when the text can't be read.
     */
    fun convertTimeIntoTimezone(date: String?, timeZoneInMinutes: Int, context: Context): Date? {
        val utc = TimeZone.getTimeZone("UTC")
        val instant = parse(date, ISO_FORMAT, utc) ?: parse(date, SERVER_DATE_TIME_FORMAT, utc)
                ?: parse(date, SERVER_DATE_FORMAT, utc) ?: return null
        val shift = timeZoneInMinutes * 60_000L - TimeZone.getDefault().getOffset(instant.time)
        return Date(instant.time + shift)
    }

    fun getPreviousDate(date: String): String = addDays(date, -1)

    fun getPostDate(date: String): String = addDays(date, 1)

    fun getNextDate(date: String): String = addDays(date, 1)

    fun getPreSixDate(date: String): String = addDays(date, -6)

    fun getPostSixDate(date: String): String = addDays(date, 6)

    fun getPreSevenDate(date: String): String = addDays(date, -7, true)

    fun getPostSevenDate(date: String): String = addDays(date, 7, true)

    /** The Monday of the (Monday to Sunday) week of the date */
    fun getMondayDate(date: String): String {
        val calendar = toCalendar(date) ?: return date
        return addDays(date, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7), true)
    }

    fun getMonthByDate(date: String): String = toCalendar(date)?.let { getFormattedDate(it.time, "MMM", Locale.getDefault()) } ?: ""

    fun getYearByDate(date: String): String = toCalendar(date)?.let { it.get(Calendar.YEAR).toString() } ?: ""

    /** The full name of a 0-based month */
    fun getMonthForInt(month: Int): String {
        val months = DateFormatSymbols(Locale.getDefault()).months
        return if (month in 0..11) months[month] else ""
    }

    fun getAllDatesInMonth(month: Int, year: Int): ArrayList<DateItem> {
        val dates = ArrayList<DateItem>()
        for (day in 1..getDaysCount(month, year)) {
            dates.add(DateItem(day, month, year))
        }
        return dates
    }

    fun getDaysCount(month: Int, year: Int): Int = GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH)

    fun get(calendar: Calendar, field: Int): Int = calendar.get(field)

    fun getTimeIn12Hours(hours: Int, minutes: Int): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hours)
        calendar.set(Calendar.MINUTE, minutes)
        return getFormattedDate(calendar.time, "hh:mm aa", Locale.getDefault())
    }

    private fun addDays(date: String, days: Int, keepTime: Boolean = false): String {
        val calendar = toCalendar(date) ?: return date
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return getFormattedDate(calendar.time, SERVER_DATE_FORMAT) + if (keepTime) date.drop(10) else ""
    }

    /** The leading `yyyy-MM-dd` of the text (a time after it is ignored) */
    private fun toCalendar(date: String): Calendar? {
        val parsed = parse(date, SERVER_DATE_FORMAT, TimeZone.getDefault()) ?: return null
        val calendar = Calendar.getInstance()
        calendar.time = parsed
        return calendar
    }

    private fun parseServerDate(date: String?): Date? =
            parse(date, SERVER_DATE_TIME_FORMAT, TimeZone.getDefault()) ?: parse(date, SERVER_DATE_FORMAT, TimeZone.getDefault())

    private fun parse(date: String?, format: String, timeZone: TimeZone): Date? {
        if (date.isNullOrEmpty()) return null
        val formatter = SimpleDateFormat(format, Locale.ENGLISH)
        formatter.timeZone = timeZone
        return try {
            formatter.parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    companion object {
        private const val TODAYS_DATE_FORMAT = "yyyy-MM-dd hh:mm aa"
        private const val SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val SERVER_DATE_FORMAT = "yyyy-MM-dd"
        private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

        private val dateUtils = DateUtils()

        @JvmStatic
        fun getInstance(): DateUtils = dateUtils

        val instance: DateUtils
            @JvmName("instance") get() = dateUtils

        /** How long ago the time was, as "Just Now", "5 minutes ago"...; N/A when there is none. */
        @JvmStatic
        fun getTimeAgo(context: Context, time: Long): String {
            if (time <= 0) return Restring.getString(context, R.string.n_a)
            val now = System.currentTimeMillis()
            if (now - time < android.text.format.DateUtils.MINUTE_IN_MILLIS) {
                return Restring.getString(context, R.string.just_now)
            }
            return android.text.format.DateUtils.getRelativeTimeSpanString(time, now,
                    android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
        }
    }
}
