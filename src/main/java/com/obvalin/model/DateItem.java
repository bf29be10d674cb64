package com.obvalin.model;

import java.util.Calendar;
import java.util.Locale;

/**
 * A day of the calendar grid; {@code month} is 0-based like {@link Calendar#MONTH}.
 */
public class DateItem {

    private final int day;
    private final int month;
    private final int year;

    public DateItem(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * @return a filler day of a neighbouring month: only its number is shown, so month and year
     * stay unset
     */
    public static DateItem create(int day) {
        return new DateItem(day, 0, 0);
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * @return the day as yyyy-MM-dd
     */
    public String getSelectedDate() {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, day);
    }

    public boolean isTodayDate() {
        Calendar today = Calendar.getInstance();
        return day == today.get(Calendar.DAY_OF_MONTH) && month == today.get(Calendar.MONTH)
                && year == today.get(Calendar.YEAR);
    }
}
