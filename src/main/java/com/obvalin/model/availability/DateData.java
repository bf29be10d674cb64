package com.obvalin.model.availability;

/**
 * A column head of the schedule grid: the day's label and whether the day is blocked.
 */
public class DateData {

    private final String date;
    private final boolean isDayBlocked;

    public DateData(String date, boolean isDayBlocked) {
        this.date = date;
        this.isDayBlocked = isDayBlocked;
    }

    public String getDate() {
        return date;
    }
}
