package com.obvalin.listener;

import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;

/**
 * The screen behind a month calendar (CalendarAdapter): whether a day is the selected one, the
 * day the agent picked, and the task counts the calendar loaded for its days.
 */
public interface CalenderListener {
    boolean isDateSelected(DateItem dateItem);

    void onDateSelected(String date);

    void updateCalender(DateTasks dateTasks);
}
